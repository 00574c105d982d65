/*
 * Shows one food order's details. onCreate reads the order id from the launching intent, wires the
 * header views and the item list, then arranges a TaskGetOrder that serves as both the background
 * task and its own callback. When a response arrives with status 0, updateView fills the header
 * labels from the decoded FoodOrderItem and hands its food list to the adapter. It then fixes the
 * ListView's height to the sum of its rows. Tapping the left header text closes the screen.
 */
package org.melneren.wow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.FoodOrderItem;
import org.melneren.wow.client.FoodTypeItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

/**
 * ActivityBase supplies getManager, getClient, getExceptionCallback and toast, which the inner
 * task uses.
 */
public class ActivityFoodOrderDetail extends ActivityBase implements View.OnClickListener {

    private TextView name;
    private TextView paytype;
    private TextView status;
    private TextView price;
    private TextView pos;
    private TextView orderno;
    private TextView ordertime;
    private ListView list;
    private MyAdapter adapter;

    /**
     * onCreate replaces this with the intent's "orderid" extra, which is null when the extra is
     * absent.
     */
    private String orderid = "";

    private TaskHandle handle;
    /**
     * Running sum of row heights used to size the list; it starts at zero and each updateView call
     * adds to it.
     */
    private int itemheight = 0;
    private int totalHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_foodorder_detail);

        orderid = getIntent().getStringExtra("orderid");

        TextView title = (TextView)findViewById(R.id.txt_center);
        title.setText("账单详情");

        findViewById(R.id.txt_left).setOnClickListener(this);

        name = (TextView)findViewById(R.id.txt_name);
        price = (TextView)findViewById(R.id.txt_price);
        pos = (TextView)findViewById(R.id.txt_pos_time);
        orderno = (TextView)findViewById(R.id.txt_order_id);
        ordertime = (TextView)findViewById(R.id.txt_order_time);
        paytype = (TextView)findViewById(R.id.txt_paytype);
        status = (TextView)findViewById(R.id.txt_status);

        list = (ListView)findViewById(R.id.listview);
        adapter = new MyAdapter(getLayoutInflater(), this);
        list.setAdapter(adapter);

        // The same object is arranged and then registered as the callback, so the result of
        // perform goes to onCallback; the callback is added before pullTrigger starts the work.
        TaskGetOrder task = new TaskGetOrder(orderid);
        handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
    }

    /**
     * A null item leaves every view unchanged.
     */
    public void updateView(FoodOrderItem item) {
        if(item != null){
            orderno.setText("订单号:" + orderid);
            name.setText(item.name);
            price.setText("￥" + item.price);
            // Type 1 shows the seat name and type 2 a fixed label; any other type leaves the label
            // as the layout set it.
            if (item.type == 1)
                pos.setText("桌号:" + item.seat_name);
            else if (item.type == 2) {
                pos.setText("外带");
            }
            ordertime.setText("点餐时间:" + item.order_time);
            // Pay types 1 to 4 each map to a fixed payment-method label; other values leave the
            // label untouched.
            if (item.pay_type == 1)
                paytype.setText("支付方式:支付宝支付");
            else if (item.pay_type == 2) {
                paytype.setText("支付方式:微信支付");
            }
            else if (item.pay_type == 3) {
                paytype.setText("支付方式:储值卡支付");
            }
            else if (item.pay_type == 4) {
                paytype.setText("支付方式:现金支付");
            }

            // Shop status 0 to 2 map directly to a label; shop status 3 defers to the order's own
            // status and pay type.
            if (item.shop_status == 0) {
                status.setText("订单状态:等待接单");
            }
            else if (item.shop_status == 1) {
                status.setText("订单状态:准备中");
            }
            else if (item.shop_status == 2) {
                status.setText("订单状态:已完成");
            }
            else if (item.shop_status == 3) {
                // Order status 2 or 3 picks one of the two refund labels, then pay type 4
                // overwrites whichever was set, so shop_status 3, status 2, pay_type 4 ends with
                // the cancelled label; any other status and pay type keep the previous text.
                if (item.status == 2)
                    status.setText("订单状态:退款中");
                else if (item.status == 3)
                    status.setText("订单状态:已退款");

                if (item.pay_type == 4)
                    status.setText("已取消");
            }

            adapter.setData(item.foodlist);
            adapter.notifyDataSetChanged();
            // Size the list to show all rows without its own scrolling
            for (int i = 0; i < adapter.getCount(); i++) {
                View temp = adapter.getView(i, null, list);
                temp.measure(0,0);
                itemheight = temp.getMeasuredHeight();
                totalHeight += itemheight;
            }
            // Writing the summed height back through setLayoutParams makes the list lay out again
            // at the new size.
            android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = totalHeight;
            list.setLayoutParams(params);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the left header text is given this listener, and it ends the activity.
        switch(v.getId()){
            case R.id.txt_left:
                finish();
                break;
        }
    }

    /**
     * Binds FoodTypeItem rows to layout_food_item, caching the child views in a ViewHolder kept as
     * the row's tag.
     */
    private class MyAdapter extends ListAdapter<FoodTypeItem> {

        private LayoutInflater inflater;
        private ImgFactory factory;

        MyAdapter(LayoutInflater mInflater, Context context) {
            this.inflater = mInflater;
            factory = ImgFactory.create(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_food_item, parent, false);

                holder.name = (TextView)convertView.findViewById(R.id.txt_name);
                holder.price = (TextView)convertView.findViewById(R.id.txt_price);
                holder.logo = (ImageView)convertView.findViewById(R.id.coupon_item_pic);
                holder.count = (TextView)convertView.findViewById(R.id.txt_count);

                // Keeping the holder as the tag lets a recycled row skip the findViewById lookups
                // through the else branch.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FoodTypeItem item = this.getItem(position);
            holder.name.setText(item.name);
            holder.price.setText("￥" + item.price);
            // Image loading is handed to the ImgFactory with the target view and the item's logo
            // value.
            factory.display(holder.logo, item.logo);
            holder.count.setText("数量:"+ item.count);

            return convertView;
        }
    }

    /**
     * Fetches the order detail by id and, acting as its own callback, applies the response.
     */
    private class TaskGetOrder implements Task<WowRsp>, Callback<WowRsp>{

        private String orderid;
        TaskGetOrder(String orderid){
            this.orderid = orderid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            // A transport failure is reported (its toast is shown) and null is returned.
            try {
                return getClient().getFoodOrderDetail(orderid, indicator);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return null;
        }

        @Override
        public void onCallback(WowRsp rsp) {
            // Status 0 means success and updates the views; a non-zero status toasts the server's
            // info; a null response, already reported in perform, is ignored.
            if(rsp != null &&rsp.status() == 0 ){
                FoodOrderItem item = rsp.tryGetData(FoodOrderItem.class);
                updateView(item);
            }
            else if(rsp != null){
                toast(rsp.info());
            }
        }
    }

    /**
     * Row views looked up once per inflated row and reused on rebind.
     */
    private class ViewHolder {
        TextView name;
        TextView price;
        ImageView logo;
        TextView count;
    }

}
