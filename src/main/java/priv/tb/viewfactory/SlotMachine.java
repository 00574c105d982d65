/*
 * Shows a row of three cyclic image wheels that spin at random and then stop either all on one
 * image or on a mix. setImages supplies the drawable ids and resets a per-image soft-reference
 * bitmap cache that each wheel's adapter fills lazily with copies scaled to the current item size;
 * measuring and layout compute that size, and a layout change empties the cache so images are
 * rescaled. slot() starts the spin, and stop() picks target images and stores the result in a
 * shared scroll listener that reports it once all wheels have stopped.
 */
package priv.tb.viewfactory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import priv.tb.viewfactory.wheel.OnWheelScrollListener;
import priv.tb.viewfactory.wheel.WheelView;
import priv.tb.viewfactory.wheel.adapters.AbstractWheelAdapter;

public class SlotMachine extends LinearLayout {

	/**
	 * One instance listens to all wheels: it counts wheels currently scrolling and calls the stop
	 * listener when the count returns to zero, passing the values stop() stored and then clearing
	 * stopData.
	 */
	private static final class ScrollListener implements OnWheelScrollListener {
		private Object stopData;
		private boolean identical;
		private int scrollingCount = 0;
		private OnScrollStopListener stopListener;

		@Override
		public final void onScrollingFinished(WheelView wheel) {
			System.out.println("end scroll:" + wheel.getId());
			this.scrollingCount--;
			if (this.scrollingCount == 0 && this.stopListener != null) {
				this.stopListener.onStop(this.identical, this.stopData);
				this.stopData = null;
			}
		}

		@Override
		public final void onScrollingStarted(WheelView wheel) {
			System.out.println("start scroll:" + wheel.getId());
			this.scrollingCount++;
		}
	}

	private final class SlotAdapter extends AbstractWheelAdapter {
		private SlotMachine slotMachine;

		SlotAdapter() {
			this.slotMachine = SlotMachine.this;
		}

		@Override
		public final View getItem(int index, View convertView, ViewGroup parent) {
			ImageView view;
			if (convertView != null) {
				view = (ImageView) convertView;
			} else {
				view = new ImageView(this.slotMachine.getContext());
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			view.setLayoutParams(this.slotMachine.itemLayoutParams);
			Bitmap bmp = this.slotMachine.bitmapCache.get(index).get();
			if (bmp == null) {
				Bitmap source = BitmapFactory.decodeResource(
						this.slotMachine.getResources(),
						this.slotMachine.imageIds[index]);
				// Scales to the item height first, then clamps by width if needed; e.g. a 200x100
				// source with an 80x80 limit gives width 160, which is clamped to 80 with factor
				// 0.4, so the result is 80x40.
				float f = SlotMachine.this.maxItemHeight / (float) source.getHeight();
				float newWidth = f * source.getWidth();
				if (newWidth > SlotMachine.this.maxItemWidth) {
					newWidth = SlotMachine.this.maxItemWidth;
					f = newWidth / source.getWidth();
					bmp = Bitmap.createScaledBitmap(source, (int) newWidth,
							(int) (f * source.getHeight()), true);
				} else {
					bmp = Bitmap.createScaledBitmap(source, (int) newWidth,
							SlotMachine.this.maxItemHeight, true);
				}
				// The unscaled source is recycled only when scaling produced a new bitmap, so the
				// cached bitmap is never the recycled one.
				if (bmp != source) {
					source.recycle();
				}
				this.slotMachine.bitmapCache.set(index,
						new SoftReference<Bitmap>(bmp));
			}
			view.setImageBitmap(bmp);
			return view;
		}

		@Override
		public final int getItemsCount() {
			return this.slotMachine.imageIds.length;
		}
	}

	public static interface OnScrollStopListener {
		void onStop(boolean identical, Object data);
	}

	private SlotWheel[] wheels;
	private ScrollListener scrollListener;
	private LinearLayout.LayoutParams itemLayoutParams;
	private int[] imageIds;
	private int maxItemHeight = 80;
	private int maxItemWidth = 80;
	private List<SoftReference<Bitmap>> bitmapCache;

	public SlotMachine(Context context) {
		super(context);
		init(context);
	}

