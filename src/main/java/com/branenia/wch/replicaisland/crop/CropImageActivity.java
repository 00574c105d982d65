/*
 * Decodes the picture on a worker, shows it, and on save writes it out on a second worker, with
 * both jobs run through the task manager. The handle field is non-null from arranging a job until
 * its callback runs. While it is set, onClick ignores rotate and save, and onDestroy cancels it so
 * no callback reaches a finished screen. The result starts as cancelled and is replaced with
 * RESULT_OK only when saving yields a Uri.
 */
package com.branenia.wch.replicaisland.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.branenia.wch.replicaisland.R;

import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.melneren.wow.ActivityBase;

/**
 * Crops the picture CropUtil passes ("type" FILE with a File "data", or URI with a Uri "data") to
 * its centred square, which the user may turn, then save or discard. The saved crop comes back as
 * the result's data Uri: a file Uri for FILE, a MediaStore Uri for URI, as CropUtil reads them.
 */
public class CropImageActivity extends ActivityBase implements View.OnClickListener {
	/** The longest side a picture is decoded at. */
	private static final int MaxSide = 1024;

	private ImageView image;
	/**
	 * The square crop on screen, replaced by each rotation; it stays null until a load succeeds,
	 * which keeps rotate and save inert.
	 */
	private Bitmap picture;
	/**
	 * Decides both how the source Uri is built and whether Save writes a cache file or a
	 * MediaStore entry.
	 */
	private boolean toFile;
	private TaskHandle handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		// Preset so that discard, back, a failed load or a failed save all report RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		image = (ImageView) findViewById(R.id.image);
		findViewById(R.id.rotate).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		// Any other type, including a missing one, makes the "data" extra be read as a Uri.
		toFile = "FILE".equals(getIntent().getStringExtra("type"));
		Uri source = toFile ? Uri.fromFile((File) getIntent().getSerializableExtra("data"))
				: (Uri) getIntent().getParcelableExtra("data");
		Load task = new Load(source);
		handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	private class Load implements Task<Bitmap>, Callback<Bitmap> {
		private Uri source;

		Load(Uri source) {
			this.source = source;
		}

		@Override
		public Bitmap perform(TaskIndicator indicator) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// This first pass reads only the size; decode opens a fresh stream on each call,
				// so the second pass starts from the beginning.
				decode(opts);
				// For example, 3264x2448 gives 3264 / 1024 = 3; anything under 2048 on its longer
				// side gives 1, which is full size.
				opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / MaxSide);
				opts.inJustDecodeBounds = false;
				Bitmap b = decode(opts);
				// decodeStream gives null for data it can't read, and onCallback then closes the
				// screen.
				if (b == null) {
					return null;
				}
				int side = Math.min(b.getWidth(), b.getHeight());
				// For example, 800x600 gives side 600, x offset (800 - 600) / 2 = 100 and y offset
				// 0.
				return Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		private Bitmap decode(BitmapFactory.Options opts) throws IOException {
			InputStream in = getContentResolver().openInputStream(source);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		}

		@Override
		public void onCallback(Bitmap bitmap) {
			// Cleared first so that rotate and save start working.
			handle = null;
			if (bitmap == null) {
				finish();
				return;
			}
			picture = bitmap;
			image.setImageBitmap(picture);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.discard) {
			// Discard works even while a job is pending; onDestroy then cancels that job.
			finish();
		} else if (picture != null && handle == null) {
			if (id == R.id.rotate) {
				Matrix m = new Matrix();
				m.postRotate(90);
				// Each tap turns the picture a further 90 degrees; because it is square, its size
				// never changes.
				picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), m, true);
				image.setImageBitmap(picture);
			} else if (id == R.id.save) {
				getDialog().setMessage(getString(R.string.savingImage));
				getDialog().show();
				Save task = new Save(picture);
				handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
			}
		}
	}

	private class Save implements Task<Uri>, Callback<Uri> {
		private Bitmap crop;

		Save(Bitmap crop) {
			this.crop = crop;
		}

		@Override
		public Uri perform(TaskIndicator indicator) {
			if (!toFile) {
				// insertImage returns the new entry's URL as a string, or null on failure, which
				// leaves the result cancelled.
				String url = MediaStore.Images.Media.insertImage(getContentResolver(), crop, null, null);
				return url == null ? null : Uri.parse(url);
			}
			try {
				// A new, uniquely named PNG in the cache directory on each save; PNG is lossless,
				// so the quality of 100 has no effect.
				File file = File.createTempFile("crop", ".png", getCacheDir());
				FileOutputStream out = new FileOutputStream(file);
				try {
					crop.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				return Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onCallback(Uri uri) {
			handle = null;
			getDialog().dismiss();
			if (uri != null) {
				setResult(RESULT_OK, new Intent().setData(uri));
			}
			// On a null Uri the screen still closes, with the preset cancelled result.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (handle != null) {
			// A job that has not started yet never runs, and a running one finishes but its result
			// is dropped.
			handle.cancel();
		}
		super.onDestroy();
	}
}
