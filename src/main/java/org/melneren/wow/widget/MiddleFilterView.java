/*
 * A two-column area picker. The left list holds a 全部 entry followed by the districts the client
 * returns for getAreaList(1000). The right list holds the sub-areas of the chosen district, headed
 * by a 全部 entry that carries the district's code. groups and children share indexes, so
 * children.get(n) is the right-hand list for groups.get(n). Clicks in either column update the
 * selected positions and showString and report the chosen DataWithCode to the
 * FilterViewSelectListener; setSelectedArea makes the same selection from area codes.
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

/**
 * 条件选择View
 */
public class MiddleFilterView extends LinearLayout implements ViewBaseAction{
    
    private ListView regionListView, plateListView;
    /**
     * earaListViewAdapter backs the left column. plateListViewAdapter backs the right column, and
     * its data is swapped whenever the district changes.
     */
    private DataCodeAdapter earaListViewAdapter, plateListViewAdapter;

    /** 列表组 */
    private ArrayList<DataWithCode> groups = new ArrayList<DataWithCode>();
    /** 列表组对应的子列表 */
    private SparseArray<ArrayList<DataWithCode>> children = new SparseArray<ArrayList<DataWithCode>>();
    /** 左侧列表当前的位置 */
    private int tEaraPosition = 0;
    /** 右侧当前的位置 */
    private int tBlockPosition = 0;
    /** listview第一个child点击后传送的数据 */
    private DataWithCode showString = null;
    /**
     * Stays null until setOnSelectListener is called; each use below checks it first.
     */
    private FilterViewSelectListener mOnSelectListener;
   
    /**
     * 条件选择器的回调方法
     */
    public interface OnItemSelectListener {
        void getValue(DataWithCode showText);
    }
    
    @Override
    public void showMenu() {
    }

    @Override
    public void hideMenu() {
    }
    
    /**
     * view构造函数
     */
    public MiddleFilterView(Context context) {
        super(context);
        init((ActivityBase) context);
    }

