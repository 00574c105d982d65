/*
 * Shows a four-tab pager of loan lists under a header that displays the logged-in user's balance,
 * level and credit, and starts the server actions that list rows offer. Each tab is a
 * PageItemHolder that is at once the list adapter, the pull-to-refresh listener and the background
 * task fetching its pages, so each tab keeps its own paging state. Row buttons go through the
 * shared confirm dialog or straight to one of four small task classes, and on a status 0 reply
 * each of them calls the holder's refresh to reload that tab. A broadcast receiver registered in
 * onCreate and removed in onDestroy repaints the header whenever login or user info changes.
 */
package org.melneren.wow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WorkItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.BitmapDisplayConfig;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.MyListView;
import org.melneren.wow.widget.NotifyDialog;
import org.melneren.wow.widget.PagerSlidingTabStrip;
import org.melneren.wow.widget.PullListLayout;

public class ActivityLoanList extends ActivityBase implements View.OnClickListener{

	/**
	 * Tab types: the value a PageItemHolder stores picks which server list perform loads, which
	 * buttons getView shows and which action onClick runs.
	 */
	private static final int TAB_ITEM_LOAN = 0;
	private static final int TAB_ITEM_REMIND = 1;
	private static final int TAB_ITEM_REQUEST = 2;
	private static final int TAB_ITEM_CANCLE = 3;

	private View userLayout;
	/**
	 * One holder per tab, in the same order as the names and types arrays built in onCreate; the
	 * pager adapter reads this same array.
	 */
	private PageItemHolder[] pagers;

