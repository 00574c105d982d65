/*
 * Shows the games tab: a header with the logged-in user's womi, face, life stars and a countdown
 * to the next life, above a pull-to-refresh list of games. Pulling down runs GetGameList through
 * the activity's task manager and hands the result to AdapterGameList. Tapping a row fetches and
 * caches a web game's URL with GetStartURL, launches an installed package, or opens the game's
 * detail screen. The first onResume asks for the wait until the next life; onCallback turns the
 * answer into minute and second and starts a one-second Timer whose ticks reach the handler, which
 * counts down and, at zero with fewer than five lives, stops the timer and asks again three
 * seconds later.
 */
package org.melneren.wow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.melneren.wow.client.GameDetail;
import org.melneren.wow.client.GameItem;
import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.PullListLayout;

public class FragmentGames extends Fragment implements OnClickListener, OnItemClickListener,OnRefreshListener2<ListView>, Callback<WowRsp>{

	private ActivityMain mContext;
	private View userLayout;
	private TextView time;
	private PullListLayout list;
	private AdapterGameList adapter;
	/**
	 * Game id to start URL, created on the first GetStartURL answer, so each web game's address is
	 * fetched once per fragment instance.
	 */
	private HashMap<Integer, String> webURLs;
	private ImgFactory mFactory;
	/**
	 * The pending start-URL lookup; cleared when it answers or the view is destroyed, and
	 * cancelled before a new lookup is arranged.
	 */
	private TaskHandle infoHandle;
	/**
	 * Countdown state shared by onCallback, which sets it from the server, and the handler, which
	 * decrements it; the defaults give the text 0:10 before any answer.
	 */
	private int minute=0;
	private int second=10;
	TimerTask timerTask;
	/**
	 * Set to null whenever it is cancelled, because a cancelled Timer takes no more tasks;
	 * onCallback builds a new one when it finds null.
	 */
	Timer timer1 = new Timer();
	// Counts the life countdown down by one second per message
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (minute==0) {
				if (second==0) {
					if (mContext.getClient().getLoginUser()!=null) {
						// At zero with five or more lives, no life is pending, so the countdown is
						// simply hidden.
						if (mContext.getClient().getLoginUser().life>=5) {
							time.setVisibility(View.GONE);
						}else{
							// Null once the fragment is destroyed, if this tick was already queued.
							if (timer1 != null)
								timer1.cancel();
							timer1=null;
							// The seconds are fetched again three seconds later, from the thread.
							Thread thread = new Thread() {
								@Override
								public void run() {
									 super.run();
									 try { sleep(3000);
									 } catch (InterruptedException e) { e.printStackTrace();}
									 getdata();
								}
								};
								thread.start();
						}
					}
				}else{
					second--;
					// Seconds below ten get a leading zero: minute 0 and second 10 tick to 9 and
					// show 00:09.
					if (second>=10) {
						time.setText("0"+minute+":"+second);
					}else{
						time.setText("0"+minute+":0"+second);
					}
				}
			}
			else{
				if (second==0) {
					// Borrows a minute: 2:00 ticks to minute 1, second 59 and shows 01:59.
					second=59;
					minute--;
					if (minute>=10) {
						time.setText(minute+":"+second);						
					}else{
						time.setText("0"+minute+":"+second);
					}
				}else{
					second--;
					if (second>=10) {
						if (minute>=10) {
							time.setText(minute+":"+second);						
						}else{
							time.setText("0"+minute+":"+second);
						}
					}else{
						if (minute>=10) {
							time.setText(minute+":0"+second);						
						}else{
							time.setText("0"+minute+":0"+second);
						}
					}
				}
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_games, container, false);
		mContext = (ActivityMain)getActivity();
		mFactory = ImgFactory.create(mContext.getApplication());
		
		userLayout = view.findViewById(R.id.layout_user_info);
		
		time = (TextView) userLayout.findViewById(R.id.txt_timegetlife);
		time.setText(minute+":"+second);
		
		updateUserViews(mContext.getClient().getLoginUser(), true);
		userLayout.findViewById(R.id.txt_add_life).setOnClickListener(this);
		view.findViewById(R.id.txt_womi_rank).setOnClickListener(this);
		view.findViewById(R.id.txt_add_friend).setOnClickListener(this);
		
