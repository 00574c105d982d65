/*
 * Shows card search suggestions as the keyword changes. setKeywords hands a TaskTips to the
 * activity's task manager, and onCallback, registered on the returned handle, fills TipsAdapter
 * and turns pulling off. The fragment keeps one pending handle and the last key, and a new key
 * cancels the pending request. onCreateView must run before setKeywords, which uses base and
 * pullList. Tapping a row passes the item's sid to the activity.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CardTipItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.PullListLayout;

public class FragmentSearchCardTips extends Fragment implements Callback<WowRsp>, AdapterView.OnItemClickListener {

	private ActivitySearchCard base;
	private WowClient client;
	private TaskHandle handle;
	private PullListLayout pullList;
	private String currentKey = null;
	private TipsAdapter adapter;

	/**
	 * The host must be an ActivitySearchCard or the cast fails. The adapter is built once per
	 * fragment instance and reattached to each new list view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		base = (ActivitySearchCard) getActivity();
		client = base.getClient();
		View layout = inflater.inflate(R.layout.layout_pull_fresh_list,
				container, false);
		pullList = new PullListLayout(layout, null);
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getRefreshableView().setDivider(null);
		if (adapter == null) {
			adapter = new TipsAdapter(base.getLayoutInflater(), getActivity());
		}
		pullList.getPullListView().setAdapter(adapter);
		pullList.getPullListView().setOnItemClickListener(this);
		return layout;
	}

	void setKeywords(String key) {
		// A repeated key is ignored, so the same text twice sends one request. The key must be
		// non-null; currentKey starts null, so the first key always loads.
		if (!key.equals(currentKey)) {
			currentKey = key;
			if (handle != null) {
				handle.cancel();
			}
			TaskTips task = new TaskTips(key);
			handle = base.getManager().arrange(task);
			// The callback is registered before pullTrigger starts the task.
			handle.addCallback(this);
			handle.pullTrigger();
			pullList.hideEmpty();
			// The mode is restored because onCallback leaves the list DISABLED, and setRefreshing
			// then shows the indicator while the task runs.
			pullList.getPullListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullList.getPullListView().setRefreshing();
		}
	}

	@Override
	public void onCallback(WowRsp result) {
		// With the handle cleared, the next setKeywords has nothing to cancel.
		handle = null;
		pullList.getPullListView().onRefreshComplete();
		if (result != null) {
			if (result.status() == 0) {
				adapter.datas = result.tryGetData(List.class);
				if (adapter.getCount() == 0) {
					pullList.setEmptyTexts("抱歉，没有搜索到相关商户");
				}
			} else {
				pullList.setEmptyTexts(result.info());
				adapter.datas = new ArrayList<CardTipItem>(0);
			}
		} else {
			adapter.datas = new ArrayList<CardTipItem>(0);
			pullList.setEmptyTexts("抱歉，没有搜索到相关商户");
		}
		// Pulling is turned off, so new loads come only from setKeywords.
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.DISABLED);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are shifted by one row ahead of the data, so position 1 maps to adapter item
		// 0.
		CardTipItem item = adapter.getItem(position - 1);
		base.startCouponListActivity(item.sid);
	}

	private static class TipsAdapter extends BaseAdapter {
		List<CardTipItem> datas;
		private LayoutInflater inflater;
		private Context context;
		private ImgFactory factory;

		TipsAdapter(LayoutInflater mInflater, Context context) {
			inflater = mInflater;
			this.context = context;
			datas = new ArrayList<CardTipItem>(0);
			factory = ImgFactory.create(context);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public CardTipItem getItem(int position) {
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
						R.layout.layout_searchcard_history_item, parent, false);
			}
			TextView txt = (TextView) convertView
					.findViewById(R.id.txt_history);
			// For example, name A with count 3 gives A(3家分店).
			txt.setText(getItem(position).name + "(" + getItem(position).count
					+ "家分店" + ")");
			ImageView logo = (ImageView) convertView
					.findViewById(R.id.btn_delete);
			// The default image is set first so that a recycled row does not keep the previous
			// row's logo.
			logo.setImageResource(R.drawable.img_photo_default);
			factory.display(logo, getItem(position).logo);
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
				// On HttpTransException the trace is printed and null is returned.
				rpl = client.getCardSearchTips(key, notify);
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
			return rpl;
		}
	}
}
