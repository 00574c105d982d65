/*
 * Shows shop search suggestions inside ActivityFoodOrders. setKeywords runs a TaskTips through the
 * activity's task manager, and onCallback fills TipsAdapter with BranchItem rows from the
 * response's DataWithCode. Only one request is pending at a time: a changed key cancels the
 * previous handle, and the callback clears it. Tapping a row asks the activity for that shop's
 * orders by id and name. onCreateView must run before setKeywords.
 */
package org.melneren.wow;

import android.content.Context;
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
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.BranchItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.PullListLayout;

public class FragmentSearchFoodShopTips extends Fragment implements
		Callback<WowRsp>, AdapterView.OnItemClickListener {
	private ActivityFoodOrders base;
	private WowClient client;
	private TaskHandle handle;
	private PullListLayout pullList;
	private String currentKey = null;
	private TipsAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be an ActivityFoodOrders or the cast fails. The adapter survives view
		// recreation because it is built only when the field is null.
		base = (ActivityFoodOrders) getActivity();
		client = base.getClient();
		View layout = inflater.inflate(R.layout.layout_pull_fresh_list,
				container, false);
		pullList = new PullListLayout(layout, null);
		pullList.getPullListView().setMode(
				PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getRefreshableView().setDivider(null);
		if (adapter == null) {
			adapter = new TipsAdapter(base.getLayoutInflater(), getActivity());
		}
		pullList.getPullListView().setAdapter(adapter);
		pullList.getPullListView().setOnItemClickListener(this);
		return layout;
	}

	void setKeywords(String key) {
		// An unchanged key starts nothing. A null key throws, because equals is called on it.
		if (!key.equals(currentKey)) {
			currentKey = key;
			if (handle != null) {
				handle.cancel();
			}
			TaskTips task = new TaskTips(key);
			handle = base.getManager().arrange(task);
			handle.addCallback(this);
			handle.pullTrigger();
			pullList.hideEmpty();
			// onCallback leaves the list DISABLED, so the mode is restored before setRefreshing
			// shows the indicator.
			pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullList.getPullListView().setRefreshing();
		}
	}

	@Override
	public void onCallback(WowRsp result) {
		handle = null;
		pullList.getPullListView().onRefreshComplete();
		if (result != null) {
			if (result.status() == 0) {
				DataWithCode code = result.tryGetData(DataWithCode.class);
				// The payload sits in DataWithCode.data and is cast without a check. A null list
				// is allowed, because getCount treats it as zero rows and the no-results text then
				// shows.
				adapter.datas = (List<BranchItem>) code.data;
				if (adapter.getCount() == 0) {
					pullList.setEmptyTexts("抱歉，没有搜索到相关商户");
				}
			} else {
				pullList.setEmptyTexts(result.info());
				adapter.datas = new ArrayList<BranchItem>(0);
			}
		} else {
			adapter.datas = new ArrayList<BranchItem>(0);
			pullList.setEmptyTexts("抱歉，没有搜索到相关商户");
		}
		// Pulling stays off until the next setKeywords.
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.DISABLED);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 1 is the first data row, so the index is position minus one.
		BranchItem item = adapter.getItem(position - 1);
		base.getOrderList(item.id, item.name);
	}

	private static class TipsAdapter extends BaseAdapter {
		List<BranchItem> datas;
		private LayoutInflater inflater;
		private Context context;
		private ImgFactory factory;

		TipsAdapter(LayoutInflater mInflater, Context context) {
			inflater = mInflater;
			this.context = context;
			datas = new ArrayList<BranchItem>(0);
			factory = ImgFactory.create(context);
		}

		@Override
		public int getCount() {
			// The null check covers a response whose data field was null.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public BranchItem getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.layout_choose_item, parent, false);
			}
			// The row layout's root must itself be a TextView, since the whole view is cast.
			TextView txt = (TextView) convertView;
			txt.setText(getItem(position).name);
			return convertView;
		}
	}

	private class TaskTips implements Task<WowRsp> {

		private String key;

		TaskTips(String mKey) {
			key = mKey;
		}

		@Override
		public WowRsp perform(TaskIndicator notify) {
			WowRsp rpl = null;
			try {
				// The search uses fixed paging and filter arguments with the key. A failure prints
				// the trace and yields null.
				rpl = client.getSearchShopList(1, 1000, key, 0, 0, notify);
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
			return rpl;
		}
	}
}
