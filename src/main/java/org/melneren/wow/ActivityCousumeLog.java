/*
 * Shows one card's history as two paged lists of 8 rows each, consumption and recharge, chosen
 * with two tab buttons. The field selected is shared state. onClick sets it when the tab changes,
 * onPullUpToRefresh uses it to pick GetCousumeList or GetPayList for the next page, and
 * AdapterRankList reads it while drawing each row. A tab switch restyles both buttons, cancels any
 * pending task, resets the base class's next page to 1 and arranges a page-1 task for the new
 * list.
 */
package org.melneren.wow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.CardCousumeItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivityCousumeLog extends ActivityPullList<CardCousumeItem>
        implements AdapterView.OnItemSelectedListener {

    /**
     * Rows of both lists share one layout; which fields are filled depends on selected at draw
     * time.
     */
    private AdapterRankList adapter;
    /**
     * Never reset to null after a callback, so it refers to the last arranged task, finished or
     * not.
     */
    private TaskHandle handle;
    /**
     * 0 means the consumption list and 1 the recharge list.
     */
    private int selected = 0;
    private Button friend;
    private Button world;
    /**
     * The card id from the "id" extra, sent with every request.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        id = getIntent().getIntExtra("id", 0);
        // Without a positive id, the method returns before any layout or adapter exists, which is
        // why onDestroy checks adapter for null.
        if (id < 1)
            return;

        setContentView(R.layout.activity_cousume_log);
        adapter = new AdapterRankList(this);
        initPullList(adapter);
        friend = (Button) findViewById(R.id.btn_friend);
        friend.setText("消费");
        world = (Button) findViewById(R.id.btn_world);
        world.setText("充值");
        // The starting button styles match selected = 0, the consumption tab.
        friend.setBackground(getResources().getDrawable(R.drawable.bg_pink));
        friend.setTextColor(getResources().getColor(R.color.white));
        world.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_normal));
        world.setTextColor(getResources().getColor(R.color.main_pink));
        friend.setOnClickListener(this);
        world.setOnClickListener(this);
        findViewById(R.id.txt_left).setOnClickListener(this);
        findViewById(R.id.txt_right).setVisibility(View.GONE);
        getPullList().setOnClickListener(this);
        getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);
        getPullList().setRefreshing();
    }

    @Override
    public void onClick(View v) {
        // While a load runs, only the back button responds, so the tab cannot change mid-request.
        if (getPullList().isRefreshing() && (v.getId() != R.id.txt_left))
            return;

        if (v.getId() == R.id.btn_friend) {
            // Tapping the tab that is already active does nothing.
            if (selected == 0)
                return;

            friend.setBackground(getResources().getDrawable(R.drawable.bg_pink));
            friend.setTextColor(getResources().getColor(R.color.white));
            world.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_normal));
            world.setTextColor(getResources().getColor(R.color.main_pink));
            getPullList().setRefreshing(false);
            selected = 0;
            if (handle != null)
                handle.cancel();

            // Paging restarts for the newly chosen list before its first page is requested.
            setNextPage(1);
            GetCousumeList task = new GetCousumeList(1);
            handle = getManager().arrange(task);
            handle.addCallback(this);
            handle.pullTrigger();

        }
        else if (v.getId() == R.id.btn_world) {
            if (selected == 1)
                return;
            world.setBackground(getResources().getDrawable(R.drawable.bg_pink));
            world.setTextColor(getResources().getColor(R.color.white));
            friend.setBackground(getResources().getDrawable(R.drawable.bg_white_btn_normal));
            friend.setTextColor(getResources().getColor(R.color.main_pink));
            getPullList().setRefreshing(false);
            selected = 1;
            if (handle != null)
                handle.cancel();

            setNextPage(1);
            GetPayList task = new GetPayList(1);
            handle = getManager().arrange(task);
            handle.addCallback(this);
            handle.pullTrigger();

        }
        else if (v.getId() == R.id.txt_left)
            finish();
    }

    /**
     * Starts a refresh and redraws the rows, so the adapter picks up the current value of
     * selected.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        getPullList().setRefreshing();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCallback(WowRsp result) {
        super.onCallback(result);
    }

    /**
     * Cancels whatever task handle refers to, then requests the base class's next page of the list
     * that selected names.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (handle != null)
            handle.cancel();
        if (selected == 0) {
            GetCousumeList task = new GetCousumeList(getNextPage());
            handle = getManager().arrange(task);
            handle.addCallback(this);
            handle.pullTrigger();
        }
        else {
            GetPayList task = new GetPayList(getNextPage());
            handle = getManager().arrange(task);
            handle.addCallback(this);
            handle.pullTrigger();
        }
    }

    @Override
    protected void onDestroy() {
        if (handle != null)
            handle.cancel();
        if (adapter != null)
            adapter.destroy();
        super.onDestroy();
    }

    /**
     * The page is fixed when the task is built; each request asks for 8 items for card id.
     */
    private class GetCousumeList implements Task<WowRsp> {

        private int page;

        public GetCousumeList(int page) {
            this.page = page;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                WowClient client = getClient();

                return client.getCousumeList(page, 8, id, indicator);

            }
            catch (HttpTransException e) {
                // Errors go to the base class's exception callback, and perform returns null.
                indicator.report(e, getExceptionCallback());
            }

            return null;
        }

    }

    /**
     * Works like GetCousumeList but asks the client for recharge records.
     */
    private class GetPayList implements Task<WowRsp> {

        private int page;

        public GetPayList(int page) {
            this.page = page;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                WowClient client = getClient();

                return client.getPayList(page, 8, id, indicator);

            }
            catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }

            return null;
        }

    }

    /**
     * Chooses fields per row from the outer selected, so rows drawn after a tab switch use the new
     * list's layout.
     */
    private class AdapterRankList extends ListAdapter<CardCousumeItem> {

        private LayoutInflater inflater;
        private Context context;
        private ImgFactory mFactory;

        AdapterRankList(ActivityCousumeLog ac) {
            inflater = ac.getLayoutInflater();
            mFactory = ImgFactory.create(ac.getApplication());
            context = ac;
        }

        public void destroy() {
        }

        @Override
        public View getView(int position, View view, ViewGroup root) {
            // A recycled row is reused, so each branch below must set both the text and the
            // visibility it needs.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_paycousume_item, null);

            }
            CardCousumeItem item = getItem(position);
            if (selected == 0) {
                TextView txt = (TextView) view.findViewById(R.id.txt_title);
                txt.setText(item.recharge_branch_name);
                txt = (TextView) view.findViewById(R.id.txt_time);
                txt.setText(item.recharge_time);
                txt = (TextView) view.findViewById(R.id.txt_bottom);

                // Type 1 is shown in 元 and type 2 as a count of 次. Any other type sets no bottom
                // text, so a recycled row keeps what it had.
                if (item.type == 1)
                    txt.setText("消费:" + String.valueOf(item.deposit_price) + "元");
                else if (item.type == 2)
                    txt.setText("消费:" + String.valueOf(item.deposit_price) + "次");
                // Hidden for consumption and shown again for recharge, since one recycled row can
                // serve either tab.
                view.findViewById(R.id.txt_center).setVisibility(View.GONE);

            }
            else {
                // Recharge rows show the recharge name as the title and the shop in the bottom
                // line.
                TextView txt = (TextView) view.findViewById(R.id.txt_title);
                txt.setText(item.recharge_name);
                txt = (TextView) view.findViewById(R.id.txt_time);
                txt.setText(item.recharge_time);
                txt = (TextView) view.findViewById(R.id.txt_bottom);
                txt.setText("充值店铺:" + item.recharge_branch_name);
                txt = (TextView) view.findViewById(R.id.txt_center);

                if (item.type == 1)
                    txt.setText("充值金额:" + String.valueOf(item.deposit_price) + "元");
                else if (item.type == 2)
                    txt.setText("充值次数:" + String.valueOf(item.deposit_price) + "次");
                view.findViewById(R.id.txt_center).setVisibility(View.VISIBLE);
            }
            return view;

        }
    }
}
