/*
 * Lists the user's food orders in a pull-to-refresh list that loads pages of eight through
 * TaskTips, and opens ActivityFoodOrderDetail for a tapped order. A search box shares the screen
 * with a FragmentSearchFoodShopTips container: typing shows the fragment with the keyword and
 * hides the list, and clearing the text does the reverse. getOrderList sets the shop filter sid,
 * resets paging to page 1 and requests that page. The handle field marks a request in flight, and
 * onCallback clears it before passing the response on to ActivityPullList.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.FoodOrderItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivityFoodOrders extends ActivityPullList<FoodOrderItem>
        implements View.OnClickListener, TextView.OnEditorActionListener,
        TextWatcher, AdapterView.OnItemClickListener {

    private MyAdapter adapter;
    private EditText mEditSearch;
    private FragmentSearchFoodShopTips      tips;
    private View btnClear;
    /**
     * Shop filter sent with every page request; it stays 0 until getOrderList sets another value.
     */
    private int sid = 0;
    /**
     * Non-null while a page request is pending; pull-up checks it so that it does not start a
     * second request.
     */
    private TaskHandle handle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_food_orders);

        TextView title = (TextView)findViewById(R.id.txt_center);
        title.setText("点餐账单");

        findViewById(R.id.txt_left).setOnClickListener(this);

        mEditSearch = (EditText)findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.serach_card_hint_str);
        mEditSearch.setOnEditorActionListener(this);
        mEditSearch.addTextChangedListener(this);
        mEditSearch.clearFocus();

        btnClear = findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(this);

        // The tips fragment is created once and kept in layout_container; afterTextChanged only
        // toggles the container's visibility and feeds it keywords.
        tips = new FragmentSearchFoodShopTips();

        FragmentTransaction action = getSupportFragmentManager().beginTransaction();

        action.add(R.id.layout_container, tips);
        action.show(tips);
        action.commit();

        adapter = new MyAdapter(getLayoutInflater(), this);
        initPullList(adapter);

        // BOTH enables pull-down and pull-up, and setRefreshing puts the list into its refreshing
        // state at launch.
        getPullList().setMode(PullToRefreshBase.Mode.BOTH);
        getPullList().setRefreshing();
        getPullList().setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_left:
                finish();
                break;
            case R.id.btn_clear:
                mEditSearch.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the first order reports position 1, which maps to adapter item 0.
        FoodOrderItem item = adapter.getItem(position-1);//PullToRefreshListView position计算问题 pos+1
        startCouponListActivity(item.order_id);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String keyword = s.toString();
        // An empty keyword hides the clear button and restores the order list; any text swaps the
        // list for the tips container and passes the keyword on.
        if(keyword.isEmpty()){
            btnClear.setVisibility(View.GONE);
            findViewById(R.id.layout_container).setVisibility(View.GONE);
            findViewById(R.id.layout_pull_fresh_list).setVisibility(View.VISIBLE);
        }
        else{
            btnClear.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_container).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_pull_fresh_list).setVisibility(View.GONE);
            tips.setKeywords(keyword);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // If a request is still pending, the refresh indicator is closed at once instead of
        // starting another page request.
        if(this.handle == null) {
            this.handle = getManager().arrange(new TaskTips(getNextPage(), sid));
            this.handle.addCallback(this);
            this.handle.pullTrigger();
        } else {
            this.getPullList().onRefreshComplete();
        }
    }


    void startCouponListActivity(String orderid) {
        Intent i = new Intent(this, ActivityFoodOrderDetail.class);
        i.putExtra("orderid", orderid);
        startActivity(i);
    }

    /**
     * Takes a shop id and name, sets the filter, shows the name in the search box and reloads from
     * page 1.
     */
    void getOrderList(int sid, String name){
        this.sid = sid;
        // setText fires afterTextChanged, which for a non-empty name shows the tips and hides the
        // list; the two visibility lines below must stay after it to bring the list back to the
        // front.
        mEditSearch.setText(name);
        findViewById(R.id.layout_container).setVisibility(View.GONE);
        findViewById(R.id.layout_pull_fresh_list).setVisibility(View.VISIBLE);

        // Resetting first makes getNextPage return 1 for this request, so the list restarts from
        // the beginning.
        setNextPage(1);
        handle = getManager().arrange(new TaskTips(getNextPage(), sid));
        handle.addCallback(this);
        handle.pullTrigger();

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            hideSoftInput();
            String key = v.getText().toString();
            if(!key.isEmpty())
                tips.setKeywords(key);
        }
        // Returning true consumes every editor action, not only search.
        return true;
    }

    @Override
    public void onCallback(WowRsp rsp) {
        // Clearing the handle before the base class handles the response lets the next pull-up
        // start a new request.
        handle = null;
        super.onCallback(rsp);
    }

    /**
     * Fetches one page of orders for a given page number and shop id.
     */
    private class TaskTips implements Task<WowRsp> {

        private int page;
        private int sid;

        TaskTips(int page, int sid) {
            this.page = page;
            this.sid = sid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                // 8 is the page size passed to the client.
                return getClient().getFoodOrderList(page, 8, sid, indicator);
            } catch (HttpTransException e) {
                // A transport failure is only printed, and null is returned in place of a
                // response.
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * This adapter has no view holder, so each bind looks up the row's views again; the status
     * text follows the detail screen's mapping but without its prefix.
     */
    private static class MyAdapter extends ListAdapter<FoodOrderItem>{

        private LayoutInflater inflater;
        private ImgFactory factory;

        MyAdapter(LayoutInflater mInflater, Context context) {
            this.inflater = mInflater;
            factory = ImgFactory.create(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = inflater.inflate(R.layout.layout_foodorder_item, parent, false);
            }

            FoodOrderItem item = this.getItem(position);
            TextView txt = (TextView)convertView.findViewById(R.id.txt_name);
            txt.setText(item.name);

            txt = (TextView)convertView.findViewById(R.id.txt_status);
            if (item.shop_status == 0) {
                txt.setText("等待接单");
            }
            else if (item.shop_status == 1) {
                txt.setText("准备中");
            }
            else if (item.shop_status == 2) {
                txt.setText("已完成");
            }
            else if (item.shop_status == 3) {
                if (item.status == 2)
                    txt.setText("退款中");
                else if (item.status == 3)
                    txt.setText("已退款");

                // Under shop status 3, pay type 4 overrides either refund label.
                if (item.pay_type == 4)
                    txt.setText("已取消");

            }


            txt = (TextView)convertView.findViewById(R.id.txt_pos_time);
            if (item.type == 1)
                txt.setText("桌号:" + item.seat_name);
            else if (item.type == 2) {
                txt.setText("外带");
            }

            txt = (TextView)convertView.findViewById(R.id.txt_price);
            txt.setText("￥" + item.price);


            txt = (TextView)convertView.findViewById(R.id.txt_order_time);
            txt.setText("点餐时间:" + item.order_time);


            return convertView;
        }
    }
}
