package org.melneren.wow.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.melneren.wow.R;

/**
 * Shows one row of the list at a time and scrolls to the next row every two seconds.
 */
public class RollListView extends LinearLayout {

	private List<String> list = null;
	
	private ListView lv;
	
	private MyAdapter adapter;
	
	public RollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new MyAdapter(context);
		lv = new ListView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(lv, params);
		lv.setAdapter(adapter);
	}
	
	public void setListData(List<String> list){
		this.list = list;
		if (list != null && list.size() > 0){
			adapter.setData(list);
			adapter.notifyDataSetChanged();
			// The view's height is set to the measured height of the first row, so only one row
			// fits. This needs layout params to be present already.
			View listItem = adapter.getView(0, null, lv);
			listItem.measure(0, 0);
			int height = listItem.getMeasuredHeight();
			ViewGroup.LayoutParams params = RollListView.this.getLayoutParams();
			params.height = height;
			RollListView.this.setLayoutParams(params);
			// An AsyncTask can be executed only once, so later data rolls on the running task. It
			// runs on the thread pool, as its loop never ends and would hold the serial executor
			// that other tasks wait on. The argument is ignored because the delay is fixed in
			// doInBackground.
			if (mTask.getStatus() == AsyncTask.Status.PENDING)
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2000);
		}
	}
	
	
	private class MyAdapter extends ListAdapter<String>{
		
		private Context context;
		
		public MyAdapter(Context context){
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_search_history_item, parent, false);
			}
			convertView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
			TextView txt = (TextView) convertView.findViewById(R.id.txt_history);
			txt.setText(data.get(position));
			txt.setTextColor(getResources().getColor(R.color.red));
			return convertView;
		}
	}
	
	private AsyncTask<Object, Integer, Double> mTask = new AsyncTask<Object, Integer, Double>(){

		private int count = 0;
		
		@Override
		protected Double doInBackground(Object... params) {
			// Runs for as long as the process lives. An interrupt is logged and the loop
			// continues.
			while (true){
				try {
					Thread.sleep(2000);
					publishProgress(count++);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Double result) {
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Past the last index it shows row 0 and sets count to 1. With 3 rows the order is 0,
			// 1, 2, 0, 1, 2 and so on.
			// Only one row is laid out, so the row is selected by position, not looked up as a child.
			if (values[0] < list.size()){
				lv.setSelection(values[0]);
			} else {
				count = 1;
				lv.setSelection(0);
			}
		}
	};
	
}
