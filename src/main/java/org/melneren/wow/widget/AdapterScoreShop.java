/*
 * Shows ScoreItem entries as a picture plus a name, inflating a new row on every getView call. The
 * last position shows an "add" image instead of a logo when the adapter was built with type 0. For
 * every other position, and for any type other than 0, the logo is loaded through the shared
 * ImgFactory.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterScoreShop extends BaseAdapter{
	private List<ScoreItem> items;
	private Context context;
	private ImgFactory factory;
	private int type;
	public AdapterScoreShop(List<ScoreItem> items, Context context,ImgFactory factory,int type) {
		this.items = items;
		this.context = context;
		this.factory = factory;
		this.type = type;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so no row is requested.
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
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on each call and convertView is ignored, so no state carries over
		// between rows.
		View convertview = LayoutInflater.from(context).inflate(R.layout.adapter_score_shop, parent,false);
		ImageView img = (ImageView)convertview.findViewById(R.id.img_photo);
		ScoreItem item = (ScoreItem)getItem(position);
		// Only the last index, with type 0, gets the add drawable scaled FIT_CENTER, and no logo
		// is loaded for it. Its name is still taken from that item below.
		if(position == items.size()-1){
			if(type == 0){
				img.setImageResource(R.drawable.img_photo_add);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}else{
				img.setImageResource(R.drawable.img_photo_default);
				factory.display(img, item.logo);
			}
		}else{
			img.setImageResource(R.drawable.img_photo_default);
			factory.display(img, item.logo);
		}
		TextView desc = (TextView)convertview.findViewById(R.id.txt_picname);
		desc.setText(item.name);
		return convertview;
	}

}