	private StorePagerAdapter mStoreAdapter;
	private ViewPager mStorePager;
	private PagerSlidingTabStrip mStoreTabs;
	private ImgFactory mFactory;
	private LayoutInflater mInflater;
	private UserStateListener receiver;
	/**
	 * One confirm dialog shared by Repaywomi and ApplyCancle, created lazily on first use.
	 */
	private NotifyDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_borrowlist);
		((TextView) findViewById(R.id.txt_center)).setText("借款列表");
		findViewById(R.id.txt_left).setOnClickListener(this);

		mInflater = getLayoutInflater();
		mStoreTabs = (PagerSlidingTabStrip) findViewById(R.id.store_tabs);
		mStorePager = (ViewPager) findViewById(R.id.store_pager);
		userLayout = findViewById(R.id.layout_user_info);
		// Loads both the header face and the row avatars.
		mFactory = ImgFactory.create((WowApp) getApplication());
		// The header is painted once here from the current login; later changes arrive through the
		// receiver registered below.
		updateUserViews(getClient().getLoginUser(), true);
		
		String[] names=new String[]{"借米","催米","请求","我的申请"};
		int [] types=new int []{TAB_ITEM_LOAN,TAB_ITEM_REMIND,
				TAB_ITEM_REQUEST,TAB_ITEM_CANCLE};
		// names and types are both read at index i, so they must keep the same length and order.
		pagers=new PageItemHolder[names.length];
		for (int i = 0; i < pagers.length; i++) {
			pagers[i]=new PageItemHolder(names[i], types[i]);
		}
		mStorePager.setAdapter(new StorePagerAdapter(pagers));
		// Converts 4dp to pixels for this screen, e.g. 8 pixels at a density of 2.0.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mStorePager.setPageMargin(pageMargin);

		mStoreTabs.setViewPager(mStorePager);
		mStoreTabs.setUnderlineColorResource(R.color.main_pink);
		mStoreTabs.setIndicatorColorResource(R.color.main_pink);

		
		// Registered here and unregistered in onDestroy, so the two calls must stay paired; both
		// actions lead to the same header repaint.
		receiver = new UserStateListener();
		IntentFilter filter = new IntentFilter("action.org.melneren.wow.client.loginChanged");
		filter.addAction("action.org.melneren.wow.client.userInfoChanged");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * A null userInfo means logged out. The Boolean tag on the balance text records which state
	 * was last drawn.
	 */
	public void updateUserViews(UserInfo userInfo, boolean newLogin) {
		TextView womi = (TextView) userLayout.findViewById(R.id.txt_womi);
		ImageView img = (ImageView) userLayout.findViewById(R.id.img_face);
		// Reset before branching so a logout, or a user with no face, shows the default picture
		// instead of the previously loaded one.
		img.setImageResource(R.drawable.icon_default_face);
		if (userInfo != null) {
			womi.setTag(true);
			womi.setTextColor(Color.BLACK);
			womi.setText(getString(R.string.game_womi) + userInfo.womi);
			womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (userInfo.face != null) {
				mFactory.displayFace(img, userInfo.face);
			}

			TextView txt = (TextView) userLayout.findViewById(R.id.tv_level);
			// The lvtxt format string is filled with the level, and creditduty below with the
			// quota.
			txt.setText(getString(R.string.lvtxt,userInfo.lev));
			txt.setVisibility(View.VISIBLE);

			TextView txt1 = (TextView)userLayout.findViewById(R.id.txt_credit);
			txt1.setText(getString(R.string.creditduty,userInfo.quota));
		} else {
			womi.setTag(false);
			womi.setTextColor(getResources().getColor(R.color.main_pink));
			womi.setText(getString(R.string.unlogin));
			womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right_pink, 0);
			// Credit text is cleared when logged out, and the level is hidden.
			((TextView) userLayout.findViewById(R.id.txt_credit)).setText("");
			userLayout.findViewById(R.id.tv_level).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.txt_left) {
			finish();
		} 
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Hands the user id to the borrow screen as the "uid" extra.
	 */
	public void BorrowWomi(String uid){  
		Intent  intent =  new Intent();
		intent.putExtra("uid", uid);
		intent.setClass(ActivityLoanList.this, ActivityBorrowWomi.class);
		startActivity(intent);
	}
	
	/**
	 * If the dialog is already showing, the call returns without stacking a second prompt.
	 * Confirming runs Repay with the same holder so that tab reloads after a successful repayment.
	 */
	public void Repaywomi(final int bid, final PageItemHolder holder){
		if (mDialog == null) {  
        	mDialog = new NotifyDialog(this);    
        } else {  
            if (mDialog.isShowing()) return;
        } 
		mDialog.show("是否确认还款","",R.string.confirm,R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Repay(bid, holder);
						}  else if (which == DialogInterface.BUTTON_NEGATIVE) {
							mDialog.dismiss();
						}
					}
				});	
	}

	/**
	 * Same confirm pattern as Repaywomi, but confirming cancels the application identified by bid.
	 */
	public void ApplyCancle(final String bid, final PageItemHolder holder){
		if (mDialog == null) {  
        	mDialog = new NotifyDialog(this);    
        } else {  
            if (mDialog.isShowing()) return;
        } 
		mDialog.show("是否确认取消申请","",R.string.confirm,R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Cancle(bid, holder);
						}  else if (which == DialogInterface.BUTTON_NEGATIVE) {
							mDialog.dismiss();
						}
					}
				});	
	}
	/**
	 * Cancle, Repay, ActionApply and SendMessage share one pattern: the task object is both the
	 * work and its callback, it is arranged on the manager, the callback is attached, then
	 * pullTrigger starts it.
	 */
	public void Cancle(String bid,PageItemHolder holder) { 
		ApplyCancle task = new ApplyCancle();
		task.bid = bid;
		task.holder = holder;
		
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	

	public void Repay(int bid,PageItemHolder holder) { 
		Repayment task = new Repayment();
		task.bid = bid;
		task.holder = holder;
		
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	
	/**
	 * action is sent as the task's aid; onClick passes 1 for the left button on the request tab
	 * and 2 for the right button.
	 */
	public void ActionApply(int bid, int action,PageItemHolder holder){
		ActionApply task = new ActionApply();
		task.bid = bid;
		task.aid = action;
		task.holder = holder;
		
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	
	public void SendMessage(String bid, PageItemHolder holder) { 
		TaskSendMessage task=new TaskSendMessage(bid, holder);
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}
	/**
	 * Holds rows of two kinds: code 1 rows wrap a user WorkItem, and code 0 rows are borrow
	 * entries that onCallback inserts directly after their user.
	 */
	private class PageItemHolder extends ListAdapter<DataWithCode>
		implements PullToRefreshBase.OnRefreshListener2<ListView>, Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>,View.OnClickListener{
		
		private String title;
		/**
		 * Next page to request, starting at 1; reset on pull down and advanced in onCallback only
		 * while more data remains.
		 */
		private int page = 1;
		private int type;
		View view;
		private LayoutInflater inflater;
		private PullToRefreshBase.Mode backup = null;
		private PullListLayout pullList;

		PageItemHolder(String title,int type) {
			this.title = title;
			this.type = type;
			this.inflater=getLayoutInflater();
			// Each holder inflates its own page view, which StorePagerAdapter adds to and removes
			// from the pager.
			view=inflater.inflate(R.layout.layout_pull_fresh_list, null);
			pullList = new PullListLayout(view, this);
			PullToRefreshAdapterViewBase<ListView> pull = pullList.getPullListView();
			pull.setAdapter(this);
            // BOTH allows pull down to reload and pull up for the next page; onCallback narrows
            // this to PULL_FROM_START once the last page arrives.
            pull.setMode(PullToRefreshBase.Mode.BOTH);
            pull.setOnRefreshListener(this);
            pull.getRefreshableView().setVerticalScrollBarEnabled(false);    
			pull.setRefreshing(false);
		}
		/**
		 * Starts a refresh from code; the action tasks call this after a status 0 reply so the tab
		 * reloads.
		 */
		public void refresh(){
			pullList.getPullListView().setRefreshing();
		}
		/**
		 * Counts only code 1 user rows, so paging can compare with the server total without the
		 * borrow rows inserted under users.
		 */
		private int getUserCount() {
			int n = 0;
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).code == 1) {
					n++;
				}
			}
			return n;
		}
		/**
		 * Inflates a new view on each call without reading convertView; user rows and borrow rows
		 * use different layouts.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DataWithCode datawithcode = getItem(position);
			View listborrowinfo = null;
			// Buttons carry the row's WorkItem as their tag so the holder's onClick can read it
			// back.
			if(datawithcode.code == 1 ){
				final WorkItem item = datawithcode.tryToGet(WorkItem.class);
				listborrowinfo =inflater.inflate(R.layout.adapter_loanlist, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.pic = (ImageView) listborrowinfo.findViewById(R.id.img_face);
				viewHolder.name = (TextView) listborrowinfo.findViewById(R.id.nickname);
				viewHolder.credit = (TextView) listborrowinfo.findViewById(R.id.txt_credit);
				viewHolder.borrowwomi = (Button)listborrowinfo.findViewById(R.id.borrowwomi);
				viewHolder.borrowwomi.setOnClickListener(this);
				viewHolder.dates = (TextView) listborrowinfo.findViewById(R.id.txt_borrow_date);
				viewHolder.womis = (TextView) listborrowinfo.findViewById(R.id.txt_borrow_womi);
				viewHolder.label_name = (TextView) listborrowinfo.findViewById(R.id.txt_label_name);
				viewHolder.left = (Button) listborrowinfo.findViewById(R.id.btn_left);
				viewHolder.left.setOnClickListener(this);
				viewHolder.right = (Button) listborrowinfo.findViewById(R.id.btn_right);
				//借款信息
				viewHolder.userinfo = (LinearLayout) listborrowinfo.findViewById(R.id.borrowlist);
				viewHolder.mlv = (MyListView) viewHolder.userinfo.findViewById(R.id.mylistview);
				// The nested list view's tag holds this user's borrow list.
				viewHolder.mlv.setTag(item.borrowlist);
				
				viewHolder.right.setOnClickListener(this);
				listborrowinfo.setTag(viewHolder);
				viewHolder.left.setTag(item);
				viewHolder.right.setTag(item);
				viewHolder.borrowwomi.setTag(item);
				viewHolder.pic.setImageResource(R.drawable.img_photo_default);
				BitmapDisplayConfig config = mFactory.getDisplayConfig();
						config.setAnimationType(0);
				config.setLoadfailBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_default_face));
				mFactory.display(viewHolder.pic, item.face, config);
				viewHolder.name.setText(item.user_nick);
				viewHolder.credit.setText(item.quota+"");
				
				// is_borrow 1 shows the borrow info block, then the LOAN and CANCLE tabs hide it
				// again, REMIND keeps only a left button, and REQUEST shows both buttons.
				// Otherwise the whole borrowlist block is hidden.
				if(item.is_borrow == 1){
					listborrowinfo.findViewById(R.id.borrowinfo).setVisibility(View.VISIBLE);
					viewHolder.dates.setText(item.borrow_date+"天");
					viewHolder.womis.setText(item.borrow_womi+"喔米");
		
					if(type == TAB_ITEM_LOAN || type == TAB_ITEM_CANCLE){
						listborrowinfo.findViewById(R.id.borrowinfo).setVisibility(View.GONE);
					}else if(type == TAB_ITEM_REMIND){
						viewHolder.left.setText("还不还钱！");
						viewHolder.right.setVisibility(View.GONE);
					}else if(type == TAB_ITEM_REQUEST){
						viewHolder.left.setText("同意");
						viewHolder.right.setText("拒绝");
						viewHolder.right.setVisibility(View.VISIBLE);
					}
				}else{
					listborrowinfo.findViewById(R.id.borrowlist).setVisibility(View.GONE);
				}
				
				// Default label; the CANCLE tab swaps in a borrow-amount label and shows
				// borrow_womi instead of the quota.
				viewHolder.label_name.setText("信用度：");
				if(type == TAB_ITEM_LOAN){
					viewHolder.borrowwomi.setText("借米");
					viewHolder.borrowwomi.setVisibility(View.VISIBLE);
				}else if(type == TAB_ITEM_CANCLE){
					viewHolder.label_name.setText("借米数量：");
					viewHolder.credit.setText(item.borrow_womi+"");
					viewHolder.borrowwomi.setText("取消");
					viewHolder.borrowwomi.setVisibility(View.VISIBLE);
				}else{
					viewHolder.borrowwomi.setVisibility(View.GONE);
				}
				
				// On the REMIND tab, is_message "1" greys out the left button and makes it
				// unclickable; every other case leaves it pink and clickable.
				if(type == TAB_ITEM_REMIND && item.is_message.equals("1")){
					viewHolder.left.setClickable(false);
					viewHolder.left.setBackgroundColor(getResources().getColor(R.color.main_gray));
				}else{
					viewHolder.left.setClickable(true);
					viewHolder.left.setBackgroundColor(getResources().getColor(R.color.main_pink));
				}
			}else{
				// Borrow row built in onCallback: its uid holds the borrow entry's id and
				// employ_womi its amount. The button only acts on the LOAN tab, parsing that uid
				// as an int for the repay prompt.
				listborrowinfo = inflater.inflate(R.layout.layout_borrowinfo, parent, false);
				final WorkItem bitem = datawithcode.tryToGet(WorkItem.class);
				TextView view = (TextView) listborrowinfo.findViewById(R.id.txt_borrow_date);
				TextView txt = (TextView)listborrowinfo.findViewById(R.id.txt_borrow_womi);
				txt.setText(bitem.employ_womi+"喔米");
				Button btn = (Button) listborrowinfo.findViewById(R.id.btn_left);
				btn.setText("有钱，还他");
				// Kept in a local so the anonymous listener can pass this holder on.
				final PageItemHolder holder = this;
				btn.setOnClickListener(new View.OnClickListener() {
	            	 public void onClick(View v) {
	            		 if(type == TAB_ITEM_LOAN){
	            			 Repaywomi(Integer.parseInt(bitem.uid), holder);
	            		 }
	            	 }
				});
			}
			return listborrowinfo;
		}


		/**
		 * Restarts from page 1 and hides the empty view, then reuses the pull-up path for the
		 * actual fetch.
		 */
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			page = 1;
			pullList.hideEmpty();
			onPullUpToRefresh(refreshView);	
		}

		/**
		 * This holder is scheduled as the task, and its result comes back to onCallback.
		 */
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			TaskHandle handle = getManager().arrange(this);
			handle.addCallback(this);
			handle.pullTrigger();
		}

		/**
		 * Chooses the endpoint by tab type, always asking for 8 rows of the current page. A
		 * transfer error is reported through the indicator and null is returned, which onCallback
		 * treats as status -1.
		 */
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				if(type == TAB_ITEM_LOAN){
					return getClient().getFriendsList(page, 8, indicator);
				}else if(type == TAB_ITEM_REMIND){
					return getClient().getRepaymentList(page, 8, indicator);
				}else if(type == TAB_ITEM_REQUEST){
					return getClient().getBorrowApplyList(page, 8, indicator);
				}else if(type == TAB_ITEM_CANCLE){
					return getClient().getBorrowList(page, 8, indicator);
				}
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return null;
		}

		/**
		 * Stops the refresh spinner first so it ends on failure too. For status 0, a page 1 reply
		 * clears old rows, then each user is appended followed by one code 0 row per borrow.
		 * Status 1 shows the server message; any failure on page 1 with an empty list shows the
		 * empty text.
		 */
		@Override
		public void onCallback(WowRsp rsp) {
			pullList.getPullListView().onRefreshComplete();
			int status = rsp == null ? -1 : rsp.status();
			if (status == 0) {
				DataWithCode res = rsp.tryGetData(DataWithCode.class);
				if (page == 1) {
					clearData();
				}
				List<WorkItem> items = res.tryToGet(List.class);
				List<DataWithCode> datalist = new ArrayList<DataWithCode>();
				// Worked case: one user with 2 borrows adds 3 rows, the user first, then its two
				// borrows in list order.
				for (WorkItem item : items) {
					DataWithCode dataWithCode = new DataWithCode(1, item);
					datalist.add(dataWithCode);
					if(item.borrowlist!=null && item.borrowlist.size()>0){
						for (int i = 0; i < item.borrowlist.size(); i++) {
							WorkItem data = new WorkItem();
							data.uid = String.valueOf(item.borrowlist.get(i).id);
							data.employ_womi = String.valueOf(item.borrowlist.get(i).borrow_womi);
							DataWithCode code = new DataWithCode(0, data);
							datalist.add(code);
						}
					}
				}
				addItem(datalist);
				// res.code is read as the server's total row count, with -1 meaning unknown, and
				// fewer than 8 items means the last page. Only user rows are compared with it, since
				// getCount() also counts the borrow rows added under each user. For example, 3 users
				// with 2 borrows each give a count of 9.
				if ((res.code != -1 && getUserCount() >= res.code) || items.size() < 8) {
					// Last page reached: an empty list shows the empty text, otherwise pull-up is
					// switched off. For example, with a total of 20, two full pages give 16 users,
					// so page becomes 3; a third reply of 4 items is under 8 and ends paging.
					if (getCount() == 0) {
						pullList.setEmptyText(null);
					} else {
						pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					pullList.getPullListView().setMode(PullToRefreshBase.Mode.BOTH);
					// Advanced only after a page that still leaves more data, so a failed load
					// retries the same page.
					page++;
				}
				notifyDataSetChanged();
			} else {
				if (status == 1) {
					toast(rsp.info());
				}
				if (page == 1 && getCount() == 0) {
					pullList.setEmptyText(null);
				}
			}
		}
		/**
		 * The tag is the WorkItem set in getView. Left repays item.bid on LOAN, sends a reminder
		 * for uid on REMIND and accepts with action 1 on REQUEST; right rejects with action 2;
		 * borrowwomi opens the borrow screen on LOAN or cancels the application on CANCLE.
		 */
		@Override
		public void onClick(View v) {
			final WorkItem item = (WorkItem) v.getTag();
			if(v.getId() == R.id.btn_left){
				if(type == TAB_ITEM_LOAN){
					Repaywomi(item.bid, PageItemHolder.this);
				}else if(type == TAB_ITEM_REMIND){
					SendMessage(String.valueOf(item.uid), PageItemHolder.this);
				}else if(type == TAB_ITEM_REQUEST){
					ActionApply(Integer.parseInt(item.uid), 1, PageItemHolder.this);
				}
			}else if(v.getId() == R.id.btn_right){
				ActionApply(Integer.parseInt(item.uid), 2, PageItemHolder.this);
			}else if(v.getId() == R.id.borrowwomi){
				if(type == TAB_ITEM_LOAN){
					BorrowWomi(item.uid);
				}else if(type == TAB_ITEM_CANCLE){
					ApplyCancle(item.uid, PageItemHolder.this);
				}
			}
		}
	}
	
	 /**
	  * View references for a user row, stored as the row view's tag when getView builds it.
	  */
	 public static class ViewHolder {  
	     public LinearLayout userinfo;
	     public MyListView mlv;
	     public ImageView pic;
	     public TextView name;
	     public TextView dates;
	     public TextView womis;
	     public Button left;
	     public Button right;
	     public Button borrowwomi;
	     public TextView credit;
	     public TextView label_name;
	 }  
	 /**
	  * Either broadcast action rereads the login user and repaints the header, passing false for
	  * newLogin.
	  */
	 private class UserStateListener extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				UserInfo user = getClient().getLoginUser();
				updateUserViews(user, false);
			}
		}
	 /**
	  * Serves the holders' prebuilt views: instantiateItem attaches a holder's view and
	  * destroyItem detaches it, so the same view and its loaded rows return when the page is shown
	  * again.
	  */
	 private static class StorePagerAdapter extends PagerAdapter {
			PageItemHolder[] mPageItems;

			StorePagerAdapter(PageItemHolder[] holders) {
                mPageItems = holders;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mPageItems[position].title;
			}

			@Override
			public int getCount() {
				return mPageItems.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = mPageItems[position].view;
				((ViewPager) container).addView(view, 0);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key is the view itself, because instantiateItem returns the view.
				return view == object;
			}
		}
	 
	 /**
	  * Cancels the application named by bid. The callback shows the server message, refreshes the
	  * holder on status 0, and shows a fixed failure text when the reply is null.
	  */
	 private class ApplyCancle implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
			public String bid;
			public PageItemHolder holder;
		
		 @Override
		 public WowRsp perform(TaskIndicator indicator) {
			 WowRsp rsp = null;
			 try {
    			  WowClient client = getClient();
    			  rsp = client.ApplyCanle(bid);
		     } catch (HttpTransException e) {
		    	   indicator.report(e, getExceptionCallback());
		     }
			 return rsp;
		 }

		@Override
		public void onCallback(WowRsp rsp) {
			if(rsp != null){
				toast(rsp.info());
				if(rsp.status() == 0){
					holder.refresh();
				}
			}else{
				toast("申请取消失败");
			}
		}

	 }
	 
	 /**
	  * Repays the loan named by bid, with the same reply handling as ApplyCancle.
	  */
	 private class Repayment implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
			public int bid;
			public PageItemHolder holder;
		
		 @Override
		 public WowRsp perform(TaskIndicator indicator) {
			 WowRsp rsp = null;
			 try {
    			  WowClient client = getClient();
    			  rsp = client.Repayment(bid);
		     } catch (HttpTransException e) {
		    	   indicator.report(e, getExceptionCallback());
		     }
			 return rsp;
		 }

		@Override
		public void onCallback(WowRsp rsp) {
			if(rsp != null){
				toast(rsp.info());
				if(rsp.status() == 0){
					holder.refresh();
				}
			}else{
				toast("还款失败");
			}
		}

	 }
	 
	 /**
	  * Sends the accept or reject action aid for bid. On a null reply nothing is shown, unlike
	  * ApplyCancle and Repayment.
	  */
	 private class ActionApply implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
			public int bid;
			public int aid;
			public PageItemHolder holder;
		
			@Override
			public WowRsp perform(TaskIndicator indicator) {
				WowRsp rsp = null;
				try {
					WowClient client = getClient();
				    rsp = client.ActionApply(bid, aid);
			    } catch (HttpTransException e) {
					indicator.report(e, getExceptionCallback());
			    }
				return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			if(rsp != null ){
				toast(rsp.info());
				if(rsp.status() == 0){
					holder.refresh();
				}
			}
		}

	 }
	 
	 /**
	  * Sends a repayment reminder for bid, passing the indicator to the client; a non-null reply
	  * is shown and a status 0 reloads the holder.
	  */
	 private class TaskSendMessage implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
			private PageItemHolder holder;
			private String bid;
			
			TaskSendMessage(String bid,PageItemHolder holder){
				this.bid = bid;
				this.holder = holder;
			}
			
			@Override
			public WowRsp perform(TaskIndicator indicator) {
				WowRsp rsp = null;
				try {
					rsp = getClient().messageRepayment(bid, indicator);
					} catch (HttpTransException e) {
						indicator.report(e, getExceptionCallback());
					}
				return rsp;
			}

			@Override
			public void onCallback(WowRsp rsp) {
				if (rsp != null ) {
					toast(rsp.info());		
					if(rsp.status() == 0){
						holder.refresh();
					}
				}
				
			}
		}
}
