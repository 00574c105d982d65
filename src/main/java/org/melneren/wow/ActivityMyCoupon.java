/*
 * Lists the user's coupons of the kind given by the type extra. Type 2 adds two tabs, for types 2
 * and 3, and each tab keeps its own rows, page and pull state. Without tabs a MyCouponTask result
 * goes to the inherited pull-list callback. With tabs it comes back tagged with its type, so
 * onGeResult can update the right tab even after the user has switched. The activity's next-page
 * counter always belongs to the visible tab, and changePage swaps it in and out of the PageHolder
 * objects.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.AdapterCouponList;

public class ActivityMyCoupon extends ActivityPullList<CouponItem> 
					implements AdapterView.OnItemClickListener{

	public final static String ExtraCouponType="type";
	private static final String ExtraIndex = "index";
	
	private TaskHandle handle;

	private AdapterCouponList adapter;
	private int couponType;
	private View txtAvailable;
	private View txtExpired;
	
	
	/**
	 * Per-tab state kept in each tab view's tag. It holds the text to show, the next page, the
	 * loaded rows, the pull mode, the running task, and whether selecting the tab must start a
	 * load.
	 */
	private static class PageHolder{
		String msg;
		int page=1;
		ArrayList<CouponItem> data=new ArrayList<CouponItem>();
		Mode mode=Mode.PULL_FROM_START;
		TaskHandle handle=null;
		boolean refresh=true;
	}

	/**
	 * Type 2 maps to the available tab and any other type to the expired tab. This only works once
	 * both tabs exist.
	 */
	private PageHolder getPageHolder(int type)
	{
		PageHolder holder;
		if (type==2)
			holder = (PageHolder) txtAvailable.getTag();
		else
			holder = (PageHolder) txtExpired.getTag();
		return holder;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		couponType=getIntent().getIntExtra(ExtraCouponType, -1);
		if(couponType<0)
		{
			finish();
			return;
		}
		LayoutInflater li=getLayoutInflater();
		LinearLayout layout = (LinearLayout) li.inflate(R.layout.activity_pull_list, null);
		setContentView(layout);

		adapter=new AdapterCouponList(this,0);
		initPullList(adapter);
		getPullList().setOnItemClickListener(this);
		
		String txt="";
		if(couponType==3)
		{
			txt="已使用";
			setEmptyNotifyStr(getString(R.string.empty_my_coupon,txt));
		}
		else
		if(couponType==4)
		{
			txt="未评论";
			setEmptyNotifyStr(getString(R.string.empty_my_coupon,txt));
		}
		else
		if(couponType==2)
		{
			txt="订单中心";
			View v=li.inflate(R.layout.layout_used_tab, layout, false);
			txtAvailable=v.findViewById(R.id.txt_tab_available);
			txtAvailable.setOnClickListener(this);
			txtAvailable.setTag(new PageHolder());
			getAdapter().setData(getPageHolder(couponType).data);
			txtExpired=v.findViewById(R.id.txt_tab_expired);
			txtExpired.setOnClickListener(this);
			txtExpired.setTag(new PageHolder());
			layout.addView(v,1);
		}
		setTitleName(txt);
		// The spinner is set before the load is started by hand. If the list reports it as a
		// pull-down, the MANUAL_REFRESHING check there prevents a second task.
		getPullList().setRefreshing(true);
		performTask();
	}

	private void onGeResult(DataWithCode result) {
		PageHolder holder=getPageHolder(result.code);
		holder.handle=null;
		WowRsp rsp=result.tryToGet(WowRsp.class);
		// A first page that came back null leaves refresh set, so selecting the tab again retries
		// the load.
		if(holder.page==1)
		{
			holder.refresh=rsp==null;
		}
		// A result for the visible tab goes through the inherited handler and is then copied into
		// the holder. A result for the hidden tab updates only its holder, because the screen
		// shows the other tab.
		if(couponType==result.code)
		{
			super.onCallback(rsp);
			holder.msg=getPullLayout().getNotifyStr();
			holder.mode=getPullList().getMode();
		}
		else
		{
			int status=rsp==null?-1:rsp.status();
			holder.mode=Mode.BOTH;
			if(status==0)
			{
				DataWithCode res=rsp.tryGetData(DataWithCode.class);
				if(holder.page==1)
					holder.data.clear();
				List<CouponItem> items=res.tryToGet(List.class);
				if(items!=null)
					holder.data.addAll(items);
				// Paging ends when the tab holds at least res.code rows or the page was short. For
				// example, with 8 rows per page, a page of 5 drops the mode to pull-from-start
				// while page still advances. With no rows at all the empty text is stored and page
				// is not advanced.
				if(holder.data.size()>=res.code || items==null || items.size()<getRowsPerPage())
				{
					if(holder.data.size()==0)
					{
						holder.msg=getEmptyNotifyStr();
						return;
					}
					holder.mode=Mode.PULL_FROM_START;
				}
				holder.page++;
			}
			else
			{
				// A failed later page changes only the mode. A failed first page stores the
				// server's info text for status 1, or the retry text otherwise, including a null
				// response (status -1).
				if(holder.page==1)
				{
					holder.mode=Mode.PULL_FROM_START;
					if(status==1)
						holder.msg=rsp.info();
					else
						holder.msg=getString(R.string.pull_retry);
				}
			}
		}
	}

	private void changePage(View select, View unsel) {
		select.setBackgroundColor(getResources().getColor(R.color.used_tab_select));
		unsel.setBackgroundColor(getResources().getColor(R.color.main_gray));

		PageHolder sholder=(PageHolder) select.getTag();
		PageHolder uholder=(PageHolder) unsel.getTag();
		// The outgoing tab saves the activity's next-page value, and the incoming tab's saved page
		// becomes the counter that new tasks read.
		uholder.page=getNextPage();
		this.setNextPage(sholder.page);

		getAdapter().setData(sholder.data);
		getAdapter().notifyDataSetChanged();

		PullToRefreshAdapterViewBase<ListView> list=getPullList();
		list.onRefreshComplete();
		if(sholder.msg!=null)
			getPullLayout().setEmptyText(sholder.msg);
		else
			getPullLayout().hideEmpty();
		
		list.setMode(sholder.mode);
		// A tab with a task still running only needs the spinner back, because its result will
		// reach the holder. A tab never loaded, or whose first page failed, starts a new load.
		if(sholder.handle!=null)
		{
			list.setRefreshing();
		}
		else if(sholder.refresh)
		{
			list.setRefreshing(true);
			performTask();
		}
		
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.txt_tab_available)
		{
			if(couponType!=2)
			{
				couponType=2;
				changePage(txtAvailable,txtExpired);
			}
		}
		else if(id==R.id.txt_tab_expired)
		{
			if(couponType!=3)
			{
				couponType=3;
				changePage(txtExpired,txtAvailable);
			}
		}
		else 
			super.onClick(v);
	}
	
	
	private class MyCouponTask implements Task<Object>,Callback<DataWithCode>{

		private int page;
		private int type;
		MyCouponTask(int mPage,int mType){
			type = mType;
			page = mPage;
		}
		
		@Override
		public Object perform(TaskIndicator indicator) {
			Object result=null;
			try {
				result=getClient().getMyCouponList(type,page,8,indicator);//每页8条
			} catch (HttpTransException e) {
				indicator.report(e,getExceptionCallback());
			}
			// Single lists are handled by the activity's own callback. Tab requests are wrapped
			// with the type so onGeResult can pick the tab.
			if(txtAvailable==null)
				return result;
			return DataWithCode.create(type, result);
		}

		@Override
		public void onCallback(DataWithCode result) {
			onGeResult(result);
		}

		
	}
	
	private void performTask()
	{
		MyCouponTask task=new MyCouponTask(getNextPage(),couponType);
		handle=getManager().arrange(task);
		if(txtAvailable==null)
		{
			handle.addCallback(this);
		}
		else
		{
			handle.addCallback(task);
			PageHolder holder=getPageHolder(couponType);
			holder.handle=handle;
		}
		handle.pullTrigger();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Programmatic refreshes arrive in MANUAL_REFRESHING and are skipped, because the code
		// that set them already calls performTask.
		if(refreshView.getState()!=State.MANUAL_REFRESHING)
		{
			if(txtAvailable!=null)
			{
				PageHolder holder=getPageHolder(couponType);
				holder.mode=Mode.PULL_FROM_START;
			}
			// A pull-down restarts at page 1, and a tab's holder drops its old rows when page 1
			// reaches onGeResult.
			setNextPage(1);
			getPullLayout().hideEmpty();
			performTask();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if(refreshView.getState()!=State.MANUAL_REFRESHING)
		{
			if(txtAvailable!=null)
			{
				getPageHolder(couponType).mode=Mode.PULL_FROM_END;
			}
			performTask();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the last started task and then each tab's pending one. The field serves as a
		// scratch variable and is cleared at the end.
		if(handle!=null)
			handle.cancel();
		if(txtAvailable!=null)
		{
			PageHolder holder=(PageHolder) txtAvailable.getTag();
			handle=holder.handle;
			if(handle!=null)
				handle.cancel();
		}
		if(txtExpired!=null)
		{
			PageHolder holder=(PageHolder) txtExpired.getTag();
			handle=holder.handle;
			if(handle!=null)
				handle.cancel();
		}
		handle=null;

		if(adapter!=null)
			adapter.destroy();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(couponType==3)
			return;

		Intent intent=new Intent();
		intent.putExtra("coupon", getAdapter().getItem(position-1).toString());

		if(couponType==2)
		{
			intent.setClass(this, ActivityUnusedCoupon.class);
		}
		else
		if(couponType==4)
		{
			intent.setClass(this, ActivityComment.class);
			// The adapter index travels with request code 4, so a finished comment can remove that
			// row. For example, a tap at position 3 sends index 2.
			intent.putExtra(ExtraIndex, position-1);
			startActivityForResult(intent, couponType);
			return;
		}
		else
		{
			intent.setClass(this, ActivityCouponDetail.class);
		}
			
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed comment removes the returned index, and an emptied list shows the empty
		// text. A missing index (-1) changes nothing.
		if(requestCode==4 && resultCode==RESULT_OK)
		{
			int position =data.getIntExtra(ExtraIndex,-1);
			if(position>=0)
			{
				getAdapter().deleteItem(position);
				getAdapter().notifyDataSetChanged();
				if(getAdapter().getCount()==0)
					getPullLayout().setEmptyText(getEmptyNotifyStr());
			}
		}
	}


}
