/*
 * Builds the search landing page: a pull-to-refresh coupon list topped by a header of category
 * buttons. Each button opens ActivityCouponList with a fixed kind code and label. A pull from the
 * start runs GetHostList, which acts as both the background task and its own callback, so loading
 * and display stay in one object. The query is one GetCouponParams built in onCreateView and
 * reused on every refresh.
 */
package org.melneren.wow;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.GetCouponParams;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.AdapterCouponList;
import org.melneren.wow.widget.PullListLayout;

public class FragmentSearchGuide extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private PullToRefreshListView pullList;
	private GetCouponParams params;
	private ActivitySearch base;
	private AdapterCouponList adapter;
	private TaskHandle handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be an ActivitySearch, since its manager, client and exception callback are
		// used later.
		base = (ActivitySearch) getActivity();
		View root = inflater.inflate(R.layout.layout_pull_fresh_list,
				container, false);
		params = new GetCouponParams();
		// Fixed query: kind 0 and order code 3, kept for every refresh.
		params.setKind(0);
		params.setOrder(GetCouponParams.Order.value(3));
		adapter = new AdapterCouponList(base, 0);
		pullList = (PullToRefreshListView) root.findViewById(R.id.list);
		pullList.setBackgroundColor(Color.WHITE);
		pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullList.getRefreshableView().setVerticalScrollBarEnabled(false);
		pullList.setOnItemClickListener(this);
		pullList.setOnRefreshListener(this);
		View menuView = inflater.inflate(R.layout.layout_search_header,
				pullList.getRefreshableView(), false);
		// Click listeners are wired before the header is added to the list.
		initView(menuView);
		pullList.getRefreshableView().addHeaderView(menuView);
		pullList.setAdapter(adapter);
		// Through the pull-to-refresh library, starting the refresh leads to onPullDownToRefresh,
		// which makes the first load.
		pullList.setRefreshing();
		// Keeps the soft keyboard hidden when this page opens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return root;
	}

	void initView(View root) {
		// The header layout must contain all eight ids, because findViewById on a missing one
		// returns null and the next call throws.
		int[] ids = { R.id.btn_food, R.id.btn_entertainment, R.id.btn_hotel,
				R.id.btn_movie, R.id.btn_traveling, R.id.btn_health,
				R.id.btn_life, R.id.btn_more };
		for (int i = 0; i < ids.length; i++) {
			root.findViewById(ids[i]).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_food) {
			toCouponListActivity(1000, "美食");
		} else if (id == R.id.btn_entertainment) {
			toCouponListActivity(1002, "娱乐");
		} else if (id == R.id.btn_hotel) {
			toCouponListActivity(1001, "酒店");
		} else if (id == R.id.btn_movie) {
			toCouponListActivity(2020, "电影");
		} else if (id == R.id.btn_traveling) {
			toCouponListActivity(1005, "旅游");
		} else if (id == R.id.btn_health) {
			toCouponListActivity(1004, "养生");
		} else if (id == R.id.btn_life) {
			toCouponListActivity(1003, "生活");
		} else if (id == R.id.btn_more) {
			// The last button sends kind 0 with its own label.
			toCouponListActivity(0, "丽人");
		}
	}

	private void toCouponListActivity(int kind, String name) {
		Intent i = new Intent(getActivity(), ActivityCouponList.class);
		// The kind and label travel as extras under the keys kind and name.
		i.putExtra("kind", kind);
		i.putExtra("name", name);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 1 is the category header. Data rows start at position 2, which maps to adapter
		// item 0.
		if (position != 1) {
			Intent intent = new Intent(base, ActivityCouponDetail.class);
			// The coupon is passed as its toString form under the key coupon.
			intent.putExtra("coupon", adapter.getItem(position - 2).toString());
			startActivity(intent);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		GetHostList task = new GetHostList();
		handler = base.getManager().arrange(task);
		handler.addCallback(task);
		handler.pullTrigger();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	private class GetHostList implements Task<WowRsp>, Callback<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rlt = null;
			try {
				WowClient client = base.getClient();
				rlt = client.getCouponList(params, indicator);
			} catch (HttpTransException e) {
				// A failed request is reported through the indicator to the activity's exception
				// callback, and null is returned.
				indicator.report(e, base.getExceptionCallback());
			}
			return rlt;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// The indicator is stopped first, so a null response leaves the list unchanged but not
			// spinning.
			pullList.onRefreshComplete();
			if (rsp != null) {
				if (rsp.status() == 0) {
					DataWithCode res = rsp.tryGetData(DataWithCode.class);
					// The coupon list is taken out of the DataWithCode wrapper.
					List<CouponItem> list = res.tryToGet(List.class);
					adapter.setData(list);
					adapter.notifyDataSetChanged();
				} else {
					// A non-zero status wraps the list's parent in a new PullListLayout just to
					// show the empty text.
					new PullListLayout((View) pullList.getParent(), FragmentSearchGuide.this)
							.setEmptyText("列表为空!");
				}
			}
		}
	}

}
