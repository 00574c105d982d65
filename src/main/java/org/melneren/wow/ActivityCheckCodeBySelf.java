/*
 * Shows the unused codes of a user coupon as a checkable list and validates the chosen codes with
 * the server. onCreate reads the UCID and qrcode extras and closes if UCID is missing; otherwise
 * it runs GetWomiQrcodeDetail, whose callback fills the fields and list through initViews or
 * closes the screen. Row checkboxes and the select-all box keep isSelected, each item's code (1
 * when selected) and checknum in step. The use button joins the selected codes and, after a
 * two-second delay behind a dialog, runs AuthValidateCode. Its callback passes the accepted codes
 * to NotifyResult, which removes them from the list, shrinks it, opens the result screen, and
 * closes this one once every code is used.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.melneren.wow.client.UnuseCouponDetail;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;
import org.melneren.wow.widget.NotifyDialog;
import org.melneren.wow.widget.UseingDialog;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCheckCodeBySelf extends ActivityBase implements View.OnClickListener,Task<WowRsp>,AdapterView.OnItemClickListener,CompoundButton.OnCheckedChangeListener{
	/**
	 * Handle of the detail request only; onDestroy cancels it, while later tasks keep their
	 * handles local.
	 */
	private TaskHandle handle;
	private String ucid;
	private String qrcode;
	private int bid;
	private PullToRefreshListView list;
	/**
	 * Reused buffer of every row's code text, refilled on each row tap for the gallery.
	 */
	private List<String> strlist = new ArrayList<String>();
	private AdapterWomipaiQrcodeList adapter;
	private CheckBox checkall;
	private ArrayList<CheckBox> allboxes;
	/**
	 * Count of checked rows. The row listener keeps it between 0 and the row count, and the
	 * select-all box sets it straight to the count.
	 */
	private int checknum;
	private ImgFactory factory;
	private NotifyDialog mDialog;
	/**
	 * Keyed by row position, true when that row is ticked; it is rebuilt all-false after rows are
	 * removed because positions shift.
	 */
	Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/**
	 * Pixel height forced onto the list: the sum of row heights, reduced by itemheight for each
	 * removed row.
	 */
	private int totalHeight = 0;
	private int itemheight = 0;
	private UseingDialog mpDialog;
	/**
	 * Selected codes joined with commas, rebuilt on every use-button tap.
	 */
	private String qrcodes = "";
	private int couponid;
	private String name = null;
	private String info = null;
	private String logo = null;
	private int womi = 0;
	private String usetime = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkcode_self);	
		ucid = getIntent().getStringExtra(CaptureActivity.ExtraUCID);
		qrcode = getIntent().getStringExtra("qrcode");
		// Result code defaults to 0; NotifyResult sets 1 when every listed code has been
		// validated.
		setResult(0);
		if(ucid == null || ucid.length() < 1 ){
			finish();
		}else{
			factory = ImgFactory.create(getWowApp());
			findViewById(R.id.txt_left).setOnClickListener(this);
			((TextView)findViewById(R.id.txt_center)).setText("验券");
			list = (PullToRefreshListView)findViewById(R.id.list);
			list.setOnItemClickListener(this);
			list.setMode(PullToRefreshBase.Mode.DISABLED);
			
			GetWomiQrcodeDetail task = new GetWomiQrcodeDetail(ucid, qrcode);			
			handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
		}
		
	}

	private void initViews(UnuseCouponDetail base){
		 // The detail's status value is kept as bid and later sent as the first argument of the
		 // validation call.
		 bid = base.status;
		 couponid = base.coupon.id;
		 name = base.coupon.name_full;
		 logo = base.coupon.logo;
		 info = base.coupon.listinfo;
		 womi = base.coupon.womi;
		 TextView txt_shop_name = (TextView)findViewById(R.id.txt_shop_name);
		 txt_shop_name.setText(base.status_name);
		 adapter = new AdapterWomipaiQrcodeList(this,base.coupon.name_full);
		 list.setAdapter(adapter);
		 adapter.setData(base.qrcodelist);
		 adapter.notifyDataSetChanged();
		 // Each row starts unselected, so the use-button loop can unbox isSelected.get(i) without
		 // meeting a null.
		 for(int i = 0; i < adapter.getCount(); i++) {     
		 	isSelected.put(i, false);     
		 }
		 checkall = (CheckBox)findViewById(R.id.txt_check);
		 checkall.setOnCheckedChangeListener(this);
		 findViewById(R.id.txt_use).setOnClickListener(this);
		 
		 // Size the list to fit all items
		 for (int i = 0; i < adapter.getCount(); i++) {
			 // measure(0, 0) measures each row unconstrained. The summed height is set on the list
			 // so all rows show without scrolling; for example, 3 rows of 120 px give 360.
			 // itemheight keeps the last row's height plus the divider gap above it and is
			 // subtracted per removed row later.
			 View listItem = adapter.getView(i, null, list);    
			 listItem.measure(0, 0);   
			 itemheight = listItem.getMeasuredHeight() + list.getRefreshableView().getDividerHeight();
			 totalHeight +=  itemheight;
		 }
		 ViewGroup.LayoutParams params = list.getLayoutParams();  
		 params.height = totalHeight;  
		 list.setLayoutParams(params); 
		 
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();	
		if(id == R.id.txt_left){
			finish();
		}
		if(id == R.id.txt_right){
			getNotifier().show("是否确认退款", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						ReturnApply task = new ReturnApply();
						task.UserCouponID = ucid;
						TaskHandle handle = getManager().arrange(task);
						handle.addCallback(task);
						handle.pullTrigger();
					}
				}
			});
		}else if(id ==R.id.layout_coupon_item){
			Intent intent = new Intent(this,ActivityCouponDetail.class);
			intent.putExtra("couponId", couponid);
			startActivity(intent);
		}else if(id == R.id.txt_use){			
			qrcodes = "";
			for(int i = 0; i < adapter.getCount(); i++) {     				
	        	// Each selected row's code gets a trailing comma; codes A and B give "A,B,", and
	        	// the substring below drops the last comma to "A,B".
	        	if(isSelected.get(i)){
	        		qrcodes+= adapter.getItem(i).data.toString() + ",";
	        	}
	         }
			
			// An empty string means no row was ticked, which leads to the toast in the else
			// branch.
			if(qrcodes != null && qrcodes.length() != 0){				
				final String codes = qrcodes.substring(0, qrcodes.length() -1);
				// One dialog is created and reused; a tap while it is still showing returns
				// without starting a second validation.
				if (null == mpDialog) {
					mpDialog = new UseingDialog(this);
				}else if(mpDialog.isShowing()){
					return;
				}
				mpDialog.show();				
				Handler handle = new Handler();		
				// The validation task is arranged only after 2000 ms on the UI thread's Handler
				// while the dialog shows; AuthValidateCode's callback dismisses it.
				handle.postDelayed(new Runnable() {			
					@Override
					public void run() {
						AuthValidateCode task = new AuthValidateCode(bid, codes);
						TaskHandle handle = getManager().arrange(task);
						handle.addCallback(task);
						handle.pullTrigger();
					}
				}, 2000);
			}else{
				toast("请选择至少一张优惠券");
			}
			
		}
		
	}



	private class AuthValidateCode implements Task<WowRsp>,Callback<WowRsp>{
		private int bid;
		private String qrcode;
		public AuthValidateCode(int bid, String qrcode) {
			this.bid = bid;
			this.qrcode = qrcode;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().AuthValidateCode(bid, qrcode, indicator);
			} catch (HttpTransException ex) {
				indicator.report(ex, getExceptionCallback());
			}
			return rsp;
		}


		@Override
		public void onCallback(WowRsp rsp) {
			mpDialog.dismiss();			
			if (rsp == null) return;
			if(rsp.status() == 0){
				// Each code list is read only when its count field is above zero. Accepted codes
				// go into a set for the contains checks in NotifyResult, and null entries are
				// skipped.
				JSONObject json = rsp.tryGetData(JSONObject.class);													
				int falsenum = json.optInt("falseCodeNum", 0);
				int successnum = json.optInt("successCodeNum", 0);
				usetime = json.optString("used_time");
				List<String> falselist = new ArrayList<String>();
				JSONArray array;
				String code;
				if (falsenum > 0) {
					array = json.optJSONArray("falseCodeList");
					if (null != array) {
						for (int i = 0; i < array.length(); i++) {
							code = array.optString(i);
							falselist.add(code);
						}
					}
				}
				
				HashSet<String> success = new HashSet<String>();
				if (successnum > 0) {
					array = json.optJSONArray("successCodeList");
					if (null != array) {
						for (int i = 0; i < array.length(); i++) {
							code = array.optString(i);
							if(code != null)
								success.add(code);
						}
					}
				}
				NotifyResult(true, falselist, success);
			}else{
				toast(rsp.info());				
			}			
		}
	}
	
	private class GetWomiQrcodeDetail implements Task<WowRsp>,Callback<WowRsp>{			
	private String ucid;
	private String qrcode;
	public GetWomiQrcodeDetail(String ucid, String qrcode) {
			this.ucid = ucid;
			this.qrcode = qrcode;
		}

	@Override
	public WowRsp perform(TaskIndicator indicator) {
		WowRsp rsp = null;
		try {
			rsp = getClient().GetWomiQrcodeDetail(ucid, qrcode, indicator);
		} catch (HttpTransException ex) {
			indicator.report(ex, getExceptionCallback());
		}
		return rsp;
	}


	@Override
	public void onCallback(WowRsp rsp) {
		// On failure the screen closes (after the server message, if there was a response), so it
		// never stays open with an empty list.
		if(rsp != null && rsp.status() == 0){
			 UnuseCouponDetail base = rsp.tryGetData(UnuseCouponDetail.class);
			 initViews(base);
		}else{
			if (rsp != null)
				toast(rsp.info());
			finish();
		}			
	}
}

	@Override
	public WowRsp perform(TaskIndicator indicator) {
		WowRsp rsp = null;
		try {
			rsp = getClient().userCouponCode(ucid,indicator);
		} catch (HttpTransException ex) {
			indicator.report(ex, getExceptionCallback());
		}
		return rsp;
	}
	
	@Override
	protected void onDestroy() {
		// Only the detail request is cancelled here.
		if(null != handle){
			handle.cancel();
		}
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		strlist.clear();
		for(int i = 0; i < adapter.getCount(); i++) {
			strlist.add(adapter.getItem(i).data.toString());
		}
		// The position from the list counts header views, so they are subtracted to index into
		// strlist.
		int index = position - ((ListView)parent).getHeaderViewsCount();
		Intent intent = new Intent(this, ActivityCodeGallery.class);
		// The cast holds because strlist is created as an ArrayList.
		intent.putStringArrayListExtra("photos", (ArrayList<String>) strlist);
		intent.putExtra("name", "二维码");
		intent.putExtra("position", index);
		startActivity(intent);
	}
	
	
	/**
	 * Binds each row to the coupon name and its code text, and wires the row checkbox into the
	 * activity's selection state.
	 */
	private class AdapterWomipaiQrcodeList extends ListAdapter<DataWithCode>{
		private Context mContext;
		private ImgFactory factory;
		private String name;
		private WowClient client;
		private boolean allcheck = false;
		
		public AdapterWomipaiQrcodeList(ActivityBase context,String name) {
			// Rows are inflated with the application context rather than the activity.
			mContext = context.getApplicationContext();
			factory = ImgFactory.create(context.getApplicationContext());
			this.name = name;
			client = context.getClient();
		}
		
		public void destroy() {
			
		}
		
		public void setallcheck(boolean flag){
			allcheck = flag;
		}
		
		protected View createView(Context context, ViewGroup viewGroup) {
			return LayoutInflater.from(context).inflate(R.layout.layout_womipaiqrcode_list_item, viewGroup,false);
		}
		
		public class ViewHolder {
			public TextView name;
			public TextView qrcode;
			public CheckBox ckb;		
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			final DataWithCode dataWithCode = getItem(position);
			final String code = dataWithCode.data.toString();				
			ViewHolder viewHolder = null;
			if(view == null){
				viewHolder = new ViewHolder();
				view = createView(mContext, viewGroup);
				viewHolder.name = (TextView)view.findViewById(R.id.txt_coupon_name);
				viewHolder.qrcode = (TextView)view.findViewById(R.id.txt_coupon_qrcode);
				viewHolder.ckb = ((CheckBox)view.findViewById(R.id.ckb));
				if(allboxes == null){
					allboxes = new ArrayList<CheckBox>();
				}
				view.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)view.getTag();
			}			
			viewHolder.name.setText(name);
			viewHolder.qrcode.setText("券号:" + code);
			viewHolder.qrcode.setTextColor(getResources().getColor(R.color.black));
			// On each bind the box is set from allcheck alone, which is how select-all ticks or
			// clears every visible row.
			if(allcheck){
				viewHolder.ckb.setChecked(true);
			}else{
				viewHolder.ckb.setChecked(false);
			}
			viewHolder.ckb.setTag(position);
			viewHolder.ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A code of 1 marks the item as selected
					if(isChecked){
						isSelected.put(position, true);
						// The item in the adapter's data is replaced, so its code records the
						// selection that NotifyResult later matches against the accepted codes.
						data.set(position, new DataWithCode(1, code));
					}else{
						isSelected.put(position, false);
						data.set(position, new DataWithCode(0, code));
					}
					// Increments only below the row count and decrements only above zero, so
					// repeated events cannot push checknum out of range.
					if(isChecked && checknum < getCount()){
						checknum++;
					}else if(!isChecked && checknum > 0){
						checknum--;
					}
					// When every row is ticked the select-all box ticks too; otherwise it is
					// unticked, and that fires the activity's onCheckedChanged.
					if(checknum == getCount()){
						if(checkall != null){
							checkall.setChecked(true);
							allcheck = true;
					}}else{
						if(checkall != null){
							checkall.setChecked(false);
							allcheck = false;
						}
					}
				}
			});
			
			return view;
		}
		
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking select-all marks every row at once and rebinds them so each box shows checked.
		if(isChecked){
			adapter.setallcheck(true);
			checknum = adapter.getCount();
			adapter.notifyDataSetChanged();
		}else if(checknum == adapter.getCount()){
			adapter.setallcheck(false);
			checknum = 0;
			adapter.notifyDataSetChanged();
		}
	}
	
	public void NotifyResult(boolean flag,List<String> failList,HashSet<String> suc) {		
		// If the NotifyDialog is still on screen, the call returns without touching the list.
		if (null == mDialog) {
			mDialog = new NotifyDialog(this);
		}else if(mDialog.isShowing()){
			return;
		}
		if(suc != null && suc.size() > 0){				
			int num = 0;
			// Row count before removal, used below to tell whether every code was validated.
			int count = adapter.getCount();
			// Remove the selected items that were validated successfully
			for(int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).code==1&&suc.contains(adapter.getItem(i).data.toString())){
						adapter.deleteItem(i);
						totalHeight -= itemheight;
						num++;
						// Stepping back after a delete rechecks the item that slid into slot i;
						// rows [A,B,C] with A and B accepted delete slot 0 twice and leave C.
						i--;
						checknum--;
					}
			}				
			adapter.notifyDataSetChanged();
			// Positions shifted after the removals, so every remaining row is reset to unselected.
			isSelected = new HashMap<Integer, Boolean>();
			for(int i = 0; i < adapter.getCount(); i++) {     
			 	isSelected.put(i, false);     
			}
			ViewGroup.LayoutParams params = list.getLayoutParams(); 
			params.height = totalHeight;
			// The adapter is set again and the reduced height applied so the list shrinks to the
			// rows left.
			list.setAdapter(adapter);
			list.setLayoutParams(params);
			// Result 1 only when the removals reach the original count; with 3 rows and 3 removed
			// it is 1 and the screen closes below, with 2 of 3 it stays 0.
			setResult(num >= count?1:0);
			 // The accepted set is copied to an array for the bundle, in the set's iteration
			 // order.
			 String[] codestr = new String[suc.size()];
			 int i = 0;
			 for(String code:suc){
				 codestr[i]=code;
				 i+=1;
			 }
			 Intent intent = new Intent(this, ActivityCheckReult.class);
			 Bundle bundle = new Bundle();
			 bundle.putStringArray("codes", codestr);
			 intent.putExtras(bundle);
			 intent.putExtra("name", name);
			 intent.putExtra("logo", logo);
			 intent.putExtra("info", info);
			 intent.putExtra("womi",womi);
			 intent.putExtra("id",couponid);
			 intent.putExtra("usetime",usetime);
			 startActivity(intent);
			 if(num >= count){
				 finish();
			 }
		}else{
			// No accepted codes means nothing is removed and only the failure toast appears.
			toast("验证失败");
		}			
	
	}
	
	private class ReturnApply implements Task<WowRsp>, Callback<WowRsp> {
		private String UserCouponID;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			
			try {
				rsp = getClient().ReturnApply(UserCouponID);
			} catch (HttpTransException ex) {
				indicator.report(ex, getExceptionCallback());
			}
			
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			// The refund result only clears progress and toasts the server message; the screen
			// stays open.
			setInProgress(false, false);
			if (null != result) {		
				toast(result.info());				
			}
		}
	}
}
