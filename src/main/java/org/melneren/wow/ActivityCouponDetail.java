/*
 * Shows one coupon's detail page. The header is filled from a coupon passed in the intent, and the
 * full detail is then fetched by a background task that pull-to-refresh starts. onCallback spreads
 * that result over the header, package, shop, notice and comment sections. Clicks in onClick open
 * other screens or start small inner task classes (photos, branch environment, favorite toggle),
 * each making its network call in perform and updating the UI in its own onCallback. couponid
 * feeds every task, base is replaced on each load, photos is cached after its first fetch, and the
 * favorite state lives in the collect icon's tag.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshStickyScrollView;
import com.handmark.pulltorefresh.library.StickyScrollView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.melneren.wow.client.BranchItem;
import org.melneren.wow.client.CommentItem;
import org.melneren.wow.client.CouponDetail;
import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;

public class ActivityCouponDetail extends ActivityBase implements OnClickListener, Callback<WowRsp>, OnRefreshListener<StickyScrollView> {
	/**
	 * Intent extra keys: a coupon in its string form, a bare int id used when that is absent, and
	 * a flag marking that the caller is the favorites list.
	 */
	public static final String ExtraCoupon = "coupon";
	public static final String ExtraCouponId = "couponId";
	public static final String ExtraFromFavorite = "favorite";

	/**
	 * Coupon summary shown in the header; null until restored from the intent or replaced by a
	 * detail load.
	 */
	private CouponItem base;
	/**
	 * Id sent with every request; taken from base when present, otherwise from the id extra.
	 */
	private int couponid;
	/**
	 * Handle of the latest detail or branch task, kept so onDestroy can cancel it; onCallback
	 * clears it once the detail load finishes.
	 */
	private TaskHandle handle;
	private PullToRefreshStickyScrollView pullScroll;
	private boolean fromFavorite;
	/**
	 * Null means the photos were never fetched; an empty list means the server reported none.
	 */
	private ArrayList<String> photos;
	private ImageView imgCollected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A coupon extra that is absent or cannot be restored leaves base null, and the id extra
		// is used instead; -1 is the "no id given" default, so the screen closes at once.
		base = CouponItem.restore(getIntent().getStringExtra(ExtraCoupon));
		if (base == null) {
            couponid = getIntent().getIntExtra(ExtraCouponId, -1);
			if (couponid == -1) {
				System.out.println("missing coupon");
				finish();
				return;
			}
		} else {
			couponid = base.id;
		}

		setContentView(R.layout.activity_coupon_detail);
		findViewById(R.id.txt_left).setOnClickListener(this);
		findViewById(R.id.img_share).setOnClickListener(this);

		imgCollected = (ImageView) findViewById(R.id.img_collect);
		imgCollected.setOnClickListener(this);
		fromFavorite = getIntent().getBooleanExtra(ExtraFromFavorite, false);
		// Opened from favorites means the coupon is already collected, so the icon and its tag
		// start as collected before the server confirms it.
		if (fromFavorite)
			setCollected(true);

		pullScroll = (PullToRefreshStickyScrollView) findViewById(R.id.pull_sticky_scroll);
		pullScroll.setOnRefreshListener(this);

		ImageView img = (ImageView) findViewById(R.id.img_title);
		// Height is 0.4375 of the screen width, e.g. 1080 px wide gives (int) 472.5 = 472 px. It
		// is set here as well as in updateBaseInfo so the image is sized even when base is null.
		img.getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels * 0.4375f);
		img.setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.btn_convert);
		btn.setOnClickListener(this);
		
		findViewById(R.id.layout_all_comment).setOnClickListener(this);

		// Shows whatever the intent supplied right away; setRefreshing then starts the full load
		// through onRefresh.
		updateBaseInfo();
		pullScroll.setRefreshing();
	}

	/**
	 * Opens the gallery only when at least one photo is cached; it is called both from a click and
	 * after a photo fetch.
	 */
	private void toGallery() {
		if (photos == null || photos.size() == 0)
			return;

		Intent i = new Intent(this, ActivityGallery.class);
		i.putStringArrayListExtra("photos", photos);
		i.putExtra("name", base != null ? base.name_full : null);
		startActivity(i);
	}

	/**
	 * Fills the header from base alone and is safe to call again after each detail load, since
	 * every view is set outright.
	 */
	private void updateBaseInfo() {
		if (base == null)
			return;

		ImageView img = (ImageView) findViewById(R.id.img_title);
		img.getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels * 0.4375f);
		ImgFactory.create(getApplicationContext()).display(img, base.logo);
		img.setOnClickListener(this);

		TextView txt = (TextView) findViewById(R.id.txt_center);
		txt.setText(base.name);

		TextView txt_price = (TextView) findViewById(R.id.txt_coupon_price);
		// The market price is drawn struck through beside the discounted figures.
		txt_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		txt_price.getPaint().setAntiAlias(true);
		txt_price.setText(String.format("市场价:¥%.2f", base.price));
		txt_price = (TextView) findViewById(R.id.txt_coupon_womi);
		if (base.max_use_womi > 0) {
			txt_price.setText(String.valueOf(base.max_use_womi));
			txt_price = (TextView) findViewById(R.id.txt_coupon_needpay);
			// Points to currency: max_use_womi / 1000 is cut, not rounded, to two decimals. For
			// example, 2567 gives 2.567, which formats as "2.56", and the amount due is wouyoujia
			// - 2.56. Locale.US keeps the decimal point a dot so Float.valueOf can read it back.
			DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
			df.setRoundingMode(RoundingMode.DOWN);
			float price = base.wouyoujia - Float.valueOf(df.format(base.max_use_womi / 1000.0));
			txt_price.setText(getString(R.string.coupon_item_needpay, price));
			txt_price.setVisibility(View.VISIBLE);
		} else {
			txt_price.setText(String.valueOf(base.womi));
			findViewById(R.id.txt_coupon_needpay).setVisibility(View.GONE);
		}
		txt = (TextView) findViewById(R.id.txt_coupon_name);
		txt.setText(base.name_full);
		txt = (TextView) findViewById(R.id.txt_coupon_info);
		txt.setText(base.info);
		txt = (TextView) findViewById(R.id.txt_number);
		txt.setText(String.format("总数:%d张", base.nums));
		
		txt = (TextView) findViewById(R.id.txt_orders);
		txt.setText(String.format("已售:%d张", base.orders));

		// expire is in seconds and is scaled to milliseconds to compare with the current time.
		long t = (new Date()).getTime();
		long e = base.expire * 1000L;
		Button btn = (Button) findViewById(R.id.btn_convert);
		if (e < t) {
			btn.setBackground(getResources().getDrawable(R.drawable.bg_lightgray_btn));
			btn.setText("已下架");
			findViewById(R.id.btn_convert).setClickable(false);
		} else {
			btn.setBackground(getResources().getDrawable(R.drawable.bg_pink_btn));
			btn.setText("立即兑换");
			findViewById(R.id.btn_convert).setClickable(true);
		}
		
		// The three checks run in order and each overrides the button set before it: expiry first,
		// then sold out (orders reaching nums), then a "status" extra of "s", so a not-yet-started
		// coupon shows that label even if it is also sold out.
		if(base.orders >= base.nums){
			btn.setBackground(getResources().getDrawable(R.drawable.bg_lightgray_btn));
			btn.setText("已售完");
			btn.setClickable(false);
		}
		
		if("s".equals(getIntent().getStringExtra("status"))){
			btn.setBackground(getResources().getDrawable(R.drawable.bg_lightgray_btn));
			btn.setText("抢购未开始");
			findViewById(R.id.btn_convert).setClickable(false);
		}
	}

	/**
	 * Background fetch of the full coupon detail for couponid. An HTTP failure is reported through
	 * the exception callback and yields null, which onCallback treats as "nothing to show".
	 */
	private class GetCouponInfo implements Task<WowRsp> {
		@Override
		public WowRsp perform(TaskIndicator who) {
			WowRsp rsp = null;
			try {
				WowClient client = getClient();
				rsp = client.getCouponInfo(couponid, 0, 0, 0, null, who);
			} catch (HttpTransException e) {
				who.report(e, getExceptionCallback());
			}
			return rsp;
		}
	}

	/**
	 * Each pull starts a new detail task and overwrites handle, so onDestroy cancels only the most
	 * recent one.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<StickyScrollView> refreshView) {
		handle = getManager().arrange(new GetCouponInfo());
		handle.addCallback(this);
		handle.pullTrigger();
	}

	/**
	 * The boolean stored as the icon's tag is what the collect click reads to decide the next
	 * state, so the tag must always match the icon.
	 */
	private void setCollected(boolean f) {
		imgCollected.setImageResource(f ? R.drawable.icon_collected
				: R.drawable.icon_uncollected);
		imgCollected.setTag(f);
		// Tells the favorites list whether this coupon is no longer collected
		if (fromFavorite)
			setResult(f ? RESULT_CANCELED : RESULT_OK, getIntent());
	}

	/**
	 * Hides the notice WebView when there is no HTML and otherwise loads the HTML inline with no
	 * base URL, as UTF-8 text.
	 */
	private void updateNoticeLayout(CouponDetail detail) {
		WebView view = (WebView) findViewById(R.id.webview_notice);
		if (detail.shopNotice == null || detail.shopNotice.isEmpty()) {
			view.setVisibility(View.GONE);
			return;
		}

		view.setVisibility(View.VISIBLE);
		view.getSettings().setDefaultTextEncodingName("UTF-8");
		view.loadDataWithBaseURL(null, detail.shopNotice, "text/html", "UTF-8", null);
	}
	
	private void updateCommentLayout(CouponDetail detail){
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_comments_list);
		// Rows are removed first, so a refresh replaces the comment list instead of appending to
		// it.
		layout.removeAllViews();
		
		ArrayList<CommentItem> comments = detail.comments;
		if(comments == null || comments.isEmpty()){
			return ;
		}
		
		LayoutInflater inflater = getLayoutInflater();
		// Publish times are shown as dates only; a comment without a time keeps the layout's
		// default text.
		SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd");
		for (CommentItem item : comments) {
			ViewGroup v = (ViewGroup) inflater.inflate(R.layout.layout_comment_item, layout, false);
			TextView txt = (TextView)v.findViewById(R.id.txt_comment_user);
			txt.setText(item.nickName);
			txt = (TextView) v.findViewById(R.id.txt_comment_level);
			txt.setText("Vip"+item.lev);
			txt = (TextView) v.findViewById(R.id.txt_comment_content);
			txt.setText(item.content);
			if(item.publishTime != null){
				txt = (TextView)v.findViewById(R.id.txt_comment_time);
				txt.setText(parse.format(item.publishTime));
			}
			txt = (TextView)v.findViewById(R.id.txt_comment_coupon);
			// The coupon-name line of the shared comment row is dropped, since every comment here
			// belongs to this coupon.
			v.removeView(txt);
			RatingBar bar = (RatingBar) v.findViewById(R.id.rating_comment_score);
			bar.setRating(item.score);
			layout.addView(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Without a branch, the shop section keeps its previous or default content.
	 */
	private void updateShopInfo(CouponDetail detail) {
		BranchItem item = detail.branch;
		if (item == null)
			return;

		TextView txt = (TextView) findViewById(R.id.txt_shop_name);
		txt.setText(item.name);
		txt = (TextView) findViewById(R.id.txt_shop_address);
		txt.setText(item.address);
		txt = (TextView) findViewById(R.id.txt_shop_distance);
		txt.setText(String.format("距离%.2fkm", detail.distance));

		View v = findViewById(R.id.btn_call);
		// Tags carry what onClick needs later: the phone number for the call button and the branch
		// id and name for the environment page.
		v.setTag(item.phone);
		v.setOnClickListener(this);
		v = findViewById(R.id.txt_shop_detail);
		v.setTag(DataWithCode.create(item.id, item.name));
		v.setOnClickListener(this);
		txt = (TextView) findViewById(R.id.txt_other_shop);
		txt.setText(String.format("%s(%d)",
				getString(R.string.product_detail_shopinfo_branch),
				detail.branchCount));

		// The other-branches row shows an arrow and is clickable only when branchCount is above
		// zero; otherwise its listener is removed, so its tag is only read when it was set here.
		if (detail.branchCount > 0) {
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_arrow_right_dark, 0);
			txt.setTag(DataWithCode.create(detail.hqId, detail.hqName));
			txt.setOnClickListener(this);
		} else {
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			txt.setOnClickListener(null);
		}
	}

	private void updateProductInfo(CouponDetail detail) {
		WebView view = (WebView) findViewById(R.id.webview_package);
		if (detail.packageInfo == null || detail.packageInfo.isEmpty()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.getSettings().setDefaultTextEncodingName("UTF-8");
			view.loadDataWithBaseURL(null, detail.packageInfo, "text/html", "UTF-8", null);
		}

		TextView txt = (TextView) findViewById(R.id.txt_package_detail);
		// The detail HTML rides in the tag and is opened by the txt_package_detail click; with
		// null it is not clickable.
		txt.setTag(detail.detailInfo);
		if (detail.detailInfo != null) {
			txt.setOnClickListener(this);
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_arrow_right_dark, 0);
		} else {
			txt.setOnClickListener(null);
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public void onCallback(WowRsp rsp) {
		if (rsp != null) {
			if (rsp.status() == 0) {
				CouponDetail detail = rsp.tryGetData(CouponDetail.class);
				// base is replaced before updateBaseInfo so the header reflects the server's copy
				// rather than the intent's.
				base = detail.base;
				setCollected(detail.isFavorite);

				updateBaseInfo();
				updateProductInfo(detail);
				updateShopInfo(detail);
				updateNoticeLayout(detail);
				updateCommentLayout(detail);
			} else {
				toast(rsp.info());
			}
		}

		handle = null;
		pullScroll.onRefreshComplete();
	}

	/**
	 * Fetches the coupon's photo list on the first title-image click and then opens the gallery.
	 * An empty list disables further clicks and hides the photo indicator, so the fetch is not
	 * repeated.
	 */
	private class GetCouponPhotos implements Callback<WowRsp>, Task<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator who) {
			WowRsp rsp = null;
			try {
				rsp = getClient().getCouponPhotos(couponid, who);
			} catch (HttpTransException e) {
				who.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCallback(WowRsp rsp) {
			// The progress indicator started by the click is cleared before the result is checked,
			// so it also clears on failure.
			setInProgress(false, false);
			if (rsp != null) {
				if (rsp.status() == 0) {
					photos = rsp.tryGetData(ArrayList.class);
					if (photos.size() == 0) {
						findViewById(R.id.img_title).setOnClickListener(null);
						findViewById(R.id.txt_photo_indicator).setVisibility(
								View.GONE);
						toast("该优惠券还没有添加相册");
					} else {
						toGallery();
					}
				} else if (rsp.status() == 1) {
					toast(rsp.info());
				}
			}
		}
	}

	/**
	 * Loads a branch's environment HTML and opens it in a WebView screen titled with the branch
	 * name; a null payload with status 0 only shows a toast.
	 */
	private class BranchDetail implements Task<WowRsp>, Callback<WowRsp> {
		private int branch;
		private String name;

		BranchDetail(int id, String Name) {
			branch = id;
			name = Name;
		}

		@Override
		public WowRsp perform(TaskIndicator who) {
			WowRsp rsp = null;
			try {
				rsp = getClient().branchEnvironment(branch, who);
			} catch (HttpTransException e) {
				who.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			setInProgress(false, false);
			if (rsp != null) {
				if (rsp.status() == 0) {
					String data = rsp.tryGetData(String.class);
					if (data == null) {
						toast("无法获取环境信息！");
						return;
					}
					Intent intent = new Intent(ActivityCouponDetail.this,
							ActivityWebView.class);
					intent.putExtra("title", name);
					intent.putExtra("data", data);
					startActivity(intent);
				} else {
					toast(rsp.info());
				}
			}
		}

	}

	/**
	 * When nobody is logged in this asks the notifier for a login prompt and returns false so the
	 * caller does nothing more.
	 */
	private boolean checkLogin() {
		if (getClient().getLoginUser() == null) {
			getNotifier().notifyLogin();
			return false;
		}
		return true;
	}

	/**
	 * collected is the state being requested, not the current one; the icon is updated only after
	 * the server returns status 0.
	 */
	private class AddFavorite implements Task<WowRsp>,
			Callback<WowRsp> {
		private boolean collected;

		public AddFavorite(boolean mCollected) {
			collected = mCollected;
		}

		@Override
		public WowRsp perform(TaskIndicator who) {
			WowRsp rsp = null;
			try {
				rsp = getClient().operFavorite(couponid, collected);

			} catch (HttpTransException e) {
				who.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			if (rsp != null) {
				if (rsp.status() == 0) {
					if (collected) {
						toast("收藏成功");
					} else {
						toast("取消收藏成功");
					}
					setCollected(collected);
				} else {
					toast(rsp.info());
				}
			}
		}
	}
	
	/**
	 * Acts only on the positive button, and only the call type does anything: it dials the stored
	 * number as a tel: URI.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {
		private final int type;
		private Object data;

		DialogListener(int mType, Object mData) {
			type = mType;
			data = mData;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) {
				return;
			}
			if (type == R.id.btn_call) {
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + (String) data));
				startActivity(intent);
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_left:
			finish();
			break;
		case R.id.img_share: {
			if (base == null)
				break;
			Intent intent = new Intent(this, ActivityShare.class);
			intent.putExtra("url", String.format(
					"http://api20.coupons.example/?s=Wechat/WeiShop/detail&coupon_id=%d", base.id));
			intent.putExtra("name", base.name);
			intent.putExtra("info", base.info);
			intent.putExtra("logo", base.logo);
			startActivity(intent);
		}
			break;
		case R.id.img_collect: {
			// The tag is null until setCollected has run once, so clicks before the first load or
			// favorites flag are ignored; the new state is the negation of the tagged one.
			if (checkLogin() && v.getTag() != null) {
				AddFavorite task = new AddFavorite(!(Boolean)(v.getTag()));
				// A local handle is used, so this task is not cancelled in onDestroy.
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
			}
		}
			break;
		case R.id.txt_package_detail: {
			Intent intent1 = new Intent(this, ActivityWebView.class);
			// Reachable only after a detail load attached this listener, so base is set by then.
			intent1.putExtra("title", base.name);
			intent1.putExtra("data", (String)v.getTag());
			startActivity(intent1);
		}
			break;
		case R.id.layout_all_comment: {
			Intent intent2 = new Intent(this, ActivityCommentsList.class);
			intent2.putExtra("coupon", couponid);
			startActivity(intent2);
		}
			break;
		case R.id.img_title: {
			// Cached photos open the gallery at once; otherwise they are fetched first behind a
			// progress indicator.
			if (photos != null) {
				toGallery();
			} else {
				setInProgress(true, true);
				GetCouponPhotos task = new GetCouponPhotos();
				TaskHandle handle = getManager().arrange(task);
				handle.addCallback(task);
				handle.pullTrigger();
			}
		}
			break;
		case R.id.btn_call: {
			String tel = (String) v.getTag();
			if (tel != null && tel.length() > 0) {
				getNotifier().show(
						getString(R.string.make_call_notify, tel),
						new DialogListener(R.id.btn_call, tel));
			} else {
				toast("商家没有电话号码");
			}
		}
			break;
		case R.id.txt_other_shop: {
			DataWithCode data = (DataWithCode) v.getTag();
			Intent intent2 = new Intent(this, ActivityBranchList.class);
			intent2.putExtra("shop", data.code);
			intent2.putExtra("shopN", (String)data.data);
			startActivity(intent2);
		}
			break;
		// Purchase needs both a login and a loaded coupon; the coupon is passed on in its string
		// form.
		case R.id.btn_convert: {
			if (checkLogin() && base != null) {
				Intent intent2 = new Intent(this, ActivityBuyCoupon.class);
				intent2.putExtra("coupon", base.toString());
				startActivity(intent2);
			}
		}
			break;
		case R.id.txt_shop_detail: {
			DataWithCode data = (DataWithCode) v.getTag();
			BranchDetail task = new BranchDetail(data.code, (String)data.data);
			// Stored in the field so onDestroy can cancel it, replacing any detail-load handle
			// kept there.
			this.handle = getManager().arrange(task);
			this.handle.addCallback(task);
			this.handle.pullTrigger();
			setInProgress(true, true);
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (handle != null)
			handle.cancel();
		super.onDestroy();
	}
}
