/*
 * Search entry screen that stacks two fragments in one container: a guide shown while the search
 * box is empty and a tips fragment shown while it has text. Each text change swaps which fragment
 * is visible and passes the current text to the tips fragment. Pressing the keyboard's search
 * action opens the coupon list with the typed keyword.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.melneren.wow.client.SearchType;

public class ActivitySearch extends ActivityBase implements View.OnClickListener,
		TextView.OnEditorActionListener, TextWatcher {
	private FragmentSearchGuide guide;
	private FragmentSearchTips tips;

	private View btnClear;
	private EditText mEditSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		ViewGroup bar = (ViewGroup) findViewById(R.id.title_bar);
		bar.removeView(findViewById(R.id.txt_center));
		bar.removeView(findViewById(R.id.txt_right));
		findViewById(R.id.txt_left).setOnClickListener(this);

		mEditSearch = (EditText) findViewById(R.id.edit_search);
		mEditSearch.setOnEditorActionListener(this);
		mEditSearch.addTextChangedListener(this);
		mEditSearch.requestFocus();

		btnClear = findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(this);

		guide = new FragmentSearchGuide();
		tips = new FragmentSearchTips();
		FragmentManager fm = getSupportFragmentManager();
		// Both fragments are added to the same container, and tips starts hidden, so the guide is
		// what shows first.
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.layout_container, guide);
		ft.add(R.id.layout_container, tips);
		ft.hide(tips);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_clear) {
			// Clearing the text fires afterTextChanged with an empty string, which switches back
			// to the guide.
			mEditSearch.setText("");
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			hideSoftInput();
			String key = v.getText().toString();
			// An empty key hides the keyboard but opens nothing.
			if (!key.isEmpty()) {
				startCouponListActivity(v.getText().toString(),
						SearchType.TypeAll);
			}
		}
		// Returning true consumes every editor action, not only search.
		return true;
	}

	void startCouponListActivity(String keyword, SearchType type) {
		Intent i = new Intent(this, ActivityCouponList.class);
		// The list screen receives three extras: a search flag, the keyword, and the numeric value
		// of the search type.
		i.putExtra("search", true);
		i.putExtra("keyword", keyword);
		i.putExtra("type", type.value());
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
		if (str.isEmpty()) {
			// The isHidden checks keep a fragment transaction from running on every keystroke; one
			// runs only when the box goes between empty and non-empty. For example, typing "ab"
			// swaps fragments on "a" but not on "b".
			if (guide.isHidden()) {
				btnClear.setVisibility(View.GONE);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.show(guide);
				ft.hide(tips);
				ft.commit();
			}
		} else {
			if (tips.isHidden()) {
				btnClear.setVisibility(View.VISIBLE);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.show(tips);
				ft.hide(guide);
				ft.commit();
			}
			// Tips receive the keyword on every non-empty change, even when no swap happened.
			tips.setKeywords(str);
		}
	}
}
