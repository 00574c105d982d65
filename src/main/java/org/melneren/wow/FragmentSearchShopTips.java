/*
 * Shows shop search suggestions inside ActivityShopSearch. setKeywords schedules a TaskTips
 * through the activity's manager, and onCallback turns the response's DataWithCode payload into
 * BranchItem rows with name and logo. One handle is kept: a changed key cancels it, and the
 * callback clears it. A tap opens the shop's coupon list, passing its id, name and iscantake flag.
 * onCreateView must run before setKeywords.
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
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.BranchItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.PullListLayout;

public class FragmentSearchShopTips extends Fragment implements
		Callback<WowRsp>, AdapterView.OnItemClickListener {

	private ActivityShopSearch base;
	private WowClient client;
	private TaskHandle handle;
	private PullListLayout pullList;
	private String currentKey = null;
	private TipsAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be an ActivityShopSearch, whose client and manager the task and
		// setKeywords use.
		base = (ActivityShopSearch) getActivity();
		client = base.getClient();
		View layout = inflater.inflate(R.layout.layout_pull_fresh_list,
				container, false);
		pullList = new PullListLayout(layout, null);
		pullList.getPullListView().setMode(
				PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getRefreshableView().setDivider(null);
		// The adapter is created only once and reattached when the view is rebuilt.
		if (adapter == null) {
			adapter = new TipsAdapter(base.getLayoutInflater(), getActivity());
		}
		pullList.getPullListView().setAdapter(adapter);
		pullList.getPullListView().setOnItemClickListener(this);
		return layout;
	}

	void setKeywords(String key) {
		// Only a changed key loads. Equal text is ignored, and a null key throws.
		if (!key.equals(currentKey)) {
			currentKey = key;
			// The old request is cancelled so that the newest key is the only one pending.
			if (handle != null) {
				handle.cancel();
			}
			TaskTips task = new TaskTips(key);
			handle = base.getManager().arrange(task);
			handle.addCallback(this);
			handle.pullTrigger();
			pullList.hideEmpty();
			// Pull mode is re-enabled because onCallback set it to DISABLED, and the refreshing
			// indicator then shows.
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
				// The unchecked cast takes the rows from DataWithCode.data. An empty list shows
				// the fixed no-results text.
				adapter.datas = (List<BranchItem>) code.data;
				if (adapter.getCount() == 0) {
					pullList.setEmptyTexts("抱歉，没有搜索到相关商户");
				}
			} else {
				// A non-zero status shows the server's info message and clears the list.
				pullList.setEmptyTexts(result.info());
				adapter.datas = new ArrayList<BranchItem>(0);
			}
		} else {
			adapter.datas = new ArrayList<BranchItem>(0);
			pullList.setEmptyTexts("抱歉，没有搜索到相关商户");
		}
		pullList.getPullListView().setMode(PullToRefreshBase.Mode.DISABLED);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The offset is one, so position 1 selects item 0.
		BranchItem item = adapter.getItem(position - 1);
		base.startCouponListActivity(item.id, item.name, item.iscantake);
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
			// Guards against a response whose data was null.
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
				convertView = inflater.inflate(
						R.layout.layout_searchcard_history_item, parent, false);
			}
			TextView txt = (TextView) convertView
					.findViewById(R.id.txt_history);
			txt.setText(getItem(position).name);
			ImageView logo = (ImageView) convertView
					.findViewById(R.id.btn_delete);
			// The default image is reset first so that a reused row never keeps the previous
			// shop's logo.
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
				// Fixed paging and filter values are sent with the key. On HttpTransException the
				// trace prints and null goes back to onCallback.
				rpl = client.getSearchShopList(1, 1000, key, 0, 0, notify);
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
			return rpl;
		}
	}

}
