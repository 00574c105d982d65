/*
 * Shows a full-screen popup that lists the food items ordered so far, with a running dish count
 * and price total, and lets the user change quantities in place. The constructor copies the items
 * with a positive count into its own list, computes the totals, builds the adapter and fixes the
 * list height. Each row's number pad reports changes to its ViewHolder, which writes the count
 * back into that list and calls changeView. changeView then recomputes the totals, updates the
 * cart button badge and refreshes the rows. The cart button, the clear view and the confirm view
 * all use the caller's click listener, and a touch released above the clear bar dismisses the
 * window.
 */
package org.melneren.wow.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.client.FoodTypeItem;
import org.melneren.wow.toolbox.ImgFactory;

public class FoodBottomPopupWindow extends PopupWindow implements android.view.View.OnClickListener {

    private View mMenuView;
    private Context context;
    /**
     * Holds only the items whose count was positive at construction. Rows write back into it by
     * position, so its order must match the adapter's data.
     */
    private List<FoodTypeItem> flist = new ArrayList<FoodTypeItem>();
    private ImageTextNumberButton numbtn;//购物车按键
    private TextView btn_clear;//清空购物车
    private TextView price;//价格
    private TextView sure;//确认下单
    private TextView foodcount;//点了几道菜
    private ListView list;//数据显示列表
    /**
     * totalHeight sums the measured row heights that become the list's fixed height.
     */
    private int itemheight = 0, totalHeight = 0;
    /**
     * count and total are recomputed from flist on every changeView call.
     */
    private int count = 0;
    private double total = 0;
    private MyAdapter2 adapter2;

    public FoodBottomPopupWindow(Activity context,
                                 android.view.View.OnClickListener itemsOnClick, List<FoodTypeItem> flist) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.layout_bottom_dialog, null);
        this.context = context;
        numbtn = (ImageTextNumberButton) mMenuView
                .findViewById(R.id.img_num_btn);
        numbtn.setOnClickListener(itemsOnClick);
        btn_clear = (TextView) mMenuView.findViewById(R.id.btn_clear);
        price = (TextView) mMenuView.findViewById(R.id.btn_count);
        foodcount = (TextView) mMenuView.findViewById(R.id.txt_foodcount);
        sure = (TextView) mMenuView.findViewById(R.id.btn_sure);
        sure.setOnClickListener(itemsOnClick);
        list = (ListView) mMenuView.findViewById(R.id.listselect);
        // Keeps only items with a positive count. For example, counts 2 and 0 at prices 10 and 5
        // give count 2 and total 2*10 = 20.
        for (int i = 0; i < flist.size(); i++) {
            if (flist.get(i).count > 0) {
                this.flist.add(flist.get(i));
                count = count + flist.get(i).count;
                total = total + flist.get(i).count * flist.get(i).price;
            }
        }
        foodcount.setText("您点了" + count + "道菜");
        // The pattern #.## drops trailing zeros and keeps at most two decimals, so 20.0 shows as
        // ￥20 and 12.5 as ￥12.5. The total is cast to float before formatting.
        price.setText("￥" + new DecimalFormat("#.##").format((float) total));

        adapter2 = new MyAdapter2(inflater, context);
        adapter2.setData(this.flist);
        list.setAdapter(adapter2);
        btn_clear.setOnClickListener(itemsOnClick);
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Measures the first row twice and adds the heights, so the list is two rows tall and
        // scrolls beyond that. measure(0, 0) passes unspecified specs, so the row takes its
        // wrapped size.
        for (int i = 0; i < 2; i++) {
            View listItem = adapter2.getView(0, null, list);
            listItem.measure(0, 0); // 先测量宽高
            itemheight = listItem.getMeasuredHeight();
            totalHeight += listItem.getMeasuredHeight();
        }
        // 获得ListView的布局参数
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight;
        list.setLayoutParams(params);// 设置listview的高度
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.NewPopupWindowAnimation);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            // Returning true consumes every touch on the content view. Only the release is
            // checked, and a release whose y lies above the top of layout_clear closes the window,
            // so touches in the area above that bar dismiss it.
            public boolean onTouch(View v, MotionEvent event) {

                int height = mMenuView.findViewById(R.id.layout_clear)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

    /**
     * Sums over every kept item, including ones now at zero, which add nothing. A zero count hides
     * the cart button; a positive one shows the food cart image with the count as its badge.
     */
    public void changeView() {
        count = 0;
        total = 0;
        for (int i = 0; i < flist.size(); i++) {
            count = count + flist.get(i).count;
            total = total + flist.get(i).count * flist.get(i).price;
        }
        if (count > 0) {
            numbtn.setImg(R.drawable.img_food_car);
            numbtn.setNumber(count);
            numbtn.setVisibility(View.VISIBLE);
        } else {
            numbtn.setVisibility(View.GONE);
        }
        foodcount.setText("您点了" + count + "道菜");
        DecimalFormat df = new DecimalFormat("#.##");
        price.setText("￥" + df.format((float) total));
        // Items reduced to zero stay in flist, so their rows stay listed.
        adapter2.setData(flist);
        adapter2.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * Binds rows from the shop item layout. The pad's title and label are hidden on every bind. A
     * positive count hides the add image, shows the pad and loads the count into it.
     */
    private class MyAdapter2 extends ListAdapter<FoodTypeItem> {

        private LayoutInflater inflater;
        private ImgFactory factory;

        MyAdapter2(LayoutInflater mInflater, Context context) {
            this.inflater = mInflater;
            this.factory = ImgFactory.create(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_foodshop_item, parent,
                        false);
                holder.name = (TextView) view.findViewById(R.id.txt_name);
                holder.price = (TextView) view.findViewById(R.id.txt_price);
                holder.logo = (ImageView) view
                        .findViewById(R.id.coupon_item_pic);
                holder.add = (ImageView) view.findViewById(R.id.img_addbtn);
                holder.numpad = (FoodBuyNumPad) view
                        .findViewById(R.id.buy_num_pad);
                // The holder itself is the pad's listener, so a change applies to whichever item
                // the holder was last bound to.
                holder.numpad.setOnNumberChangeListener(holder);
                holder.item = new FoodTypeItem();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            FoodTypeItem region = getItem(position);
            // Stores the row position on the item so the holder's listener can write it back at
            // the same index in flist.
            region.pos = position;
            holder.item = region;
            holder.name.setText(region.name);
            holder.price.setText("￥" + region.price);
            factory.display(holder.logo, region.logo);
            holder.numpad.setTitleVisble(View.GONE);
            holder.numpad.setLabelVisble(View.GONE);
            if (region.count > 0) {
                holder.add.setVisibility(View.GONE);
                holder.numpad.setVisibility(View.VISIBLE);
                holder.numpad.setInput(region.count);
            }
            return view;
        }

    }

    private class ViewHolder implements FoodBuyNumPad.OnNumberChangeListener {
        TextView name;
        TextView price;
        ImageView logo;
        ImageView add;
        FoodBuyNumPad numpad;
        FoodTypeItem item;

        /**
         * Sets the new count, writes the item back at its stored position, then refreshes the
         * totals and the list.
         */
        @Override
        public void onNumberChange(int num) {
            item.count = num;
            flist.set(item.pos, item);
            changeView();
        }

    }

}
