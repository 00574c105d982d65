/*
 * Two-level area picker: the left pull-to-refresh list holds the areas of a city, and the right
 * list holds the children of the chosen left area. loadArea stores an AreaTask and starts the
 * refresh. onRefresh hands the task to the activity's manager, and onCallback fills both adapters
 * and preselects the entries matching the requested area code. Clicks report a DataWithCode
 * through FilterViewSelectListener, where index 0 of either list stands for the parent left item.
 * The task, handle, showString and the two positions are shared between these steps.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.Collections;
import java.util.List;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.AreaItem;
import org.melneren.wow.client.WowRsp;

public class AreaFilterView extends LinearLayout implements ViewBaseAction,
		PullToRefreshBase.OnRefreshListener<ListView> {
	// 左侧listview
	private PullToRefreshListView leftListView;
	// 右侧listview
	private ListView rightListView;
	// 左侧listview的adapter
	private DataCodeAdapter leftListViewAdapter;
	// 右侧listview的adapter
	private DataCodeAdapter rightListViewAdapter;
	// 左侧listview当前选中的item
	private int leftPosition = 0;
	// 右侧listview当前选中的item
	private int rightPosition = 0;
	// 展示在Activity上的文字
	private DataWithCode showString = null;
	/**
	 * Receives each new choice. It may be null, and clicks still update the selection state.
	 */
	private FilterViewSelectListener mOnSelectListener;

	private TextView notifer;

	private ActivityBase act;
	/**
	 * Non-null while a request is arranged. It is cleared in onCallback so the next refresh can
	 * arrange again.
	 */
	private TaskHandle handle;
	/**
	 * Holds the city and area to load. It is cleared only on a successful response, so after a
	 * failure a pull-to-refresh runs the same request again.
	 */
	private AreaTask task = null;

	public AreaFilterView(ActivityBase context) {
		// The view is built on the application context, while init keeps the activity for its
		// client, manager and exception callback.
		super(context.getApplicationContext());
		init(context);
	}

	private void init(ActivityBase context) {
		act = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_view_region, this, true);
		leftListView = (PullToRefreshListView) findViewById(R.id.listView);
		leftListView.setOnRefreshListener(this);
		notifer = (TextView) findViewById(R.id.txt_error_notifer);

		rightListView = (ListView) findViewById(R.id.listView2);

		// setBackground exists from API 16, and older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			this.setBackground(getResources().getDrawable(
					R.drawable.choosearea_bg_mid));
		} else {
			this.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.choosearea_bg_mid));
		}

		// 设置Adapter
		leftListViewAdapter = new DataCodeAdapter(context, null,
				R.drawable.choose_item_selected, R.drawable.choose_eara_item_selector);
		leftListViewAdapter.setTextSize(17);
		leftListViewAdapter.setSelectedPositionNoNotify(leftPosition);
		leftListView.setAdapter(leftListViewAdapter);
		// 点击事件通知
		leftListViewAdapter
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Left index 0 reports that left item at once, but only when it differs by
						// reference from the last choice. The right selection is then cleared.
						if (position == 0) {
							AreaItem result = (AreaItem) leftListViewAdapter
									.getItem(position);

							if (showString != result
									&& mOnSelectListener != null) {
								mOnSelectListener.onSelect(AreaFilterView.this,
										result);
							}
							showString = result;
							rightPosition = 0;
							rightListViewAdapter.setSelectedNull();
						}
						// Only a change of left position swaps the right list to the children of
						// the new item. Clicking the current left position again does not reload
						// it.
						if (leftPosition != position) {
							leftPosition = position;

							rightListViewAdapter
									.setData(((AreaItem) leftListViewAdapter
											.getItem(position)).getChildren());
							rightListViewAdapter.notifyDataSetChanged();
						}
					}
				});

		rightListViewAdapter = new DataCodeAdapter(context, null,
				R.drawable.choose_item_right, R.drawable.choose_plate_item_selector);
		rightListViewAdapter.setTextSize(15);
		rightListViewAdapter.setSelectedPositionNoNotify(rightPosition);
		rightListView.setAdapter(rightListViewAdapter);

		rightListViewAdapter
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						DataWithCode result = rightListViewAdapter
								.getItem(position);
						// Clicking the object already chosen is ignored. For right index 0,
						// showString keeps the right item but the listener receives the current
						// left item, the parent.
						if (result != showString) {
							showString = result;
							rightPosition = position;
							if (mOnSelectListener != null) {
								if (position == 0) {
									result = leftListViewAdapter
											.getItem(leftPosition);
								}
								mOnSelectListener.onSelect(AreaFilterView.this,
										result);
							}
						}
					}
				});
		// Scrolls both lists to the stored positions, which are 0 on first build.
		setDefaultSelect();
	}

	public static interface OnItemSelectListener {
		public void getValue(DataWithCode showText);
	}

	/**
	 * The same object runs the request in perform and handles its result in onCallback, which is
	 * why loadArea can change selectAreaId until the response arrives.
	 */
	private class AreaTask implements Callback<WowRsp>, Task<WowRsp> {
		int cityId;
		int selectAreaId;

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = act.getClient().getAreaForCity(cityId, indicator);
			} catch (HttpTransException e) {
				// The error is reported and null is returned, and onCallback turns null into the
				// pull-to-retry message.
				indicator.report(e, act.getExceptionCallback());
			}

			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// The handle is cleared and the spinner stopped before the result is checked, so any
			// later pull can start a new request.
			handle = null;
			leftListView.onRefreshComplete();

			if (rsp != null) {
				// Status 0 ends the task, disables pulling and shows the right list. Any other
				// status shows rsp.info() and keeps the task for a retry.
				if (rsp.status() == 0) {
					task = null;
					leftListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.DISABLED);
					rightListView.setVisibility(View.VISIBLE);
					AreaItem item = rsp.tryGetData(AreaItem.class);
					// An empty area list gives no root item, and both sides are left with no data.
					List<AreaItem> list = item == null ? Collections.<AreaItem>emptyList() : item.getChildren();
					
					// Defaults to {0,0}, which is the first left item and the first entry of its
					// children. The search runs only for an area code above 0.
					int[] select = new int[2];
					if(selectAreaId > 0){
						getSelection(list, selectAreaId, select);
					}
					
					leftListViewAdapter.setData(list);
					leftListViewAdapter.setSelectedPosition(select[0]);
					leftListViewAdapter.notifyDataSetChanged();
					
					// An empty list leaves the right side with no data, because select[0] indexes it directly.
					rightListViewAdapter.setData(list.isEmpty() ? null : list.get(select[0]).getChildren());
					rightListViewAdapter.setSelectedPosition(select[1]);
					rightListViewAdapter.notifyDataSetChanged();
					
				} else {
					notifer.setVisibility(View.VISIBLE);
					notifer.setText(rsp.info());
				}
			} else {
				notifer.setVisibility(View.VISIBLE);
				notifer.setText("下拉重新尝试");
			}
		}

	}

	/**
	 * Finds the row pair for code. A top-level match gives {i,0}, and a child match gives {i,j},
	 * scanning children from index 1 so entry 0 is never matched. If list[2]'s child 3 has the
	 * code, the result is {2,3}, and no match gives {0,0}.
	 */
	private static void getSelection(List<AreaItem> list,int code,int[] selects){
		for(int i=0; i<list.size(); i++){
			AreaItem item = list.get(i);
			if(item.code == code){
				selects[0] = i;
				selects[1] = 0;
				return;
			}
			
			List<AreaItem> chlid = item.getChildren();
			for(int j=1; j<chlid.size(); j++){
				AreaItem child = chlid.get(j);
				System.err.println(child.code);
				if(child.code == code){
					selects[0] = i;
					selects[1] = j;
					return;
				}
			}
		}
		
		selects[0] = 0;
		selects[1] = 0;
	}
	
	/**
	 * A new area for the city already pending only replaces selectAreaId and returns. A different
	 * city cancels the arranged request, and with no task pending the left list is emptied first.
	 * Then a fresh task is stored, the right list hidden, pulling enabled, and setRefreshing leads
	 * to onRefresh, which arranges the task.
	 */
	public void loadArea(int cityId, int selectArea) {
		if (task != null) {
			if (cityId == task.cityId) {
				task.selectAreaId = selectArea;
				return;
			}

			if (handle != null) {
				handle.cancel();
			}
		} else {
			leftListViewAdapter.setData(null);
			leftListViewAdapter.setSelectedNull();
			leftListViewAdapter.notifyDataSetChanged();
		}

		task = new AreaTask();
		task.cityId = cityId;
		task.selectAreaId = selectArea;
		rightListView.setVisibility(View.GONE);
		leftListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
		leftListView.setRefreshing();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The old error is hidden. Nothing new starts while a handle exists, and with no task the
		// refresh animation simply ends.
		notifer.setVisibility(View.GONE);
		if (handle == null) {
			if (task == null) {
				leftListView.onRefreshComplete();
			} else {
				handle = act.getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// When the view is reattached with a request still arranged, the spinner is shown again.
		// onRefresh then sees the handle and starts nothing new.
		if (handle != null) {
			leftListView.setRefreshing();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the spinner on detach, and onAttachedToWindow restores it if the request is still
		// pending.
		if (leftListView.isRefreshing())
			leftListView.onRefreshComplete();
		super.onDetachedFromWindow();
	}

	/**
	 * 展示 左侧下拉列表
	 * 
	 * @param dropDown
	 */
	public void showLeftList(boolean dropDown) {
		leftListView.setVisibility(dropDown ? View.VISIBLE : View.GONE);
	}

	public DataCodeAdapter getRightAdapter() {
		return rightListViewAdapter;
	}

	public DataCodeAdapter getLeftAdapter() {
		return leftListViewAdapter;
	}

	/**
	 * 滚动到当前选中的位置
	 * 
	 */
	public void setDefaultSelect() {
		leftListView.getRefreshableView().setSelection(leftPosition);
		rightListView.setSelection(rightPosition);
	}

	/**
	 * Returns the last chosen item, which is null until the first choice.
	 */
	public DataWithCode getShowText() {
		return showString;
	}

	public void setOnSelectListener(FilterViewSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	@Override
	public void hideMenu() {

	}

	@Override
	public void showMenu() {

	}
}
