/*
 * Shows the recharge tiers a shop offers for one card type, lets the user pick a tier and a
 * quantity, and passes the computed payment on to ActivityPayCardMoney. onCreate fills the header
 * from the launching intent and starts a GetConfigList task. Its result arrives in onCallback,
 * which preselects the first tier and sizes the list to fit every row. The selected tier lives in
 * needprice, cid, give and condition, which onCallback, the row radio buttons and the pay click
 * all share, while temp holds one checked flag per row in adapter order.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CardConfigItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.BuyNumPad;
import org.melneren.wow.widget.ListAdapter;

public class ActivityRechargeCardBySelf extends ActivityBase implements OnClickListener,Callback<WowRsp>{
	private String name;
	private int sid;//店id
	/**
	 * Type 1 is a stored-value card shown in yuan and type 2 a count card shown in uses; any other
	 * value leaves the title and labels as the layout has them.
	 */
	private int type;//储值卡/计次卡
	private BuyNumPad padnum;
	/**
	 * One flag per tier row, true only for the selected one; it is built in onCallback before the
	 * adapter gets data, because getView reads it by position.
	 */
	private List<Boolean> temp;
	private PullToRefreshListView list;
	private MyAdapter adapter;
	private float needprice=0;//没张卡多少钱
	/**
	 * Id of the selected tier; it stays 0 until a tier loads, and the pay click refuses to go on
	 * while it is 0 or less.
	 */
	private int cid;
	private int give;//赠送
	private String times;
	private int condition;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargecardbyself);
		
		name=getIntent().getStringExtra("name");
		sid=getIntent().getIntExtra("sid", 0);
		type=getIntent().getIntExtra("type", 1);
		times=getIntent().getStringExtra("lasttime");
		findViewById(R.id.txt_left).setOnClickListener(this);
		
		TextView txt=(TextView)findViewById(R.id.txt_center);
		if(type==1){
			txt.setText("储值卡充值");
		}else if(type==2){
			txt.setText("计次卡充值");
		}
		
		txt=(TextView)findViewById(R.id.txt_name);
		txt.setText(name);
		txt=(TextView)findViewById(R.id.txt_typename);
		if(type==1){
			txt.setText("储值卡");
		}else if(type==2){
			txt.setText("计次卡");
		}
		txt=(TextView)findViewById(R.id.txt_remaintimes);
		if(type==1){
			txt.setText("余额:"+times+"元");
		}else if(type==2){
			txt.setText("余额:"+times+"次");
		}
		
		findViewById(R.id.txt_pay).setOnClickListener(this);
		padnum=(BuyNumPad)findViewById(R.id.buy_num_pad);
		padnum.setTitleVisble(View.GONE);
		padnum.setLabelVisble(View.GONE);
		list=(PullToRefreshListView)(findViewById(R.id.list));
		adapter=new MyAdapter(this);
		list.setAdapter(adapter);
		// Pulling is turned off; the list only holds the tiers and gets a fixed height in
		// onCallback.
		list.setMode(PullToRefreshBase.Mode.DISABLED);

		GetConfigList task=new GetConfigList(sid, type);
		TaskHandle handle=getManager().arrange(task);
		handle.addCallback(this);
		handle.pullTrigger();
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.txt_left){
			finish();
		}else if(id==R.id.txt_pay){
			if(padnum.getInput()<=0){
				toast("请输入正确的购买数量");
			}else if(cid<=0){
				toast("请选择充值档次");
			}else{
				// The total is unit price times quantity, for example 12.5 × 3 = 37.5, which the
				// "###.00" pattern passes on as the string "37.50".
				float total=needprice*padnum.getInput();
				DecimalFormat df=new DecimalFormat("###.00");
				Intent mIntent = new Intent(ActivityRechargeCardBySelf.this, ActivityPayCardMoney.class);
				mIntent.putExtra("id", cid);
				mIntent.putExtra("price", df.format(total));
				mIntent.putExtra("give", give);
				mIntent.putExtra("type", type);
				mIntent.putExtra("condition", condition);
				mIntent.putExtra("name", name);
				mIntent.putExtra("sid", sid);
				mIntent.putExtra("times", padnum.getInput());
				// Request code 1234 is matched in onActivityResult, where result code 1 closes
				// this screen as well.
				startActivityForResult(mIntent, 1234);
			}
		}
	}

	public void changeprice(){
		TextView txt=(TextView)findViewById(R.id.txt_total);
		float total=needprice*padnum.getInput();
		DecimalFormat df=new DecimalFormat("###.00");
		txt.setText("总计支付:"+df.format(total)+"元");
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// A null response, which GetConfigList returns when the request fails, or a nonzero status
		// leaves the screen as it was.
		if(rsp!=null&&rsp.status()==0){
			List<CardConfigItem>lllist=rsp.tryGetData(List.class);
			temp=new ArrayList<Boolean>();
			for(int i=0;i<lllist.size();i++){
				// The first tier becomes the default selection; with an empty list nothing is
				// selected, so cid keeps 0 and paying is refused.
				if(i==0){
					needprice=lllist.get(i).need_price;
					cid=lllist.get(i).id;
					give=lllist.get(i).give;
					condition=lllist.get(i).condition;
					temp.add(true);
				}else{
					temp.add(false);
				}
			}
			TextView txt=(TextView)findViewById(R.id.txt_total);
			float total=needprice*padnum.getInput();
			DecimalFormat df=new DecimalFormat("###.00");
			txt.setText("总计支付:"+df.format(total)+"元");
			
			adapter.setData(lllist);
			adapter.notifyDataSetChanged();
			// Each row is inflated and measured unconstrained (a spec of 0 is UNSPECIFIED) and the
			// heights are summed, so the list grows to show every tier without scrolling inside
			// the page.
			int totalHeight = 0;  
			for (int i = 0; i < adapter.getCount(); i++) {  
				View listItem = adapter.getView(i, null, list);  
			    listItem.measure(0, 0);  
			    totalHeight += listItem.getMeasuredHeight();
			}  
			    
			ViewGroup.LayoutParams params = list.getLayoutParams();  
			params.height = totalHeight;
			// params.height最后得到整个ListView完整显示需要的高度 
			list.setLayoutParams(params);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1234 && resultCode == 1) { 
			finish();
		}
	}
	
	private class GetConfigList implements Task<WowRsp>{
		
		private int sid;
		private int type;
		
		GetConfigList(int sid,int type){
			this.sid=sid;
			this.type=type;
		}

		/**
		 * A transport failure is only printed and null is returned, which onCallback ignores.
		 */
		public WowRsp perform(TaskIndicator ator) {
			WowRsp rsp=null;
			try{
				rsp=getClient().getCardConfigList(sid, type, ator);
			}catch(HttpTransException e){
				e.printStackTrace();
			}
			return rsp;
		}
	}
	
	private class MyAdapter extends ListAdapter<CardConfigItem>{
		private LayoutInflater inflater;
		
		MyAdapter(ActivityRechargeCardBySelf ac){
			inflater=ac.getLayoutInflater();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			// A fresh row is inflated on every call instead of reusing convertView, so the radio
			// state and its listener are bound anew each time.
			convertView=inflater.inflate(R.layout.layout_cardconfig_item, root,false);
			
			final int index=position;
			final CardConfigItem item=getItem(position);
			TextView txt=(TextView)convertView.findViewById(R.id.txt_name);
			if(type==1){
				txt.setText(item.condition+"元");
			}else if(type==2){
				txt.setText(item.condition+"次");
			}
			txt=(TextView)convertView.findViewById(R.id.txt_info);
			txt.setText(item.name_full);
			final RadioButton btn=(RadioButton)convertView.findViewById(R.id.radio_btn);
			btn.setChecked(temp.get(index));
			convertView.findViewById(R.id.radio_btn).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Copying the row's tier into the activity fields makes it the tier the pay
					// click uses.
					needprice=item.need_price;
					cid=item.id;
					give=item.give;
					condition=item.condition;
					
					//移除之前的选择
					for(int i=0;i<temp.size();i++){
						if(temp.get(i)){
							temp.set(i, false);
						}
					}
					//添加本次的选择
					temp.set(index, true);
					
					// Recompute the total for the new unit price, then redraw so the row that was
					// checked before shows as unchecked.
					changeprice();
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
	}
}
