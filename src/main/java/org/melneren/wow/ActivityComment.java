/*
 * Lets the user rate and review a coupon they hold. The coupon arrives serialized in the "coupon"
 * extra, and its user_coupon_id becomes the ucid that CommentTask posts with. Submitting, from the
 * button or the right title text, checks the text and rating, then starts at most one CommentTask.
 * A non-null handle marks a request in flight. onCallback clears it, toasts the server message,
 * and on status 0 returns RESULT_OK with the starting intent. onDestroy cancels a request that is
 * still pending.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;

public class ActivityComment extends ActivityBase implements View.OnClickListener,
		Callback<WowRsp> {

	private ImgFactory factory;
	private TaskHandle handle;
	private EditText editComment;
	private RatingBar ratingScore;
	private int ucid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		CouponItem coupon = CouponItem.restore(getIntent().getStringExtra(
				"coupon"));
		if (coupon == null) {
			finish();
			return;
		}
		// If user_coupon_id is not numeric, parseInt throws here.
		ucid = Integer.parseInt(coupon.user_coupon_id);

		factory = ImgFactory.create(getWowApp());
		initViews(coupon);

		editComment = (EditText) findViewById(R.id.edit_comment);
		ratingScore = (RatingBar) findViewById(R.id.rating_score);
		findViewById(R.id.btn_commit).setOnClickListener(this);
		findViewById(R.id.txt_left).setOnClickListener(this);
		TextView txt;
		txt = (TextView) findViewById(R.id.txt_right);
		txt.setText(getString(R.string.commit));
		txt.setOnClickListener(this);
	}

	private void initViews(CouponItem base) {
		ImageView img;
		img = (ImageView) findViewById(R.id.coupon_item_pic);
		// The placeholder is shown first and is replaced by factory.display only when the coupon
		// has a logo.
		img.setImageResource(R.drawable.img_photo_default);
		if (base.logo != null)
			factory.display(img, base.logo);
		TextView txt;
		txt = (TextView) findViewById(R.id.coupon_item_name);
		txt.setText(base.name);
		txt = (TextView) findViewById(R.id.coupon_item_womi);
		txt.setText(getString(R.string.product_detail_head_woyou) + ":"
				+ base.wouyoujia + "元");
		txt = (TextView) findViewById(R.id.coupon_item_info);
		txt.setText(base.info);
		txt = (TextView) findViewById(R.id.coupon_item_nums);
		txt.setText(getString(R.string.product_coupon_nums, base.nums));
		txt = (TextView) findViewById(R.id.coupon_without_reserve);
		// The reservation notice is shown only for coupons with needReserve set.
		if (!base.needReserve)
			txt.setVisibility(View.GONE);
		else
			txt.setVisibility(View.VISIBLE);
		txt = (TextView) findViewById(R.id.tv_market_price);
		txt.setText(getString(R.string.product_detail_head_market,
				base.yuan_jia));
		txt = (TextView) findViewById(R.id.tv_groupon_price);
		txt.setText(getString(R.string.product_detail_head_market, base.price));
		txt = (TextView) findViewById(R.id.txt_center);
		txt.setText(getString(R.string.comment));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.txt_left) {
			finish();
		} else if (id == R.id.btn_commit || id == R.id.txt_right) {
			String content = editComment.getText().toString();
			// Checks run in this order: empty text, fewer than 5 characters, a request already in
			// flight, then a missing rating. For example, "good" (4 characters) only toasts, and a
			// tap during a pending request does nothing.
			if (content.isEmpty()) {
				toast(getString(R.string.comment_empty));
			} else if (content.length() < 5) {
				toast("评论不能少于5个字!");
			} else if (handle == null) {
				if (ratingScore.getRating() <= 0) {
					toast("请先打分！");
				} else {  
				   setInProgress(true, true);
				   handle = getManager().arrange(new CommentTask(ratingScore.getRating(),
						content));
				   handle.addCallback(this);
				   handle.pullTrigger();
				}
			}
		}
	}

	@Override
	public void onCallback(WowRsp result) {
		// Cleared first so that a failed request allows another submit. A null result, which comes
		// from a transport error, only ends the progress state.
		handle = null;
		setInProgress(false, false);
		if (result != null) {
			toast(result.info());
			if (result.status() == 0) {
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}
	}

	private class CommentTask implements Task<WowRsp> {
		private String content;
		private float score;

		CommentTask(float ratingScore, String content) {
			this.score = ratingScore;
			this.content = content;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp ret = null;
			try {
				ret = getClient().publishComment(ucid, score, content);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return ret;
		}
	}

	@Override
	protected void onDestroy() {
		if (handle != null) {
			// Cancels a request still running when the screen goes away.
			handle.cancel();
		}
		super.onDestroy();
	}

}
