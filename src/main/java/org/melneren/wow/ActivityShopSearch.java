/*
 * Searches shops. A filter bar with a kind list and an ordering list drives a paged
 * pull-to-refresh list of BranchItem, while text in the search box swaps the list for a
 * FragmentSearchShopTips pane fed with the keyword. onPullUpToRefresh asks ActivityPullList for
 * the next page and runs TaskTips with the current order and kindid, holding the handle so only
 * one load runs; onCallback clears the handle before passing the response to the superclass.
 * Choosing a filter cancels a running load, stores the new code and restarts the refresh. Tapping
 * a result opens the shop detail unless shop_status is 0.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.melneren.wow.client.BranchItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.FilterBarView;
import org.melneren.wow.widget.FilterViewSelectListener;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.SingleFilterView;

public class ActivityShopSearch extends ActivityPullList<BranchItem> implements View.OnClickListener,
		TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener, FilterViewSelectListener {

	private EditText mEditSearch;
	private View btnClear;
	private FragmentSearchShopTips tips;
	/**
	 * Non-null while a page load runs; cleared in onCallback or when a filter changes.
	 */
	private TaskHandle handle;
	/**
	 * Code of the chosen ordering item, sent with each page request.
	 */
	private int order = 0;
	/**
	 * Code of the chosen kind; 0 is the entry prepended in onCreate.
	 */
	private int kindid = 0;
	private FilterBarView filterBarView;

	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_search);
		ViewGroup titleBar = (ViewGroup) findViewById(R.id.title_bar);
		// Of the three title views, only txt_left stays, as the back button.
		titleBar.removeView(findViewById(R.id.txt_center));
		titleBar.removeView(findViewById(R.id.txt_right));
		findViewById(R.id.txt_left).setOnClickListener(this);

		filterBarView = (FilterBarView) findViewById(R.id.filter_bar);
		ArrayList<DataWithCode> datacode = getClient().getKindList(1000);

		// An entry with code 0 goes first as the all-kinds choice, matching kindid's starting
		// value.
		datacode.add(0, new DataWithCode(0, "全部"));
		SingleFilterView viewLeft = new SingleFilterView(this, datacode, 0);
		// Tags 0 and 1 tell onSelect which filter fired.
		viewLeft.setTag(0);

		SingleFilterView viewRight = new SingleFilterView(this, listFromResources(R.array.intelligence_items), 1);
		viewRight.setTag(1);

		initVaule(viewLeft, viewRight);
		viewLeft.setOnSelectListener(this);
		viewRight.setOnSelectListener(this);
		// mEditSearch
		mEditSearch = (EditText) findViewById(R.id.edit_search);
		mEditSearch.setHint(R.string.serach_card_hint_str);
		mEditSearch.setOnEditorActionListener(this);
		mEditSearch.addTextChangedListener(this);
		mEditSearch.requestFocus();
		btnClear = findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(this);

		// The tips pane lives in layout_container, which afterTextChanged shows only while the box
		// has text.
		tips = new FragmentSearchShopTips();
		FragmentTransaction action = getSupportFragmentManager().beginTransaction();
		action.add(R.id.layout_container, tips);
		action.show(tips);
		action.commit();

		adapter = new MyAdapter(getLayoutInflater(), this);
		initPullList(adapter);

		// Loading starts right away; each page request built here passes a null keyword, so the
		// list reflects only the filters.
		getPullList().setMode(Mode.BOTH);
		getPullList().setRefreshing();
		getPullList().setOnItemClickListener(this);

		hideSoftInput();
	}

	/**
	 * Each resource string must read label-code; for example, X-2 becomes DataWithCode(2, "X"). An
	 * entry without a dash or with a non-numeric second part throws while the filter is built.
	 */
	private ArrayList<DataWithCode> listFromResources(int resId) {
		ArrayList<DataWithCode> datas = new ArrayList<>();
		String[] items = getResources().getStringArray(resId);

		for (int i = 0; i < items.length; i++) {
			final String[] itemsChild = items[i].split("-");
			datas.add(new DataWithCode(Integer.valueOf(itemsChild[1]), itemsChild[0]));
		}
		return datas;
	}

	/**
	 * Sets the starting titles: the prepended all-kinds label on the left and the data of the
	 * first ordering item on the right, which is also selected by default.
	 */
	private void initVaule(SingleFilterView viewLeft, SingleFilterView viewRight) {
		String defaultOrder = viewRight.getItem(0).tryToGet(String.class);

		ArrayList<View> mViewArray = new ArrayList<View>(2);
		mViewArray.add(viewLeft);
		mViewArray.add(viewRight);

		ArrayList<String> mTextArray = new ArrayList<String>(2);
		mTextArray.add("全部");
		mTextArray.add(defaultOrder);
		filterBarView.setValue(mTextArray, mViewArray);

		filterBarView.setTitle("全部", 0);
		filterBarView.setTitle(defaultOrder, 1);

		viewRight.setDefaultSelection();
		
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_clear) {
			mEditSearch.setText("");
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is handled, and an empty keyword leaves the tips unchanged;
		// returning true consumes every editor action.
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			hideSoftInput();
			// do search
			String key = v.getText().toString();
			if (!key.isEmpty()) {
				tips.setKeywords(key);
			}
		}
		return true;
	}

	/**
	 * Opens the shop detail screen with the shop id, name and iscantake flag as extras.
	 */
	void startCouponListActivity(int sid, String name, int iscantake) {
		Intent intent = new Intent(this, ActivityFoodShopDetail.class);
		intent.putExtra("sid", sid);
		intent.putExtra("name", name);
		intent.putExtra("iscantake", iscantake);
		startActivity(intent);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String str = s.toString();
		// Empty text shows the result list and hides the tips and clear button; any text does the
		// reverse and passes it to tips, so the tips follow each keystroke.
		if (str.isEmpty()) {
			btnClear.setVisibility(View.GONE);
			findViewById(R.id.layout_container).setVisibility(View.GONE);
			findViewById(R.id.layout_pull_fresh_list).setVisibility(View.VISIBLE);
		} else {
			btnClear.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_container).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_pull_fresh_list).setVisibility(View.GONE);
			tips.setKeywords(str);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position - 1 maps the list position to the adapter index; shop_status 0 only shows a
		// toast.
		BranchItem item = adapter.getItem(position - 1);
		if (item.shop_status == 0) {
			toast("商家已打烊");
		} else {
			startCouponListActivity(item.id, item.name, item.iscantake);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (handle == null) {
			// getNextPage comes from ActivityPullList; the task copies its arguments, so a later
			// filter change does not alter this request.
			handle = getManager().arrange(new TaskTips(getNextPage(), null, order, kindid));
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			getPullList().onRefreshComplete();
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Cleared before the superclass handles the response, so the next pull can start a load.
		handle = null;
		super.onCallback(rsp);
	}

	/**
	 * Holds page, keyword, order and kind as they were at creation; the page size is fixed at 8.
	 */
	private class TaskTips implements Task<WowRsp> {
		private String keyword;
		private int page;
		private int kindid;
		private int order;

		TaskTips(int page, String keyword, int order, int kindId) {
			this.page = page;
			this.keyword = keyword;
			this.order = order;
			this.kindid = kindId;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getSearchShopList(page, 8, keyword, order, kindid, indicator);
			} catch (HttpTransException e) {
				// Transport errors are only printed, and null goes on to onCallback.
				e.printStackTrace();
				rsp = null;
			}
			return rsp;
		}

	}

	private static class MyAdapter extends ListAdapter<BranchItem> {
		private LayoutInflater inflater;
		private ImgFactory factory;
		private Context context;

		MyAdapter(LayoutInflater mInflater, Context context) {
			this.inflater = mInflater;
			this.factory = ImgFactory.create(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every field, including the phone and closed-badge visibility, is
			// set on each bind to clear the previous shop's state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_search_shop_item, parent, false);
			}
			TextView txt = (TextView) convertView.findViewById(R.id.coupon_item_info);
			txt.setText(getItem(position).name);

			txt = (TextView) convertView.findViewById(R.id.coupon_item_womi);
			txt.setText(getItem(position).address);

			txt = (TextView) convertView.findViewById(R.id.tv_sale_num);
			// Distance always shows two decimals with an m suffix; for example, 12.5 gives 12.50m.
			DecimalFormat df = new DecimalFormat("0.00");
			String disStr = df.format(getItem(position).dis);
			txt.setText(disStr + "m");

			txt = (TextView) convertView.findViewById(R.id.txt_dishbook_info);
			txt.setText(getItem(position).phone);
			// The phone row is hidden when the value is null or the literal text null.
			if (getItem(position).phone == null || getItem(position).phone.equals("null")) {
				txt.setVisibility(View.GONE);
			} else {
				txt.setVisibility(View.VISIBLE);
			}

			ImageView view = (ImageView) convertView.findViewById(R.id.coupon_item_pic);
			// The placeholder is set first so a reused row does not keep the previous shop's logo.
			view.setImageResource(R.drawable.img_photo_default);
			factory.display(view, getItem(position).logo);
			if (getItem(position).shop_status == 0) {
				convertView.findViewById(R.id.img_isopen).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.img_isopen).setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		// 判断点击返回时是否弹出过滤框
		if (filterBarView == null) {
			super.onBackPressed();
		} else {
			// Back first lets the filter bar close its open panel; when onPressBack returns false,
			// the activity finishes.
			if (!filterBarView.onPressBack()) {
				finish();
			}
		}

	}

	/** 单级 */
	@Override
	public void onSelect(View v, DataWithCode item) {
		// The tag gives the filter that fired: 0 for kind, 1 for order.
		int tag = (Integer) v.getTag();
		filterBarView.onPressBack();// 移除过滤框
		filterBarView.setTitle((String) item.data, tag);
		// A running load is cancelled and its refresh ended, so a page for the old filter cannot
		// arrive after the new load starts.
		if (handle != null) {
			handle.cancel();
			handle = null;
			getPullList().onRefreshComplete();
		}
		if (tag == 0) {
			kindid = item.code;
			// Restarts loading with the new code; an unknown tag changes nothing.
			getPullList().setRefreshing();

		} else if (tag == 1) {
			order = item.code;
			getPullList().setRefreshing();
		}
	}

}