    /**
     * 初始化选择器属性
     */
    private void init(ActivityBase context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.layout_view_region, this, true);
        // The shared layout wraps this list in a pull list.
        regionListView = ((PullToRefreshListView) findViewById(R.id.listView)).getRefreshableView();
        plateListView = (ListView) findViewById(R.id.listView2);
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT>=16){
        	this.setBackground(this.getResources().getDrawable(R.drawable.choosearea_bg_mid));
        }
        else {
        	this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.choosearea_bg_mid));
        }
        
        WowClient client = ((WowApp)(context.getApplication())).getWowClient();
        ArrayList<DataWithCode> districts = client.getAreaList(1000);
        // Group 0 is a 全部 entry, and its child list is empty.
        groups.add(DataWithCode.create(0, "全部"));
        children.put(0, new ArrayList<DataWithCode>(0));
        for(int i = 0; i < districts.size(); i++) {
        	DataWithCode districtItem = districts.get(i);
        	int districtId = districtItem.code;
        	groups.add(districtItem);
        	ArrayList<DataWithCode> list = client.getAreaList(districtId);
        	// Each district's child list starts with a 全部 entry that carries the district code,
        	// and it is stored under i + 1 to line up with the district's index in groups.
        	list.add(0, new DataWithCode(districtId, "全部"));
        	children.put(i + 1, list);
        }
        
        earaListViewAdapter = new DataCodeAdapter(context, groups, 
        		R.drawable.choose_item_selected, R.drawable.choose_eara_item_selector);
        earaListViewAdapter.setTextSize(17f);
        earaListViewAdapter.setSelectedPositionNoNotify(tEaraPosition);
        regionListView.setAdapter(earaListViewAdapter);
        earaListViewAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Shows the clicked district's sub-areas in the right column.
                if (position <= children.size()) {
                    tEaraPosition = position;
                    plateListViewAdapter.setData(children.get(position));
                    plateListViewAdapter.notifyDataSetChanged();
                } 
                // Tapping the top 全部 entry resets both selections. The listener is notified only
                // when showString is not already that same object, so repeat taps are not reported
                // again.
                if(position == 0) {
	        		DataWithCode item = groups.get(0);
	        		if(showString != item) {
						if(mOnSelectListener != null) {
							mOnSelectListener.onSelect(MiddleFilterView.this, item);
						}
					}
					showString = item;
	        		tEaraPosition = 0;
	        		tBlockPosition = 0;
	        		plateListViewAdapter.setSelectedNull();
	        		setDefaultSelect();
	        		return;
                } 
            }

        });
        
        List<DataWithCode> childrenItem = null;
        if(tEaraPosition >= 0 && tEaraPosition <= children.size()) {
        	childrenItem = children.get(tEaraPosition);
        }
        
        // The left click listener is registered before this adapter exists, but it only reads the
        // adapter when a click happens.
        plateListViewAdapter = new DataCodeAdapter(context, childrenItem, 
        		R.drawable.choose_item_right, R.drawable.choose_plate_item_selector);
        plateListViewAdapter.setTextSize(15f);
        plateListViewAdapter.setSelectedPositionNoNotify(tBlockPosition);
        plateListView.setAdapter(plateListViewAdapter);
        plateListViewAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	DataWithCode item =
                		plateListViewAdapter.getItem(position);
                showString = item;
                tBlockPosition = position;
                if(mOnSelectListener != null) {
                	// Picking the right column's 全部 entry while the left column is visible reports
                	// the district from groups instead of the child entry.
                	if(position == 0 &&
                			regionListView.getVisibility() == View.VISIBLE) {
                		item = groups.get(tEaraPosition);
                	}
                	mOnSelectListener.onSelect(MiddleFilterView.this, item);
                }
            }
        });
        
        // At start tEaraPosition is 0, whose child list is empty, so showString stays null until a
        // selection is made.
        if(tBlockPosition < childrenItem.size()) {
        	showString = childrenItem.get(tBlockPosition);
        }
        setDefaultSelect();
    }
    
    /**
     * Returns the index of the first entry whose code matches, or 0 (the 全部 entry) when none does.
     */
    private static int getIdPosition(int id, List<DataWithCode> list) {
    	for(int i = 0; i < list.size(); i++) {
    		DataWithCode item = list.get(i);
    		if(item.code == id) {
    			return i;
    		}
    	}
    	return 0;
    }
    
    public void setSelectedArea(int eara, int plate) {
    	// A district code above 1000 is looked up in groups; otherwise the plate code is looked up
    	// there. If nothing matches, the left column falls back to index 0.
    	if(eara > 1000) {
    		eara = getIdPosition(eara, groups);
    	} else {
    		eara = getIdPosition(plate, groups);
    	}
    	List<DataWithCode> childList = children.get(eara);
    	// The right column's data is swapped only when the district actually changes.
    	if(eara != tEaraPosition) {
    		earaListViewAdapter.setSelectedPosition(eara);
    		tEaraPosition = eara;
    		plateListViewAdapter.setData(childList);
    	}
    	// A plate code missing from the child list selects position 0, the 全部 entry.
    	plate = getIdPosition(plate, childList);
    	plateListViewAdapter.setSelectedPosition(plate);
    }

    /**
     * Hiding the left column also turns off the district substitution in the right column's click
     * handler.
     */
    public void showLeftList(boolean show){
        regionListView.setVisibility(show ? VISIBLE : GONE);
    }
    
    public DataCodeAdapter getAdapter(){
        return plateListViewAdapter;
    }
    
    public void setDefaultSelect(){
        regionListView.setSelection(tEaraPosition);
        
        plateListView.setSelection(tBlockPosition);
    }
    
    /**
     * Returns null until a selection has been made in either column.
     */
    public DataWithCode getShowText(){
        return showString;
    }
    
    public void setOnSelectListener(FilterViewSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

}
