/*
 * Shows a paged ranking of users that switches between a friends ranking and a world ranking, with
 * a spinner choosing the ranking term. Tab clicks and pull-up refreshes build a GetWomiRankList or
 * GetWorldRankList task, arrange it through the inherited manager, and keep its handle in one
 * field so that an older request is cancelled first. Results go to the inherited onCallback.
 * AdapterRankList draws each FriendItem and reads the static type field to choose between a womi
 * count and a level. A separate add-friend flow sends a typed phone number and, on success, clears
 * the field and restarts the list refresh.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.FriendItem;
import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

/**
 * @description 喔米排行
 * 
 */
public class ActivityWomiRanks extends
        ActivityPullList<FriendItem> implements AdapterView.OnItemSelectedListener{

    private AdapterRankList adapter;
    private Spinner mSpinner;
    private TextView mywomi;
    private Button friend, world;
    /**
     * Which tab is active: 0 is the friends ranking and 1 is the world ranking. It starts at 0, so
     * the first tap on the friend button does nothing.
     */
    private int selected = 0;
    /**
     * Handle of the one outstanding rank request. It is cancelled before a new one replaces it and
     * again in onDestroy.
     */
    private TaskHandle handle;
    private EditText editFriend;
    /**
     * Static term code shared with the static adapter class. It is set only in onPullUpToRefresh
     * to the spinner position plus one. A value of 2 makes rows show a level instead of a womi
     * count.
     */
    private static int type = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_womi_ranks);
        adapter = new AdapterRankList(this);
        initPullList(adapter);

        mywomi = (TextView) findViewById(R.id.txt_my_womi);
        // With no logged-in user, the header shows the unlogin string instead of a womi count.
        UserInfo user = getClient().getLoginUser();
        if(user!=null){
            mywomi.setText("我的喔米:"+user.womi);
        }
        else{
            mywomi.setText(getString(R.string.unlogin));
        }
        friend = (Button) findViewById(R.id.btn_friend);
        world = (Button) findViewById(R.id.btn_world);
        friend.setOnClickListener(this);
        world.setOnClickListener(this);
        
        editFriend = (EditText)findViewById(R.id.edt_add_frient);
        findViewById(R.id.btn_add_frient).setOnClickListener(this);
        findViewById(R.id.txt_left).setOnClickListener(this);
        findViewById(R.id.txt_right).setOnClickListener(this);
        mSpinner = (Spinner) findViewById(R.id.rank_term);
        final String[] mItems = getResources().getStringArray(R.array.rank_term);
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this,R.layout.spinner_text_item,mItems){

            // Drop-down rows reuse the same layout as the closed spinner but hide its right-hand
            // image and divider line, so only the term text shows.
            @Override
            public View getDropDownView(int position, View convertView,
            		ViewGroup parent) {
            	if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityWomiRanks.this).inflate(R.layout.layout_rank_spinner_item, parent, false);
                }
            	TextView left = (TextView) convertView.findViewById(R.id.txt_spinner_left);
            	String str = mItems[position];
            	left.setText(str);
            	ImageView img = (ImageView) convertView.findViewById(R.id.img_spinner_right);
            	img.setVisibility(View.INVISIBLE);
            	convertView.findViewById(R.id.view_line).setVisibility(View.INVISIBLE);
            	return convertView;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityWomiRanks.this).inflate(R.layout.layout_rank_spinner_item, parent, false);
                }
                TextView left = (TextView) convertView.findViewById(R.id.txt_spinner_left);
            	String str = mItems[position];
            	left.setText(str);
                return convertView;
            }
        };
        mSpinner.setAdapter(_Adapter);
        mSpinner.setOnItemSelectedListener(this);
        getPullList().setOnClickListener(this);
        getPullList().getRefreshableView().setVerticalScrollBarEnabled(false);
        // Starts the first load in the friends tab, since selected begins at 0.
        getPullList().setRefreshing();
      
    }

    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_add_frient){
			String phone = editFriend.getText().toString();
			// An empty phone field only shows a toast, and no task is arranged.
			if(phone.isEmpty()){
				toast(getString(R.string.please_input_mobile));
			}
			else{
				hideSoftInput();
				AddFriendTask task = new AddFriendTask(phone);
				// This handle is a local variable, so the rank-list handle field is left untouched
				// and an add-friend request runs alongside any rank request. The task is also its
				// own callback.
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
		        handle.pullTrigger();
		        setInProgress(true,true);
			}
		}
		else if(v.getId() == R.id.btn_friend){
			// Tapping the tab that is already active is ignored. Otherwise the button colours swap
			// and page 1 of the friends ranking is requested directly.
			if (selected != 0) {
				friend.setTextColor(getResources().getColor(
						R.color.main_pink));
				world.setTextColor(getResources().getColor(
						R.color.main_gray));
				getPullList().setRefreshing(false);
				selected = 0;
				if (handle != null) {
					handle.cancel();
				}
				// Spinner positions start at 0 while term codes start at 1. For example, position
				// 1 becomes term 2.
				int pos = mSpinner.getSelectedItemPosition();
				GetWomiRankList task = new GetWomiRankList(1,pos+1);
				handle = getManager().arrange(task);
				handle.addCallback(this);
				handle.pullTrigger();
			}
		}
		else if(v.getId() == R.id.btn_world){
			// Mirrors the friend tab for the world ranking: page 1, with the term taken from the
			// spinner position plus one.
			if (selected != 1) {
				friend.setTextColor(getResources().getColor(
						R.color.main_gray));
				world.setTextColor(getResources().getColor(
						R.color.main_pink));
				getPullList().setRefreshing(false);
				selected = 1;
				if (handle != null) {
					handle.cancel();
				}
				int pos = mSpinner.getSelectedItemPosition();
				GetWorldRankList task = new GetWorldRankList(1,pos+1);
				handle = getManager().arrange(task);
				handle.addCallback(this);
				handle.pullTrigger();
			}
		}
		else if(v.getId() == R.id.txt_right){
			// 跳转
			 Intent intent = new Intent();  
             intent.setClass(this, ActivitySendApply.class);  
             startActivity(intent);  
		}
		else if(v.getId() == R.id.txt_left){
			finish();
		}
	}

    @Override
    public void onCallback(WowRsp result) {
    	super.onCallback(result);  	
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (handle != null) {
			handle.cancel();
		}
		if (selected == 0) {
			int pos = mSpinner.getSelectedItemPosition();
			// The shared type is set here before the request, so rows drawn afterwards use the new
			// term. Example: spinner position 1 sets type to 2, and rows then show "等级：" plus the
			// level.
			type = (pos + 1);
			GetWomiRankList task = new GetWomiRankList(getNextPage(),pos+1);
			handle = getManager().arrange(task);
			handle.addCallback(this);
			handle.pullTrigger();
		}
		else{
			int pos = mSpinner.getSelectedItemPosition();
			type = (pos + 1);
			GetWorldRankList task = new GetWorldRankList(getNextPage(),pos+1);
			handle = getManager().arrange(task);
			handle.addCallback(this);
			handle.pullTrigger();
		}
	}
    
	@Override
	protected void onDestroy() {
		if (handle != null) {
			handle.cancel();
		}
		adapter.destroy();
		super.onDestroy();
	}

	/**
	 * Changing the term restarts the pull-list refresh, and the adapter redraws its rows so they
	 * pick up the current type.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		getPullList().setRefreshing();		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Static so that it holds no implicit activity reference. It keeps the activity only as the
	 * context field, which row clicks cast back to open the user page.
	 */
	static class AdapterRankList extends ListAdapter<FriendItem> {

        private LayoutInflater inflater;
        private ImgFactory mFactory;
        Context context;
        
        AdapterRankList(ActivityWomiRanks ac) {
            inflater = ac.getLayoutInflater();
            mFactory = ImgFactory.create(ac.getApplication());
            context = ac;
        }

        public void destroy() {
        }

        @Override
        public View getView(int position, View view, ViewGroup root) {

            if (view == null) {
                view = inflater.inflate(R.layout.layout_womi_rank_item, null);
            }
            TextView txt = (TextView) view.findViewById(R.id.womi_rank_index);
            // Rank numbers come from list position, so row 0 shows "1". This assumes the list
            // holds the ranking in order.
            txt.setText(String.valueOf(position + 1));
            
            final FriendItem item = getItem(position);
            
            ImageView img = (ImageView) view
					.findViewById(R.id.womi_rank_avatar);
			// Resets the avatar to the default first, so a recycled row does not keep the previous
			// user's face while the new one loads or when face is null.
			img.setImageResource(R.drawable.icon_default_face);
			if (item.face != null) {
				mFactory.displayFace(img, item.face);
			}
			TextView txt1 = (TextView) view.findViewById(R.id.womi_rank_phone);
            txt1.setText(item.nickName);
            TextView txt2 = (TextView) view.findViewById(R.id.womi_rank_womi);
            txt2.setText(item.womi+"");
            txt2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.womilogo, 0);
            // Term 2 replaces the womi count and its logo with the user's level. Any other term
            // keeps the count and the womi logo.
            if(type==2){
            	txt2.setText("等级："+item.level);
            	txt2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // A new listener is attached on every bind, so a recycled row opens the uid of the
            // item it currently shows.
            view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((ActivityWomiRanks)context).ToInformationActivity(item.uid);					
				}
            	
            });
            return view;

        }
    }
	
	private class GetWomiRankList implements Task<WowRsp> {
		private int type;
		private int page;
		public GetWomiRankList(int page,int type) {
			this.type = type;
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp response = null;
			try {
				WowClient client = getClient();
				// Requests 8 entries per page. When the HTTP call throws, the error is reported
				// and the task returns null.
				response = client.getFriendCharts(page,8,type,indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return response;
		}

	}
	
	
	private class GetWorldRankList implements Task<WowRsp> {
		private int type;
		private int page;
		public GetWorldRankList(int page,int type) {
			this.type = type;
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp response = null;
			try {
				WowClient client = getClient();
				// Same paging as the friends task: 8 per page, with the spinner-derived term, sent
				// to the world ranking call.
				response = client.getAllRank(page, 8, type, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return response;
		}

	}

	/**
	 * Opens the user detail screen and passes the uid under the extra key "uid".
	 */
	public void ToInformationActivity(String uid) {		
		Intent intent = new Intent();  
		intent.setClass(this, ActivityAllUserInfo.class);
		intent.putExtra("uid", uid);
        startActivity(intent);		
	}
	private class AddFriendTask implements Task<WowRsp> , galvorix.magi.task.Callback<WowRsp> {

		private String phone;
		
		AddFriendTask(String mobile){
			phone = mobile;
		}
		
		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try{
				rsp = getClient().addFriend(phone);
			}
			catch(HttpTransException ex){
	    		indicator.report(ex, getExceptionCallback());
	    	}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			setInProgress(false,false);
			if(result != null){
				toast(result.info());
				if(result.status() == 0){
					editFriend.setText("");
					getPullList().setRefreshing();
				}
			}
		}
		
	}
    
}
