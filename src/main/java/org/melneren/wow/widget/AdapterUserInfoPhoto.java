/*
 * Fills a grid from a PhotoItem list. Each cell inflates the album cell layout, and its picurl
 * goes to ImgFactory, which fills the ImageView later.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.client.PhotoItem;
import org.melneren.wow.toolbox.ImgFactory;

/**
 * Read-only photo grid of another user: one cell per photo, in list order, without the add cell,
 * the delete icon or the review label of AdapterPhotoAlbum.
 */
public class AdapterUserInfoPhoto extends BaseAdapter {
	private List<PhotoItem> items;
	private LayoutInflater inflater;
	private ImgFactory factory;

	public AdapterUserInfoPhoto(List<PhotoItem> items, Context context,
			ImgFactory factory) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.factory = factory;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_photo_album,
					parent, false);
			// Hidden only when a cell is inflated; recycled cells keep these views hidden.
			convertView.findViewById(R.id.img_delete).setVisibility(View.GONE);
			convertView.findViewById(R.id.img_without_review).setVisibility(View.GONE);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img_photo);
		// Resets a recycled cell so it does not show the previous photo while this one loads; an
		// empty picurl leaves this default shown.
		img.setImageResource(R.drawable.img_photo_default);
		factory.display(img, items.get(position).picurl);
		return convertView;
	}
}