		adapter = new AdapterGameList(mContext.getApplicationContext(), mFactory);
		list = new PullListLayout(view.findViewById(R.id.layout_pull_fresh_list), this);
		PullToRefreshListView pullList = (PullToRefreshListView) list.getPullListView();
		pullList.setAdapter(adapter);
		pullList.setOnItemClickListener(this);
		pullList.setMode(Mode.PULL_FROM_START);
		// Enters the refreshing state without scrolling the header into view.
		pullList.setRefreshing(false);
		
		return view;
	}

	/**
	 * Above five lives, all five stars are filled and the excess is shown, so 7 gives +2; exactly
	 * five hides the countdown and fewer shows it.
	 */
	public void setLife(int life){
		RatingBar ratingLife = (RatingBar) userLayout.findViewById(R.id.rating_life);
		TextView txt = (TextView) userLayout.findViewById(R.id.txt_life);
		if(life>5){
			ratingLife.setRating(5.0f);
			txt.setText("+"+(life-5));
			txt.setVisibility(View.VISIBLE);
			time.setVisibility(View.GONE);
		}else{
			ratingLife.setRating(life);
			txt.setVisibility(View.INVISIBLE);
			if (life==5) {
				time.setVisibility(View.GONE);
			}else{
				time.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The face is reset to the default before loading, so a recycled image never keeps an earlier
	 * user's picture. newLogin matters only for a logged-in user: it reveals the life row and
	 * drops the header's click listener, which the logged-out branch installs so a tap opens login
	 * through onClick.
	 */
	public void updateUserViews(UserInfo userInfo, boolean newLogin) {
		TextView womi = (TextView) userLayout.findViewById(R.id.txt_womi);
		ImageView img = (ImageView) userLayout.findViewById(R.id.img_face);
		img.setImageResource(R.drawable.icon_default_face);
		if(userInfo != null) {
			womi.setTag(true);
			womi.setTextColor(Color.BLACK);
			womi.setText(getString(R.string.game_womi)+userInfo.womi);
			womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			if(userInfo.face != null) {
				mFactory.displayFace(img, userInfo.face);
			}
			setLife(userInfo.life);
			if(newLogin) {
				userLayout.findViewById(R.id.layout_game_life).setVisibility(View.VISIBLE);
				userLayout.setOnClickListener(null);
			}
		}
		else {
			womi.setTag(false);
			womi.setTextColor(getResources().getColor(R.color.main_pink));
			womi.setText(getString(R.string.unlogin));
			womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right_pink, 0);
			userLayout.findViewById(R.id.layout_game_life).setVisibility(View.GONE);
			userLayout.setOnClickListener(this);
		}
	}
	
	/**
	 * Arranges the task with the activity's manager, attaches the callback, then starts it; used
	 * for the list refresh.
	 */
	private void handleTask(Task<?> task, Callback<WowRsp> callback) {
		TaskHandle hanlde = mContext.getManager().arrange(task);
		hanlde.addCallback(callback);
		hanlde.pullTrigger();
	}
	
	@Override
	public void onClick(View v) {
		// The header opens login directly; every other registered view needs a logged-in user and
		// otherwise asks the activity's notifier to prompt for login.
		int id = v.getId();
		if(id == R.id.layout_user_info) {
			startActivity(new Intent(mContext, ActivityLogin.class));
		}
		else {
			if(mContext.getClient().getLoginUser() == null) {
				mContext.getNotifier().notifyLogin();
			}
			else {
				Intent it = new Intent();
				if(id == R.id.txt_womi_rank) {
					it.setClass(mContext, ActivityWomiRanks.class);
				}
				else if(id == R.id.txt_add_friend) {
					it.setClass(mContext, ActivityShare.class);
					it.putExtra("title", getString(R.string.add_friend));
				}
				else if(id == R.id.txt_add_life){
					it.setClass(mContext, ActivityBuyLife.class);
				}
				mContext.startActivity(it);
			}
		}
	}
	
	private void startWebGame(String name, String url) {
		if(url == null || url.isEmpty()) {
			 mContext.toast("未能获得游戏地址");
			 return;
		}

		Intent it = new Intent(mContext, ActivityWebView.class);
		it.putExtra("title", name);
		// The token is joined with ?token=, so a URL ending in /g becomes /g?token=T.
		it.putExtra("url", url + "?token=" + mContext.getClient().tryGetToken());
		mContext.startActivity(it);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first game arrives as position 1, so one is subtracted to index the adapter.
		GameItem item = adapter.getItem(position-1);
		if(item.type == 2) {//web game
			// A cached URL starts the game at once; otherwise a running lookup is cancelled so
			// only the newest tap's answer opens a page.
			if(webURLs == null || !webURLs.containsKey(item.gid)) {
				if(infoHandle != null) {
					infoHandle.cancel();
				}

				mContext.setInProgress(true, true);
				GetStartURL task = new GetStartURL();
				task.gameId = item.gid;
				infoHandle = mContext.getManager().arrange(task);
				infoHandle.addCallback(task);
				infoHandle.pullTrigger();
			}
			else {
				startWebGame(item.name, webURLs.get(item.gid));
			}
		}
		else {//store game
			// installed is 1 only after the adapter's check or its package receiver found the
			// package.
			if(item.installed == 1) {
				mContext.startGame(item.packageName);
			}
			else {
				Intent intent=new Intent(mContext,ActivityGameDetail.class);
			    intent.putExtra("game", item.toString());
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Unregisters the adapter's package receiver and cancels and forgets any pending URL
		// lookup.
		if(adapter != null) {
			adapter.destory();
		}
		if(infoHandle != null) {
			infoHandle.cancel();
			infoHandle = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Dropped as well, so that a life answer arriving later makes a new timer instead of
		// scheduling on a cancelled one.
		if (timer1 != null) {
			timer1.cancel();
			timer1 = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Binds game rows and keeps each item's installed flag current: 0 means not yet checked, 1
	 * installed, -1 not installed.
	 */
	static class AdapterGameList extends BaseAdapter {
		
		/**
		 * Package name to item, filled only for type 1 items, so package broadcasts can find the
		 * row to update.
		 */
		HashMap<String, GameItem> gameApp;
		private Context context;
		private List<GameItem> gameItems;
		private LayoutInflater inflater;
		private ImgFactory factory;
		private BroadcastReceiver receiver;
		
		private Random random;

		public AdapterGameList(Context mContext, ImgFactory mFactory) {
			context = mContext;
			inflater = LayoutInflater.from(mContext);
			factory = mFactory;
			gameApp = new HashMap<String, GameItem>();
			random = new Random(System.currentTimeMillis());
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Uri data = intent.getData();
					// For a package-scheme broadcast the scheme-specific part is the package name;
					// an add marks the item installed, any other action marks it not installed,
					// and the rows rebind.
					String packageName = data != null ? data.getSchemeSpecificPart() : null;
					GameItem item = gameApp.get(packageName);
					if(item != null) {
						if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
							item.installed = 1;
						}
						else {
							item.installed = -1;
						}
						
						notifyDataSetChanged();
					}
				}
			};
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			// Registered on the context passed in, the application context here; destory must run
			// once per adapter to unregister it.
			context.registerReceiver(receiver, filter);
		}
		
		void destory() {
			context.unregisterReceiver(receiver);
			receiver = null;
		}

		/**
		 * Entries in gameApp are added and never removed, so packages from earlier lists still
		 * receive updates.
		 */
		void setData(List<GameItem> items) {
			gameItems = items;
			if(items != null) {
				for(GameItem item: items) {
					if(item.type == 1) {
						gameApp.put(item.packageName, item);
					}
				}
			}
		}
		
		@Override
		public int getCount() {
			// With no data yet the list is empty rather than failing.
			return gameItems != null ? gameItems.size() : 0;
		}

		@Override
		public GameItem getItem(int position) {
			return gameItems != null ? gameItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null) {
				view = inflater.inflate(R.layout.layout_game_list_item, parent, false);
			}
			
			//logo
			ImageView img  = (ImageView) view.findViewById(R.id.img_game_logo);
			// The default logo is set before loading, so a recycled row does not show the previous
			// game's logo while the new one loads.
			img.setImageResource(R.drawable.icon_default_game);
			
			GameItem item = getItem(position);
			factory.display(img, item.logo);
			
			//name
			TextView txt = (TextView) view.findViewById(R.id.txt_game_name);
			txt.setText(item.name);
			
			//info
			TextView txt1 = (TextView) view.findViewById(R.id.txt_game_info);
			txt1.setText(item.list_info);
			
			//score
			RatingBar bar = (RatingBar) view.findViewById(R.id.rat_score);
			bar.setNumStars(5);
			bar.setRating(item.score);
			
			//players
			TextView txt2 = (TextView) view.findViewById(R.id.txt_game_players);
			// A number from 600 to 1199, drawn anew each time the row is bound, so it changes as
			// rows scroll.
			txt2.setText("在线人数："+(random.nextInt(600)+600));
			
			// game status
			TextView txt3 = (TextView) view.findViewById(R.id.game_install_status);
			if (item.installed==0) {
				//只在尚未检查时查询安装状态,结果缓存在item中
				item.installed = Tools.isAppAvailible(context, item.packageName)?(byte)1:(byte)-1;
			}
			if(item.installed==1){
				txt3.setVisibility(View.GONE);
			}else{
				txt3.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clears any earlier empty or retry message before the new request.
		list.hideEmpty();
		GetGameList getGameList = new GetGameList();
		handleTask(getGameList, getGameList);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}
	
	/**
	 * Serves as both the task and its own callback; gameId is set before arranging and tells the
	 * callback which cache key to fill.
	 */
	private class GetStartURL implements Task<WowRsp>, Callback<WowRsp> {
		
		private int gameId;

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = mContext.getClient().getGameInfo(gameId, indicator);
			} catch (HttpTransException e) {
				// Transfer failures are reported and null returned, which the callback handles by
				// only hiding the progress.
				indicator.report(e, mContext.getExceptionCallback());
			}
			
			return rsp;
		}
		
		@Override
		public void onCallback(WowRsp result) {
			mContext.setInProgress(false, false);
			infoHandle = null;
			if(result != null) {
				if(result.status() == 0) {
					GameDetail detail = result.tryGetData(GameDetail.class);
					if(webURLs == null) {
						webURLs = new HashMap<Integer, String>();
					}
					webURLs.put(gameId, detail.webURL);
					startWebGame(detail.name, detail.webURL);
				}
				else {
					mContext.toast(result.info());
				}
			}
		}
	}
	
	private class GetGameList implements Task<WowRsp>, Callback<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rst = null;
			try {
				WowClient client = mContext.getClient();
				rst = client.getGameList(2, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, mContext.getExceptionCallback());
			}
			
			return rst;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Ends the refresh first, so the header closes whatever the answer is.
			list.getPullListView().onRefreshComplete();
			if(rsp != null) {
				// Status 0 with items fills the list and status 0 without items shows the empty
				// text; status 1 shows the server's message as the retry text, and null or any
				// other status shows the generic retry text.
				if(rsp.status() == 0) {
					List<GameItem> data = rsp.tryGetData(List.class);
					if(data != null && !data.isEmpty()) {//go to adapter
						adapter.setData(data);
						adapter.notifyDataSetChanged();
						return;
					}
					list.setEmptyText("列表为空!");
					return;
				}
				else if(rsp.status() == 1) {
					list.setRetryText(rsp.info());
					return;
				}
				
			}
			list.setRetryText(getString(R.string.pull_retry));
		}
	}
	
	/**
	 * Set only in the first onResume and never cleared, so later resumes start no query; repeat
	 * queries come from getdata.
	 */
	private GetGameLif task;
	private TaskHandle thandle;
	/**
	 * Has no callback of its own; whoever arranges it adds this fragment, whose onCallback reads
	 * the answer.
	 */
	private class GetGameLif implements Task<WowRsp>{

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = mContext.getClient();
				rsp = client.getGameLife(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, mContext.getExceptionCallback());
			}
			return rsp;
		}
		
	}
	
	// Receives the seconds until the next life and starts the countdown
	@Override
	public void onCallback(WowRsp result) {
		if (result == null) {
			return;
		}
		if (result.status() != 0) {
			mContext.toast(result.info());
			return;
		}
		String info = result.info();
		// On status 0, info holds the seconds until the next life as a decimal integer string; 125
		// gives minute 2 and second 5. Any other status shows its info.
		int result_seconds =Integer.parseInt(info);
		minute = result_seconds/60; 
		second = result_seconds%60; 
		// Null after the countdown or onDestroy cancelled the previous timer.
		if (timer1==null) {
			timer1= new Timer();
		}
		//设置任务计划，执行计时，启动定时器。
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		};
		// With no delay the first tick comes at once, so a 125-second wait shows 02:04
		// immediately.
		timer1.schedule(timerTask, 0, 1000);
	}
	
	/**
	 * Called from the countdown thread when the wait runs out; unlike onResume it keeps no handle,
	 * so each call sends a fresh query.
	 */
	public void getdata(){
		GetGameLif t = new  GetGameLif();
		TaskHandle h = mContext.getManager().arrange(t);
		h.addCallback(this);
		h.pullTrigger();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume with no query made yet starts the life request.
		if (task == null && thandle == null) {
			task= new GetGameLif();
			thandle = mContext.getManager().arrange(task);
			thandle.addCallback(this);
			thandle.pullTrigger();
		}
	}
}
