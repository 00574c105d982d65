/*
 * Draws the letters A to Z in equal-height cells down the view and turns a touch's y position into
 * a cell index. The index last reported is kept in touched, so a drag calls the listener only when
 * it crosses into another cell. Lifting or cancelling the touch resets it to -1, so the next press
 * reports its letter even when it is the same one.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A to Z side index. Touching or dragging along it reports the letter under the finger, once
 * per change.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int touched = -1;

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			// Centres each letter across the width and puts its baseline half a text size below
			// the middle of its cell: with a height of 520 and a text size of 24, each cell is 20
			// tall and A's baseline is at (20 + 24) / 2 = 22.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touched = -1;
			return true;
		}
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Clamps touches dragged past either end: a y equal to the height gives 26, which becomes
		// 25, the Z.
		index = Math.max(0, Math.min(index, LETTERS.length - 1));
		if (index != touched) {
			touched = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		return true;
	}
}
