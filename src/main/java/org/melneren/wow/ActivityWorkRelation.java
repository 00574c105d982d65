/*
 * Activity that shows the logged-in user's work relationships: a paged list of workers and the
 * status of the user's own employer. onCreate fills the header, starts the pull list and runs
 * GetOwnerInfo, which either marks the user as free or shows the employer with a MyCountDownTimer.
 * Each GetWorkersList result reaches onCallback, replaces itemList and starts the handler, which
 * lowers every item's has_time by one each second and redraws the list. A row's notify button
 * calls SendMessage, and a successful send reloads the workers list. onDestroy stops the handler
 * ticks and the timer.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.EmployeeItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWorkRelation extends ActivityPullList<EmployeeItem> implements Callback<WowRsp>,
		View.OnClickListener {
	/**
	 * Latest non-empty page of workers; the handler counts its has_time values down. A new load
	 * replaces it and does not append to it.
	 */
	private List<EmployeeItem> itemList;
	private AdapterWorkersList adapter;
	private ImgFactory mFactory;
	private View userLayout;
	/**
	 * Countdown for the employer's remaining time. It is only created when the owner is not free,
	 * and onDestroy cancels it.
	 */
	private MyCountDownTimer mmc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workrelation);
		itemList = new ArrayList<EmployeeItem>();
		mFactory = ImgFactory.create(getApplication());
		userLayout = findViewById(R.id.layout_owner_info);

		((TextView) findViewById(R.id.txt_center)).setText("打工关系");
		findViewById(R.id.txt_left).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_right)).setText("找人打工");
		((TextView) findViewById(R.id.txt_right)).setTextSize(16);
		findViewById(R.id.txt_right).setOnClickListener(this);

		// 获取用户数据
		ImageView face = (ImageView) findViewById(R.id.img_face);
		TextView womi = (TextView) findViewById(R.id.txt_womi);
		// Without a login user, the face and womi views keep their layout defaults.
		if (getClient().getLoginUser() != null) {
			mFactory.display(face, getClient().getLoginUser().face);
			womi.setText(getString(R.string.mywomilabel, ((Integer) getClient().getLoginUser().womi)));
		}

		adapter = new AdapterWorkersList(this, mFactory);
		initPullList(adapter);
		this.getPullList().setRefreshing();

		// GetOwnerInfo is both the task and its own callback, so its result goes to its onCallback
		// and not to the activity's.
		GetOwnerInfo task = new GetOwnerInfo();
		TaskHandle handle = this.getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	@Override
	protected void onDestroy() {
		// Drops pending ticks (every tick is sent with what 1) so the handler stops touching
		// itemList and adapter once the activity is gone.
		handler.removeMessages(1);
		if (mmc != null) {
			mmc.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener#onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase)
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		GetWorkersList task = new GetWorkersList();
		TaskHandle handle = this.getManager().arrange(task);
		// The activity itself receives the page in onCallback.
		handle.addCallback(this);
		handle.pullTrigger();
	}

	/* (non-Javadoc)
	 * @see galvorix.magi.task.Callback#onCallback(java.lang.Object)
	 */
	@Override
	public void onCallback(WowRsp rsp) {
		super.onCallback(rsp);
		// The refresh indicator is closed for every response, including null or failed ones.
		this.getPullList().onRefreshComplete();
		if (rsp != null && rsp.status() == 0) {
			galvorix.magi.utils.DataWithCode res = rsp.tryGetData(galvorix.magi.utils.DataWithCode.class);
			List<EmployeeItem> data = res.tryToGet(List.class);
			// An empty or missing list keeps the previous itemList and its running countdown.
			if (data != null && !data.isEmpty()) {
				itemList = data;
				// Clearing before sending keeps a single tick chain; otherwise each reload would
				// add a chain and the times would fall faster than once per second.
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class GetWorkersList implements Task<WowRsp> {

		/** (non-Javadoc)
		 * @see galvorix.magi.task.Task#perform(galvorix.magi.task.TaskIndicator)
		 */
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.getWorkersList(getNextPage(), indicator);
			} catch (HttpTransException e) {
				// On a transport failure rsp stays null, so onCallback only ends the refresh.
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			this.finish();
		} else if (v.getId() == R.id.txt_right) {
			Intent intent = new Intent();
			intent.setClass(this, ActivityWorker.class);
			startActivity(intent);
		}
	}

	static class AdapterWorkersList extends ListAdapter<EmployeeItem> {
		private LayoutInflater inflater;
		private ImgFactory factory;
		Context context;

		public AdapterWorkersList(Context mContext, ImgFactory mFactory) {
			this.context = mContext;
			this.inflater = LayoutInflater.from(mContext);
			this.factory = mFactory;
		}

		/** (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapterworkerlist, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.nickname);
			TextView toend = (TextView) convertView.findViewById(R.id.timetoend);
			TextView price = (TextView) convertView.findViewById(R.id.txt_price);
			ImageView face = (ImageView) convertView.findViewById(R.id.img_face);
			// Resets the face first because a recycled row may still show the previous item's
			// image; items without a face keep the default.
			face.setImageResource(R.drawable.icon_default_face);
			final EmployeeItem item = getItem(position);
			if (item.face != null) {
				factory.display(face, item.face);
			}
			name.setText(item.user_nick);
			price.setText(item.employ_womi + "喔米");

			String hour, minute, second;

			// has_time is in seconds; e.g. 3725 gives h 1, m 125/60 = 2, s 125%60 = 5, shown as
			// "01:02:05". Hours of 100 or more just print more digits.
			long h = item.has_time / 3600;
			if (h < 10) {
				hour = "0" + h;
			} else {
				hour = h + "";
			}

			long m = (item.has_time % 3600) / 60;
			if (m < 10) {
				minute = "0" + m;
			} else {
				minute = m + "";
			}

			long s = (item.has_time % 3600) % 60;
			if (s < 10) {
				second = "0" + s;
			} else {
				second = s + "";
			}
			toend.setText(hour + ":" + minute + ":" + second);
			// Listeners are bound on every call so a recycled row acts on its current item.
			convertView.findViewById(R.id.showimformation).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, ActivityProfitDetail.class);
					intent.putExtra("bid", item.bid);
					context.startActivity(intent);
				}
			});
			// The cast requires that the adapter was built with an ActivityWorkRelation as its
			// context.
			convertView.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivityWorkRelation) context).SendMessage(item.bid);
				}
			});
			// Both branches set clickability and colour because recycled rows keep the state of
			// the previous item; "1" greys out the button and disables it.
			if (item.is_message.equals("1")) {
				convertView.findViewById(R.id.notify).setClickable(false);
				convertView.findViewById(R.id.notify).setBackgroundColor(
						context.getResources().getColor(R.color.main_gray));
			} else {
				convertView.findViewById(R.id.notify).setClickable(true);
				convertView.findViewById(R.id.notify).setBackgroundColor(
						context.getResources().getColor(R.color.main_pink));
			}
			return convertView;

		}
	}

	private class GetOwnerInfo implements Task<WowRsp>, Callback<WowRsp> {
		/** (non-Javadoc)
		 * @see galvorix.magi.task.Task#perform(galvorix.magi.task.TaskIndicator)
		 */
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.getOwnerInfo(indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		/** (non-Javadoc)
		 * @see galvorix.magi.task.Callback#onCallback(java.lang.Object)
		 */
		@Override
		public void onCallback(WowRsp rsp) {
			// A null response or a non-zero status leaves the owner views as they were.
			if (rsp != null && rsp.status() == 0) {
				TextView tv = (TextView) findViewById(R.id.txt_status);
				JSONObject json = rsp.tryGetData(JSONObject.class);
				try {
					// is_free "1" hides the owner label and layout; any other value fills them
					// from data_employer.
					if (json.getJSONObject("data_user").optString("is_free").equals("1")) {
						tv.setText("空闲");
						findViewById(R.id.tv_lableowner).setVisibility(View.GONE);
						userLayout.setVisibility(View.GONE);
					} else {
						findViewById(R.id.tv_lableowner).setVisibility(View.VISIBLE);
						ImageView oface = (ImageView) findViewById(R.id.img_face_owner);
						oface.setImageResource(R.drawable.icon_default_face);
						mFactory.display(oface, json.getJSONObject("data_employer").optString("face"));
						((TextView) findViewById(R.id.nickname)).setText(json.getJSONObject("data_employer")
								.optString("user_nick"));
						((TextView) findViewById(R.id.txt_price)).setText(json.getJSONObject("data_employer")
								.optString("employ_womi"));
						((TextView) findViewById(R.id.tv_profit)).setText("收益："
								+ json.getJSONObject("data_employer").optString("has_get_womi"));
						userLayout.setVisibility(View.VISIBLE);
						// has_time is in seconds and is passed as milliseconds with a one-second
						// tick; a missing value gives 0 from optLong, so the timer soon shows
						// "00:00:00".
						Long t = json.getJSONObject("data_employer").optLong("has_time");
						mmc = new MyCountDownTimer(t * 1000, 1000, (TextView) findViewById(R.id.txt_status));
						mmc.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stays false once every item is at 1 or below, which ends the tick chain.
			boolean isNeedCountTime = false;
			for (int index = 0; index < itemList.size(); index++) {
				EmployeeItem goods = itemList.get(index);
				long time = goods.has_time;
				// Values of 1 or less become 0 rather than being decremented, so they never go
				// negative. E.g. 2 becomes 1 and keeps ticking; on the next tick 1 becomes 0, and
				// if all items are then done, no tick follows.
				if (time > 1) {
					isNeedCountTime = true;
					goods.setHas_time(time - 1);
				} else {
					goods.setHas_time(Long.parseLong("0"));
				}
			}
			adapter.notifyDataSetChanged();
			if (isNeedCountTime) {
				// The only place the tick repeats: one second later, while any item was still
				// counting.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};

	/**
	 * Writes the remaining time into the given TextView as HH:MM:SS on each tick and shows zeros
	 * on finish.
	 */
	class MyCountDownTimer extends CountDownTimer {
		private TextView tv;

		public MyCountDownTimer(long millisInFuture, long countDownInterval, TextView tv) {
			super(millisInFuture, countDownInterval);
			this.tv = tv;
		}

		/** (non-Javadoc)
		 * @see android.os.CountDownTimer#onFinish()
		 */
		@Override
		public void onFinish() {
			tv.setText("00:00:00");
		}

		/** (non-Javadoc)
		 * @see android.os.CountDownTimer#onTick(long)
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			String hour, minute, second;
			// The sub-second part is dropped; e.g. 3661500 ms is 3661 s, shown as "01:01:01".
			long h = millisUntilFinished / 1000 / 3600;
			if (h < 10) {
				hour = "0" + h;
			} else {
				hour = h + "";
			}
			long m = (millisUntilFinished / 1000 % 3600) / 60;
			if (m < 10) {
				minute = "0" + m;
			} else {
				minute = m + "";
			}
			long s = (millisUntilFinished / 1000 % 3600) % 60;
			if (s < 10) {
				second = "0" + s;
			} else {
				second = s + "";
			}
			tv.setText(hour + ":" + minute + ":" + second);
		}

	}

	private class TaskSendMessage implements Task<WowRsp>, Callback<WowRsp> {
		private String bid;

		/**
		 * bid is the row's id, passed to messageOnline.
		 */
		TaskSendMessage(String bid) {
			this.bid = bid;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.messageOnline(bid, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Any non-null response shows its info as a toast; only status 0 reloads the workers
			// list into the activity's onCallback.
			if (rsp != null) {
				toast(rsp.info());
				if (rsp.status() == 0) {
					GetWorkersList task = new GetWorkersList();
					TaskHandle handle = getManager().arrange(task);
					handle.addCallback(ActivityWorkRelation.this);
					handle.pullTrigger();
				}
			}
		}

	}

	/**
	 * Called from a row's notify button; the task handles its own result.
	 */
	public void SendMessage(String bid) {
		TaskSendMessage task = new TaskSendMessage(bid);
		TaskHandle handle = this.getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

}
