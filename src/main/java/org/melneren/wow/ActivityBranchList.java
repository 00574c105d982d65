/*
 * Lists the branches of one shop in a pull-to-refresh list, taking the shop id and title from
 * intent extras. Each pull-up cancels any pending request and starts GetBranchList for the next
 * page, with the activity itself as the callback, and onDestroy cancels the pending request too.
 * Rows show name and address. The dial icon carries the branch phone as its tag, so a tap can ask
 * for confirmation and then place a call.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.BranchItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

public class ActivityBranchList extends ActivityPullList<BranchItem>
		implements
		View.OnClickListener,
		galvorix.magi.task.Callback<WowRsp>,
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>
{

	public static final String ExtraShopId =		"shop";
	public static final String ExtraShopName =	"shopN";
	private TaskHandle handle;
	private int shopId;
	private AdapterBranchList adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing shop extra defaults to -1, so the activity closes at once instead of building
		// the list.
		shopId = getIntent().getIntExtra(ExtraShopId, -1);
		if (shopId < 0)
			finish();
		else
		{
			setContentView(R.layout.activity_pull_list);
			setTitleName(getIntent().getStringExtra(ExtraShopName));
			adapter = new AdapterBranchList();
			this.initPullList(adapter);
			this.getPullList().setOnItemClickListener(this);
			this.getPullList().setRefreshing(true);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Only one request is kept in flight: the previous handle is cancelled before a new one
		// replaces it.
		if (handle != null)
			handle.cancel();
		handle = getManager().arrange(new GetBranchList());
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
	}

	@Override
	protected void onDestroy()
	{
		if (handle != null)
			handle.cancel();
		super.onDestroy();
	}
	
	private class GetBranchList implements Task<WowRsp>
	{
		@Override
		public WowRsp perform(TaskIndicator indicator)
		{
			WowRsp result;
			try
			{
				WowClient client = getClient();
				// Requests page getNextPage() with a page size of 8, passing the indicator through
				// to the client.
				result =  client.getBranchList(shopId, getNextPage(), 8, indicator);
			}
			catch(HttpTransException e)
			{
				indicator.report(e, getExceptionCallback());
				result = null;
			}
			return result;
		}
	}
	
	private class AdapterBranchList extends ListAdapter<BranchItem> implements View.OnClickListener, DialogInterface.OnClickListener
	{

		private String phone;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View result;
			ViewHolder vh;
			// New rows are inflated once and their views cached in a ViewHolder on the row tag;
			// recycled rows reuse the holder and its click listener, which stays correct because
			// the phone number is rewritten onto the dial icon's tag on every bind.
			if (convertView == null)
			{
				vh = new ViewHolder();
				result = getLayoutInflater().inflate(R.layout.layout_branch_list_item, parent, false);
				vh.branchName = (TextView)result.findViewById(R.id.txt_shop_name);
				vh.branchAddr = (TextView)result.findViewById(R.id.txt_address);
				vh.branchDial = (ImageView)result.findViewById(R.id.btn_call);
				vh.branchDial.setOnClickListener(this);
				result.setTag(vh);
			}
			else
			{
				result = convertView;
				vh = (ViewHolder)result.getTag();
			}
			BranchItem branch = getItem(position);
			vh.branchName.setText(branch.name);
			vh.branchAddr.setText(branch.address);
			vh.branchDial.setTag(branch.phone);
			return result;
		}

		@Override
		public void onClick(View v)
		{
			// The tapped number is stored in the phone field so the dialog callback can use it;
			// one field serves all rows, so it holds whichever dial icon was tapped last.
			phone = (String)v.getTag();
			getNotifier().show(getString(R.string.make_call_notify, phone), this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the positive button places the call; other buttons do nothing here.
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
				startActivity(intent);
			}
		}
		
	}
	
	private static class ViewHolder
	{
		public TextView branchName;
		public TextView branchAddr;
		public ImageView branchDial;
	}

}
