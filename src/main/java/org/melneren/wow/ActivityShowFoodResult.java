/*
 * Shows the checkout screen for a food order passed in by Intent and drives payment for it.
 * onCreate lists the items, sums the total, builds the item description string and starts TaskCard
 * to fetch the stored-value card state. The pay button starts TaskGetOrder, whose callback chains
 * into TaskPay with the returned order id. TaskPay either finishes directly (card payment) or
 * hands off to a payment activity whose result returns through onActivityResult. Fields such as
 * paytype, cardstatus, cardid, order_id and handle are shared between the UI callbacks and these
 * tasks.
 */
package org.melneren.wow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.melneren.wow.client.CardItem;
import org.melneren.wow.client.FoodTypeItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivityShowFoodResult extends ActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private TextView shopname;
    private TextView price;
    private TextView cardlast;
    private TextView totalprice;
    private CheckBox ckbzfb;
    private CheckBox ckbwx;
    private CheckBox ckbcard;
    private TextView txtpos;
    private ListView list;
    private TextView ordertime;
    private TextView btnpay;

    /**
     * Holds whichever task was arranged last; each new task overwrites it.
     */
    private TaskHandle handle;
    /**
     * Order sum of count times price over all items, computed once in onCreate and sent unchanged
     * to TaskCard and TaskGetOrder.
     */
    private double total = 0;
    /**
     * Filled by TaskCard's callback; while they stay 0 (no card, card query failed or not
     * finished), card payment is refused in onClick and TaskPay receives card id 0.
     */
    private int cardstatus= 0,cardid = 0;
    /**
     * Selected payment method: 1 for ckb_zhifubao, 2 for ckb_weixin, 3 for ckb_card. It defaults
     * to 1 until a box is checked.
     */
    private int paytype = 1;

    private List<FoodTypeItem> data;
    private MyAdapter adapter;
    private int itemheight = 0,totalHeight=0,sid;

    /**
     * Item list in the form id:count joined by '|', sent with the order request.
     */
    private String desc = "";

    private static final int REQUEST_CODE_PAYMENT = 1;
    private String order_id= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showfood_result);
        init();

        // The "list" extra is read without a null check, so the caller must supply a serializable
        // list with at least one item.
        data = (List<FoodTypeItem>)getIntent().getSerializableExtra("list");
        sid  = getIntent().getIntExtra("sid",0);
        adapter = new MyAdapter(getLayoutInflater(),this);
        list.setAdapter(adapter);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        // Each row is measured with spec 0 (unspecified size), and the heights are summed so the
        // ListView can be sized to show every row without scrolling itself.
        for(int i=0; i<adapter.getCount(); i++) {
          View item =  adapter.getView(i, null, list);
          item.measure(0, 0);
          itemheight = item.getMeasuredHeight();
          totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight;
        list.setLayoutParams(params);

        // Example: items {id 5, count 2, price 12.5} and {id 7, count 1, price 3} give total 28.0
        // and desc "5:2|7:1|".
        for(int j= 0;j<data.size();j++){
         total += data.get(j).count*data.get(j).price;
         String strDesc = data.get(j).id+":"+data.get(j).count+"|";
         desc=desc+strDesc;
        }

        // Drops the trailing '|', so the example becomes "5:2|7:1". With an empty list the string
        // is empty and this substring call would fail, hence the non-empty requirement.
        desc = desc.substring(0, desc.length()-1);

        // Total is cast to float and printed with at most two decimals, dropping trailing zeros:
        // 28.0 shows as "28", 28.5 as "28.5".
        DecimalFormat df=new DecimalFormat("#.##");

        price.setText("￥"+df.format((float)total));
        totalprice.setText("支付:"+df.format((float)total)+"元");

        // eattype 1 labels txtpos as a table number, 2 as a pick-up time; any other value leaves
        // the field unset. The same txtpos extra is also sent as the take time when ordering.
        if(getIntent().getIntExtra("eattype", 1) == 1){
            txtpos.setText("桌号:"+getIntent().getStringExtra("txtpos"));
        }else if(getIntent().getIntExtra("eattype", 1) == 2){
            txtpos.setText("取餐时间:"+getIntent().getStringExtra("txtpos"));
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        ordertime.setText("点餐时间:"+str);

        // Fetches the card for this shop and total in the background; its callback shows or hides
        // the card section and sets cardstatus and cardid.
        TaskCard task = new TaskCard(sid,total);
        handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();

        ckbcard.setOnCheckedChangeListener(this);
        ckbwx.setOnCheckedChangeListener(this);
        ckbzfb.setOnCheckedChangeListener(this);

        btnpay = (TextView)findViewById(R.id.txt_pay);
        btnpay.setOnClickListener(this);

    }

    public void init() {
        shopname = (TextView)findViewById(R.id.txt_name);
        price = (TextView)findViewById(R.id.txt_price);
        txtpos = (TextView)findViewById(R.id.txt_pos_time);
        ordertime = (TextView)findViewById(R.id.txt_order_time);
        list = (ListView)findViewById(R.id.listview);
        cardlast = (TextView)findViewById(R.id.txt_card_money);
        ckbcard = (CheckBox)findViewById(R.id.ckb_card);
        ckbzfb = (CheckBox)findViewById(R.id.ckb_zhifubao);
        ckbwx = (CheckBox)findViewById(R.id.ckb_weixin);
        totalprice = (TextView)findViewById(R.id.txt_totalprice);

        TextView center = (TextView)findViewById(R.id.txt_center);
        center.setText("结账");
        TextView left = (TextView)findViewById(R.id.txt_left);
        left.setOnClickListener(this);
        shopname.setText(getIntent().getStringExtra("name"));
    }

    @Override
    public void onClick(View v) {
      switch(v.getId()){
        case R.id.txt_left:
            finish();
        break;

        case R.id.txt_pay:

            // Card payment is only allowed when the card query reported a non-zero status. Every
            // other method goes straight to placing the order. Both paths show a progress state
            // that TaskGetOrder or TaskPay clears.
            if(paytype == 3 ){
                if(cardstatus == 0){
                    toast("余额不足,请选择别的支付方式");
                }else{
                    setInProgress(true, false);
                    // eattype, did and txtpos are read from the launching Intent at click time;
                    // paytype and desc are captured now, so later checkbox changes do not affect
                    // this order.
                    TaskGetOrder taskorder = new TaskGetOrder(sid,total,getIntent().getIntExtra("eattype", 1),getIntent().getIntExtra("did", 0),getIntent().getStringExtra("txtpos"),paytype,desc);
                    handle = getManager().arrange(taskorder);
                    handle.addCallback(taskorder);
                    handle.pullTrigger();
                }

            }else{
                setInProgress(true, false);
                TaskGetOrder taskorder = new TaskGetOrder(sid,total,getIntent().getIntExtra("eattype", 1),getIntent().getIntExtra("did", 0),getIntent().getStringExtra("txtpos"),paytype,desc);
                handle = getManager().arrange(taskorder);
                handle.addCallback(taskorder);
                handle.pullTrigger();
            }

        break;
      }
    }

    /**
     * Makes the three boxes behave as a single choice. Checking one sets paytype and unchecks the
     * others. Those setChecked(false) calls re-enter here with isChecked false and change nothing.
     * Unchecking the current box leaves paytype as it was.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ckb_zhifubao:
                 if(isChecked){
                    paytype = 1;
                    ckbcard.setChecked(false);
                    ckbwx.setChecked(false);
                 }
            break;
            case R.id.ckb_weixin:
                 if(isChecked){
                     paytype = 2;
                     ckbcard.setChecked(false);
                     ckbzfb.setChecked(false);
                 }
            break;
            case R.id.ckb_card:
                 if(isChecked){
                     paytype = 3;
                     ckbwx.setChecked(false);
                     ckbzfb.setChecked(false);
                 }
            break;
          }
    }

    /**
     * Receives the outcome of the payment activity started by TaskPay. On "success" it opens
     * ActivityPayFoodSuc with the order id saved by TaskGetOrder. "cancle" and "fail" only show a
     * toast, leaving the user here to retry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_PAYMENT) {
          if (resultCode == Activity.RESULT_OK) {
           String result = data.getExtras().getString("pay_result");
           // 处理返回值
          String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
          String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息

          if(result.equals("success")){

              Intent intent = new Intent();
              intent.setClass(ActivityShowFoodResult.this, ActivityPayFoodSuc.class);
              intent.putExtra("orderid", order_id);
              startActivity(intent);
              ActivityShowFoodResult.this.finish();

          }else if(result.equals("cancle")){
              toast("取消");
          }else if(result.equals("fail")){
              toast("付款失败");
          }

      } else if (resultCode == Activity.RESULT_CANCELED) {
          toast("User canceled");
      }
    }
 }

    // 下单
    private class TaskGetOrder implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
        private int sid;
        private double total;
        private int eattype;
        private int seatid;
        private String taketime;
        private int paytype;
        private String desc;

        TaskGetOrder(int sid, double total, int eattype, int seatid, String taketime, int paytype, String desc){
            this.sid = sid;
            this.total = total;
            this.eattype = eattype;
            this.seatid = seatid;
            this.taketime = taketime;
            this.paytype = paytype;
            this.desc = desc;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp result = null;

            try{
                result = getClient().getOrder(sid,total,eattype,seatid,taketime,paytype,desc,indicator);
            }catch(HttpTransException ex){
               ex.printStackTrace();
            }

            return result;
        }

        @Override
        public void onCallback(WowRsp result) {
             // A zero status with a non-empty order id counts as success. The id is stored in
             // order_id for onActivityResult. paytype here is this task's own captured field,
             // while cardid is read from the activity as it is now.
             if(result != null && result.status() == 0){
               String  orderid = result.tryGetData(String.class);

               if(orderid != null && orderid.length()>0){
                   order_id = orderid;
                   TaskPay taskpay = new TaskPay(cardid,orderid,paytype);
                   handle = getManager().arrange(taskpay);
                   handle.addCallback(taskpay);
                   handle.pullTrigger();
               }else{
                   setInProgress(false, false);
                   toast("下单失败");
               }
            }else{
               setInProgress(false, false);
               // Shows the server's info text when a response exists, otherwise a generic failure
               // message.
               toast(result != null ? result.info() : "下单失败");
            }
        }
    }


  //支付
   private class TaskPay implements Task<WowRsp>,galvorix.magi.task.Callback<WowRsp>{
       private int  cardid;
       private String orderid;
       private int paytype;

       TaskPay(int cardid,String orderid,int paytype){
             this.cardid=cardid;
             this.orderid = orderid;
             this.paytype = paytype;
       }

       @Override
        public WowRsp perform(TaskIndicator indicator) {
          WowRsp result = null;

          try{
              result = getClient().payFoodOrder(orderid,cardid,paytype,indicator);
          }catch(HttpTransException ex){
             ex.printStackTrace();
          }
            return result;
        }

       @Override
        public void onCallback(WowRsp result) {
           setInProgress(false, false);
           if(result != null && result.status() == 0){
                     // For methods 1 and 2 the response data is passed as a string extra to the
                     // app's wxapi.WXPayEntryActivity, and the outcome comes back through
                     // onActivityResult with REQUEST_CODE_PAYMENT. For the card, a zero status
                     // already means paid, so the success screen opens directly.
                     if(paytype != 3){
                                Intent intent = new Intent();
                                String packageName = getPackageName();
                                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                                intent.setComponent(componentName);

                                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE",result.tryGetData(String.class));
                                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                     }else{
                         Intent intent = new Intent();
                         intent.setClass(ActivityShowFoodResult.this, ActivityPayFoodSuc.class);
                         intent.putExtra("orderid", orderid);
                         startActivity(intent);
                         ActivityShowFoodResult.this.finish();
                     }
          }else if(result != null){
              toast(result.info());
          }else{
              toast("付款失败");
          }
       }

  }

   /**
    * Looks up the stored-value card for the shop and order total. A null result or non-zero status
    * leaves the card section and fields untouched.
    */
   private class TaskCard implements Task<WowRsp>,galvorix.magi.task.Callback<WowRsp>{
       private int sid;
       private double total;

       TaskCard(int sid,double total){
          this.sid = sid;
          this.total = total;
       }

       @Override
        public WowRsp perform(TaskIndicator indicator) {
          WowRsp result = null;
          try{
             result = getClient().getCard(sid,total,indicator);
          }catch(HttpTransException ex){
             ex.printStackTrace();
          }
            return result;
        }

       @Override
        public void onCallback(WowRsp result) {
             if(result != null && result.status() == 0){
                  CardItem card = result.tryGetData(CardItem.class);
                  // No card data hides the card option entirely. Otherwise status 0 is shown as
                  // insufficient balance, and onClick uses the same status to block card payment.
                  if(card == null){
                      findViewById(R.id.layout_card).setVisibility(View.GONE);
                  }else{
                      findViewById(R.id.layout_card).setVisibility(View.VISIBLE);
                      cardstatus = card.status;
                      cardid = card.id;
                      if(card.status == 0){
                          cardlast.setText("储值卡余额:￥"+card.card_last_times+"(余额不足)");
                      }else{
                          cardlast.setText("储值卡余额:￥"+card.card_last_times);
                      }
                 }
            }
      }
    }




    /**
     * Renders one food row with name, price, logo and count. Rows are reused through ViewHolder
     * tags so findViewById runs only when a row is first inflated.
     */
    private class MyAdapter extends ListAdapter<FoodTypeItem> {
        private LayoutInflater inflater;
        private ImgFactory factory;

        MyAdapter(LayoutInflater mInflater,Context context) {
            inflater = mInflater;
            factory = ImgFactory.create(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_food_item, parent, false);
                holder.name  = (TextView)convertView.findViewById(R.id.txt_name);
                holder.price = (TextView)convertView.findViewById(R.id.txt_price);
                holder.logo  = (ImageView)convertView.findViewById(R.id.coupon_item_pic);
                holder.count = (TextView)convertView.findViewById(R.id.txt_count);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            FoodTypeItem item = getItem(position);
            holder.name.setText(item.name);
            holder.price.setText("￥"+item.price);
            factory.display(holder.logo,item.logo);
            holder.count.setText("数量:"+item.count);
            return convertView;
        }
    }

    /**
     * Caches the row's child views on the row via setTag.
     */
    private class ViewHolder{
        TextView name;
        TextView price;
        TextView count;
        ImageView logo;
    }
}
