/*
 * Lists codes held in DataWithCode entries. Each row shows a label numbered from 1 and a QR bitmap
 * drawn from the entry's data text. setflag switches rows to a text-only form, with no bitmap
 * generated and the right arrow hidden. Rows are recycled through a ViewHolder stored as the
 * view's tag, as the ListAdapter base supplies items via getItem.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.utils.DataWithCode;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.toolbox.Tools;

public class AdapterUnuseQrcodeList extends ListAdapter<DataWithCode> {
	private Context   mContext;
	private ImgFactory factory;
	/**
	 * When true, getView skips QR generation and hides the arrow. It takes effect on rows bound
	 * after setflag is called.
	 */
	private boolean flag = false;
	private WowClient client;

	public AdapterUnuseQrcodeList(ActivityBase context) {
		mContext = context.getApplicationContext();
		factory = ImgFactory.create(context.getApplicationContext());
        client = context.getClient();
	}
	
	public void destroy(){
		
	}
	
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.layout_qrcode_list_item,  parent, false);		
	}
	public void setflag(boolean value){
		flag = value;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		DataWithCode qid = getItem(position);
		// The same data string is both the shown code and the QR content.
		String qrcode = qid.data.toString();
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = createView(mContext, parent);

			viewHolder.pic = (ImageView)convertView.findViewById(R.id.img_discount_code);
			viewHolder.name = (TextView)convertView.findViewById(R.id.txt_code);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Positions are zero-based, so the label adds one: position 0 with code "A1" shows
		// "券号1:A1".
		String qr = "券号"+(position+1)+":"+qrcode;
		viewHolder.name.setText(qr);
		if(!flag){
			// A bitmap is generated on every bind, with its size taken from the tv_minwidth
			// dimension in pixels.
			Bitmap bit = Tools.createQRCode(qrcode,mContext.getResources().getDimensionPixelSize(R.dimen.tv_minwidth));
			viewHolder.pic.setImageBitmap(bit);
		}
		if(flag){
			// The arrow is only ever hidden here and never made visible again, so a recycled row
			// keeps it hidden.
			convertView.findViewById(R.id.img_rightarrow).setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	public static class ViewHolder {
		public ImageView pic;
		public TextView name;
	}
	
	
}
