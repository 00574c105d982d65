/*
 * Stand-in for com.ant.liao.GifView (a GIF view library, not served): shows the image resource it is given,
 * animated when the platform decodes it as a GIF movie, else its first frame as a bitmap, scaled to the
 * show dimension when one is set.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds either a decoded Movie or a fallback bitmap and measures to the show dimension, or else
 * the image size, plus padding. While a movie is set, each draw asks for another frame and loops
 * playback, taking 1000 ms as the length when the movie reports none.
 */
public class GifView extends View {
	private Movie movie;
	private Bitmap frame;
	private long movieStart;
	private int showWidth;
	private int showHeight;

	public GifView(Context context) {
		super(context);
	}

	public void setGifImage(int resId) {
		InputStream in = getResources().openRawResource(resId);
		try {
			movie = Movie.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (movie != null && movie.width() > 0) {
			frame = null;
		} else {
			movie = null;
			frame = BitmapFactory.decodeResource(getResources(), resId);
		}
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	public void setShowDimension(int width, int height) {
		showWidth = width;
		showHeight = height;
		requestLayout();
		invalidate();
	}

	private int imageWidth() {
		return movie != null ? movie.width() : frame != null ? frame.getWidth() : 0;
	}

	private int imageHeight() {
		return movie != null ? movie.height() : frame != null ? frame.getHeight() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = showWidth > 0 ? showWidth : imageWidth();
		int height = showHeight > 0 ? showHeight : imageHeight();
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = imageWidth();
		int height = imageHeight();
		if (width == 0 || height == 0) {
			return;
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		if (showWidth > 0 && showHeight > 0) {
			canvas.scale((float) showWidth / width, (float) showHeight / height);
		}
		if (movie != null) {
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			int duration = movie.duration() > 0 ? movie.duration() : 1000;
			movie.setTime((int) ((now - movieStart) % duration));
			movie.draw(canvas, 0, 0);
			postInvalidateOnAnimation();
		} else {
			canvas.drawBitmap(frame, 0, 0, null);
		}
		canvas.restore();
	}
}
