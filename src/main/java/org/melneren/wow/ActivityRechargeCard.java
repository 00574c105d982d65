/*
 * List of the user's cards with pull-to-refresh at both ends. Each refresh queues a GetCardsList
 * task for the next page, eight items per page. The handle field allows only one request in
 * flight: a second pull just ends the refresh animation, and the callback clears the handle before
 * handing the response to the base class. Tapping a row opens the card's details, and the
 * title-bar button opens a rules article.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import org.melneren.wow.client.CardItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ListAdapter;

public class ActivityRechargeCard extends ActivityPullList<CardItem> implements
		AdapterView.OnItemClickListener {

	private AdapterCardList adapter;
	private TaskHandle handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		setTitleName(getString(R.string.my_czk));
		TextView txt = (TextView) findViewById(R.id.txt_right);
		txt.setText("使用规则");
		txt.setTextSize(16);
		txt.setOnClickListener(this);
		adapter = new AdapterCardList(getLayoutInflater(), this);
		initPullList(adapter);
		getPullList().setMode(PullToRefreshBase.Mode.BOTH);
		// Starting in the refreshing state triggers the first page load.
		getPullList().setRefreshing();
		getPullList().setOnItemClickListener(this);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pending request makes a new pull end immediately instead of queueing a second page
		// load.
		if (handle == null) {
			handle = getManager().arrange(new GetCardsList(getNextPage()));
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			getPullList().onRefreshComplete();
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Cleared first so the next pull can start a new request, even if the base callback
		// triggers one.
		handle = null;
		super.onCallback(rsp);
	}

	@Override
	protected void onDestroy() {
		if (handle != null) {
			// Cancels an in-flight page request so its callback does not run after the screen is
			// gone.
			handle.cancel();
		}
		super.onDestroy();
	}

	private class GetCardsList implements Task<WowRsp> {
		private int page;

		public GetCardsList(int page) {
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				// Requests eight cards per page. On a transport error the indicator reports it and
				// null is returned to the callback.
				rsp = client.getCardList(page, 8, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position is offset by one against the adapter index, so position 1 maps to
		// item 0.
		CardItem items = adapter.getItem(position-1);
		Intent intent = new Intent(this, ActivityCardDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("card", items);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.txt_right) {
			Intent i = new Intent(this,ActivityArticle.class);
			i.putExtra("fileName", "CardUseRule.txt");
			i.putExtra("title", ((TextView)v).getText());
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the foreground, such as after the details screen
		// closes.
		getPullList().setRefreshing();
	}

	private static class AdapterCardList extends ListAdapter<CardItem> {
		private LayoutInflater inflater;
		private Context mContext;

		public AdapterCardList(LayoutInflater mInflater, Context context) {
			inflater = mInflater;
			mContext = context;
		}

		@Override
		public View getView(int position, View view, ViewGroup root) {
			if (view == null) {
				view = inflater.inflate(R.layout.layout_card_item, root, false);
			}
			CardItem item = getItem(position);
			ImageView img = (ImageView) view.findViewById(R.id.card_bg);
			// Type 1 and type 2 choose both the background and the unit suffix: 5 becomes "5元" for
			// type 1 and "5次" for type 2. Other type values set neither.
			if(item.type ==1){
				img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_card_item_bg1));
			}else if(item.type == 2){
				img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_card_item_bg2));
			}
			TextView txt = (TextView) view.findViewById(R.id.txt_name);
			txt.setText(item.shop_name);
			TextView txt1 = (TextView) view.findViewById(R.id.txt_remain);
			txt1.setText(item.card_type_name);
			TextView txt2 = (TextView) view.findViewById(R.id.txt_info);
			if(item.type ==1){
				txt2.setText(item.card_last_times+"元");
			}else if(item.type == 2){
				txt2.setText(item.card_last_times+"次");
			}
			return view;
		}
	}
}
