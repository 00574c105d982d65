/*
 * Backs a photo grid with one cell per PhotoItem plus a trailing add cell, so the count is the
 * list size plus one, or one when there is no list. Photo cells show the picture, a label for
 * status 0, and a delete icon whose visibility follows isShowPic. A click on the icon goes to the
 * adapter, which reads the position and item stored in the icon's tag and passes them to the
 * registered OnDeleteClick.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.utils.DataWithCode;

import java.util.List;

import org.melneren.wow.R;
import org.melneren.wow.client.PhotoItem;
import org.melneren.wow.toolbox.ImgFactory;

public class AdapterPhotoAlbum extends BaseAdapter implements View.OnClickListener {

	public static interface OnDeleteClick {
		void onDeleteClick(int position, PhotoItem item);
	}

	private List<PhotoItem> items;
	private LayoutInflater inflater;
	public boolean isShowPic = false;
	private OnDeleteClick listener;
	private ImgFactory factory;

	public AdapterPhotoAlbum(List<PhotoItem> items, Context context,
			ImgFactory factory) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.factory = factory;
	}

	public void setOnDeleteClick(OnDeleteClick listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items != null ? (items.size() + 1) : 1;
	}

	public void deleteItem(int pos) {
		// Positions at or past the list size, such as the add cell, are ignored.
		if (pos < items.size()) {
			items.remove(pos);
		}
	}

	@Override
	public Object getItem(int position) {
		return (items != null && position < items.size()) ? items
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep add cells, which change scale type and background, from being
		// recycled into photo cells that never reset those.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (items != null && position < items.size()) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgdel;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_photo_album,
					parent, false);
			imgdel = (ImageView) convertView.findViewById(R.id.img_delete);
			// The listener is attached once per inflated view, while the tag it reads is refreshed
			// on every bind.
			imgdel.setOnClickListener(this);
		} else {
			imgdel = (ImageView) convertView.findViewById(R.id.img_delete);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img_photo);
		TextView txt = (TextView) convertView
				.findViewById(R.id.img_without_review);
		// With a null list every position is the add cell.
		if (items != null && position < items.size()) {
			PhotoItem item = (PhotoItem) getItem(position);
			// The tag is rewritten on every bind, so a recycled icon reports its current position
			// and item.
			imgdel.setTag(DataWithCode.create(position, item));
			if (item.status == 0)
				txt.setVisibility(View.VISIBLE);
			else
				txt.setVisibility(View.GONE);

			img.setImageResource(R.drawable.img_photo_default);
			factory.display(img, item.picurl);

			if (isShowPic)
				imgdel.setVisibility(View.VISIBLE);
			else
				imgdel.setVisibility(View.GONE);
		} else {
			img.setImageResource(R.drawable.img_photo_add);
			img.setScaleType(ImageView.ScaleType.CENTER);
			txt.setVisibility(View.GONE);
			imgdel.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.textviewbored);
		}
		return convertView;
	}

	public void setShowPic(boolean isShowPic) {
		// The flag is only read in getView, so the icons change on each cell's next bind.
		this.isShowPic = isShowPic;
	}

	@Override
	public void onClick(View v) {
		// Without a registered listener, clicks are dropped.
		if (listener != null) {
			DataWithCode data = (DataWithCode) v.getTag();
			listener.onDeleteClick(data.code,
					data.tryToGet(PhotoItem.class));
		}
	}

}