	public SlotMachine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Decodes bounds only and returns the tallest image height when scaled to the given width;
	 * e.g. width 100 and a 200x300 image give 150.
	 */
	private int getHeightForWidth(int width) {
		Resources res = getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int total = 0;
		for (int i = 0; i < this.imageIds.length; i++) {
			BitmapFactory.decodeResource(res, this.imageIds[i], options);
			int aH = (width * options.outHeight) / options.outWidth;
			total = Math.max(total, aH);
		}
		return total;
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		this.imageIds = new int[0];
		this.bitmapCache = new ArrayList<SoftReference<Bitmap>>(0);
		this.itemLayoutParams = new LayoutParams(-1, this.maxItemHeight);
		// Three equal-weight wheels; each id is its index, which the scroll listener prints.
		this.wheels = new SlotWheel[3];
		this.scrollListener = new ScrollListener();
		for (int i = 0; i < this.wheels.length; i++) {
			this.wheels[i] = new SlotWheel(context);
			this.wheels[i].setId(i);
			this.wheels[i].addScrollingListener(this.scrollListener);
			this.wheels[i].setViewAdapter(new SlotAdapter());
			this.wheels[i].setVisibleItems(2);
			this.wheels[i].setCyclic(true);
			this.wheels[i].setEnabled(false);
			LayoutParams params = new LayoutParams(0, -1);
			params.weight = 1.0f;
			addView(this.wheels[i], params);
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// A size change makes cached bitmaps the wrong scale, so all soft references are cleared
		// and item limits recomputed before children are laid out.
		if (changed) {
			for (int i = 0; i < this.bitmapCache.size(); i++) {
				SoftReference<Bitmap> ref = this.bitmapCache.get(i);
				ref.get();
				ref.clear();
			}
			this.maxItemHeight = this.wheels[0].getDesiredItemHeight(getHeight());
			this.maxItemWidth = this.wheels[0]
					.getDesiredItemWidth(getWidth() / this.wheels.length);
			this.itemLayoutParams.height = this.maxItemHeight;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		float density = getResources().getDisplayMetrics().density;
		int height;
		// Without an exact height, the item width comes from the width spec (an equal share when
		// exact, the smaller of 80dp and the share when at most, 80dp when unspecified) and the
		// height is the tallest image at that width, capped when the height spec is at most. With
		// density 2, 80dp rounds to 160px.
		if (hMode != MeasureSpec.EXACTLY) {
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
			int wSize = MeasureSpec.getSize(widthMeasureSpec);
			int itemWidth;
			if (wMode == MeasureSpec.EXACTLY) {
				itemWidth = wSize / this.wheels.length;
			} else if (wMode == MeasureSpec.AT_MOST) {
				itemWidth = Math.min((int) (80 * density + 0.5f), wSize
						/ this.wheels.length);
			} else {
				itemWidth = (int) (density * 80 + 0.5f);
			}
			int iWidth = this.wheels[0].getDesiredItemWidth(itemWidth);
			if (hMode == MeasureSpec.UNSPECIFIED) {
				height = getHeightForWidth(iWidth);
			} else {
				height = Math.min(this.wheels[0].getDesiredItemHeight(hSize),
						getHeightForWidth(iWidth));
			}
		} else {
			height = this.wheels[0].getDesiredItemHeight(hSize);
		}
		// Only the item height is changed here; the original specs still go to the superclass
		// measure.
		this.itemLayoutParams.height = height;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			invalidate();
		}
	}

	/**
	 * Resetting the cache to one empty reference per id keeps its indexes aligned with imageIds
	 * for the adapters.
	 */
	public void setImages(int[] imageIds) {
		this.imageIds = imageIds;
		this.bitmapCache = new ArrayList<SoftReference<Bitmap>>(
				imageIds.length);
		for (int i = 0; i < imageIds.length; i++) {
			this.bitmapCache.add(new SoftReference<Bitmap>(null));
		}
		invalidate();
	}

	public void setOnScrollStopListener(OnScrollStopListener listener) {
		this.scrollListener.stopListener = listener;
	}

	public void slot() {
		if (this.imageIds != null) {
			Random r = new Random(System.currentTimeMillis());
			for (int i = 0; i < this.wheels.length; i++) {
				boolean x = r.nextBoolean();
				if (x) {
					// Each wheel spins a random direction with a magnitude in the range 0.5 to 1.
					this.wheels[i].spin(-1 + 0.5f * r.nextFloat());
				} else {
					this.wheels[i].spin(1 - 0.5f * r.nextFloat());
				}
			}
		}
	}

	/**
	 * Stores the result for the scroll listener before the wheels start moving, so it is in place
	 * when the last one finishes.
	 */
	public void stop(boolean identical, Object stopData, int totalTime) {
		if (this.imageIds != null) {
			this.scrollListener.identical = identical;
			this.scrollListener.stopData = stopData;
			Random r = new Random(System.currentTimeMillis());
			// For a mixed result, index tracks the image shared by all wheels before the last; if
			// they all match, the last wheel is moved one image on. E.g. with three wheels on 2, 2
			// and a draw of 2, the last wheel targets 3 modulo the image count.
			if (identical == false) {
				int random = r.nextInt(this.imageIds.length);
				this.wheels[0].scrollToItem(random, totalTime);
				int index = random;
				for (int i = 1; i < this.wheels.length - 1; i++) {
					random = r.nextInt(this.imageIds.length);
					this.wheels[i].scrollToItem(random, totalTime);
					// -1 marks that the wheels already differ
					if ((index >= 0) && (random != index)) {
						index = -1;
					}
				}
				int i = r.nextInt(this.imageIds.length);
				if (i == index) {
					i = (i + 1) % this.imageIds.length;
				}
				this.wheels[(this.wheels.length - 1)].scrollToItem(i, totalTime);
			} else {
				int i = r.nextInt(this.imageIds.length);
				for (int j = 0; j < this.wheels.length; j++) {
					this.wheels[j].scrollToItem(i, totalTime);
				}
			}
		}
	}
}
