/*
 * Shows a shop's desk map picture and its desks as a grid, four to a row, for the shop id in the
 * "sid" extra. A pull-down arranges GetDeskList. onCallback then shows the first desk's picture
 * or, when no desks come back, the picture string carried in the response data. Tapping the
 * picture opens ActivityGallery with that photo. Tapping an available desk returns its id and name
 * with RESULT_FIRST_USER and closes; leaving any other way keeps result code 0.
 */
package org.melneren.wow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.DeskItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivityDeskLayout extends ActivityPullList<DeskItem> implements AdapterView.OnItemClickListener {
    
    private ImgFactory factory;
    /**
     * Refilled on each response with at most one picture and handed to the gallery.
     */
    private ArrayList<String> photos=new ArrayList<String>();
    private ImageView img;
    private MyAdapter adapter;
    /**
     * The shop id sent with the desk request.
     */
    private int sid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sid = getIntent().getIntExtra("sid", 0);
        setContentView(R.layout.activity_desk_layout);
        // 0 is RESULT_CANCELED, so a caller that gets no desk pick sees a cancel.
        setResult(0);

        ((TextView) findViewById(R.id.txt_center)).setText("桌位图");
        findViewById(R.id.txt_left).setOnClickListener(this);
        img = (ImageView) findViewById(R.id.img_pic);
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        // Keeps the picture at an 8:5 ratio to the screen width; a 1080-pixel-wide screen gives a
        // height of 675 pixels.
        int height = width * 5 / 8;
        ViewGroup.LayoutParams param = img.getLayoutParams();
        param.width = width;
        param.height = height;
        img.setLayoutParams(param);
        factory = ImgFactory.create(this);

        adapter = new MyAdapter(this);
        initPullList(adapter);

        getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);
        getPullList().setRefreshing();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Paging restarts and the old desks are dropped before the request is arranged.
        setNextPage(1);
        adapter.clearData();
        GetDeskList task = new GetDeskList(sid);
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(this);
        handle.pullTrigger();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCallback(WowRsp rsp) {
        super.onCallback(rsp);
        // super gets every response, including null and failed ones; the picture is updated only
        // when the status is 0.
        if (rsp == null || rsp.status() != 0)
            return;
        // The data is taken as a DataWithCode holding the desk list; an absent list is treated as
        // empty.
        List<DeskItem> list = rsp.tryGetData(DataWithCode.class).tryToGet(List.class);
        if (list == null)
            list = new ArrayList<DeskItem>();
        // Cleared so that repeated refreshes do not pile up photos.
        photos.clear();
        // Only index 0 does anything, so only the first desk's picture is shown and offered to the
        // gallery.
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                factory.display(img, list.get(i).pic);
                photos.add(list.get(i).pic);
                // The picture becomes tappable only after a response, so before one arrives,
                // tapping it does nothing.
                img.setOnClickListener(this);
            }
        }
        // With no desks, the response's data holds the picture's string instead.
        if (list.size()==0){
            factory.display(img, rsp.tryGetData(DataWithCode.class).tryToGet(String.class));
            photos.add(rsp.tryGetData(DataWithCode.class).tryToGet(String.class));
            img.setOnClickListener(this);
        }
    }

    /**
     * The shop id is copied in at construction. A client failure is reported to the base class's
     * exception callback, and perform returns null.
     */
    private class GetDeskList implements Task<WowRsp> {

        private int sid;

        public GetDeskList(int sid) {
            this.sid = sid;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                WowClient client = getClient();
                return client.getDeskList(sid, indicator);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }    

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_left) {
            finish();
        } else if (id == R.id.img_pic) {
            // Passes the photos list and an empty name.
            Intent i = new Intent(this, ActivityGallery.class);
            i.putStringArrayListExtra("photos", photos);
            i.putExtra("name", "");
            startActivity(i);
        } 
    }

    /**
     * Each list row holds four consecutive desks, and each cell's tag stores its desk's index in
     * data.
     */
    private class MyAdapter extends ListAdapter<DeskItem> implements View.OnClickListener {

        private LayoutInflater inflater;

        MyAdapter(ActivityDeskLayout ac) {
            inflater = ac.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Rounds up: 10 desks give 2 full rows plus 1, so 3 rows, and the last row shows desks
            // 8 and 9 with its third and fourth cells hidden.
            return data.size() % 4 == 0 ? data.size() / 4 : data.size() / 4 + 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup root) {
            if (view == null) {

                view = inflater.inflate(R.layout.layout_desk_item, null);
            }
            int i = position * 4;
            TextView txt = (TextView) view.findViewById(R.id.txt_one);

            // The first cell always has a desk, since position < getCount keeps position * 4
            // within data.
            txt.setText(data.get(i).name);
            txt.setOnClickListener(this);
            txt.setTag(i);
            if (data.get(i).status == 1) {
                // setOnClickListener marks a view clickable, so setClickable(false) for
                // unavailable desks has to come after it; only desks with status 1 stay tappable.
                txt.setClickable(true);
                txt.setBackground(getResources().getDrawable(R.drawable.textviewbored));
            } else {
                txt.setClickable(false);// 不知道状态时，默认不能选择
                txt.setBackgroundColor(getResources().getColor(R.color.light_gray));
            }

            // Cells past the end of data are made INVISIBLE, which keeps their space in the row,
            // unlike GONE.
            txt = (TextView) view.findViewById(R.id.txt_two);
            if (i + 1 < data.size()) {
                // Made visible again because a recycled row may have hidden this cell earlier.
                txt.setVisibility(View.VISIBLE);
                txt.setOnClickListener(this);
                txt.setTag(i + 1);
                txt.setText(data.get(i + 1).name);
                if (data.get(i + 1).status == 1) {
                    txt.setClickable(true);
                    txt.setBackground(getResources().getDrawable(R.drawable.textviewbored));
                } else {
                    txt.setClickable(false);// 不知道状态时，默认不能选择
                    txt.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
            } else
                txt.setVisibility(View.INVISIBLE);

            txt = (TextView) view.findViewById(R.id.txt_three);
            if (i + 2 < data.size()) {
                txt.setVisibility(View.VISIBLE);
                txt.setOnClickListener(this);
                txt.setTag(i + 2);
                txt.setText(data.get(i + 2).name);
                if (data.get(i + 2).status == 1) {
                    txt.setClickable(true);
                    txt.setBackground(getResources().getDrawable(R.drawable.textviewbored));
                } else {
                    txt.setClickable(false);// 不知道状态时，默认不能选择
                    txt.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
            } else
                txt.setVisibility(View.INVISIBLE);

            txt = (TextView) view.findViewById(R.id.txt_four);
            if (i + 3 < data.size()) {
                txt.setVisibility(View.VISIBLE);
                txt.setOnClickListener(this);
                txt.setTag(i + 3);
                txt.setText(data.get(i + 3).name);
                if (data.get(i + 3).status == 1) {
                    txt.setClickable(true);
                    txt.setBackground(getResources().getDrawable(R.drawable.textviewbored));
                } else {
                    txt.setClickable(false);// 不知道状态时，默认不能选择
                    txt.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
            } else
                txt.setVisibility(View.INVISIBLE);

            return view;

        }

        /**
         * Reads the desk index from the tag and returns that desk's id and name to the caller.
         */
        @Override
        public void onClick(View v) {
            v.getId();
            int i = (Integer) v.getTag();
            Intent it = new Intent();
            it.putExtra("id", data.get(i).id);
            it.putExtra("name", data.get(i).name);
            setResult(Activity.RESULT_FIRST_USER, it);
            finish();
        }

    }

}
