/*
 * Builds a screen with a pull-to-refresh list: the header holds eight buttons, and each row shows
 * an activity fetched from the client. Pulling the list, or calling refresh, runs GetActivityList
 * on the host activity's task manager; its callback fills ActListAdapter and ends the refresh.
 * Tapping a row runs ActDetailTask to fetch a detail link, then opens that link in a web view.
 * Header buttons open other screens, but only after the login check in onClick passes. Every task
 * and the adapter reach the client, manager, toasts and progress state through the hosting
 * ActivityMain kept in mContext.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.List;

import org.melneren.wow.client.ActivityItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;
import org.melneren.wow.widget.ListAdapter;

public class FragmentZhuanmi extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

	/**
	 * Host activity, cast once in onCreateView, so the fragment must be attached to an
	 * ActivityMain; the tasks use it for the client, task manager, toasts and busy state.
	 */
	private ActivityMain mContext;
	private PullToRefreshListView pullList;
	/**
	 * Handle of the list request in flight, or null once its callback has run; onRefresh cancels
	 * it before starting another.
	 */
	private TaskHandle actListHandle;
	private ActListAdapter mAdapter;

	/**
	 * Builds the list in code and attaches the header. It ends with setRefreshing, which makes the
	 * library call onRefresh, and that is what loads the first rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = (ActivityMain) getActivity();
		pullList = new PullToRefreshListView(getActivity());
		pullList.setBackgroundColor(0xffffffff);
		// Only a pull from the top triggers a refresh; there is no load from the bottom.
		pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getRefreshableView().setVerticalScrollBarEnabled(false);
		pullList.getRefreshableView().setDividerHeight(0);
		pullList.setOnRefreshListener(this);
		pullList.setOnItemClickListener(this);
		View header = inflater.inflate(R.layout.layout_fragment_zhuanmi_header, pullList.getRefreshableView(), false);
		header.findViewById(R.id.txt_top_up).setOnClickListener(this);
		header.findViewById(R.id.txt_womi_rank).setOnClickListener(this);
		header.findViewById(R.id.txt_sign_in).setOnClickListener(this);
		header.findViewById(R.id.txt_scan).setOnClickListener(this);
		// Sizes the four lower tiles from the screen width. On a 1080px screen at density 3: 1080
		// - 96 = 984, then 984 / 3 = 328 (integer division happens before the float multiply),
		// then 328 * 1.1052631 truncates to 362. Each tile gets height 362 and width 362 *
		// 0.84210527, which truncates to 304.
		int width = getResources().getDisplayMetrics().widthPixels 
				- Tools.dp2pix(32, getResources()); // 减去padding 和margin
		width = (int) (width / 3 * 1.1052631f);
		int[] recs = new int[]{R.id.txt_webgame, R.id.txt_work, R.id.txt_jsb, R.id.txt_bdx};
		for(int i = 0; i < recs.length; i++) {
			View v = header.findViewById(recs[i]);
			v.setOnClickListener(this);
			v.getLayoutParams().width = (int)(width * 0.84210527f);
			v.getLayoutParams().height = width;
		}
		// The header is added before setAdapter so it sits above the rows; it is one reason item
		// positions are shifted in onItemClick.
		pullList.getRefreshableView().addHeaderView(header);
		mAdapter = new ActListAdapter(mContext);
		pullList.setAdapter(mAdapter);
		pullList.setRefreshing();
		return pullList;
	}

	/**
	 * setRefreshing does nothing while a refresh is already showing, so in that case onRefresh is
	 * called directly to restart the request. Otherwise setRefreshing shows the indicator and
	 * leads to onRefresh.
	 */
	void refresh() {
		if (pullList.isRefreshing()) {
			onRefresh(pullList);
		} else {
			pullList.setRefreshing();
		}		
	}
	
	/**
	 * Every header button needs a logged-in user; without one the login prompt is shown and no
	 * screen opens.
	 */
	@Override
	public void onClick(View v) {
		if (mContext.getClient().getLoginUser() == null) { // 未登陆状态，请登陆
			mContext.getNotifier().notifyLogin();
			return;
		}
		Intent intent = null;
		switch (v.getId()) {
		case R.id.txt_top_up: // 冲话费
			intent = new Intent(mContext, ActivityRushed.class);
			break;
		case R.id.txt_womi_rank: // 涡米排名
			intent = new Intent(mContext, ActivityWomiRanks.class);
			break;
		case R.id.txt_sign_in: // 签到赚涡米
			intent = new Intent(mContext, ActivitySignIn.class);
			break;
		case R.id.txt_scan: // 扫码赚涡米
			intent = new Intent(mContext, CaptureActivity.class);
			break;
		case R.id.txt_webgame: // web游戏
			intent = new Intent(mContext, ActivityWebGameList.class);
			intent.putExtra("title", "休闲游戏");
			intent.putExtra("type", 2);
			break;
		case R.id.txt_work: // 做任务赚涡米
			intent = new Intent(mContext, ActivityWorker.class);
			break;
		case R.id.txt_jsb: // 剪刀石头布
			intent = new Intent(mContext, ActivityWebView.class);
			intent.putExtra("title", "剪刀石头布");
			intent.putExtra("url", mContext.getClient().getJSBURL());
			break;
		case R.id.txt_bdx: // 比大小
			intent = new Intent(mContext, ActivityWebView.class);
			intent.putExtra("title", "比大小");
			intent.putExtra("url", mContext.getClient().getBDXURL());
			break;
		default:
			break;
		}
		// Stays null for any id not listed, so such clicks do nothing.
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Cancels any earlier list request so only the latest one feeds the adapter. It then arranges
	 * a new GetActivityList and attaches the task as its own callback before pullTrigger starts
	 * it.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (actListHandle != null) {
			actListHandle.cancel();
		}
		GetActivityList task = new GetActivityList();
		actListHandle = mContext.getManager().arrange(task);
		actListHandle.addCallback(task);
		actListHandle.pullTrigger();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 跳过列表的两个头部
		position -= 2;
		// Example: a tap at list position 2 maps to adapter item 0, while taps at positions 0 and
		// 1 are ignored.
		if (position >= 0) {
			ActDetailTask task = new ActDetailTask(mAdapter.getItem(position));
			TaskHandle handle = mContext.getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
			// The busy state stays on until ActDetailTask.onCallback clears it, on success or
			// failure.
			mContext.setInProgress(true, true);
		}
	}

	/**
	 * Fetches the detail link for one tapped activity. perform runs the request on the task
	 * manager, and onCallback turns the result into a web view screen or a message.
	 */
	private class ActDetailTask implements Task<WowRsp>, Callback<WowRsp> {
		private ActivityItem act;
		ActDetailTask(ActivityItem act) {
			this.act = act;
		}
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = mContext.getClient().requestActDetail(act.id);
			} catch (HttpTransException e) {
				// A transport failure goes to the activity's exception callback, and null is
				// returned; onCallback treats null as already reported.
				indicator.report(e, mContext.getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Cleared first so the busy state ends on every outcome, including a null result.
			mContext.setInProgress(false, false);
			if (rsp == null) {
				return;
			}
			// Status 0 means success, with the URL as string data; any other status shows the
			// server's info text.
			if (rsp.status() == 0) {
				String url = rsp.tryGetData(String.class);
				if (url == null) {
					mContext.toast("无法获取详情链接！");
				} else {
					// Besides title and url, the web view gets act = 1 plus the activity's id, its
					// share url and its picture.
					Intent intent = new Intent(getActivity(), ActivityWebView.class);
					intent.putExtra("title", act.name);
					intent.putExtra("url", url);
					intent.putExtra("act", 1);
					intent.putExtra("actid", act.id);
					intent.putExtra("shareurl", act.url);
					intent.putExtra("logo", act.pic);
					startActivity(intent);
				}				 
			} else {
				mContext.toast(rsp.info());
			}
		}
		
	}

	/**
	 * Loads the rows. perform passes the task indicator to the client's request, and onCallback
	 * updates the adapter and stops the refresh.
	 */
	private class GetActivityList implements Callback<WowRsp>, Task<WowRsp> {
		
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = mContext.getClient().getActivityList(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, mContext.getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Only status 0 with a non-empty list replaces the rows. An empty or missing list
			// keeps the previous rows, status 1 shows the info text, and any other status does
			// nothing.
			if (rsp != null) {
				if (rsp.status() == 0) {
					List<?> items = rsp.tryGetData(List.class);
					if (items != null && !items.isEmpty()) {
						mAdapter.setData((List<ActivityItem>)items);
						mAdapter.notifyDataSetChanged();
					}
				} else if (rsp.status() == 1) {
					mContext.toast(rsp.info());
				}
			}
			// Reset, and the refresh indicator stopped, on every outcome, so a failed load never
			// leaves the spinner running.
			actListHandle = null;
			pullList.onRefreshComplete();
		}
		
	}
	
	/**
	 * Rows come from layout_zhuanmi_act_item; the data list is inherited from ListAdapter and
	 * replaced by GetActivityList.
	 */
	static class ActListAdapter extends ListAdapter<ActivityItem> {

		private LayoutInflater inflater;
		private ImgFactory factory;
		private int height;

		public ActListAdapter(ActivityBase context) {
			inflater = LayoutInflater.from(context);
			factory = ImgFactory.create(context.getApplicationContext());
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Image height is 3/8 of the screen width, rounded: a 1080px width gives 405.
			height =(int)(dm.widthPixels * 0.375f + 0.5f); 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The array stored in the row's tag serves as a view holder: index 0 is the image, 1
			// the name, 2 the start time.
			View[] views;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_zhuanmi_act_item, parent, false);
				views = new View[3];
				convertView.setTag(views);
				int[] recs = new int[] {R.id.img_acts, R.id.txt_act_name, R.id.txt_act_time};
				for(int i = 0; i < recs.length; i++) {
					views[i] = convertView.findViewById(recs[i]);
				}
				// Applied only when a row is inflated; recycled rows keep the height set here.
				views[0].getLayoutParams().height = height; //动态设置图片高度
			} else {
				views = (View[]) convertView.getTag();
			}
			ActivityItem act = data.get(position);
			factory.display(views[0], act.pic);
			((TextView)views[1]).setText(act.name);
			((TextView)views[2]).setText(act.startTime);
			return convertView;
		}

	}
	
}
