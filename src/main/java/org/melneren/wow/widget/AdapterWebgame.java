/*
 * Lists GameItem entries and keeps their installed state in step with package installs and
 * removals. The constructor registers a receiver on the application context for package added and
 * removed broadcasts. setData indexes type-1 items by package name, and the receiver updates the
 * matching item's installed field and refreshes the list. destory unregisters the receiver.
 * getView inflates a fresh row with logo, name, size and a random play count.
 */
package org.melneren.wow.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.GameItem;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterWebgame extends BaseAdapter{
	private List<GameItem> items;
	private Context context;
	private ImgFactory factory;
	private BroadcastReceiver receiver;
	/**
	 * Maps package name to type-1 item for the receiver. Entries are only added, so items from
	 * earlier setData calls stay in the map.
	 */
	private HashMap<String, GameItem> gameApp;
	
	public AdapterWebgame(List<GameItem> items, ActivityBase context) {
		this.items = items;
		this.context = context.getApplicationContext();
		factory = ImgFactory.create(context.getApplicationContext());
		
		gameApp = new HashMap<String, GameItem>();
		
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// For package broadcasts the URI's scheme-specific part is the package name.
				// Packages not in the map are ignored.
				String packagename = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
				GameItem item = gameApp.get(packagename);
				if(item != null){
					// PACKAGE_ADDED sets installed to 1, and any other matched action (here
					// PACKAGE_REMOVED) sets it to -1.
					if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
						item.installed = 1;
					}else{
						item.installed = -1;
					}
					notifyDataSetChanged();
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED); 
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		
		// The receiver is registered on the application context, so it stays registered until
		// destory is called.
		this.context.registerReceiver(receiver, filter);
	}

	/**
	 * The list is replaced without a notify, so the caller must call notifyDataSetChanged. Only
	 * type-1 items join the install map.
	 */
	public void setData(List<GameItem> items){
		this.items = items;
		if(items != null){
			for(GameItem item : items){
				if(item.type == 1){
					gameApp.put(item.packageName, item);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position):null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void destory(){
		context.unregisterReceiver(receiver);
		receiver = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_webgame, parent,false);
		ImageView gameimage = (ImageView)view.findViewById(R.id.gameimage);
		TextView  gamename = (TextView)view.findViewById(R.id.gamename);
		TextView  gamesize = (TextView)view.findViewById(R.id.gamesize);
		TextView nums = (TextView)view.findViewById(R.id.nums);
		
		GameItem item = (GameItem)getItem(position);
		gameimage.setImageResource(R.drawable.icon_default_game_new);
		factory.display(gameimage, item.logo);
		
		gamename.setText(item.name);
		// For type other than 2, a positive size shows as a bare number (12.5 shows "12.5"), and a
		// size of exactly 0 shows "0.0MB" via the next branch. Type 2 and negative sizes leave the
		// size hidden.
		if(item.size > 0.0f && item.type != 2){
			gamesize.setVisibility(View.VISIBLE);
			gamesize.setText(item.size+"");
		}else gamesize.setVisibility(View.GONE);
		if(item.type != 2 && item.size == 0.0f){
			gamesize.setVisibility(View.VISIBLE);
			gamesize.setText(item.size+"MB");
		}
		// The seed is the current time, and the count lands in 600..1199. Rows bound within the
		// same millisecond get the same number.
		Random random = new Random(System.currentTimeMillis());
		int playnum = random.nextInt(600);
		playnum = playnum + 600;
		nums.setText(playnum+"玩过");	
		return view;
	}
	
	
}
