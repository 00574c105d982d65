/*
 * Runs one shop's ordering screen for the shop id passed in the intent: a left list of dish types,
 * a right list of dishes, and a bottom bar with the cart count and total. Two background tasks
 * fill the lists. The dish list is held in foodlist, with showpadlist beside it as a parallel flag
 * list, and both are shared by the adapters, the number pads, the cart popup and the detail
 * screen's result. Quantity changes go to the server through TaskAddCar, whose callback redraws
 * the dishes and recomputes the totals. The confirm buttons hand the whole dish list to
 * ActivityChooseType.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.FoodTypeItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.FoodBottomPopupWindow;
import org.melneren.wow.widget.FoodBuyNumPad;
import org.melneren.wow.widget.ImageTextNumberButton;
import org.melneren.wow.widget.ListAdapter;

public class ActivityFoodShopDetail extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private TextView txtprice;
    private ImageTextNumberButton numbtn;
    private TextView typename;
    private ListView list1;
    private ListView list2;
    private MyAdapter1 adapter1;
    private MyAdapter2 adapter2;
    /**
     * One flag per entry in the type list, kept at the same index as adapter1's items; true marks
     * the highlighted type.
     */
    private List<Boolean> backlist;
    private List<FoodTypeItem> foodlist;
    /**
     * One flag per dish, at the same index as foodlist; true means the row shows the number pad
     * instead of the add button and that the dish counts toward the totals.
     */
    private List<Boolean> showpadlist;
    /**
     * Stays -1 when the intent carries no "sid", in which case onCreate sets up nothing.
     */
    private int sid = -1;
    /**
     * count and total are rebuilt from scratch by changeparam each time it runs and are never
     * adjusted incrementally.
     */
    private int count;
    private double total;
    private int iscantake;
    private int status = 0;
    /**
     * Holds only the most recently arranged task; each new arrangement overwrites it.
     */
    private TaskHandle handle;
    private FoodBottomPopupWindow popupWindow;
    private TextView btnsure;
    /**
     * First visible dish position that onScroll last acted on, so repeated scroll events for the
     * same top row do no work.
     */
    private int oldpos=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sid = getIntent().getIntExtra("sid", -1);
        // Without a shop id no layout is set and no task runs, so every later callback assumes a
        // valid sid.
        if (sid >= 0) {
            iscantake = getIntent().getIntExtra("iscantake", 0);
            setContentView(R.layout.activity_foodshop_detail);
            TextView txt = (TextView) findViewById(R.id.txt_center);
            txt.setText(getIntent().getStringExtra("name"));
            findViewById(R.id.txt_left).setOnClickListener(this);
            numbtn = (ImageTextNumberButton) findViewById(R.id.img_num_btn);
            numbtn.setOnClickListener(this);
            txtprice = (TextView) findViewById(R.id.btn_count);
            typename = (TextView) findViewById(R.id.txt_type_name);
            list1 = (ListView) findViewById(R.id.list1);
            list2 = (ListView) findViewById(R.id.list2);
            btnsure = (TextView) findViewById(R.id.btn_sure);
            btnsure.setOnClickListener(this);

            adapter1 = new MyAdapter1(getLayoutInflater(), this);
            adapter2 = new MyAdapter2(getLayoutInflater(), this);
            list1.setOnItemClickListener(this);
            list2.setOnItemClickListener(this);
            list1.setAdapter(adapter1);
            list2.setAdapter(adapter2);
            list2.setOnScrollListener(this);

            // The type and dish tasks are started back to back and fill list1 and list2
            // independently; neither callback waits for the other.
            TaskDishTypeList task1 = new TaskDishTypeList(sid);
            handle = getManager().arrange(task1);
            handle.addCallback(task1);
            handle.pullTrigger();

            TaskDishList task2 = new TaskDishList(sid);
            handle = getManager().arrange(task2);
            handle.addCallback(task2);
            handle.pullTrigger();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_left) {
            finish();
        } else if (id==R.id.btn_sure)
        {
            // The cast holds because foodlist is built as an ArrayList; the list sent includes
            // dishes with a count of zero.
            Intent intent = new Intent(ActivityFoodShopDetail.this, ActivityChooseType.class);
            intent.putExtra("iscantake", iscantake);
            intent.putExtra("listfood", (Serializable) foodlist);
            intent.putExtra("sid", sid);
            intent.putExtra("name", getIntent().getStringExtra("name"));
            startActivity(intent);
        }else if (id == R.id.img_num_btn) {
            // The popup gets the shared foodlist and itemsOnClick, and dismissing it redraws the
            // dish rows so counts changed in the popup show up.
            popupWindow = new FoodBottomPopupWindow(ActivityFoodShopDetail.this, itemsOnClick, foodlist);
            popupWindow.showAtLocation((View) findViewById(R.id.layout_food), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    adapter2.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Adds up only dishes whose showpadlist flag is set. Example: a dish at 12.5 with count 2 and
     * one at 8 with count 1 give count 3 and total 33.0, shown as "￥33", because "#.##" drops
     * trailing zeros (12.5 stays "12.5").
     */
    public void changeparam() {
        count = 0;
        total = 0;
        for (int i = 0; i < showpadlist.size(); i++) {
            if (showpadlist.get(i)) {
                count += foodlist.get(i).count;
                total += (foodlist.get(i).price * foodlist.get(i).count);
            }
        }
        // A positive count shows the bottom bar and the cart button with its badge; zero hides
        // both and shows the label instead.
        if (count > 0) {
            findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_label).setVisibility(View.GONE);
            numbtn.setImg(R.drawable.img_food_car);
            numbtn.setNumber(count);
            numbtn.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_bottom).setVisibility(View.GONE);
            findViewById(R.id.txt_label).setVisibility(View.VISIBLE);
            numbtn.setVisibility(View.GONE);
        }
        DecimalFormat df= new DecimalFormat("#.##");
        txtprice.setText("￥" + df.format((float) total));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A dish tap opens its detail screen; the result comes back to onActivityResult under
        // request code 1234.
        if (parent.getId() == R.id.list2) {
            FoodTypeItem item = foodlist.get(position);
            Intent intent = new Intent(ActivityFoodShopDetail.this, ActivityFoodDetail.class);
            Bundle bd = new Bundle();
            bd.putSerializable("fooditem", item);
            intent.putExtras(bd);
            startActivityForResult(intent, 1234);
        } else if (parent.getId() == R.id.list1) {
            // Leaves exactly one type highlighted, the one tapped.
            for (int i = 0; i < backlist.size(); i++) {
                if (i == position) {
                    backlist.set(i, true);
                } else {
                    backlist.set(i, false);
                }
            }
            // Scrolls the dish list to the first dish whose tid matches the tapped type; if no
            // dish matches, the dish list does not move.
            for (int i=0;i<adapter2.getCount();i++)
            {
                FoodTypeItem itemleft= adapter1.getItem(position);
                FoodTypeItem itemright=adapter2.getItem(i);
                if (itemleft.tid==itemright.tid)
                {
                    list2.setSelection(i);
                    adapter2.notifyDataSetChanged();
                    list2.setSelection(i);
                    break;
                }
            }
            adapter1.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 1 is used. The returned item's pos chooses which slot to replace, and a
        // returned count of zero leaves the row and totals unchanged.
        if (requestCode == 1234 && resultCode == 1) {
            FoodTypeItem item = (FoodTypeItem) intent.getExtras().getSerializable("fooditem");
            if (item.count > 0) {
                showpadlist.set(item.pos, true);
                foodlist.set(item.pos, item);
                adapter2.notifyDataSetChanged();
                changeparam();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * Keeps the type highlight following the dish list: whatever type the top visible dish belongs
     * to is highlighted and scrolled into view in list1.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int pos=list2.getFirstVisiblePosition();
        if (pos!=oldpos)
        {
            int selectpos=0;
            boolean ischange=false;
            // A copy, so the old highlight survives the loop below; null while no types loaded.
            List<Boolean> oldbacklist=backlist==null ? null : new ArrayList<>(backlist);
            oldpos=pos;
            // Example: dishes 0 to 2 have tid 5 and dishes 3 to 4 have tid 7; once dish 3 becomes
            // the top row, the type with tid 7 is highlighted and list1 scrolls to it.
            FoodTypeItem item=adapter2.getItem(pos);
            for (int j=0;j< adapter1.getCount();j++)
            {
                if (adapter1.getItem(j).tid==item.tid)
                {
                    backlist.set(j,true);
                    selectpos=j;
                    ischange=true;
                } else
                {
                    backlist.set(j,false);
                }
            }
            // When no type matched, every flag was cleared in the loop, so the copy taken before
            // the loop is restored; selectpos is still 0 then, so list1 scrolls to its first row.
            if (!ischange)
            {
                backlist=oldbacklist;
            }
            adapter1.notifyDataSetChanged();
            list1.setSelection(selectpos);
        }
    }

    /**
     * Type rows, each a single TextView whose background shows whether the type is highlighted.
     */
    private class MyAdapter1 extends ListAdapter<FoodTypeItem> {

        private LayoutInflater inflater;
        private ImgFactory factory;
        private Context context;

        MyAdapter1(LayoutInflater mInflater, Context context) {
            this.inflater = mInflater;
            this.factory = ImgFactory.create(context);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View flag = null;
            flag = convertView == null ? inflater.inflate(R.layout.layout_choose_item, parent, false) : convertView;
            TextView txt = (TextView) flag;
            txt.setText(getItem(position).name);
            // Drawing the highlighted row also writes its name into the header above the dishes,
            // so the header changes whenever that row is redrawn.
            if (backlist.get(position)) {
                txt.setBackground(context.getResources().getDrawable(R.drawable.choose_item_selected));
                typename.setText(getItem(position).name);
            } else {
                txt.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            return flag;
        }
    }

    /**
     * Dish rows with picture, price, add button and number pad; they read showpadlist and foodlist
     * by position.
     */
    private class MyAdapter2 extends ListAdapter<FoodTypeItem> {
        /**
         * Scratch value holding the previous row's tid while deciding whether this row starts a
         * new type.
         */
        private int tid = 0;
        private LayoutInflater inflater;
        private ImgFactory factory;

        MyAdapter2(LayoutInflater mInflater, Context context) {
            this.inflater = mInflater;
            this.factory = ImgFactory.create(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_foodshop_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.price = (TextView) convertView.findViewById(R.id.txt_price);
                holder.type = (TextView) convertView.findViewById(R.id.txt_type_name);
                holder.logo = (ImageView) convertView.findViewById(R.id.coupon_item_pic);
                holder.add = (ImageView) convertView.findViewById(R.id.img_addbtn);
                holder.numpad = (FoodBuyNumPad) convertView.findViewById(R.id.buy_num_pad);
                holder.numpad.setOnNumberChangeListener(holder);
                holder.item = new FoodTypeItem();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final FoodTypeItem item = getItem(position);
            // pos is rewritten to the row's position so the number pad listener and the detail
            // screen can find this dish's slot in foodlist.
            item.pos = position;
            // Recycled views carry their holder, so the pad listener is pointed at the dish now
            // bound to this view.
            holder.item = item;
            // Show the type header only on the first dish of each type
            if (position != 0) {
                tid = getItem(position - 1).tid;
                if (tid != item.tid) {
                    holder.type.setText(item.type_name);
                    holder.type.setVisibility(View.VISIBLE);
                } else {
                    holder.type.setVisibility(View.GONE);
                }
            } else {
                holder.type.setVisibility(View.GONE);
            }

            holder.name.setText(item.name);
            holder.price.setText("￥" + item.price);
            factory.display(holder.logo, item.logo);
            holder.numpad.setTitleVisble(View.GONE);
            holder.numpad.setLabelVisble(View.GONE);
            if (showpadlist.get(position)) {
                holder.add.setVisibility(View.GONE);
                holder.numpad.setVisibility(View.VISIBLE);
                // A recycled pad may still show another dish's value, so it is reset to this
                // dish's count.
                if (item.count != holder.numpad.getInput()) {
                    holder.numpad.setInput(item.count);
                }
            } else {
                holder.add.setVisibility(View.VISIBLE);
                holder.numpad.setVisibility(View.GONE);
            }

            // This listener changes only local state, setting the count to 1, flagging the pad and
            // recomputing totals; it arranges no TaskAddCar.
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showpadlist.set(position, true);
                    adapter2.notifyDataSetChanged();
                    item.count = 1;
                    foodlist.set(position, item);
                    changeparam();
                }
            });
            return convertView;
        }
    }

    /**
     * Loads the shop's dish types; perform returns null when the HTTP call throws, and onCallback
     * then does nothing.
     */
    private class TaskDishTypeList implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
        private int sid;

        TaskDishTypeList(int sid) {
            this.sid = sid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = getClient().getDishtypeList(sid, indicator);
            } catch (HttpTransException e) {
                e.printStackTrace();
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp) {
            if (rsp != null && rsp.status() == 0) {
                List<FoodTypeItem> list = rsp.tryGetData(List.class);
                adapter1.setData(list);
                if (list != null) {
                    // The first type starts highlighted and all others start plain.
                    backlist = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        if (i == 0) {
                            backlist.add(true);
                        } else {
                            backlist.add(false);
                        }
                    }
                }
                adapter1.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds one dish row's views, and as the pad listener writes pad changes into the dish
     * currently bound to the row.
     */
    private class ViewHolder implements FoodBuyNumPad.OnNumberChangeListener {
        ImageView logo;
        TextView name;
        TextView price;
        ImageView add;
        FoodBuyNumPad numpad;
        TextView type;
        FoodTypeItem item;

        @Override
        public void onNumberChange(int value) {
            int oldcount = item.count;
            item.count = value;
            foodlist.set(item.pos, item);
            // Sends the new quantity when it is positive, or when a visible pad drops to zero,
            // which also hides the pad. A zero from a hidden pad sends nothing. Example: a pad
            // going from 2 to 0 clears the flag and sends TaskAddCar(sid, id, 0); totals are
            // recomputed only in that task's callback.
            if ((showpadlist.get(item.pos) && value == 0) || value > 0) {
                if (value == 0) {
                    showpadlist.set(item.pos, false);
                }
                TaskAddCar taskAddCar = new TaskAddCar(sid, item.id, value);
                handle = getManager().arrange(taskAddCar);
                handle.addCallback(taskAddCar);
                handle.pullTrigger();
            }
        }
    }

    /**
     * Loads the shop's dishes and rebuilds foodlist and showpadlist together, so their indexes
     * stay aligned.
     */
    private class TaskDishList implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
        private int sid;

        TaskDishList(int sid) {
            this.sid = sid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = getClient().getDishList(sid, indicator);
            } catch (HttpTransException e) {
                e.printStackTrace();
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp) {
            if (rsp != null && rsp.status() == 0) {
                List<FoodTypeItem> list = rsp.tryGetData(List.class);
                if (list != null) {
                    showpadlist = new ArrayList<>(list.size());
                    foodlist = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        FoodTypeItem item = list.get(i);
                        item.pos = i;
                        foodlist.add(item);
                        // Dishes that already arrive with a count above zero start with their pad
                        // shown and are counted in the totals.
                        if (item.count > 0) {
                            showpadlist.add(true);
                        } else {
                            showpadlist.add(false);
                        }
                    }
                    // Totals are computed before the adapter gets the new list, so the bottom bar
                    // is correct when the rows are first drawn.
                    changeparam();
                }
                adapter2.setData(foodlist);
                adapter2.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends one dish's quantity to the cart; num is the new quantity, as the pad value or 0 when
     * clearing, not an amount to add.
     */
    private class TaskAddCar implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
        private int sid;
        private int dishid;
        private int num;

        TaskAddCar(int sid, int dishid, int num) {
            this.sid = sid;
            this.dishid = dishid;
            this.num = num;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = getClient().addCar(sid, dishid, num, indicator);
            } catch (HttpTransException e) {
                e.printStackTrace();
            }
            return rsp;
        }

        /**
         * Runs whatever the response holds, even null, redrawing rows and recomputing totals from
         * local state.
         */
        @Override
        public void onCallback(WowRsp rsp) {
            adapter2.notifyDataSetChanged();
            changeparam();
        }
    }

    /**
     * Handles buttons inside the cart popup: confirm, clear, and the cart button that closes it.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_sure) {
                Intent intent = new Intent(ActivityFoodShopDetail.this, ActivityChooseType.class);
                intent.putExtra("iscantake", iscantake);
                intent.putExtra("listfood", (Serializable) foodlist);
                intent.putExtra("sid", sid);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                startActivity(intent);
                popupWindow.dismiss();
            } else if (id == R.id.btn_clear) {
                // Clearing sends a zero quantity only for dishes that had a count, and resets
                // every dish's count and pad flag locally without waiting for the server.
                for (int i = 0; i < foodlist.size(); i++) {
                    FoodTypeItem item = foodlist.get(i);
                    if (item.count > 0) {
                        TaskAddCar taskAddCar = new TaskAddCar(sid, item.id, 0);
                        handle = getManager().arrange(taskAddCar);
                        handle.addCallback(taskAddCar);
                        handle.pullTrigger();
                    }
                    item.count = 0;
                    foodlist.set(i, item);
                    showpadlist.set(i,false);
                    if (popupWindow!=null)
                    {
                        popupWindow.dismiss();
                    }
                }
                changeparam();
            } else if (id == R.id.img_num_btn) {
                // The cart button inside the popup only closes it, then redraws the dish rows.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    adapter2.notifyDataSetChanged();
                }
            }
        }
    };
}
