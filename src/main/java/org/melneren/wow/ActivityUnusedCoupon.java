/*
 * Shows one unused user coupon: its details, its QR codes, a refund action and a countdown until
 * it can be used. onCreate resolves the user coupon id and starts GetUnuseCouponDetail. When that
 * returns status 0, initViews fills the screen, decides which actions are enabled and starts
 * MyCount. Coming back from the scan screen either closes the activity or fetches the detail
 * again. A refund request goes through ReturnApply. onDestroy cancels both the latest detail
 * request and the countdown.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.UnuseCouponDetail;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterUnuseQrcodeList;

public class ActivityUnusedCoupon extends ActivityBase implements
        View.OnClickListener, Task<WowRsp>, AdapterView.OnItemClickListener {

    /**
     * Holds only the most recent detail request, replaced on each refetch, so onDestroy cancels
     * the newest one.
     */
    private TaskHandle handle;
    private String ucid;
    private ImgFactory factory;

    private PullToRefreshListView list;
    private AdapterUnuseQrcodeList adapter;
    private TextView timeview;
    /**
     * String form of each QR code's data, rebuilt by initViews and handed to the gallery on item
     * click. It is declared as an ArrayList, which makes the cast in onItemClick hold.
     */
    private List<String> strlist = new ArrayList<String>();
    private int couponid;
    /**
     * At most one countdown is kept. initViews cancels the old one before creating another so two
     * timers never write to the same view.
     */
    private MyCount countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unused_coupon);

        ucid = getIntent().getStringExtra("ucid");
        // The order lists put the coupon (with its user coupon id) instead.
        if (ucid == null && getIntent().hasExtra("coupon"))
            ucid = CouponItem.restore(getIntent().getStringExtra("coupon")).user_coupon_id;
        // Without a usable id nothing can be fetched, so the activity closes and returns before
        // any view or task is set up.
        if (ucid == null || ucid.length() < 1) {
            finish();
            return;
        }
        factory = ImgFactory.create(getWowApp());
        findViewById(R.id.txt_left).setOnClickListener(this);
        findViewById(R.id.txt_right).setOnClickListener(this);
        list = (PullToRefreshListView) findViewById(R.id.list);
        adapter = new AdapterUnuseQrcodeList(this);
        list.setAdapter(adapter);

        list.setOnItemClickListener(this);

        // Pulling is disabled: the list is used only to show the codes, and it is refreshed by
        // refetching the detail.
        list.setMode(PullToRefreshBase.Mode.DISABLED);

        findViewById(R.id.txt_checkcode).setOnClickListener(this);

        GetUnuseCouponDetail task = new GetUnuseCouponDetail(ucid);
        handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
    }

    private void initViews(UnuseCouponDetail data) {
        // Kept so that tapping the coupon card can open ActivityCouponDetail for this coupon.
        couponid = data.coupon.id;
        ImageView pic = (ImageView) findViewById(R.id.coupon_item_pic);
        pic.setImageResource(R.drawable.img_photo_default);
        if (data.coupon.logo != null)
            factory.display(pic, data.coupon.logo);

        TextView name = (TextView) findViewById(R.id.coupon_item_name);
        name.setText(data.coupon.name_full);

        TextView womi = (TextView) findViewById(R.id.coupon_item_womi);
        womi.setText(String.valueOf(data.coupon.womi));
        womi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo,
                0);

        findViewById(R.id.tv_market_price).setVisibility(View.GONE);
        TextView info = (TextView) findViewById(R.id.coupon_item_info);
        info.setText(data.coupon.listinfo);

        TextView withoutreserve = (TextView) findViewById(R.id.coupon_without_reserve);
        withoutreserve.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.txt_center);
        title.setText(getString(R.string.pay));

        // Cleared first because initViews runs again after each refetch. Without this, codes would
        // be added twice.
        strlist.clear();
        if (data.qrcodelist != null) {
            for (int i = 0; i < data.qrcodelist.size(); i++) {
                strlist.add(data.qrcodelist.get(i).data.toString());
            }
        }

        adapter.setData(data.qrcodelist);
        adapter.notifyDataSetChanged();

        // size the list to the full height of its items
        ViewGroup.LayoutParams params = list.getLayoutParams();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, list);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height. For
            // example, three rows of 120px with 1px dividers give a list 363px tall (one divider
            // gap above each row, the first below the pull list's header).
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Adds one divider height per row to the summed row heights so the list has no scrolling
        // of its own.
        params.height = totalHeight + list.getRefreshableView().getDividerHeight() * adapter.getCount();
        list.setLayoutParams(params);

        TextView exptime = (TextView) findViewById(R.id.txt_expiraday);
        exptime.setText(data.coupon.info);

        TextView btnright = (TextView) findViewById(R.id.txt_right);
        btnright.setTextSize(16);

        // Only canreturn makes the refund button clickable. Otherwise status 1 shows the
        // in-progress label, status 2 shows the last-use time notice, and any other status blanks
        // the label.
        if (data.canreturn) {
            btnright.setText("退款");
            btnright.setClickable(true);
            findViewById(R.id.txt_unusenotice).setVisibility(View.GONE);
        } else {
            if (data.status == 1) {
                btnright.setText("退款中");
                findViewById(R.id.txt_unusenotice).setVisibility(View.VISIBLE);
            } else if (data.status == 2) {
                findViewById(R.id.txt_unusenotice).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txt_unusenotice))
                        .setText("优惠券已经于" + data.lastusetime + "用完");
            } else {
                btnright.setText("");
                findViewById(R.id.txt_unusenotice).setVisibility(View.GONE);
            }
            btnright.setClickable(false);
        }

        // These three blocks run in order and each one overwrites the scan button's state and the
        // row click listener. So canselfcheck decides the result, and an empty or null code list
        // always disables both. For example, canuse true with canselfcheck false ends up gray and
        // without item clicks.
        if (data.canuse) {
            findViewById(R.id.txt_checkcode).setClickable(true);
            ((TextView) findViewById(R.id.txt_checkcode)).setTextColor(this
                    .getResources().getColor(R.color.main_pink));
            list.setOnItemClickListener(this);
        } else {
            findViewById(R.id.txt_checkcode).setClickable(false);
            ((TextView) findViewById(R.id.txt_checkcode)).setTextColor(this
                    .getResources().getColor(R.color.main_gray));
            list.setOnItemClickListener(null);
        }

        if (data.canselfcheck) {
            findViewById(R.id.txt_checkcode).setClickable(true);
            ((TextView) findViewById(R.id.txt_checkcode)).setTextColor(this
                    .getResources().getColor(R.color.main_pink));
            list.setOnItemClickListener(this);
            findViewById(R.id.layout_notices).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_checkcode).setClickable(false);
            ((TextView) findViewById(R.id.txt_checkcode)).setTextColor(this
                    .getResources().getColor(R.color.main_gray));
            list.setOnItemClickListener(null);
            findViewById(R.id.layout_notices).setVisibility(View.GONE);
        }

        if (data.qrcodelist == null || data.qrcodelist.size() < 1) {
            findViewById(R.id.txt_checkcode).setClickable(false);
            ((TextView) findViewById(R.id.txt_checkcode)).setTextColor(this
                    .getResources().getColor(R.color.main_gray));
            list.setOnItemClickListener(null);
        }

        timeview = (TextView) findViewById(R.id.txt_cutdowntime);

        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (data.canusetime > 0 && data.status != 1) {
            timeview.setVisibility(View.VISIBLE);
            // canusetime is in seconds. Multiplying by 1000L does the math in long, so large
            // values such as 3,000,000 seconds do not overflow int.
            countdown = new MyCount(data.canusetime * 1000L, 1000L);
            countdown.start();
        } else {
            timeview.setVisibility(View.GONE);
        }

        findViewById(R.id.layout_coupon_item).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Not chained to the else-if below, but the ids differ, so only one branch ever acts.
        if (id == R.id.txt_left) {
            finish();
        }
        if (id == R.id.txt_right) {
            getNotifier().show("现只支持现金支付部分,喔米部分不退还", null, R.string.cancel,
                    R.string.returntxt, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The refund task runs on any button other than BUTTON_POSITIVE. In
                            // this dialog R.string.cancel is the positive label and
                            // R.string.returntxt the negative one.
                            if (which != DialogInterface.BUTTON_POSITIVE) {
                                ReturnApply task = new ReturnApply();
                                task.UserCouponID = ucid;
                                TaskHandle handle = getManager().arrange(task);
                                handle.addCallback(task);
                                handle.pullTrigger();
                            }
                        }
                    });
        } else if (id == R.id.layout_coupon_item) {
            Intent intent = new Intent(this, ActivityCouponDetail.class);
            intent.putExtra("couponId", couponid);
            startActivity(intent);
        } else if (id == R.id.txt_checkcode) {
            Intent i = new Intent(this, CaptureActivity.class);
            i.putExtra(CaptureActivity.ExtraUCID, ucid);
            i.putExtra(CaptureActivity.ExtraFrom, "unuse");
            startActivityForResult(i, 1234);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used when starting CaptureActivity. A result code of 1 closes
        // this screen, and any other result refetches the detail, reassigning handle.
        if (requestCode == 1234) {
            if (resultCode == 1)
                this.finish();
            else {
                GetUnuseCouponDetail task = new GetUnuseCouponDetail(ucid);
                handle = getManager().arrange(task);
                handle.addCallback(task);
                handle.pullTrigger();
            }
        }
    }

    private class GetUnuseCouponDetail implements Task<WowRsp>,
            Callback<WowRsp> {
        private String ucid;

        public GetUnuseCouponDetail(String ucid) {
            this.ucid = ucid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp result = null;
            try {
                result = getClient().GetUnuseCouponDetail(ucid, indicator);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return result;
        }

        /**
         * Only status 0 reaches initViews. A null result or an error status leaves the current
         * views unchanged.
         */
        @Override
        public void onCallback(WowRsp result) {
            if (result != null && result.status() == 0) {
                initViews(result.tryGetData(UnuseCouponDetail.class));
            }
        }
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * When the wait ends, the scan button and row clicks are enabled no matter what canuse or
         * canselfcheck were.
         */
        @Override
        public void onFinish() {
            timeview.setVisibility(View.GONE);

            findViewById(R.id.txt_checkcode).setClickable(true);
            ((TextView) findViewById(R.id.txt_checkcode)).setTextColor(ActivityUnusedCoupon.this
                    .getResources().getColor(R.color.main_pink));

            list.setOnItemClickListener(ActivityUnusedCoupon.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Integer division drops partial seconds. For example, 3,725,000 ms gives mss 3725,
            // then 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
            long mss = millisUntilFinished / 1000;

            long hours = mss / 3600;

            long totalHours = hours;

            hours = hours % 24;

            String shours = hours < 10 ? "0" + hours : hours + "";

            long minutes = ((mss % 3600) / 60);

            String smin = minutes < 10 ? "0" + minutes : minutes + "";

            long seconds = ((mss % 3600) % 60);

            String sseconds = seconds < 10 ? "0" + seconds : seconds + "";

            // From 24 whole hours upward only whole days are shown. For example, 90,061,000 ms
            // gives 25 total hours and displays 1 day.
            if (totalHours >= 24) {
                String str = "订单在" + totalHours / 24 + "天后可以使用";

                timeview.setText(str);
            } else {
                String com = shours + ":" + smin + ":" + sseconds;

                String str = "订单在" + com + "后可以使用";

                timeview.setText(str);
            }
        }

    }

    private class ReturnApply implements Task<WowRsp>,
            Callback<WowRsp> {

        private String UserCouponID;

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp base = null;
            try {
                base = getClient().ReturnApply(UserCouponID);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return base;
        }

        /**
         * The progress state is cleared before the null check, so it also ends when the request
         * failed. The server's info is shown, and status 0 closes the screen.
         */
        @Override
        public void onCallback(WowRsp result) {
            setInProgress(false, false);
            if (result != null) {
                toast(result.info());
                if (result.status() == 0) {
                    finish();
                }
            }
        }
    }

    /**
     * Fetches this coupon's codes with the activity's own ucid. Transport errors are reported
     * through the indicator, and null is returned.
     */
    @Override
    public WowRsp perform(TaskIndicator indicator) {
        WowRsp base = null;
        try {
            base = getClient().userCouponCode(ucid, indicator);

        } catch (HttpTransException e) {
            indicator.report(e, getExceptionCallback());
        }
        return base;

    }

    @Override
    protected void onDestroy() {
        // Cancels the pending detail request and stops the timer so neither touches views after
        // the activity is destroyed.
        if (handle != null)
            handle.cancel();
        if (countdown != null)
            countdown.cancel();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ActivityCodeGallery.class);
        intent.putStringArrayListExtra("photos", (ArrayList<String>) strlist);
        intent.putExtra("name", "二维码");
        // The pull list's header sits at position 0, so the first code arrives as position 1 and
        // is shifted back to index 0 of strlist.
        intent.putExtra("position", position - 1);
        startActivity(intent);
    }

}
