/*
 * Shows a shop's score-exchange screen. The shop entry arrives as a serialized intent extra and is
 * restored into base, whose name, sid and exchange rate drive the title, the rate label, the live
 * total and both network tasks. On open, a GetUserScore task fetches the user's score for that
 * shop. Typing an amount recomputes the converted total, and the confirm button sends the amount
 * through a ScoreChangeWomi task. Each task is also its own callback: perform runs the request and
 * onCallback updates the screen.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ScoreItem;
import org.json.JSONObject;

public class ActivityScoreShop extends ActivityBase implements TextWatcher,
		View.OnClickListener {
	private TextView account;
	private TextView score;
	private TextView info;
	private TextView wominum;
	private EditText edtscore;
	private TextView btnsure;
	private ScoreItem base;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_shop);

		String scoreInfo = getIntent().getStringExtra("scoreshopinfo");
		// base must be restored before anything below reads base.name, base.sid or
		// base.score_exchange_percent.
		base = ScoreItem.restore(scoreInfo);
		((TextView) findViewById(R.id.txt_center)).setText(base.name);
		findViewById(R.id.txt_left).setOnClickListener(this);

		initview();

		account.setText(getClient().getLoginUser().mobile);
		info.setText("注:1积分=" + base.score_exchange_percent + "喔米");

		GetUserScore task = new GetUserScore(base.sid);
		// The callback is added before pullTrigger so the task's result reaches its onCallback.
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();

		edtscore.addTextChangedListener(this);
		btnsure.setOnClickListener(this);
	}

	private void initview() {
		account = (TextView) findViewById(R.id.tv_account);
		score = (TextView) findViewById(R.id.tv_score);
		info = (TextView) findViewById(R.id.tv_info_label);
		wominum = (TextView) findViewById(R.id.tv_wominum);
		edtscore = (EditText) findViewById(R.id.edt_score_num);
		btnsure = (TextView) findViewById(R.id.btn_sure);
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
		if (edtscore.getText().toString() != null
				&& edtscore.getText().toString().length() > 0) {
			int num;
			// Input that is not an int, such as text too large for an int, returns here and leaves
			// the previous total on screen.
			try {
				num = Integer.parseInt(edtscore.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}

			// The total is the shop rate times the typed amount. For example, a rate of "10" and
			// an input of "25" shows 250.
			wominum.setText(new StringBuilder().append(
					Integer.parseInt(base.score_exchange_percent) * num)
					.toString());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_sure) {
			if (edtscore.getText().toString() != null
					&& edtscore.getText().toString().length() > 0) {
				// The progress state set here is cleared only in ScoreChangeWomi.onCallback.
				setInProgress(true, true);
				// The amount is sent as the raw field text; it is not parsed here.
				ScoreChangeWomi task = new ScoreChangeWomi(base.sid, edtscore
						.getText().toString());
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
			} else {
				toast("支付积分不能为空");
			}
		}
	}

	private class GetUserScore implements Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp> {
		private String sid;

		public GetUserScore(String sid) {
			this.sid = sid;
		}

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				// A transport failure is reported through the shared exception callback and yields
				// null, which onCallback skips without touching the score view.
				result = getClient().getUserScore(this.sid, ti);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp result) {
			if (result != null) {
				// Status 0 shows the "score" field of the returned JSON object. Any other status
				// shows "0".
				if (result.status() == 0) {
					JSONObject obj = result.tryGetData(JSONObject.class);
					score.setText(obj.optString("score"));
				} else {
					score.setText("0");
				}
			}
		}

	}

	private class ScoreChangeWomi implements Task<WowRsp>,
			galvorix.magi.task.Callback<WowRsp> {
		private String sid;
		private String snum;

		public ScoreChangeWomi(String sid, String snum) {
			this.sid = sid;
			this.snum = snum;
		}

		@Override
		public WowRsp perform(TaskIndicator ti) {
			WowRsp result = null;
			try {
				result = getClient().ScoreChangeWomi(sid, snum, ti);
			} catch (HttpTransException e) {
				ti.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp result) {
			// Progress is cleared before any result check, so a null result still ends the busy
			// state and falls through to the failure toast.
			setInProgress(false, true);
			if (result != null) {
				toast(result.info());
			} else {
				toast("兑换失败");
			}
		}

	}
}
