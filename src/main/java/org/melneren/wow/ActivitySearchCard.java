/*
 * Card search screen built on a paged pull list of CardTipItem entries, with a suggestion fragment
 * layered over it. While the search box is empty, the paged list is visible. Once text is entered,
 * the list is hidden and the tips fragment shows suggestions for that text. The list pages through
 * TaskTips requests, guarded by the handle field so that only one request is in flight at a time.
 * The activity itself is the request callback, and it clears that guard before passing the
 * response to the base list class. Tapping a row opens the card shop details for its sid.
 */
package org.melneren.wow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.CardTipItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ListAdapter;

public class ActivitySearchCard extends ActivityPullList<CardTipItem> implements
		View.OnClickListener, TextView.OnEditorActionListener, TextWatcher,
		AdapterView.OnItemClickListener {
	private FragmentSearchCardTips tips;
	private MyAdapter adapter;
	private View btnClear;
	private EditText mEditSearch;
	private TaskHandle handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_search);

		ViewGroup bar = (ViewGroup) findViewById(R.id.title_bar);
		bar.removeView(findViewById(R.id.txt_center));
		bar.removeView(findViewById(R.id.txt_right));
		findViewById(R.id.txt_left).setOnClickListener(this);

		mEditSearch = (EditText) findViewById(R.id.edit_search);
		mEditSearch.setHint(R.string.serach_card_hint_str);
		mEditSearch.setOnEditorActionListener(this);
		mEditSearch.addTextChangedListener(this);
		mEditSearch.requestFocus();

		btnClear = findViewById(R.id.btn_clear);

		btnClear.setOnClickListener(this);

		// The tips fragment is added and shown at start, but its container's visibility is still
		// set by afterTextChanged.
		tips = new FragmentSearchCardTips();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.layout_container, tips);
		ft.show(tips);
		ft.commit();

		adapter = new MyAdapter(getLayoutInflater(), this);
		initPullList(adapter);
		// BOTH enables pull-down and pull-up. Only pull-up is handled in this class.
		getPullList().setMode(PullToRefreshBase.Mode.BOTH);
		getPullList().setRefreshing();
		getPullList().setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_clear) {
			mEditSearch.setText("");
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			hideSoftInput();
			String key = v.getText().toString();
			if (!key.isEmpty()) {
				// The search action only re-sends the keyword to tips; typing has already done
				// this in afterTextChanged.
				tips.setKeywords(key);
			}
		}
		return true;
	}

	void startCouponListActivity(int sid) {
		Intent i = new Intent(this, ActivityCardShopInfo.class);
		i.putExtra("sid", sid);
		startActivity(i);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String str = s.toString();
		// Empty text brings back the paged list and hides the suggestion container. Any other text
		// does the reverse and forwards the text to tips.
		if (str.isEmpty()) {
			btnClear.setVisibility(View.GONE);
			findViewById(R.id.layout_container).setVisibility(View.GONE);
			findViewById(R.id.layout_pull_fresh_list)
					.setVisibility(View.VISIBLE);
		} else {
			btnClear.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_container).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_pull_fresh_list).setVisibility(View.GONE);
			tips.setKeywords(str);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is shifted by one to skip the pull list's leading header row, so a tap on
		// the first card arrives as 1 and reads adapter index 0.
		CardTipItem item = adapter.getItem(position - 1);
		startCouponListActivity(item.sid);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A non-null handle means a page request is still pending, so the pull ends at once
		// instead of starting a second request.
		if (handle == null) {
			handle = getManager().arrange(new TaskTips(getNextPage()));
			handle.addCallback(this);
			handle.pullTrigger();
		} else {
			getPullList().onRefreshComplete();
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		// The guard is cleared before the base handling runs, so the next pull-up can start a new
		// page.
		this.handle = null;
		super.onCallback(rsp);
	}

	private static class MyAdapter extends ListAdapter<CardTipItem> {
		private LayoutInflater inflater;
		private ImgFactory factory;

		MyAdapter(LayoutInflater mInflater, Context context) {
			inflater = mInflater;
			factory = ImgFactory.create(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row is inflated only when there is no convertView to reuse.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_searchcard_history_item, parent, false);
			}

			TextView txt = (TextView) convertView
					.findViewById(R.id.txt_history);
			// The row text is the card name followed by its count and a fixed suffix in
			// parentheses.
			txt.setText(getItem(position).name
					+ "("
					+ getItem(position).count
					+ "\u5bb6\u5206\u5e97"
					+ ")"
			);

			ImageView btnDel = (ImageView) convertView
					.findViewById(R.id.btn_delete);
			// The default image is set before the logo loads, so a recycled row does not keep
			// showing the previous card's logo.
			btnDel.setImageResource(R.drawable.img_photo_default);
			factory.display(btnDel, getItem(position).logo);
			return convertView;
		}

	}

	private class TaskTips implements Task<WowRsp> {
		private int page;

		TaskTips(int page) {
			this.page = page;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp result = null;
			try {
				// Each request asks for the given page with a page size of 8. On a transport error
				// it prints the trace and returns null.
				result = getClient().getCardShopList(page, 8, indicator);
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
