/*
 * Shows keyword suggestions for ActivitySearch in a pull-to-refresh list. setKeywords cancels any
 * pending lookup and schedules a TaskTips on the activity's task manager, which calls
 * WowClient.getSearchTips. onCallback then stops the spinner, swaps the adapter's list and sets an
 * empty message for failures or no matches. A tapped row passes its name and search type to the
 * activity. onCreateView must run before setKeywords, since it sets base, client and pullList.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.TipItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.PullListLayout;

public class FragmentSearchTips extends Fragment implements Callback<WowRsp>, AdapterView.OnItemClickListener {

	private ActivitySearch base;

	private WowClient client;
	/**
	 * Last keyword requested. It starts null, so the first call always runs, and repeating the
	 * same keyword does nothing.
	 */
	private String currentKey = null;
	private PullListLayout pullList;
	private TaskHandle handle;
	private TipsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		base = (ActivitySearch) getActivity();
		client = base.getClient();
		View layout = inflater.inflate(R.layout.layout_pull_fresh_list,
				container, false);
		pullList = new PullListLayout(layout, null);
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getRefreshableView().setDivider(null);
		// The adapter outlives view recreation, so results loaded earlier reappear in the new
		// list.
		if (adapter==null) {
			adapter=new TipsAdapter(base.getLayoutInflater());
		}
		pullList.getPullListView().setAdapter(adapter);
		pullList.getPullListView().setOnItemClickListener(this);
		return layout;
	}

	void setKeywords(String key) {
		if (key.equals(currentKey)) {
			return;
		}
		currentKey = key;
		// Cancelling the older lookup keeps its late result from overwriting suggestions for the
		// newer keyword.
		if (handle!=null) {
			handle.cancel();
		}
		TaskTips task = new TaskTips(key);
		handle = base.getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
		
		pullList.hideEmpty();
		// Pulling is turned back on because onCallback disables it, and the spinner runs until
		// onCallback calls onRefreshComplete.
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getPullListView().setRefreshing();

	}

	@Override
	public void onCallback(WowRsp result) {
		handle = null;
		pullList.getPullListView().onRefreshComplete();
		// Null comes from TaskTips when the HTTP call threw HttpTransException.
		if (result == null) {
			adapter.datas=new ArrayList<TipItem>(0);
			pullList.setEmptyText("获取信息失败");
		} else {
			if (result.status() == 0) {
				adapter.datas=result.tryGetData(List.class);
				if (adapter.getCount()==0) {
					pullList.setEmptyText("抱歉，没有搜索到相关信息");
				}
			} else {
				pullList.setEmptyText(result.info());
				adapter.datas=new ArrayList<TipItem>(0);
			}
		}
		// Pulling stays off after each result, so only a new keyword starts another lookup.
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.DISABLED);
		adapter.notifyDataSetChanged();
	}

	private class TaskTips implements Task<WowRsp> {

		private String key;

		TaskTips(String mKey) {
			key = mKey;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				WowRsp searchTips = client.getSearchTips(key, indicator);
				return searchTips;
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Holds no fragment reference. onCallback replaces datas with a whole new list rather than
	 * editing it.
	 */
	private static class TipsAdapter extends BaseAdapter {
		List<TipItem> datas;
		private LayoutInflater inflater;

		TipsAdapter(LayoutInflater mInflater) {
			inflater = mInflater;
			datas=new ArrayList<TipItem>(0);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public TipItem getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_search_history_item, parent, false);
				// The row layout is shared with search history, so its delete button is hidden
				// once on inflate and stays hidden when the view is recycled.
				convertView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
			}
			TextView txt = (TextView) convertView.findViewById(R.id.txt_history);
			txt.setText(getItem(position).name);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position runs one ahead of the adapter index, so position 1 maps to datas[0].
		TipItem item=adapter.getItem(position-1);
		base.startCouponListActivity(item.name, item.searchType);
	}

	
}
