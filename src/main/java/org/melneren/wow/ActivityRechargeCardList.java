/*
 * Lists the user's cards a page at a time and, depending on the acttype extra, opens either a
 * card's details or the recharge screen for the tapped card. Paging runs through ActivityPullList:
 * a pull-up arranges a GetCardsList task, and onCallback clears the handle before passing the
 * response to the base class. The handle field keeps only one page request in flight and lets
 * onDestroy cancel it.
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

public class ActivityRechargeCardList extends ActivityPullList<CardItem> implements AdapterView.OnItemClickListener{
	private TaskHandle handle;
	private TextView txt_add;
	private String title;
	private AdapterCardList adapter;
	private int acttype;//0 充值；  1 查看卡详情

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargecard_list);
		title=getIntent().getStringExtra("title");
		acttype=getIntent().getIntExtra("acttype", 0);
		setTitleName(title);
		
		TextView txt=(TextView)findViewById(R.id.txt_right);
		txt.setText("使用规则");
		txt.setTextSize(16);
		txt.setOnClickListener(this);
		
		txt_add=(TextView)findViewById(R.id.txt_add_card);
		txt_add.setOnClickListener(this);
		
		adapter=new AdapterCardList(getLayoutInflater(), this);
		initPullList(adapter);
		getPullList().setMode(PullToRefreshBase.Mode.BOTH);
		getPullList().setRefreshing();
		getPullList().setOnItemClickListener(this);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// While a request is pending, a second pull only closes the refresh indicator instead of
		// queuing another page.
		if(handle==null){
			handle=getManager().arrange(new GetCardsList(getNextPage()));
			handle.addCallback(this);
			handle.pullTrigger();
		}else{
			getPullList().onRefreshComplete();
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// Clearing the handle first lets the next pull start a new request.
		handle=null;
		super.onCallback(rsp);
	}

	@Override
	protected void onDestroy() {
		if(handle!=null){
			handle.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(acttype==1){
			// The list's positions run one ahead of the adapter's, so the card for the tapped row
			// is at position minus one.
			final CardItem item=adapter.getItem(position-1);
			Intent i = new Intent(ActivityRechargeCardList.this, ActivityCardDetail.class);
			Bundle bu = new Bundle();
    		bu.putSerializable("card",item);
    		i.putExtras(bu);
			startActivity(i);
		}else if(acttype==0){
			final CardItem item=adapter.getItem(position-1);
			// These extras match the keys ActivityRechargeCardBySelf reads in onCreate; lasttime
			// carries the card balance shown there.
			Intent i = new Intent(ActivityRechargeCardList.this, ActivityRechargeCardBySelf.class);
			i.putExtra("sid", item.shop_id);
			i.putExtra("name", item.shop_name);
			i.putExtra("type", item.type);
			i.putExtra("lasttime", item.card_last_times);
			startActivity(i);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.txt_right) {
			Intent i=new Intent(this, ActivityArticle.class);
			// The rule page is chosen by file name, and the tapped label is reused as its title.
			i.putExtra("fileName", "CardUseRule.txt");
			i.putExtra("title", ((TextView)view).getText());
			startActivity(i);
		} else if (id == R.id.txt_add_card) {
			Intent i=new Intent(this, ActivitySearchCard.class);
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// In detail mode the list is fetched again each time this screen comes back into view.
		if(acttype==1){
			getPullList().setRefreshing();
		}
	}

	private static class AdapterCardList extends ListAdapter<CardItem>{
		private LayoutInflater inflater;
		private Context mContext;
		public AdapterCardList(LayoutInflater mInflater,Context context){
			inflater=mInflater;
			mContext=context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.layout_card_item, root,false);
			}
			final CardItem item=getItem(position);
			ImageView img=(ImageView)convertView.findViewById(R.id.card_bg);
			// Card type 1 gets the first background and a yuan unit on its balance, and type 2
			// gets the second background and a count unit.
			if(item.type==1){
				img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_card_item_bg1));
			}else if(item.type==2){
				img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_card_item_bg2));
			}
			TextView txt=(TextView)convertView.findViewById(R.id.txt_name);
			txt.setText(item.shop_name);
			txt=(TextView)convertView.findViewById(R.id.txt_remain);
			txt.setText(item.card_type_name);
			txt=(TextView)convertView.findViewById(R.id.txt_info);
			if(item.type==1){
				txt.setText(item.card_last_times+"元");
			}else if(item.type==2){
				txt.setText(item.card_last_times+"次");
			}
			return convertView;
		}
		
	}

	private class GetCardsList implements Task<WowRsp>{
		
		private int page;
		
		public GetCardsList(int page){
			this.page=page;
		}

		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp=null;
			try {
				WowClient client=getClient();
				// Each page asks for 8 cards; on failure the error goes to the indicator with the
				// activity's exception callback, and null is returned.
				rsp=client.getCardList(page, 8, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
		
	}

}
