/*
 * Screen for topping up a phone number. Once the number field holds 11 characters, two background
 * tasks fetch the number's region and the list of recharge options for the spinner. Choosing a
 * spinner item stores its id and price in fields that the confirm button reads later. The
 * payment-type dialog starts TaskBuy, whose callback chains into TaskPad to fetch order details
 * and then opens a payment activity for a result. A receiver registered in initViews and
 * unregistered in onDestroy opens the order message screen on broadcast and closes this one.
 */
package org.melneren.wow;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.client.PriceItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.Tools;
import org.json.JSONException;

/**
 * 充话费
 *
 */
public class ActivityRecharge extends ActivityBase implements View.OnClickListener, TextWatcher {


    /**
     * Request code for the payment activity; onActivityResult uses it to tell payment results
     * apart from contact picks.
     */
    private final static int REQUEST_CODE_PAYMENT = 2;
	/**
	 * Request code for the contact picker; it must differ from REQUEST_CODE_PAYMENT.
	 */
	private int REQUEST_CONTACT = 1;
	private EditText editPhone;
	private TextView belong;
	private Spinner slist;
	/**
	 * Size of the last price list loaded, or 0 when the server returned none.
	 */
	private int len = 0;
	private Button sure;
	private String couponname = "" ;
	/**
	 * Id of the selected price option. It is reset to empty whenever the number text changes, so
	 * confirming requires picking an option again for the current number.
	 */
	private String couponid = "";
	private String orderid = "";
	/**
	 * Price of the selected option. The buy task sends it as a string, so 30.0f is sent as "30.0".
	 */
	private float selectpric = 0;
	private TextView price;
	private TextView getwomi;
	/**
	 * Registered in initViews and unregistered in onDestroy, so its lifetime matches this
	 * activity.
	 */
	private PayStateListener receiver;
	/**
	 * Created only once a non-empty price list arrives; until then the spinner has no adapter and
	 * the clear branch in afterTextChanged is skipped.
	 */
	private ArrayAdapter<PriceItem> adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		findViewById(R.id.txt_left).setOnClickListener(this);
		((TextView)findViewById(R.id.txt_center)).setText("充话费");
		findViewById(R.id.btn_to_mail).setOnClickListener(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call made from onCreate via initViews.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initViews() {
		receiver = new PayStateListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.melneren.wow.interprocess");
		// Any broadcast with this action ends this screen through PayStateListener.onReceive.
		registerReceiver(receiver, filter);
		belong = (TextView)findViewById(R.id.tv_belong);
		sure = (Button) findViewById(R.id.btn_sure);
		sure.setOnClickListener(this);
		editPhone = (EditText) findViewById(R.id.edit_number);
		editPhone.addTextChangedListener(this);
		// Prefills the logged-in user's mobile. setText fires afterTextChanged, so an 11-character
		// number starts the region and price lookups at once.
		if(getClient().getLoginUser() != null)
		{
			editPhone.setText(getClient().getLoginUser().mobile);
			Editable etext = editPhone.getText();
			if(etext instanceof Spannable)
			{
				Spannable spanText = (Spannable)etext;
				// Puts the cursor after the last character so typing continues at the end.
				Selection.setSelection(spanText, etext.length());
			}
		}
		price = (TextView)findViewById(R.id.txt_show_price);
		getwomi = (TextView) findViewById(R.id.txt_getwomi);
		slist = (Spinner) findViewById(R.id.spinner_list);
		slist.setAdapter(null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_to_mail) {// 选取通讯录联系人
			Intent i = new Intent();
			i.setAction(Intent.ACTION_PICK);
			i.setData(ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(i, REQUEST_CONTACT);
		} else if (id == R.id.btn_sure) {
			// Blocks confirmation until a spinner item has set couponid.
			if(couponid == null || couponid.equals("")){
				toast("请选择充值金额");
				return;
			}
			AlertDialog.Builder b = (new AlertDialog.Builder(this)).setItems(
					new String[] {"支付宝","微信支付"}, new  DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// which is the index in the items array: 0 is the first payment option
							// (type 1) and 1 is the second (type 2). Both branches build the same
							// task apart from type.
							if(which == 0)
							{
								TaskBuy task = new TaskBuy();
								task.price =  String.valueOf(selectpric);
								task.mobile = editPhone.getText().toString();
								task.type = 1;
								// The task is its own callback, so TaskBuy.onCallback receives the
								// result of perform.
								TaskHandle handle = getManager().arrange(task);
								handle.addCallback(task);
								handle.pullTrigger();
								
							}
							else if(which == 1)
							{
								TaskBuy task = new TaskBuy();
								task.price =  String.valueOf(selectpric);
								task.mobile = editPhone.getText().toString();
								task.type = 2;
								TaskHandle handle = getManager().arrange(task);
								handle.addCallback(task);
								handle.pullTrigger();
								
							}
                            
                        }
					} );
			

			AlertDialog alert = b.create();
			// A newly created dialog is not yet showing, so this check lets show run.
			if (!alert.isShowing()) {
				alert.show();
			}
		}
	}
    
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == REQUEST_CONTACT)
		{
			  // The picker returns a contact URI whose last path segment is the contact id used
			  // for the phone lookup.
			  if (resultCode == RESULT_OK && null != intent) {      
	                
                Uri uri = intent.getData(); 
              String  contactId = uri.getLastPathSegment();        
              
              String   res = getPhoneContacts(contactId);
              // Tools.getInputMobile normalizes the raw number; any dashes left afterward are
              // removed, so "138-0000-0000" becomes "13800000000".
              res = Tools.getInputMobile(res);
              if(res != null && res.length()>0)
              {
                  res = res.replace("-", "");
              }
                // Setting the text runs afterTextChanged, which starts the lookups when the result
                // has 11 characters.
                editPhone.setText(res);
            	  Editable etext = editPhone.getText();
            	  if(etext instanceof Spannable)
            	  {
            		  Spannable spanText = (Spannable)etext;
            		  Selection.setSelection(spanText, etext.length());
            	  }
            } 
			  
		}
		else if(requestCode == REQUEST_CODE_PAYMENT)
		{
			if (resultCode == RESULT_OK) {
				// pay_result is expected to be "success", "cancle" or "fail". Any other value
				// shows no toast.
				String result = intent.getExtras().getString("pay_result");
				intent.getExtras().getString("error_msg");
				intent.getExtras().getString("extra_msg");
				if (result.equals("success")) {
					toast("付款成功");
				} else if (result.equals("cancle")) {
					toast("取消");
				} else if (result.equals("fail")) {
					toast("付款失败");
				}
			} else if (resultCode == RESULT_CANCELED) {
				toast("User canceled");
			}
		}
	}


	private String getPhoneContacts(String contactId) {
	
        // Stays empty when the contact has no phone rows.
        String res = "";
        //得到ContentResolver对象
        ContentResolver cr = getContentResolver();
        //取得联系人游标
        Cursor mCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);

        // The phone query is filtered by contactId only, so each pass over the contacts cursor
        // repeats the same lookup. The value kept is the last number row of the last pass.
        while (mCursor.moveToNext()) {  
            //取得电话号码
           Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, 
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                            + "=" + contactId, 
                    null, 
                    null); 
            while(phone.moveToNext()){
               res =  phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            phone.close();
            
        }
        mCursor.close();
        return res;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Queues a task, attaches its callback, and starts it. Every lookup started from
	 * afterTextChanged goes through here.
	 */
	private void handleTask(Task<?> task,  Callback<WowRsp> callback){
		TaskHandle	taskHandle = getManager().arrange(task);
		taskHandle.addCallback(callback);
		taskHandle.pullTrigger();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Any edit invalidates the earlier choice, because prices depend on the number.
		couponid = "";
		// Exactly 11 characters triggers both lookups. Any other length clears the spinner, the
		// region text and the reward text.
		if(editPhone.getText().toString().length() == 11)
		{
			GetBelong task = new GetBelong();
			task.mobile = editPhone.getText().toString();
			handleTask(task, task);
			
			GetPriceList taskList = new GetPriceList();
			taskList.mobile = editPhone.getText().toString();
			handleTask(taskList, taskList);
		}
		else
		{
			if(adapter != null)
			{
				adapter.clear();
				// Re-setting the now empty adapter leaves the spinner with no rows.
				slist.setAdapter(adapter);
			}
			
			 belong.setText("");
			 getwomi.setText(getString(R.string.rush_getwomi_notify));
		}
		
	}
	
	
	//获取归属地
	private class GetBelong implements Callback<WowRsp>, Task<WowRsp>
	{
		public String mobile;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			// Stays null when the request throws; the indicator reports the error and onCallback
			// returns early on null.
			WowRsp rsp = null;
			try {
				rsp = getClient().getMobInfo(mobile, indicator );
			} catch (HttpTransException e) {
				 indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp == null) return;
			if(rsp.status() == 0)
			{
				// The data is a '|'-separated string. Fields 1 and 2 are joined for display, so
				// "x|Prov|City" shows "ProvCity". Fewer than three fields would throw here.
				String str = rsp.tryGetData(String.class);
				String [] strres = str.split("\\|");
				belong.setText(strres[1] + strres[2]);
			}
			else
				toast(rsp.info());
		}
	} 
	
	//获取面值
	private class GetPriceList implements Callback<WowRsp>, Task<WowRsp>
	{
		public String mobile;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getPriceList(mobile, indicator );
			} catch (HttpTransException e) {
				 indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}
		
		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp == null) return;
			if(rsp.status() == 0)
			{
				// The list is used without a type check; its elements are read as PriceItem.
				final List<PriceItem> data = rsp.tryGetData(List.class);
				if(data != null && data.size() > 0)
				{
					// Both views use the same item layout. The collapsed view shows the right-hand
					// image and the line, while the drop-down rows hide them.
					adapter = new ArrayAdapter<PriceItem>(ActivityRecharge.this,
				     R.layout.spinner_text_item,data){
						@Override
						public View getDropDownView(int position, View convertView,ViewGroup parent) {
							// Inflates only when there is no recycled view; otherwise the recycled
							// row is filled with the item at position.
							if(convertView == null)
							{
								convertView = LayoutInflater.from(ActivityRecharge.this)
										.inflate(R.layout.layout_spinner_item, parent, false);
							}
							TextView txt_left = (TextView) convertView.findViewById(R.id.txt_spinner_left);
							PriceItem t = data.get(position);
							txt_left.setText(t.couponname);
							ImageView img = (ImageView) convertView.findViewById(R.id.img_spinner_right);
							img.setVisibility(View.GONE);
							convertView.findViewById(R.id.view_line).setVisibility(View.GONE);
							return convertView;
						}	
				         @Override
				         public View getView(int position, View convertView,ViewGroup parent) {
				        	 
				        	 if(convertView == null)
				        	 {
				        		 convertView = LayoutInflater.from(ActivityRecharge.this)
				        					.inflate(R.layout.layout_spinner_item,parent, false);  
				        	 }
				        	 TextView txt_left = (TextView) convertView.findViewById(R.id.txt_spinner_left);
				        	 PriceItem t = data.get(position);
				        	 txt_left.setText(t.couponname); 
				        	 ImageView img = (ImageView) convertView.findViewById(R.id.img_spinner_right);
				        	 img.setVisibility(View.VISIBLE);
				        	 convertView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
				        	 return convertView;
				         }
					};
					
					// Selecting a row copies its id and price into the activity fields that the
					// confirm button and TaskBuy read, and updates the price and reward texts.
					slist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							PriceItem t = data.get(position);
							couponid = t.id;
							selectpric = t.price;
							price.setText(getString(R.string.rush_woyou_price,t.price));
							getwomi.setText(getString(R.string.rush_getwomi,t.bwomi));
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
					});
					// Setting an adapter normally selects the first row, which fires
					// onItemSelected and fills couponid without user action.
					slist.setAdapter(adapter);
					len = data.size();	
				}
				else
				{
					len = 0;
					toast("暂无服务");
				}
			}
		}
	} 
	

	/**
	 * Opens the order message screen with the current couponid, orderid and couponname, then
	 * finishes this activity.
	 */
	public class PayStateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Intent intent1 = new Intent();
        	intent1.setClass(ActivityRecharge.this, ActivityPadMessage.class);
			intent1.putExtra("id", couponid);
			intent1.putExtra("order_id", orderid);
			intent1.putExtra("logo", "");
			intent1.putExtra("name", couponname);
			intent1.putExtra("info", "");
			startActivity(intent1);
			finish();
        }
    }
	
	 /**
	  * Sends price, mobile and payment type to create an order. A non-null order id from
	  * rsp.info() continues to TaskPad; a null id opens the message screen directly.
	  */
	 private class TaskBuy	implements Task<WowRsp>, Callback<WowRsp>{
		 private String price;
		 private String womi;
		 private String mobile;
		 private int number;
		 private int type;
		 private String name;
		 private String logo;
		 private String info;
		 private String coupon_id;
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			 WowRsp res = null;
			try {
		 			// A JSONException is only printed, so res stays null and onCallback does
		 			// nothing.
		 			res  =	getClient().newpadPhoneMoney(price,mobile,type);	
			 	 
	 		} catch (HttpTransException e) {

	 			indicator.report(e, getExceptionCallback());
	 		} catch (JSONException e) {
				e.printStackTrace();
			}
			 return res;
		}
		
		
		
		@Override
		public void onCallback(WowRsp rsp) {
			 if (rsp == null) 
				 return;
			 if (rsp.status() == 0) {
				 	 TaskPad task = new TaskPad ();
				 	 task.order_id = rsp.info();
				 	 // Stored so that PayStateListener can forward the order id later.
				 	 orderid = task.order_id;
				 	 if(task.order_id != null)
				 	 {
				 		// Shows the busy state; TaskPad.onCallback clears it before it checks for
				 		// a null response.
				 		setInProgress(true, true);
						TaskHandle handle = getManager().arrange(task);
						handle.addCallback(task);
						handle.pullTrigger();
				 	 }
				 	 else
				 	 {
				 		  Intent intent = new Intent();
				       	  intent.setClass(ActivityRecharge.this, ActivityPadMessage.class);
				       	  intent.putExtra("id", coupon_id);
				       	  intent.putExtra("order_id", task.order_id);
				       	  intent.putExtra("logo",logo);
				       	  intent.putExtra("name", name);
				       	  intent.putExtra("info", info);
				       	  startActivity(intent); 
				       	// Finishes this activity only when the launching intent carried a positive
				       	// "number" extra.
				       	if(getIntent().getIntExtra("number", 0) > 0 )
						  finish();
				 	 }
				
           }else {
       			toast(rsp.info());
       	
               }
		}
	 }

	/**
	 * Fetches order details by order_id. On status 0 it launches the payment activity with the
	 * response string as the charge extra.
	 */
	private class TaskPad implements Task<WowRsp>,  Callback<WowRsp>{
		private String order_id;
		@Override
		public WowRsp perform(TaskIndicator indicator) {	
			WowRsp rsp = null;
			try{
			    rsp = getClient().getPhoneOrderinfo(order_id, indicator);
			}catch(HttpTransException e)
			{
				indicator.report(e, getExceptionCallback());
			} 
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			// Clears the busy state before the null check, so a failed request does not leave the
			// screen stuck.
			setInProgress(false,false);
			if (rsp == null) return;
			if (rsp.status() == 0) {
				Intent intent = new Intent();
    			String packageName = getPackageName();
    			// The target activity class is named relative to the app's own package name.
    			ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
    			intent.setComponent(componentName);
    			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", rsp.tryGetData(String.class));
    			// The result returns to onActivityResult under REQUEST_CODE_PAYMENT.
    			startActivityForResult(intent, REQUEST_CODE_PAYMENT); 
				
         } 
			else
			{
     			toast(rsp.info());
     	
             }
		}
	 }
	
	 /**
	  * Calls aliyPay with info and sign, then maps the returned code: 0 means success, 1 means
	  * cancelled, and any other value means failure.
	  */
	 private class TaskPay implements Task<WowRsp>,  Callback<WowRsp>{
			private String info;
			private String sign;
			@Override
			public WowRsp perform(TaskIndicator indicator) {	
				
				return  getClient().aliyPay(ActivityRecharge.this, info,sign);
			}

			@Override
			public void onCallback(WowRsp rsp) {
				DataWithCode de = rsp.tryGetData(DataWithCode.class);
				if(de.code == 0)
				{
					toast("购买成功");
				}
				else if(de.code == 1)
				{
					toast("取消购买");
				}
				else
				{
					toast("购买失败");
				}
				
			}
		 }
	 
	
}
