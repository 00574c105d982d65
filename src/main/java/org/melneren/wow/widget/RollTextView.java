/*
 * Single-line red text strip that cycles through a list of strings every two seconds, sliding the
 * old line out and the new one in. setTexts starts a background task that sleeps two seconds and
 * publishes a rising counter. Each update on the UI thread builds a fresh TextView for the string
 * at that index, animates both views and swaps the new one in. finishTask cancels the task,
 * interrupting its sleep so the loop returns.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.melneren.wow.R;

public class RollTextView extends FrameLayout{

	private List<String> list = null;
	
	private Context context;
	
	private Animation out;
	private Animation in;
	
	private int padding;
	
	private TextView txt;
	
	public RollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setBackgroundColor(getResources().getColor(R.color.white));
		padding = getResources().getDimensionPixelSize(R.dimen.margin_small_size);
		LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		txt = new TextView(context);
		txt.setTextColor(Color.RED);
		txt.setPadding(padding, padding, padding, padding);
		txt.setTextSize(11);
		txt.setSingleLine(true);
		txt.setBackgroundColor(getResources().getColor(R.color.white));
		addView(txt, params);
		// Both animations are loaded once and reused for every swap.
		out = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
		in = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
	}
	
	public void setTexts(List<String> list){
		this.list = list;
		if (list != null && list.size() > 0){
			// setTexts may start the task only once, since an AsyncTask can be executed a single
			// time; the argument is not read because the delay is fixed in doInBackground.
			mTask.execute(2000);
		}
	}
	
	public void finishTask(){
		mTask.cancel(true);
	}
	
	private AsyncTask<Object, Integer, Double> mTask = new AsyncTask<Object, Integer, Double>(){

		// Next index to show; it runs past the end of the list and is wrapped by onProgressUpdate.
		private int count = 0;
		
		@Override
		protected Double doInBackground(Object... params) {
			while (true){
				try {
					Thread.sleep(2000);
					publishProgress(count++);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// stop looping once finishTask() has cancelled the task
					if (isCancelled()) {
						return null;
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Double result) {
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Past the last index, string 0 is shown and count becomes 1, so three strings appear
			// as 0, 1, 2, 0, 1 and so on.
			if (values[0] < list.size()){
				LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				TextView txt1 = new TextView(context);
				txt1.setTextColor(Color.RED);
				txt1.setPadding(padding, padding, padding, padding);
				txt1.setTextSize(11);
				txt1.setSingleLine(true);
				txt1.setBackgroundColor(getResources().getColor(R.color.white));
				addView(txt1, params);
				txt1.setText(list.get(values[0]));
				txt.startAnimation(out);
				txt1.startAnimation(in);
				// A view removed while its animation runs is still drawn until the animation ends,
				// so the old line still slides out; txt then points at the view the next swap
				// pushes out.
				removeView(txt);
				txt = txt1;
			} else {
				count = 1;
				LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				TextView txt1 = new TextView(context);
				txt1.setTextColor(Color.RED);
				txt1.setPadding(padding, padding, padding, padding);
				txt1.setTextSize(11);
				txt1.setSingleLine(true);
				txt1.setBackgroundColor(getResources().getColor(R.color.white));
				addView(txt1, params);
				txt1.setText(list.get(0));
				txt.startAnimation(out);
				txt1.startAnimation(in);
				removeView(txt);
				txt = txt1;
			}
		}
	};
	
}
