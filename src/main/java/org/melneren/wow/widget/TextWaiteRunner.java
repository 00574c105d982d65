/*
 * Animates trailing dots on a TextView by reposting itself every 300 ms while the view is
 * disabled. stopWaiting restores the text saved at the start and re-enables the view.
 */
package org.melneren.wow.widget;

import android.widget.TextView;

/**
 * 在TextView后面添加省略号的动画效果
 */
public class TextWaiteRunner implements Runnable {

	private TextView txt;
	private String hold = null;
	private String string;
	private byte count;

	public TextWaiteRunner(TextView txt) {
		this.txt = txt;
	}

	public TextView getTextView() {
		return txt;
	}

	public void stopWaiting() {
		if (hold != null) {
			txt.setText(hold);
			hold = null;
		}
		txt.removeCallbacks(this);
		txt.setEnabled(true);
	}

	public void setWaiting(String show) {
		txt.removeCallbacks(this);
		txt.setEnabled(false);
		if (hold == null) hold = txt.getText().toString();// 保留原文，清理时将复原
		if (show == null) {
			string = String.format("%s...", hold);
		} else {
			txt.setText(show);
			string = String.format("%s...", show);
		}
		// count is how many of the three dots are cut: 2, 1, 0, then back to 2, so "x." then "x.."
		// then "x..." in turn.
		count = 2;
		txt.postDelayed(this, 300);
	}

	@Override
	public void run() {
		txt.setText(string.substring(0, string.length() - count));
		if (count > 0) {
			count--;
		} else {
			count = 2;
		}
		txt.postDelayed(this, 300);
	}

}
