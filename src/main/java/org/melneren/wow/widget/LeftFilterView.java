/*
 * Two-column filter. The left pull-to-refresh list shows the groups passed in. The right list
 * shows the kinds fetched from the app's WowClient for the selected group, headed by an added
 * entry with the group's code and the text 全部. init loads every child list up front, builds both
 * adapters and applies the stored positions. Picking a group swaps the right list's data; picking
 * a child records it and reports it to the FilterViewSelectListener. tEaraPosition and
 * tBlockPosition carry the current selection between these calls.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.WowApp;
import org.melneren.wow.client.WowClient;

public class LeftFilterView extends LinearLayout implements ViewBaseAction {
    private PullToRefreshListView regionListView;
    private ListView plateListView;

    private FilterViewSelectListener mOnSelectListener;

    private DataCodeAdapter earaListViewAdapter;
    private DataCodeAdapter plateListViewAdapter;

    // 父列表与子列表数组
    private ArrayList<DataWithCode> groups = new ArrayList<>();
    /**
     * Child lists keyed by group index, filled once in initDatas.
     */
    private SparseArray<ArrayList<DataWithCode>> children = new SparseArray<>();

    private int tEaraPosition = 0;
    private int tBlockPosition = 0;
    /**
     * The last chosen child, returned by getShowText.
     */
    private DataWithCode showString = null;

    public LeftFilterView(Context context, ArrayList<DataWithCode> group) {
        super(context);
        // The context must be an ActivityBase whose application is a WowApp, or the casts throw
        // ClassCastException.
        init((ActivityBase) context, group);
    }

    private void initDatas(ActivityBase context, ArrayList<DataWithCode> group) {
        WowClient client = ((WowApp) context.getApplication()).getWowClient();

        // Keeps the caller's list itself, not a copy.
        this.groups = group;
        for (int i = 0; i < groups.size(); i++) {
            DataWithCode districtItem = groups.get(i);
            ArrayList<DataWithCode> child = client.getKindList(districtItem.code);
            // Prepends an entry with the group's own code, so child index 0 always stands for the
            // whole group.
            child.add(0, new DataWithCode(districtItem.code, "全部"));
            children.put(i, child);
        }

    }

    private void init(ActivityBase context, ArrayList<DataWithCode> group) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.layout_view_region, this, true);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            this.setBackground(getResources().getDrawable(
                    R.drawable.choosearea_bg_left));
        else {
            this.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.choosearea_bg_left));
        }

        regionListView = (PullToRefreshListView) findViewById(R.id.listView);
        plateListView = (ListView) findViewById(R.id.listView2);

        // 默认数据加载
        initDatas(context, group);

        // 设置数据,地区适配器
        earaListViewAdapter = new DataCodeAdapter(context, groups,
                R.drawable.choose_item_selected,
                R.drawable.choose_eara_item_selector);
        earaListViewAdapter.setTextSize(17.0f);
        earaListViewAdapter.setSelectedPositionNoNotify(tEaraPosition);
        regionListView.setAdapter(earaListViewAdapter);
        earaListViewAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // Switching groups only replaces the right list's data. tBlockPosition and
                // showString keep their old values until a child is picked.
                if (pos <= children.size()) {
                    tEaraPosition = pos;

                    plateListViewAdapter.setData(children.get(pos));
                    plateListViewAdapter.notifyDataSetChanged();
                }
            }
        });

        // 设置数据,小区适配器
        List<DataWithCode> childrenItem = null;

        // SparseArray.get returns null for a missing key; for example, an empty group list gives
        // size 0 and a null childrenItem.
        if (tEaraPosition >= 0 && tEaraPosition <= children.size())
            childrenItem = children.get(tEaraPosition);
        plateListViewAdapter = new DataCodeAdapter(context, childrenItem,
                R.drawable.choose_item_right,
                R.drawable.choose_plate_item_selector);
        plateListViewAdapter.setTextSize(15.0f);
        plateListViewAdapter.setSelectedPositionNoNotify(tBlockPosition);
        plateListView.setAdapter(plateListViewAdapter);
        plateListViewAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                DataWithCode item = plateListViewAdapter.getItem(pos);
                showString = item;
                tBlockPosition = pos;
                if (mOnSelectListener != null) {
                    // Index 0 is the whole-group entry. The report pairs its code with the
                    // selected group's data, so the listener sees the group's name rather than the
                    // 全部 text.
                    if (pos == 0) {
                        DataWithCode item1 = groups.get(tEaraPosition);
                        mOnSelectListener.onSelect(LeftFilterView.this,
                                new DataWithCode(showString.code, item1.data));
                    } else
                        mOnSelectListener.onSelect(LeftFilterView.this,
                                showString);
                }
            }
        });
        if (tBlockPosition < childrenItem.size())
            showString = childrenItem.get(tBlockPosition);
        setDefaultSelect();
    }

    /**
     * Finds the first group whose tryToGet(String.class) equals kind. With no match, i ends at
     * groups.size() and nothing changes. A match selects that group, loads its children and resets
     * the child selection to 0 without calling the listener.
     */
    public void setSelectKind(String kind) {
        int i = 0;
        for (i = 0; i < groups.size(); i++) {
            DataWithCode item = groups.get(i);
            if (kind.equals(item.tryToGet(String.class)))
                break;
        }
        if (i < children.size()) {
            tEaraPosition = i;
            earaListViewAdapter.setSelectedPositionNoNotify(tEaraPosition);

            plateListViewAdapter.setData(children.get(tEaraPosition));
            plateListViewAdapter.notifyDataSetChanged();

            tBlockPosition = 0;
            plateListViewAdapter.setSelectedPositionNoNotify(tBlockPosition);
        }
    }

    /**
     * Scrolls each list to its stored position.
     */
    public void setDefaultSelect() {
        regionListView.getRefreshableView().setSelection(tEaraPosition);
        plateListView.setSelection(tBlockPosition);
    }

    public DataWithCode getShowText() {
        return this.showString;
    }

    /**
     * Showing or hiding the menu does nothing here.
     */
    @Override
    public void showMenu() {

    }

    @Override
    public void hideMenu() {

    }

    public void setOnSelectListener(FilterViewSelectListener onSelectListener) {
        this.mOnSelectListener = onSelectListener;
    }

    public interface OnItemSelectListener {

        public void getValue(DataWithCode item);

    }

}
