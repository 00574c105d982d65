/*
 * Runs a two-step image flow for an Activity: it opens either the gallery picker or the camera,
 * then CropImageActivity on that result, and finally decodes the cropped image into a Bitmap. The
 * host Activity must pass each of its onActivityResult calls to onActivityResult here, because the
 * request codes chain: 2 leads to 3 for the gallery, and 0 leads to 1 for the camera. The camera
 * writes to one fixed temp file under external storage, and the crop step is launched on that
 * file. The context must be an Activity, because every launch casts it to one.
 */
package com.branenia.wch.replicaisland.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropUtil {
	/**
	 * Request code for image from camera
	 */
	public static final int REQUEST_CODE_CAMERA_WITH_DATA = 0;
	/**
	 * Request code for crop image from camera
	 */
	public static final int REQUEST_CODE_CROP_CAMERA_WITH_DATA = 1;
	/**
	 * Request code for crop image from gallery
	 */
	public static final int REQUEST_CODE_CROP_PHOTO_PICKED_WITH_DATA = 3;
	/**
	 * Request code for image from gallery
	 */
	public static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 2;

	/**
	 * Avatar image constant
	 */
	public static final int AVATAR = 1;

	/**
	 * Full image constant
	 */
	public static final int FULL_PHOTO = 2;

	/**
	 * Application Context
	 */
	private Context mContext;

	/**
	 * A specific dir for taking Photo
	 */
	private File mCurrentPhotoDir = new File(Environment
			.getExternalStorageDirectory(), "yzdd/temp");
	/**
	 * A temp file to save the taken photo
	 */
	private File mCurrentPhotoFile = new File(mCurrentPhotoDir, "avatar.png");
	/**
	 * A bitmap for UI to display
	 */
	private Bitmap mPhoto = null;

	/**
	 * The context is stored without a check, but each launch casts it to Activity, so a
	 * non-Activity context throws ClassCastException at the first launch.
	 */
	public CropUtil(Context context) {
		mContext = context;
	}

	/**
	 * get a intent for picking photo
	 */
	private Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		return intent;
	}

	/**
	 * Get a intent for taking photo
	 * 
	 * @param output
	 *            Save taken photo temporarily
	 */
	private Intent getTakePickIntent(File output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// With EXTRA_OUTPUT the camera app saves the full picture to this file rather than
		// returning it in the result intent, which is why the camera result branch crops
		// mCurrentPhotoFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		return intent;
	}

	/**
	 * Get a intent for cropping Bitmap
	 * 
	 * @param photoUri
	 */
	private Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent(mContext, CropImageActivity.class);
		intent.setType("image/*");
		// The type extra is URI here and FILE in the File overload, so the two kinds of data extra
		// can be told apart.
		intent.putExtra("type", "URI");
		intent.putExtra("data", photoUri);
		intent.putExtra("return-data", true);

		return intent;
	}

	private Intent getCropImageIntent(File file) {
		Intent intent = new Intent(mContext, CropImageActivity.class);
		intent.setType("image/*");
		intent.putExtra("type", "FILE");
		intent.putExtra("data", file);
		intent.putExtra("return-data", true);

		return intent;
	}

	public void onPickFromGalleryChosen() {
		// from local gallery
		Intent intent = getPhotoPickIntent();
		((Activity) mContext).startActivityForResult(intent,
				REQUEST_CODE_PHOTO_PICKED_WITH_DATA);
	}

	public void onTakePhotoChosen() {
		try {

			// Launch camera to take photo
			if (!mCurrentPhotoDir.exists()) {
				mCurrentPhotoDir.mkdirs();
			}
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			((Activity) mContext).startActivityForResult(intent,
					REQUEST_CODE_CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext,
					"photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The quoted IMG is literal text, so the result is IMG, an underscore, eight date digits,
	 * another underscore and six time digits.
	 */
	public String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date);
	}

	/**
	 * Crop Bitmap stored in a file
	 * 
	 * @param f
	 */
	private void doCropPhoto(File f) {
		try {
			Intent intent = getCropImageIntent(f);
			((Activity) mContext).startActivityForResult(intent,
					REQUEST_CODE_CROP_CAMERA_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(mContext,
					"photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Crop Bitmap stored in uri
	 * 
	 * @param photoUri
	 */
	private void doCropPhoto(Uri photoUri) {

		try {
			Intent intent = getCropImageIntent(photoUri);
			((Activity) mContext).startActivityForResult(intent,
					REQUEST_CODE_CROP_PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext,
					"photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}

	public Bitmap onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CAMERA_WITH_DATA:
			if (resultCode != Activity.RESULT_OK)
				return null;

			// mPhoto is cleared so that this call returns null while the crop activity is still
			// running; the gallery branch does the same.
			mPhoto = null;
			doCropPhoto(mCurrentPhotoFile);
			break;
		case REQUEST_CODE_CROP_CAMERA_WITH_DATA:
			if (resultCode != Activity.RESULT_OK || data == null)
				return null;

			InputStream is = null;
			// The crop result's Uri is opened through the ContentResolver and decoded, and the
			// stream is closed in finally even when decoding fails.
			Uri tempPhotoUri = data.getData();
			try {
				is = mContext.getContentResolver().openInputStream(tempPhotoUri);
				if (is != null) {
					mPhoto = BitmapFactory.decodeStream(is);

				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
						// This runs only if the stream was opened, and it treats the Uri's encoded
						// path as a plain file path when deleting.
						File f = new File(tempPhotoUri.getEncodedPath());
						f.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case REQUEST_CODE_PHOTO_PICKED_WITH_DATA:
			if (resultCode != Activity.RESULT_OK || data == null)
				return null;

			Uri originalUri = data.getData();

			mPhoto = null;
			doCropPhoto(originalUri);
			break;
		case REQUEST_CODE_CROP_PHOTO_PICKED_WITH_DATA:
			if (resultCode != Activity.RESULT_OK || data == null)
				return null;
			Uri innerOriginalUri = data.getData();
			// Reads the file path that the media store holds in the DATA column for the cropped
			// Uri, decodes the image from that path, and then deletes the media-store row whose
			// DATA matches the path, so the entry is removed once it has been read.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			System.out.println(mContext + "  " + innerOriginalUri + "  " + filePathColumn);
			if (innerOriginalUri != null) {
				Cursor cursor = mContext.getContentResolver().query( innerOriginalUri,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex); // 图片在的路径
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(picturePath);
					mPhoto = BitmapFactory
							.decodeStream(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				mContext.getContentResolver().delete(innerOriginalUri,
						MediaStore.Images.Media.DATA + "=?",
						new String[] { picturePath });
				cursor.close();
			}
			break;
		default:
			break;
		}
		// Returns null for the launch steps 0 and 2, and after a crop step returns the decoded
		// Bitmap, which decodeStream leaves null when the data can't be decoded.
		return mPhoto;
	}
}
