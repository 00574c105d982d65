/*
 * Shows a dialog that offers the gallery or the camera and passes the choice to a CropUtil. It
 * then shrinks the Bitmap that CropUtil builds from the chained activity results to a 200 by 200
 * thumbnail. Closing the dialog without choosing an item finishes the host Activity.
 */
package com.branenia.wch.replicaisland.crop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.branenia.wch.replicaisland.R;

public class SelectAvatar {
	/**
	 * Stays true until an item is clicked, so the dismiss listener finishes the Activity only when
	 * the dialog closed without a choice.
	 */
	private boolean ifFinish = true;

	private Context mContext;

	private CropUtil cropUtil;

	public SelectAvatar(Context context) {
		mContext = context;
		cropUtil = new CropUtil(context);
	}

	public static final int CHOOSE_IMAGE_GALLARY = 1;

	public static final int CHOOSE_IMAGE_PHOTO = 2;

	public void SelectDialog() {
		String[] items = new String[] {
				mContext.getString(R.string.photos),
				mContext.getString(R.string.camera), };
		String title = mContext.getString(R.string.select_photo_source);
		Dialog dialog = new AlertDialog.Builder(mContext).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ifFinish = false;
						// which is the index in items: 0 = photos, 1 = camera
						switch (which) {
						case 0:
							cropUtil.onPickFromGalleryChosen();
							break;
						case 1:
							cropUtil.onTakePhotoChosen();
							break;
						default:
							break;
						}
					}
				}).create();
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (ifFinish) {
					((Activity) mContext).finish();
				}
			}
		});
	}

	public static final int PHOTO_PICKED_WITH_DATA = 3;
	
	public static final int AVATAR = 1;
	
	public static final int FULL_PHOTO = 2;
	
	public Bitmap ActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap PhotoBitmap = cropUtil.onActivityResult(requestCode, resultCode, data);
		if (PhotoBitmap != null) {
			// extractThumbnail scales the image and crops its centre to exactly 200 by 200, so a
			// 400 by 300 photo is scaled to about 267 by 200 and its middle 200 by 200 is kept.
			PhotoBitmap =ThumbnailUtils.extractThumbnail(PhotoBitmap, 200, 200);  
		}
		return PhotoBitmap;
	}

}
