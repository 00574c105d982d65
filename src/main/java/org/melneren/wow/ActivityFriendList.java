/*
 * Shows a two-tab friend manager: a friend list with a delete button and a list of incoming
 * requests with accept and reject buttons. Each tab is a PageItemHolder that owns its
 * pull-to-refresh view, serves as that view's adapter and refresh listener, and runs itself as the
 * background task that fetches its rows, so its page counter is shared between the request and the
 * callback. Row buttons call back into the activity, which runs a delete or accept/reject task
 * and, on status 0, asks the tab the action came from to refresh.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.WorkItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.NotifyDialog;
import org.melneren.wow.widget.PagerSlidingTabStrip;
import org.melneren.wow.widget.PullListLayout;

public class ActivityFriendList extends ActivityBase implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener {

	private static final int TAB_ITEM_LOAN = 0;
	private static final int TAB_ITEM_REMIND = 1;

	private LayoutInflater mInflater;
	private ViewPager mStorePager;
	private StorePagerAdapter mStoreAdapter;
	private PagerSlidingTabStrip mStoreTabs;

	/**
	 * Built once in onCreate, one per tab in tab order; the pager adapter holds this same array.
	 */
	private PageItemHolder[] pagers;
	private NotifyDialog mDialog;
	private ImgFactory factory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loanlist);

		((TextView) findViewById(R.id.txt_center)).setText("好友管理");
		findViewById(R.id.txt_left).setOnClickListener(this);

		TextView right = (TextView) findViewById(R.id.txt_right);
		right.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.img_add_friend_selected, 0, 0, 0);
		findViewById(R.id.txt_right).setOnClickListener(this);

		factory = ImgFactory.create((WowApp) getApplication());
		mInflater = this.getLayoutInflater();
		mStoreTabs = (PagerSlidingTabStrip) findViewById(R.id.store_tabs);
		mStorePager = (ViewPager) findViewById(R.id.store_pager);

		String[] names = new String[] { "好友列表", "好友申请" };
		// Type 0 selects friend-list behaviour and type 1 request behaviour throughout
		// PageItemHolder; index i pairs names[i] with types[i].
		int[] types = new int[] { 0, 1 };
		pagers = new PageItemHolder[names.length];
		for (int i = 0; i < pagers.length; i++) {
			pagers[i] = new PageItemHolder(names[i], types[i]);
		}

		mStoreAdapter = new StorePagerAdapter(pagers);
		mStorePager.setAdapter(mStoreAdapter);

		// Converts 4 dp to pixels for the current screen density, so the gap between pages scales
		// with the display.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		mStorePager.setPageMargin(pageMargin);

		mStoreTabs.setViewPager(mStorePager);
		mStoreTabs.setOnPageChangeListener(this);
		mStoreTabs.setUnderlineColorResource(R.color.main_pink);
		mStoreTabs.setIndicatorColorResource(R.color.main_pink);
		// The caller may pick the opening tab with the currentitem extra; without it the friend
		// list at index 0 shows first.
		int current = getIntent().getIntExtra("currentitem", 0);
		mStorePager.setCurrentItem(current);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			this.finish();
		} else if (v.getId() == R.id.txt_right) {// 申请好友
			Intent intent = new Intent();
			intent.setClass(this, ActivitySendApply.class);
			this.startActivity(intent);
		}
	}

	// 删除好友
	private class DelFriend implements Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp> {

		public int uid;
		public PageItemHolder holder;

		/**
		 * A transport failure is reported to the shared exception callback and yields null, which
		 * onCallback turns into a failure toast.
		 */
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.DelFriend(uid);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Any response shows the server's message, but only status 0 reloads the tab the
			// delete came from.
			if (rsp != null) {
				ActivityFriendList.this.toast(rsp.info());
				if (rsp.status() == 0) {
					holder.refresh();
				}
			} else {
				ActivityFriendList.this.toast("删除好友失败");
			}
		}
	}

	/**
	 * The uid and target tab are stored on the task object itself, because perform and onCallback
	 * later read them from that same instance.
	 */
	public void DelFriend(int uid, PageItemHolder holder) {
		DelFriend task = new DelFriend();
		task.uid = uid;
		task.holder = holder;

		TaskHandle handle = this.getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	/**
	 * Returns early while the dialog is already showing, so repeated taps cannot stack prompts or
	 * queue a second delete; the single dialog is reused and gets a fresh listener capturing this
	 * uid and tab on each show.
	 */
	private void Notify(final int uid, final PageItemHolder holder) {// 给出提示框
		if (mDialog == null) {
			mDialog = new NotifyDialog(ActivityFriendList.this);
		} else if (mDialog.isShowing()) {
			return;
		}

		mDialog.show("是否删除好友", "", R.string.confirm, R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Only the positive button deletes; the negative one just dismisses.
						if (arg1 == DialogInterface.BUTTON_POSITIVE) {
							DelFriend(uid, holder);
						} else if (arg1 == DialogInterface.BUTTON_NEGATIVE) {
							mDialog.dismiss();
						}
					}
				});
	}

	// 同意/拒绝 好友
	private class ActionApply implements Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp> {

		public int uid;
		/**
		 * Carries the decision: the accept button passes 1 and the reject button passes 2.
		 */
		public int aid;
		public PageItemHolder holder;

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.ActionApplyFriend(uid, aid);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Unlike the delete task, a null response shows no toast here; the transport failure
			// was already reported in perform.
			if (rsp != null) {
				ActivityFriendList.this.toast(rsp.info());
				if (rsp.status() == 0) {
					holder.refresh();
				}
			}
		}
	}

	public void ActionApply(int uid, int aid, PageItemHolder holder) {
		ActionApply task = new ActionApply();
		task.uid = uid;
		task.aid = aid;
		task.holder = holder;

		TaskHandle handle = this.getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	/**
	 * 界面控制
	 */
	private static class StorePagerAdapter extends PagerAdapter {

		/**
		 * Each page's view is built once by its holder, so the pager adds and removes the same
		 * view rather than inflating new ones, and isViewFromObject relies on that identity.
		 */
		PageItemHolder[] mPageItems;

		StorePagerAdapter(PageItemHolder[] holder) {
			mPageItems = holder;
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
			View view = (View) object;
			container.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	// 一个item的信息
	private class PageItemHolder extends ListAdapter<WorkItem> implements
			PullToRefreshBase.OnRefreshListener2<ListView>, Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp>, View.OnClickListener,
			AdapterView.OnItemClickListener {

		private LayoutInflater inflater;
		private String title;
		/**
		 * Next friend-list page to request; reset to 1 by pull-down and advanced only after a full
		 * page arrives.
		 */
		private int page = 1;
		private PullToRefreshBase.Mode backup = null;
		private int type;

		private PullListLayout pullList;
		View view;

		PageItemHolder(String title, int type) {
			this.title = title;
			this.type = type;
			inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.layout_pull_fresh_list, null);
			pullList = new PullListLayout(view, this);
			PullToRefreshAdapterViewBase<ListView> pull = pullList
					.getPullListView();

			pull.setAdapter(this);
			pull.setMode(PullToRefreshBase.Mode.BOTH);
			pull.setOnRefreshListener(this);
			pull.setOnItemClickListener(this);
			pull.getRefreshableView().setVerticalScrollBarEnabled(false);

			// Starts the first load at construction without scrolling to the header, so each tab
			// fetches its rows as soon as the activity builds it.
			pull.setRefreshing(false);
		}

		/**
		 * Puts the list back into the refreshing state to reload this tab; the delete and apply
		 * callbacks call this after a successful change.
		 */
		public void refresh() {
			pullList.getPullListView().setRefreshing();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled row brings its cached ViewHolder in its tag; this holder listens to both
			// buttons of every row.
			ViewHolder viewHolder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.adapter_friendlist, parent,
						false);
				viewHolder = new ViewHolder();

				viewHolder.pic = (ImageView) view.findViewById(R.id.img_face);
				viewHolder.name = (TextView) view.findViewById(R.id.nickname);
				viewHolder.num = (TextView) view.findViewById(R.id.txt_bindnum);
				viewHolder.left = (TextView) view.findViewById(R.id.btn_left);
				viewHolder.left.setOnClickListener(this);
				viewHolder.right = (TextView) view.findViewById(R.id.btn_right);
				viewHolder.right.setOnClickListener(this);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			WorkItem data = getItem(position);
			// Each button carries the row's WorkItem as its tag, so onClick can tell which friend
			// was tapped.
			viewHolder.left.setTag(data);
			viewHolder.right.setTag(data);

			factory.displayFace(viewHolder.pic, data.face);

			viewHolder.name.setText(data.user_nick);

			if (type == 0) {// 好友列表
				viewHolder.left.setText("删除");
				viewHolder.right.setVisibility(View.GONE);

				// mask digits 4-7 of the phone number
				String str = data.mobile.substring(0, 3) + "****"
						+ data.mobile.substring(7);
				// Assumes mobile has at least 7 characters; for example 12345678901 is shown as
				// 123****8901.
				viewHolder.num.setText(str);
				viewHolder.num.setVisibility(View.VISIBLE);
			} else if (type == 1) {// 好友申请
				viewHolder.left.setText("同意");
				viewHolder.right.setText("拒绝");
				viewHolder.right.setVisibility(View.VISIBLE);
				viewHolder.num.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resets to the first page and hides the empty hint, then reuses the pull-up path to
			// fetch; onCallback clears the old rows because page is 1.
			page = 1;
			pullList.hideEmpty();
			onPullUpToRefresh(refreshView);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// This holder is both task and callback, so perform reads the current page and type,
			// and onCallback sees the same fields.
			TaskHandle handle = getManager().arrange(this);
			handle.addCallback(this);
			handle.pullTrigger();
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				if (type == 0) {// 好友列表
					// The friend list asks for 8 rows per page, while the request list is fetched
					// whole without paging; an error or an unknown type yields null.
					return getClient().getFriendsList(page, 8, indicator);
				} else if (type == 1) {// 好友申请
					return getClient().getApplyFriendList(indicator);
				}
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return null;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Ends the refresh spinner first, whatever the outcome.
			pullList.getPullListView().onRefreshComplete();

			// A null response counts as status -1 and falls into the failure branch without a
			// toast.
			int status = (rsp == null ? -1 : rsp.status());
			if (status == 0) {
				DataWithCode res = rsp.tryGetData(DataWithCode.class);
				// Only a first-page load replaces the rows; later pages append.
				if (page == 1) {
					clearData();
				}

				@SuppressWarnings("unchecked")
				List<WorkItem> data = res.tryToGet(List.class);
				addItem(data);

				// On the friend list tab, more pages are assumed while code is -1 or exceeds the
				// loaded count, and the last batch held at least 8. E.g. code 20 with 16 loaded
				// and a batch of 8 advances; a batch of 5 stops.
				if (type == 0 && (res.code == -1 || getCount() < res.code)
						&& data.size() >= 8) {
					pullList.getPullListView().setMode(
							PullToRefreshBase.Mode.BOTH);
					page += 1;
				} else {
					// No further pages: an empty list shows the empty hint, otherwise pull-up is
					// turned off so only pull-down refresh remains. The request tab always lands
					// here because it never pages.
					if (getCount() == 0) {
						pullList.setEmptyText(null);
					} else {
						pullList.getPullListView().setMode(
								PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}

				notifyDataSetChanged();
			} else {
				// Status 1 shows the server's message and other failures stay silent. The empty
				// hint appears only if the first page failed with nothing loaded, and page is left
				// unchanged, so a retry asks for the same page.
				if (status == 1) {
					ActivityFriendList.this.toast(rsp.info());
				}
				if (page == 1 && getCount() == 0) {
					pullList.setEmptyText(null);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// uid is parsed as an int, so it must be numeric text. The left button deletes, after
			// confirmation, on the friend tab and accepts on the request tab; the right button,
			// visible only on the request tab, rejects.
			WorkItem item = (WorkItem) v.getTag();
			if (v.getId() == R.id.btn_left) {
				if (type == 0) {// 好友列表(删除好友）
					Notify(Integer.parseInt(item.uid), this);
				} else if (type == 1) {// 好友申请（同意好友）
					ActionApply(Integer.parseInt(item.uid), 1, this);
				}
			} else if (v.getId() == R.id.btn_right) {
				ActionApply(Integer.parseInt(item.uid), 2, this);// （拒绝好友）
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list position is one higher than the adapter index, so position 1 opens the
			// first item's profile, with uid passed as a string extra.
			WorkItem item = getItem(position - 1);
			Intent intent = new Intent();
			intent.setClass(ActivityFriendList.this,
					ActivityAllUserInfo.class);
			intent.putExtra("uid", item.uid);
			startActivity(intent);
		}
	}

	/**
	 * Caches a row's views in the row's tag so getView skips repeated lookups.
	 */
	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
		public TextView num;
		public TextView left;
		public TextView right;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}
}
