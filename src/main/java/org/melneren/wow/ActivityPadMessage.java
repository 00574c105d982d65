/*
 * Fills a purchase-confirmation screen from the coupon in the intent, then chains network work
 * through the task manager. The order lookup returns a ucid, which GetOrderInfo's callback stores
 * in a field and passes to GetUnuseCouponDetail; that callback inflates one row per code into the
 * qrcodes layout. The user-info refresh runs on its own, and on status 0 it calls getLoginUser on
 * the client. The ucid field stays null until the order lookup succeeds, so the order and share
 * buttons pass null if they are pressed before then. The views and the factory must be set in
 * onCreate before initViews or any callback uses them.
 */
package org.melneren.wow;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.UnuseCouponDetail;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;

/**
 * Confirmation screen after a coupon purchase. It reads the "coupon" and "order_id" extras (or, as
 * ActivityRecharge puts them, "id", "logo", "name" and "info" in place of "coupon"), then starts the
 * order-code lookup and a user-info refresh. The activity itself is the callback for the refresh.
 */
public class ActivityPadMessage extends ActivityBase implements OnClickListener,Callback<WowRsp>{

    private TextView btn_left;
    private TextView  txt_center;
    private ImgFactory factory;
    private LinearLayout qrcodes;
    private CouponItem coupon;
    /**
     * Starts as "" but is replaced in onCreate by the "order_id" extra, which is null if the
     * caller did not set it.
     */
    private String orderid="";
    /**
     * Filled only by GetOrderInfo's callback on status 0, and read by both buttons in onClick.
     */
    private String ucid=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pad_message);
        String couponinfo = getIntent().getStringExtra("coupon");
        coupon = CouponItem.restore(couponinfo);
        // Without a "coupon" extra, the coupon is rebuilt field by field from separate extras,
        // with id defaulting to 0; any field not set this way keeps CouponItem's default.
        if (couponinfo == null) {
            coupon = new CouponItem();
            coupon.id = getIntent().getIntExtra("id", 0);
            coupon.logo = getIntent().getStringExtra("logo");
            coupon.name = getIntent().getStringExtra("name");
            coupon.info = getIntent().getStringExtra("info");
        }
        // Only a null coupon ends the screen here, and all setup lives in the else branch.
        if (coupon == null){
            finish();
        }else {
            Resources res = getResources();
            String []strnotices=res.getStringArray(R.array.notices);
            factory = ImgFactory.create(getApplication());
            orderid = getIntent().getStringExtra("order_id");
            btn_left = (TextView) findViewById(R.id.txt_left);
            btn_left.setOnClickListener(this);
            txt_center = (TextView) findViewById(R.id.txt_center);
            txt_center.setText("购买成功");
            // txt_center is reused: after the title is set, it points at the success-message view.
            txt_center=(TextView) findViewById(R.id.txt_sucmsg);
            // show one of the notices at random
        	int i = (int) (Math.random() * 7);
            txt_center.setText(strnotices[i]);
            initViews();
            qrcodes =(LinearLayout) findViewById(R.id.layout_qrocdes);
            // GetOrderInfo is both the task and its own callback, and its orderid must be set
            // before the handle is triggered.
            GetOrderInfo task =new GetOrderInfo();
            task.orderid=orderid;
            TaskHandle h = getManager().arrange(task);
            h.addCallback(task);
            h.pullTrigger();
            // The user-info refresh is arranged from a separate thread, and its result comes back
            // to this activity's onCallback.
            new Thread() {
                public void run() {
                    super.run();
                    UpdataUserInfoTask task = new UpdataUserInfoTask();
                    TaskHandle h = getManager().arrange(task);
                    h.addCallback(ActivityPadMessage.this);
                    h.pullTrigger();
                };
            }.start();
            findViewById(R.id.btn_share).setOnClickListener(this);
            findViewById(R.id.btn_toorder).setOnClickListener(this);
        }
    }
    /**
     * Shows the default picture first, so a coupon without a logo, or one whose image has not
     * loaded yet, still shows an image.
     */
    private void initViews() {

        ImageView img = (ImageView) findViewById(R.id.coupon_item_pic);
        img.setImageResource(R.drawable.img_photo_default);
        if (coupon.logo != null) {
            factory.display(img, coupon.logo);
        }
        TextView txt = (TextView) findViewById(R.id.coupon_item_name);
        txt.setText(coupon.name);
        TextView txt_womi = (TextView) findViewById(R.id.coupon_item_womi);
        // A positive max_use_womi shows that amount together with a net price; otherwise womi is
        // shown and the price line is hidden.
        if(coupon.max_use_womi>0){
            txt_womi.setText(String.valueOf(coupon.max_use_womi));
            txt_womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);
            TextView txt_price=(TextView) findViewById(R.id.tv_market_price);
            // The US symbols keep the decimal point as "." so that Float.valueOf can parse the
            // formatted text.
            DecimalFormat d1 = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
            d1.setRoundingMode(RoundingMode.DOWN);
            // max_use_womi/1000 is cut to two decimals before it is subtracted: 1555 gives 1.555,
            // which formats as "1.55", so a wouyoujia of 10.0 gives needpay 8.45.
            float needpay = coupon.wouyoujia-Float.valueOf(d1.format(coupon.max_use_womi/1000.0));
            txt_price.setText(getString(R.string.coupon_item_needpay, needpay));
            txt_price.setVisibility(View.VISIBLE);
        }else {
            txt_womi.setText(String.valueOf(coupon.womi));
            txt_womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);
            findViewById(R.id.tv_market_price).setVisibility(View.GONE);
        }
        txt = (TextView) findViewById(R.id.coupon_item_info);
        txt.setText(coupon.info);
        // txt_womi is reused here for the quantity view.
        txt_womi = (TextView) findViewById(R.id.coupon_item_nums);
        txt_womi.setText(getString(R.string.product_coupon_nums,coupon.nums));
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.txt_left:
            finish();
            break;
        case R.id.btn_toorder:
            // ucid is null here if the order lookup has not yet succeeded.
            intent.setClass(ActivityPadMessage.this, ActivityUnusedCoupon.class);
        	intent.putExtra("ucid", ucid);
            startActivity(intent);
            break;
        case R.id.btn_share:
            // The share link carries coupon.id, while the "id" extra carries the ucid from the
            // order lookup.
            intent.setClass(ActivityPadMessage.this, ActivityShare.class);
            intent.putExtra("title", getString(R.string.add_friend));
            intent.putExtra("url", String.format("http://api20.shop.example/?s=Wechat/WeiShop/detail&coupon_id=%d", coupon.id));
            intent.putExtra("id",ucid);
            intent.putExtra("name", coupon.name);
            intent.putExtra("info", coupon.info);
            intent.putExtra("logo", coupon.logo);
            intent.putExtra("coupongetwomi", false);
            startActivity(intent);
            break;
        default:
            break;
        }
    }
    /**
     * On HttpTransException it reports through the indicator and returns null, which onCallback
     * ignores.
     */
    private class UpdataUserInfoTask implements Task<Object> {

        @Override
        public WowRsp perform(TaskIndicator ti) {
            WowRsp rsp = null;
            try {
            	rsp = getClient().UpdateUserInfo();
            } catch (HttpTransException e) {
                ti.report(e, getExceptionCallback());
            }

            return rsp;
        }
    }
    /**
     * First step of the chain: it looks up the order and, if that succeeds, starts
     * GetUnuseCouponDetail.
     */
    private class GetOrderInfo implements Task<Object>, Callback<WowRsp> {

    	private String orderid;
        @Override
        public WowRsp perform(TaskIndicator ti) {

            WowRsp rsp = null;
            try {
            	rsp = getClient().GetOrderQrcodes(orderid,ti);
            } catch (HttpTransException e) {
                ti.report(e, getExceptionCallback());
            }
            return rsp;
        }
        @Override
        public void onCallback(WowRsp rsp) {
            // A null response means perform already reported a transport error, so nothing more is
            // shown.
            if (rsp == null) return;
            if (rsp.status() == 0) {
            	// The ucid is stored in the field before the detail task starts, so the buttons
            	// can use it even if the detail fetch fails.
            	String qir_ucid = rsp.tryGetData(String.class);
                ucid=qir_ucid;
                GetUnuseCouponDetail task =new GetUnuseCouponDetail(qir_ucid);
                TaskHandle h = getManager().arrange(task);
                h.addCallback(task);
                h.pullTrigger();
            }else {
                toast(rsp.info());
            }
        }
    }
    /**
     * Second step of the chain: it fetches the coupon detail for the ucid found by GetOrderInfo.
     */
    private class GetUnuseCouponDetail implements Task<WowRsp>, Callback<WowRsp> {
        private String ucid;
        public GetUnuseCouponDetail(String id){
            this.ucid=id;
        }
        @Override
        public WowRsp perform(TaskIndicator ti) {

            WowRsp rsp = null;
            try {
                rsp = getClient().GetUnuseCouponDetail(this.ucid,ti);
            } catch (HttpTransException e) {
                ti.report(e, getExceptionCallback());
            }
            return rsp;
        }
        @Override
        public void onCallback(WowRsp rsp) {
        	if (rsp == null) return;
        	if (rsp.status() == 0) {
                UnuseCouponDetail coupon = rsp.tryGetData(UnuseCouponDetail.class);
                if (coupon != null&&coupon.qrcodelist!=null){
                	// Adds one row per entry, numbered from 1, so the first entry is labelled
                	// "券号1:".
                	for(int i=0;i<coupon.qrcodelist.size();i++){
                		View qrcodeview = LayoutInflater.from(ActivityPadMessage.this).inflate(R.layout.layout_texts, null, false);
                		TextView txt_l = (TextView) qrcodeview.findViewById(R.id.txt_leftview);
                		txt_l.setText("券号"+(i+1)+":");
                		TextView txt_r = (TextView) qrcodeview.findViewById(R.id.txt_rightview);
                		txt_r.setText(coupon.qrcodelist.get(i).data.toString());
                		qrcodes.addView(qrcodeview);
                	}
                }
            }else {
                toast(rsp.info());
            }
        }
    }
	@Override
	public void onCallback(WowRsp result) {
		if (result == null) return;
		if (result.status() == 0) {
			getClient().getLoginUser();
	    } else { 
	    	toast(result.info());
	    }
	}
}
