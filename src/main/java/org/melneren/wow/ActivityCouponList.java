/*
 * Lists coupons page by page, either by browsing with a filter bar or by keyword search when the
 * search extra is true. onCreate fills a shared GetCouponParams from the intent extras, builds the
 * list and, in browse mode only, three filter dropdowns, then starts a refresh. A pull-up arranges
 * SearchCouponList or GetCouponList through handleTask. taskHandle stays non-null until
 * onCallback, which then copies the base class's next page into params. Picking a filter in
 * onSelect rewrites one field of params and reloads from an empty first page.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.GetCouponParams;
import org.melneren.wow.client.SearchType;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.AdapterCouponList;
import org.melneren.wow.widget.AreaFilterView;
import org.melneren.wow.widget.FilterBarView;
import org.melneren.wow.widget.FilterViewSelectListener;
import org.melneren.wow.widget.LeftFilterView;
import org.melneren.wow.widget.SingleFilterView;

public class ActivityCouponList extends ActivityPullList<CouponItem>
        implements AdapterView.OnItemClickListener, FilterViewSelectListener {

    /**
     * Intent extra keys. ExtraKind and ExtraKindType default to 0 when absent; ExtraKindName is
     * used as the title in browse mode, where the left filter starts at "全部".
     */
    public final static String ExtraKindType = "kindType";
    public final static String ExtraKind = "kind";
    public final static String ExtraSearchType = "type";
    public final static String ExtraIsSearch = "search";
    public final static String ExtraKeyword = "keyword";
    public final static String ExtraKindName = "name";

    private boolean isSearch;
    private String mKeyword;

    /**
     * Both task classes read this object when perform runs, not a copy taken when the task is
     * built, so its page, kind, area and order are whatever it holds at that moment.
     */
    private GetCouponParams params;
    private AdapterCouponList adapter;
    private FilterBarView filterBarView;
    private SearchType stype;
    /**
     * Non-null from handleTask until onCallback or a cancel in onSelect; onPullUpToRefresh treats
     * a non-null value as a request already in flight.
     */
    private TaskHandle taskHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent so the filter bar can be removed before the view is attached.
        LinearLayout root = (LinearLayout) getLayoutInflater().inflate(
                R.layout.activity_coupon_list, null);

        params = new GetCouponParams();

        Intent intent = getIntent();
        params.setKind(intent.getIntExtra(ExtraKind, 0));
        params.setType(intent.getIntExtra(ExtraKindType, 0));
        isSearch = intent.getBooleanExtra(ExtraIsSearch, false);
        if (isSearch) {
            // With the bar removed, initView skips the filter setup and filterBarView stays null,
            // which onBackPressed relies on.
            root.removeView(root.findViewById(R.id.filter_bar));
        }
        setContentView(root);
        initView();

        if (isSearch) {
            // A missing search-type extra falls back to TypeAll.
            stype = SearchType.type(intent.getIntExtra(ExtraSearchType, SearchType.TypeAll.value()));
            mKeyword = intent.getStringExtra(ExtraKeyword);
            setTitleName(mKeyword);
        }
        getPullList().setRefreshing();
    }

    /**
     * Parses string-array entries of the form label-code, so "abc-3" becomes code 3 with text
     * "abc". An entry without a dash throws ArrayIndexOutOfBoundsException, and one whose second
     * part is not an integer, such as "a-b-3", throws NumberFormatException.
     */
    private ArrayList<DataWithCode> listFromResources(int resId) {
        ArrayList<DataWithCode> datas = new ArrayList<DataWithCode>();

        String[] items = getResources().getStringArray(resId);
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i].split("-");
            datas.add(new DataWithCode(Integer.valueOf(item[1]), item[0]));
        }
        return datas;
    }

    private void initView() {
        adapter = new AdapterCouponList(this, 0);
        initPullList(adapter);
        getPullList().setOnItemClickListener(this);

        if ( !this.isSearch) {
            filterBarView = (FilterBarView) findViewById(R.id.filter_bar);
            LeftFilterView viewLeft = new LeftFilterView(this, listFromResources(R.array.kind_items));
            // Tags 0, 1 and 2 are read back in onSelect to choose which bar slot to retitle and
            // which parameter to change.
            viewLeft.setTag(0);
            AreaFilterView viewMiddle = new AreaFilterView(this);
            viewMiddle.loadArea(getClient().getCurrentCityId(), -1);
            viewMiddle.setTag(1);
            SingleFilterView viewRight = new SingleFilterView(this, listFromResources(R.array.order_items), 1);
            viewRight.setTag(2);
            initVaule(viewLeft, viewMiddle, viewRight);
            viewLeft.setOnSelectListener(this);
            viewMiddle.setOnSelectListener(this);
            viewRight.setOnSelectListener(this);
        }
    }

    /**
     * Sets the title from the kind-name extra and seeds the bar with the kind name, "位置" and the
     * first order item's text, which also becomes slot 2's title. A missing extra passes null to
     * both the title and the text list.
     */
    private void initVaule(LeftFilterView viewLeft, AreaFilterView viewMiddle,
            SingleFilterView viewRight) {
        String kindName = getIntent().getStringExtra(ExtraKindName);
        setTitleName(kindName);
        String defaultOrder = viewRight.getItem(0).tryToGet(String.class);
        ArrayList<View> views = new ArrayList<View>(3);
        views.add(viewLeft);
        views.add(viewMiddle);
        views.add(viewRight);
        ArrayList<String> mTextArray = new ArrayList<String>(3);
        mTextArray.add(kindName);
        mTextArray.add("位置");
        mTextArray.add(defaultOrder);
        filterBarView.setValue(mTextArray, views);
        filterBarView.setTitle("全部", 0);
        filterBarView.setTitle("位置", 1);
        filterBarView.setTitle(defaultOrder, 2);
        viewLeft.setSelectKind(kindName);
        viewRight.setDefaultSelection();
    }

    /**
     * The handle is stored before triggering so onSelect and onPullUpToRefresh can see that a
     * request is pending.
     */
    private void handleTask(Task<?> task) {
        taskHandle = getManager().arrange(task);
        taskHandle.addCallback(this);
        taskHandle.pullTrigger();
    }

    @Override
    public void onCallback(WowRsp result) {
        // Cleared so that a later pull-up is not turned away as still busy.
        taskHandle = null;
        super.onCallback(result);
        // Runs after super has handled the result, so the next pull-up requests the page the base
        // class now expects.
        params.setPage(getNextPage());
    }

    @Override
    public void onSelect(View view, DataWithCode item) {
        String msg = item.tryToGet(String.class);
        filterBarView.onPressBack();
        // The position comes from the tag set in initView: 0 changes the kind and the screen
        // title, 1 the area, and 2 the order via Order.value.
        int position = (Integer) view.getTag();
        filterBarView.setTitle(msg, position);
        if (position == 0) {
            params.setKind(item.code);
            setTitleName(msg);
        } else if (position == 1) {
            params.setArea(item.code);
        } else if (position == 2) {
            params.setOrder(GetCouponParams.Order.value(item.code));
        }
        // The cancelled request used the old filters, so its refreshing state is ended here before
        // a new refresh starts.
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
            getPullList().onRefreshComplete();
        }
        params.setPage(1);
        setNextPage(1);
        adapter.clearData();
        adapter.notifyDataSetChanged();
        getPullLayout().hideEmpty();
        getPullList().setRefreshing();
    }

    @Override
    public void onBackPressed() {
        // In search mode there is no bar. Otherwise the bar gets the back press first, and the
        // activity finishes only when the bar returns false.
        if (filterBarView == null)
            super.onBackPressed();
        else if ( !filterBarView.onPressBack())
            finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_left)
            finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int postion, long id) {
        Intent intent = new Intent(ActivityCouponList.this, ActivityCouponDetail.class);
        // The adapter index is one less than the list position, so position 1 opens item 0; the
        // item's string form goes in the "coupon" extra.
        intent.putExtra("coupon", getAdapter().getItem(postion - 1).toString());
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        params.setPage(1);
        super.onPullDownToRefresh(refreshView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // While a request is pending, this gesture only ends its refreshing state instead of
        // arranging a second task.
        if (taskHandle != null) {
            refreshView.onRefreshComplete();
        }
        else if (isSearch)
            handleTask(new SearchCouponList(mKeyword, stype));
        else
            handleTask(new GetCouponList());
    }

    @Override
    protected void onDestroy() {
        if (taskHandle != null)
            taskHandle.cancel();
        if (adapter != null)
            adapter.destroy();

        super.onDestroy();
    }

    /**
     * The keyword and type are fixed when the task is built; paging and filters come from the
     * shared params.
     */
    private class SearchCouponList implements Task<WowRsp> {

        String keyword;
        SearchType type;

        public SearchCouponList(String sk, SearchType t) {
            keyword = sk;
            type = t;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                WowClient client = getClient();
                return client.searchCoupon(params, keyword, type, indicator);
            }
            catch (HttpTransException e) {
                // The failure goes to the base class's exception callback through the indicator,
                // and perform returns null.
                indicator.report(e, getExceptionCallback());
            }
            return null;
        }
    }

    private class GetCouponList implements Task<WowRsp> {

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                WowClient client = getClient();
                // Unlike the search task, this passes null instead of the indicator to the client.
                return client.getCouponList(params, null);
            }
            catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return null;
        }
    }
}
