/*
 * Lets a logged-in user buy a coupon, paying partly with womi points (1000 womi count as one unit
 * of price) and the rest through an external payment screen. onCreate restores the coupon from the
 * intent, caps how much womi may be used, and wires a text watcher so that every edit of the womi
 * field reprices the order through updateprice. The pay button either places a new order with
 * TaskBuy or, when an existing order id was passed in, goes straight to TaskPad. TaskPad fetches a
 * payment charge and starts the payment activity, and onActivityResult routes a successful payment
 * to ActivityPadMessage. The order id is carried between these steps in orderidstr.
 */
package org.melneren.wow;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.BuyNumPad;
import org.melneren.wow.widget.NotifyDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBuyCoupon extends ActivityBase implements View.OnClickListener
{
    /**
     * Intent extra key whose string value is handed to CouponItem.restore; a null result from
     * restore makes the activity finish at once.
     */
    public final static String ExtraCoupon = "coupon";

    private ImgFactory factory;
    private CouponItem coupon;

    /**
     * Input for how many womi to spend. changeMax, the text watcher and the pay button all read or
     * write its text.
     */
    private EditText padwomi;
    private BuyNumPad pad;
    /**
     * The user's womi balance, taken once in onCreate. It is the upper bound that maxwomi is
     * clamped to.
     */
    private int womi;
    /**
     * Current ceiling for the womi input: the coupon's per-item limit or the full price in womi,
     * times the purchase count, and never above the balance.
     */
    private double maxwomi=0;
    /**
     * Order id saved by TaskPad just before the payment screen opens, so onActivityResult can pass
     * it on after a successful payment.
     */
    private String orderidstr=null;

    private NotifyDialog mDialog;

    /**
     * Request code that onActivityResult matches to recognise the payment screen's result.
     */
    private final static int REQUEST_CODE_PAYMENT = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coupon);



        IntentFilter filter = new IntentFilter();
        filter.addAction("org.melneren.wow.interprocess");

        // An unparseable or missing coupon extra leaves nothing to show, so the screen closes
        // before any view is touched.
        coupon = CouponItem.restore(getIntent().getStringExtra(ExtraCoupon));
        if( coupon == null )
        {
            finish();
            return;
        }

        factory = ImgFactory.create((WowApp)getApplication());

        // Read without a null check, so this screen expects a logged-in user on entry.
        womi = getClient().getLoginUser().womi;

        pad = (BuyNumPad)findViewById(R.id.buy_num_pad);
        pad.setUnit(coupon.womi);
        TextView womineed = (TextView) pad.findViewById(R.id.txt_womi_need_label);
        womineed.setVisibility(View.GONE);
        TextView womineed1 = (TextView) pad.findViewById(R.id.txt_womi_need);
        womineed1.setVisibility(View.GONE);
        TextView womineed2 = (TextView) pad.findViewById(R.id.txt_buy_title);
        womineed2.setVisibility(View.GONE);

        padwomi = (EditText) findViewById(R.id.buy_num_pad_womi);
        // Example: with no per-item limit, a wouyoujia of 12.5 and a count of 2 give 12.5*2*1000 =
        // 25000 womi. A balance of 18345 then lowers the cap to 18345.
        if(coupon.max_use_womi>0){
            maxwomi = coupon.max_use_womi*pad.getInput();
        }else{
            maxwomi = coupon.wouyoujia*pad.getInput()*1000;
        }
        if(womi < maxwomi){
            maxwomi = womi;
        }
        // changeMax writes into padwomi before the watcher below is attached, so this first fill
        // does not trigger repricing. The later call from initViews does.
        changeMax(maxwomi);
        padwomi.addTextChangedListener(new TextWatcher() {
            final DecimalFormat df = new DecimalFormat("###");
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field reprices with zero womi. Otherwise the typed womi is
                // converted to money by dividing by 1000 and truncating to two decimals, for
                // example 18340 becomes 18.34.
                if (s != null && s.length() > 0) {
                    DecimalFormat df = new DecimalFormat("###");
                    double input = Double.parseDouble(s.toString());
                    // strip leading zeros
                    if (s.length() > 1 && s.toString().startsWith("0")) {
                        padwomi.setText(df.format(input));
                    }
                    DecimalFormat df1 = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
                    df1.setRoundingMode(RoundingMode.DOWN);
                    updateprice(Double.valueOf(df1.format(input/1000)));
                    // Input above the cap is replaced by maxwomi as a whole number. The setText
                    // re-enters this watcher, which then prices the capped amount.
                    if(input>maxwomi)
                    {
                        padwomi.setText(df.format(maxwomi));

                    }
                } else {
                    updateprice(0.0);
                }

            }

        });
        // initViews ends by calling updateprice(1), which recomputes the cap for one item and
        // fills padwomi. By now the watcher is attached, so the price line is updated too.
        initViews();


        // An incoming "number" extra marks an order that already exists. The count and womi inputs
        // are locked and the right-hand title button becomes a cancel-order action.
        if( getIntent().getIntExtra("number", 0) > 0 )
        {
            pad.setInput(getIntent().getIntExtra("number", 0));
            pad.findViewById(R.id.btn_reduce).setVisibility(View.GONE);
            pad.findViewById(R.id.btn_add).setVisibility(View.GONE);
            pad.findViewById(R.id.edit_number_buy).setEnabled(false);
            padwomi.setEnabled(false);

            ((TextView)findViewById(R.id.txt_right)).setText("取消订单");
            ((TextView)findViewById(R.id.txt_right)).setTextSize(16);
            findViewById(R.id.txt_right).setOnClickListener(this);
        }

        if( getIntent().getIntExtra("usewomi", -1) >= 0 )
        {
            // Setting this text also runs the watcher. The price line is then overwritten on the
            // next lines with the passed "needprice", so that value is what stays on screen.
            padwomi.setText(new StringBuilder(String.valueOf(getIntent().getIntExtra("usewomi", 0))).toString());
            padwomi.setEnabled(false);

            TextView txt = (TextView)findViewById(R.id.woyoujiesuanjia);
            txt.setText(getString(R.string.woyoujiapadmoney, getIntent().getFloatExtra("needprice", 0)));
        }

        findViewById(R.id.btn_sure_pay).setOnClickListener(this);

        findViewById(R.id.txt_left).setOnClickListener(this);

        pad.requestFocus();
    }

    private void initViews()
    {
        ImageView img = (ImageView)this.findViewById(R.id.coupon_item_pic);
        img.setImageResource(R.drawable.img_photo_default);
        if( coupon.logo != null )
            factory.display(img, coupon.logo);

        TextView txt = (TextView) findViewById(R.id.coupon_item_name);
        txt.setText(coupon.name);

        TextView womiText = (TextView)findViewById(R.id.coupon_item_womi);
        // With a per-item womi limit, the shown price is wouyoujia minus the limit in money,
        // truncated to two decimals. For example, 12.5 - 3000/1000 = 9.5.
        if(coupon.max_use_womi>0){
            womiText.setText(String.valueOf(coupon.max_use_womi));
            womiText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.womilogo,0);
            TextView marketPrice = (TextView)findViewById(R.id.tv_market_price);
            DecimalFormat df1 = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
            df1.setRoundingMode(RoundingMode.DOWN);
            float price01 = coupon.wouyoujia- Float.valueOf(df1.format(coupon.max_use_womi/1000.0));
            marketPrice.setText(getString(R.string.coupon_item_needpay, price01));
            marketPrice.setVisibility(View.VISIBLE);
        }else{
            womiText.setText(String.valueOf(coupon.womi));
            womiText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.womilogo,0);
            findViewById(R.id.tv_market_price).setVisibility(View.GONE);
        }

        txt = (TextView)this.findViewById(R.id.coupon_item_info);
        txt.setText(coupon.info);

        txt = (TextView)findViewById(R.id.coupon_item_nums);
        txt.setText(this.getString(R.string.product_coupon_nums, coupon.nums));

        txt = (TextView)findViewById(R.id.coupon_without_reserve);
        if (!coupon.needReserve) {
            txt.setVisibility(View.GONE);
        } else {
            txt.setVisibility(View.VISIBLE);
        }
        ((TextView)findViewById(R.id.txt_center)).setText("购买");

        txt = (TextView)this.findViewById(R.id.tv_groupon_price);
        txt.setText(this.getString(R.string.product_detail_head_group, coupon.price));
        TextView txtmore=(TextView) findViewById(R.id.txt_more_womi);
        txtmore.setOnClickListener(this);
        txt = (TextView)findViewById(R.id.mywomi);
        txt.setText(this.getString(R.string.buycoupon_allwomi,getClient().getLoginUser().womi));
        txt.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.womilogo,0);
        // These derived prices are computed, but only the notice and price line below are set from
        // the coupon.
        final double mPrice = coupon.wouyoujia;
        double cPrice = coupon.price;
        double price1 = cPrice- mPrice;
        txt = (TextView)findViewById(R.id.txt_preferential_num);


        if( coupon.max_use_womi > 0 )
        {
            txt.setText(this.getString(R.string.buy_coupon_notice,coupon.max_use_womi));
        }else {
            txt.setText("注：无");
        }
        txt = (TextView)findViewById(R.id.woyoujiesuanjia);
        // The int overload is chosen here, and its argument is a purchase count of one item, not a
        // womi amount.
        updateprice(1);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if( id == R.id.txt_left )
        {
            finish();
        }
        else if (id == R.id.btn_sure_pay)
        {
            // With no "oid" extra a new order is placed. Otherwise the existing order is paid
            // directly through TaskPad.
            if (getIntent().getStringExtra("oid") == null || getIntent().getStringExtra("oid").length() <= 0)
            {
                double usewomi = 0;
                if (padwomi.getText().toString().length()>0) {
                    // Only amounts whose text ends in "0" are accepted. An empty field means no
                    // womi is used.
                    if(padwomi.getText().toString().endsWith("0")){
                        usewomi = Double.parseDouble(padwomi.getText().toString());
                    }else{
                        toast("使用的喔米数请有误,输入10的倍数");
                        return;
                    }
                }

                final TaskBuy task = new TaskBuy();
                task.number = pad.getInput();
                // Example: "120" parses to 120.0, and subtracting 120.0 % 10 leaves it unchanged,
                // so "120.0" is sent.
                task.womi = Double.toString(usewomi-(usewomi%10));
                task.coupon_id = Integer.toString(coupon.id);

                // A count of zero or less quietly does nothing.
                if( task.number > 0 )
                {
                    UserInfo user = getClient().getLoginUser();
                    if( user == null )
                    {
                        getNotifier().notifyLogin();
                        return;
                    }
                    // When the womi do not cover the full price in womi (wouyoujia*count*1000),
                    // the user picks one of two payment channels, which set type 1 or 2. Full
                    // coverage skips the choice and uses type 1. Example: 12.5*1*1000 = 12500 and
                    // usewomi 12500 skips the dialog.
                    if(coupon.wouyoujia*pad.getInput()*1000>usewomi )
                    {
                        AlertDialog dialog=new AlertDialog.Builder(this)
                                .setItems(new String[]{"支付宝", "微信支付"},new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which==0)
                                        {
                                            task.type = 1;
                                            // The task object is both the work and its callback,
                                            // so fields set before pullTrigger are what perform
                                            // reads and what onCallback acts on.
                                            TaskHandle handle = getManager().arrange(task);
                                            handle.addCallback(task);
                                            handle.pullTrigger();
                                        }
                                        else if (which==1)
                                        {
                                            task.type = 2;
                                            TaskHandle handle = getManager().arrange(task);
                                            handle.addCallback(task);
                                            handle.pullTrigger();
                                        }
                                    }
                                }).create();
                        if (!dialog.isShowing()){dialog.show();}
                    }else{
                        task.type = 1;
                        TaskHandle handle = getManager().arrange(task);
                        handle.addCallback(task);
                        handle.pullTrigger();
                    }
                }
            }else {
                final TaskPad task = new TaskPad();
                task.order_id = getIntent().getStringExtra("oid");
                TaskHandle handle = getManager().arrange(task);
                handle.addCallback(task);
                handle.pullTrigger();
            }
        }
        else if (id == R.id.txt_right)
        {
            // One NotifyDialog is reused, and taps while it is showing are ignored so that only
            // one confirmation is open.
            if( mDialog == null )
                mDialog = new NotifyDialog(this);
            else if( mDialog.isShowing() )
                return;

            mDialog.show("是否确认取消订单", "", R.string.confirm, R.string.cancel,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The positive button starts the close-order request. The dialog
                            // itself only dismisses on the negative button.
                            if( which == DialogInterface.BUTTON_POSITIVE )
                                ActivityBuyCoupon.this.CloseOrder();
                            else if( which == DialogInterface.BUTTON_NEGATIVE )
                                mDialog.dismiss();
                        }
                    });
        }
        else if (id==R.id.txt_more_womi)
        {
            // Opens ActivityArticle with a text file name and reuses the tapped label as its
            // title.
            Intent intent=new Intent(this,ActivityArticle.class);
            intent.putExtra("fileName", "GetMoreWomi.txt");
            intent.putExtra("title", ((TextView)v).getText());
            startActivity(intent);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Receives womi already converted to money. The remaining cash is wouyoujia times the current
     * count minus that amount, clamped at 0. For example, 25 - 18.34 = 6.66.
     */
    public void updateprice(double womi)
    {
        TextView txt;
        txt = (TextView)findViewById(R.id.woyoujiesuanjia);
        float price1 = (float) ((double) coupon.wouyoujia*pad.getInput()-womi);
        if(price1<0){
            price1=0;
        }
        txt.setText(this.getString(R.string.woyoujiapadmoney,price1));

    }
    public void changeMax(double max)
    {
        DecimalFormat df = new DecimalFormat("###");
        // Rounds the cap down to a multiple of 10 so it passes the pay button's ends-with-0 check.
        // Example: 18345 gives 18340 womi, shown as 18.34 in money.
        double db = max-(max%10);
        TextView txt=(TextView) findViewById(R.id.txt_womi_money);
        DecimalFormat df1 = new DecimalFormat("###.00");
        df1.setRoundingMode(RoundingMode.DOWN);
        double maxdb = db/1000;
        df1.format(maxdb);

        txt.setText("可用"+df.format(db)+"喔米抵扣"+maxdb+"元");
        // Filling padwomi fires the text watcher once it is attached, which reprices the order.
        padwomi.setText(df.format(db));
    }
    /**
     * Takes a purchase count. It recomputes maxwomi for that count, refills padwomi through
     * changeMax, then reads the field back to price the rest. In the full-price branch the cap is
     * first rounded to a whole number of womi.
     */
    public void updateprice(int womi)
    {
        TextView txt;
        txt=(TextView) findViewById(R.id.woyoujiesuanjia);

        if(coupon.max_use_womi>0){
            maxwomi = coupon.max_use_womi*womi;
        }else{
            maxwomi = coupon.wouyoujia*womi*1000;
            DecimalFormat df = new DecimalFormat("###");
            maxwomi = Double.parseDouble(df.format(maxwomi));
        }
        if(this.womi < maxwomi){
            maxwomi = this.womi;
        }
        changeMax(maxwomi);
        // The text read here is what changeMax just wrote, possibly already replaced by the
        // watcher.
        double db = Double.parseDouble(padwomi.getText().toString());
        db=db/1000;
        DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
        df.setRoundingMode(RoundingMode.DOWN);
        db = Double.parseDouble(df.format(db));
        float price1 = (float) ((double) coupon.wouyoujia*womi-db);


        if(price1<0){
            price1=0;
        }
        txt.setText(this.getString(R.string.woyoujiapadmoney,price1));
    }
    @Override
    protected void onResume()
    {
        // Refreshes the displayed balance each time the screen returns, for example after visiting
        // the get-more-womi article.
        if( getClient().getLoginUser() != null )
        {
            TextView txt = (TextView)findViewById(R.id.mywomi);
            txt.setText(this.getString(R.string.buycoupon_allwomi,getClient().getLoginUser().womi));
        }

        super.onResume();
    }

    /**
     * Closes the order named by the "oid" extra. It is reached only from the cancel-order
     * confirmation.
     */
    public void CloseOrder()
    {
        CloseOrder task = new CloseOrder();
        task.order_id = getIntent().getStringExtra("oid");
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
    }

    private class CloseOrder implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
    {
        public String order_id;

        /**
         * Transport failures are passed to the indicator and leave rsp null, which onCallback
         * reports as a failed close.
         */
        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp = null;
            try
            {
                WowClient client = getClient();
                rsp = client.closeOrder(order_id);
            }
            catch( HttpTransException e )
            {
                indicator.report(e, getExceptionCallback());
            }

            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp)
        {
            if( rsp != null )
            {
                toast(rsp.info());
                // The server's message is always shown. Only status 0 closes this screen.
                if( rsp.status() == 0 )
                    finish();
            }
            else
                toast("关闭订单失败，请稍后重试");
        }

    }
    private class TaskBuy implements Task<WowRsp>,galvorix.magi.task.Callback<WowRsp>
    {

        /**
         * Filled by onClick before the task is arranged. type selects the payment channel (1 or 2)
         * sent along with the order.
         */
        private int number;
        private String coupon_id;
        private String womi;
        private int type;

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp = null;
            try
            {
                WowClient client = getClient();
                // A JSONException is only printed, so rsp stays null and onCallback does nothing.
                try {

                    rsp = client.padMoney(coupon_id,womi, Integer.toString(number),type);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            catch( HttpTransException e )
            {
                indicator.report(e, getExceptionCallback());
            }

            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp)
        {
            if( rsp != null )
            {
                if( rsp.status() == 0 )
                {
                    TaskPad task = new TaskPad();
                    // The order id needed for payment sits under a nested "data" object. A
                    // missing, empty or literal "null" id instead sends the user to
                    // ActivityPadMessage with the top-level "order_id".
                    JSONObject usertemp = rsp.tryGetData(JSONObject.class);
                    String orderid = null;
                    if(usertemp.optJSONObject("data")!=null){
                        orderid = usertemp.optJSONObject("data").optString("order_id");
                    }

                    String oid = usertemp.optString("order_id");
                    task.order_id = orderid;
                    if(task.order_id!=null&&task.order_id.length()>0&&!task.order_id.equals("null")){
                        TaskHandle handle = getManager().arrange(task);
                        handle.addCallback(task);
                        handle.pullTrigger();
                    }else{
                        Intent intent=new Intent();
                        intent.setClass(ActivityBuyCoupon.this, ActivityPadMessage.class);
                        intent.putExtra("order_id", oid);
                        intent.putExtra("coupon",coupon.toString());
                        startActivity(intent);
                        finish();
                    }

                }
                else
                {
                    // A non-zero status shows the server's message and leaves the form as it was.
                    // A null response shows nothing here.
                    toast(rsp.info());
                }
            }

        }

    }


    private class TaskPad implements Task<WowRsp>,galvorix.magi.task.Callback<WowRsp>
    {
        private String order_id;

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            WowRsp rsp = null;
            try
            {
                // Fetches the payment charge for order_id. The indicator is passed through to the
                // client call.
                rsp = getClient().getOrderinfo(order_id, indicator);
            }
            catch( HttpTransException e )
            {
                indicator.report(e, getExceptionCallback());
            }

            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp)
        {
            if (rsp == null) {
                return;
            }
            if (rsp.status() == 0) {
                // Saved before starting the payment screen, because onActivityResult no longer has
                // this task object.
                ActivityBuyCoupon.this.orderidstr=order_id;
                Intent intent = new Intent();
                String packageName = getPackageName();
                // The payment activity is looked up by name inside this app's own package, under
                // its wxapi subpackage.
                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                intent.setComponent(componentName);
                // The charge returned by the order-info call is passed as a string under the
                // payment library's charge extra key.
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", rsp.tryGetData(String.class));
                startActivityForResult(intent,REQUEST_CODE_PAYMENT);
            }else{
                toast(rsp.info());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_CODE_PAYMENT are handled. A "pay_result" of "success" moves on
        // to the order message screen with the saved order id, while other known values only show
        // a toast.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg");
                String extraMsg = data.getExtras().getString("extra_msg");
                if(result.equals("success")){
                    Intent intent1 = new Intent();
                    intent1.setClass(ActivityBuyCoupon.this, ActivityPadMessage.class);
                    intent1.putExtra("order_id", orderidstr);
                    intent1.putExtra("coupon",coupon.toString());
                    ActivityBuyCoupon.this.startActivity(intent1);
                    finish();
                }else if(result.equals("cancle")){
                    toast("取消");
                }else if(result.equals("fail")){
                    toast("付款失败");
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A RESULT_CANCELED from the payment screen only shows a toast, and the order
                // stays open.
                toast("User canceled");
            }
        }
    }


    private class TaskPay implements Task<WowRsp>,galvorix.magi.task.Callback<WowRsp>
    {
        private String order_id;
        private String info;
        private String sign;

        @Override
        public WowRsp perform(TaskIndicator indicator)
        {
            return getClient().aliyPay(ActivityBuyCoupon.this, info, sign);
        }

        @Override
        public void onCallback(WowRsp rsp)
        {
            DataWithCode code = rsp.tryGetData(DataWithCode.class);
            if( code.code == 0 )
            {
                Intent intent = new Intent();
                intent.setClass(ActivityBuyCoupon.this, ActivityPadMessage.class);
                intent.putExtra("id", coupon.id);
                intent.putExtra("logo", coupon.logo);
                intent.putExtra("order_id", order_id);
                intent.putExtra("name", coupon.name);
                intent.putExtra("info", coupon.info);
                startActivity(intent);
                finish();
            }
            else if( code.code == 1 )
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
