/*
 * Shows one shop branch's detail screen. The launching intent supplies a required branch id and an
 * optional name and logo. A pull-to-refresh runs GetShopInfo on the task manager, and its callback
 * fills the screen through updateViews: address, subscription state, coupons, branch count, rating
 * and comments. One onClick switch routes taps to share, map, gallery, phone, recharge, branch and
 * comment screens, or to the AddFav and RemoveFav tasks, which flip the shared isfav flag. Photos
 * are fetched on the first tap of the title image and kept in photos. When opened from favorites,
 * the activity result reports whether the shop is still subscribed.
 */
package org.melneren.wow;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.melneren.wow.client.CouponItem;
import org.melneren.wow.client.ShopCommentItem;
import org.melneren.wow.client.ShopDetail;
import org.melneren.wow.client.ShopItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;

public class ActivityShopDetail extends ActivityBase implements OnClickListener,
		OnRefreshListener<ScrollView>
{
	/**
	 * Intent extra keys: bid is a required int, name and logo are optional strings, and favorite
	 * is a boolean that defaults to false.
	 */
	public static final String ExtraBid = "bid";
	public static final String ExtraShopName = "name";
	public static final String ExtraShopLogo = "logo";
	public static final String ExtraFromFavorite = "favorite";

	/**
	 * Set only by updateViews, so it stays null until the first successful load; the handlers that
	 * read it get their listeners in updateViews.
	 */
	private ShopItem base;
	private int bid;
	private int shopid;
	private int kindid;
	private TextView imgFav;
	private PullToRefreshScrollView pullScroll;
	/**
	 * Handle of the running info task, cleared in its callback and cancelled in onDestroy if still
	 * set.
	 */
	private TaskHandle handle;
	/**
	 * Null means photos were never fetched; an empty list means they were fetched and there are
	 * none.
	 */
	private ArrayList<String> photos = null;
	/**
	 * Mirrors the server's subscription state and picks AddFav or RemoveFav on a tap of the
	 * collect view.
	 */
	private boolean isfav = false;

	private boolean fromFavorite;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent i = getIntent();

		// A bid of 0 counts as missing; finishing before setContentView means no view is touched.
		bid = i.getIntExtra( ExtraBid, 0 );
		if ( bid == 0 ) {
			System.out.println( "missing bid" );
			finish();
			return;
		}

		setContentView( R.layout.activity_shop_detail );
		findViewById( R.id.txt_left ).setOnClickListener( this );
		findViewById( R.id.img_share ).setOnClickListener( this );
		findViewById( R.id.txt_tocard ).setOnClickListener( this );

		imgFav = (TextView)findViewById( R.id.img_collect );
		imgFav.setOnClickListener( this );

		String data = i.getStringExtra( ExtraShopName );
		if ( data != null ) {
			TextView txt = (TextView)findViewById( R.id.txt_center );
			txt.setText( data );
		}

		// From favorites the shop starts subscribed, so setCollected(true) presets
		// RESULT_CANCELED; unsubscribing later switches the result to RESULT_OK.
		fromFavorite = getIntent().getBooleanExtra( ExtraFromFavorite, false );
		if ( fromFavorite )
		{
			setCollected( true );
		}

		data = i.getStringExtra( ExtraShopLogo );
		if ( data != null ) {
			ImageView img = (ImageView)findViewById( R.id.img_title );
			// Height is 0.4375 of the screen width, e.g. 1080 px wide gives (int)472.5 = 472 px.
			img.getLayoutParams().height = (int)( getResources().getDisplayMetrics().widthPixels * 0.4375f );

			ImgFactory.create( getApplicationContext() ).display( img, data );
		}

		pullScroll = (PullToRefreshScrollView)findViewById( R.id.pull_scroll_view );
		pullScroll.setOnRefreshListener( this );
		// Showing the refreshing state starts the first load through onRefresh.
		pullScroll.setRefreshing( true );
	}

	private void setCollected( boolean iscol )
	{
		if ( fromFavorite )
		{
			// Subscribed maps to RESULT_CANCELED and unsubscribed to RESULT_OK, both carrying the
			// launching intent back.
			setResult( iscol ? RESULT_CANCELED : RESULT_OK, getIntent() );
		}
	}

	@Override
	public void onRefresh( PullToRefreshBase<ScrollView> refreshView )
	{
		GetShopInfo task = new GetShopInfo();
		// Each pull arranges a fresh task and overwrites handle with it.
		handle = getManager().arrange( task );
		handle.addCallback( task );
		handle.pullTrigger();
	}

	private void toGallery() {
		// Opens the gallery only for a non-empty list; it reads base.name_full, so it needs a
		// loaded shop.
		if ( photos != null && photos.size() != 0 ) {
			Intent i = new Intent( this, ActivityGallery.class );
			i.putStringArrayListExtra( "photos", photos );
			i.putExtra( "name", base.name_full );
			startActivity( i );
		}
	}

	private void updateCouponViews( ArrayList<CouponItem> coupons ) {
		// A null or empty list returns before removeAllViews, so coupon views from an earlier load
		// stay on screen.
		if ( coupons == null || coupons.size() <= 0 ) {
			return;
		}

		LinearLayout layout = (LinearLayout)findViewById( R.id.layout_shop_coupons );
		layout.removeAllViews();

		LayoutInflater inflater = getLayoutInflater();
		ImgFactory factory = ImgFactory.create( getApplicationContext() );

		// One listener serves every row; it finds its coupon in the view tag set below.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick( View v ) {
				CouponItem item = (CouponItem)v.getTag();

				Intent i = new Intent( ActivityShopDetail.this,
						ActivityCouponDetail.class );
				// The coupon is passed on as its toString() form.
				i.putExtra( "coupon", item.toString() );
				startActivity( i );
			}
		};

		for ( CouponItem item : coupons ) {
			View view = inflater.inflate( R.layout.layout_shop_detail_coupon,
					layout, false );

			factory.display( view.findViewById( R.id.img_coupon_photo ),
					item.logo );

			TextView txt = (TextView)view.findViewById( R.id.txt_coupon_name );
			txt.setText( item.name_full );

			txt = (TextView)view.findViewById( R.id.txt_coupon_info );
			txt.setText( item.info );

			txt = (TextView)view.findViewById( R.id.txt_coupon_womi );
			// With a positive max_use_womi the row shows that cap and the amount still to pay;
			// otherwise it shows womi and hides the need-pay view.
			if( item.max_use_womi>0 ){
				txt.setText( String.format( "%d", item.max_use_womi ) );
				// 需付金额 = 卧游价 - 哇米抵扣（1000哇米抵1元，向下保留两位小数）
				txt = (TextView)view.findViewById( R.id.txt_coupon_need_pay );
				DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols( Locale.US ));
				df.setRoundingMode( RoundingMode.DOWN );
				// E.g. max_use_womi 2555 gives 2.555, which is formatted down to "2.55"; a
				// wouyoujia of 30.00 then leaves 27.45.
				float needPay = item.wouyoujia-Float.valueOf( df.format( item.max_use_womi/1000.00 ));
				txt.setText( getString( R.string.coupon_item_needpay, needPay ) );
				txt.setVisibility( View.VISIBLE );
			}else{
				txt.setText( String.format( "%d", item.womi ) );

				view.findViewById( R.id.txt_coupon_need_pay ).setVisibility( View.GONE );
			}

			layout.addView( view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT );

			view.setTag( item );
			view.setOnClickListener( listener );
		}

	}

	private void updateCommentLayout( ArrayList<ShopCommentItem> comments )
	{
		// As with coupons, an empty or null list keeps whatever comment views were there.
		if ( comments == null || comments.isEmpty() ) {
			return;
		}

		LinearLayout layout = (LinearLayout)findViewById( R.id.layout_shop_comment );
		layout.removeAllViews();

		LayoutInflater inflater = getLayoutInflater();
		// One formatter with the default locale is reused for every row; a null add_time leaves
		// the time view as inflated.
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );

		for ( ShopCommentItem item : comments ) {
			View v = inflater
					.inflate( R.layout.layout_comment_item, layout, false );
			TextView txt = (TextView)v.findViewById( R.id.txt_comment_user );
			txt.setText( item.comment_name );

			txt = (TextView)v.findViewById( R.id.txt_comment_level );
			txt.setText( "Vip" + item.lev );

			txt = (TextView)v.findViewById( R.id.txt_comment_content );
			txt.setText( item.content );

			if ( item.add_time != null ) {
				txt = (TextView)v.findViewById( R.id.txt_comment_time );
				txt.setText( format.format( item.add_time ) );
			}

			txt = (TextView)v.findViewById( R.id.txt_comment_coupon );
			txt.setText( item.coupon_name );

			RatingBar rating = (RatingBar)v
					.findViewById( R.id.rating_comment_score );
			rating.setRating( item.score );

			layout.addView( v, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT );
		}
	}

	private void updateViews( ShopDetail detail )
	{
		base = detail.base;
		shopid = base.shop_id;
		kindid = detail.branch.kindId;
		// Gallery tapping is enabled only while photos is unfetched. After an empty fetch the
		// listener is removed, and later refreshes don't restore it because photos is no longer
		// null.
		if ( photos == null ) {
			// 允许点击查看相册
			findViewById( R.id.img_title ).setOnClickListener( this );
			findViewById( R.id.txt_photo_indicator ).setVisibility( View.VISIBLE );
		}

		// A name or logo from the intent wins; the server's values fill in only when the extra was
		// absent.
		if ( getIntent().getStringExtra( ExtraShopName ) == null ) {
			TextView txt = (TextView)findViewById( R.id.txt_center );
			txt.setText( base.name_full );
		}

		if ( getIntent().getStringExtra( ExtraShopLogo ) == null ) {
			ImageView img = (ImageView)findViewById( R.id.img_title );
			img.getLayoutParams().height = (int)( getResources().getDisplayMetrics().widthPixels * 0.4375f );

			ImgFactory.create( getApplicationContext() ).display( img, base.logo );
		}

		TextView txt = (TextView)findViewById( R.id.txt_shopaddress );
		txt.setOnClickListener( this );
		txt.setText( base.address );

		// The subscribe label and isfav follow the server's isSub on every refresh.
		if (detail.isSub) {
			imgFav.setText( "取消订阅" );
			isfav = true;
		}else {
			imgFav.setText( "订阅" );
			isfav = false;
		}

		// Values other than 1 or 0 leave the recharge entry's visibility unchanged.
		if (detail.iscanrechargeself == 1) {
			findViewById( R.id.txt_tocard ).setVisibility( View.VISIBLE );
		}else if( detail.iscanrechargeself == 0 ){
			findViewById( R.id.txt_tocard ).setVisibility( View.GONE );
		}

		findViewById( R.id.btn_call ).setOnClickListener( this );

		txt = (TextView)findViewById( R.id.txt_coupon_nums );
		txt.setText( String.format( "%s(%d)",
				getString( R.string.product_shop_coupon_nums ),
				detail.couponCount ) );
		updateCouponViews( detail.coupons );

		// 分店
		txt = (TextView)findViewById( R.id.txt_other_shop );
		txt.setText( String.format( "%s(%d)",
				getString( R.string.product_detail_shopinfo_branch ),
				detail.branchCount ) );
		// With no branches the text gets no listener and its compound drawables are cleared.
		if (detail.branchCount > 0) {
			txt.setOnClickListener( this );
		}else {
			txt.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		}

		RatingBar rating = (RatingBar)findViewById( R.id.rating_score );
		rating.setRating( detail.avgscore );

		// 服务说明
		txt = (TextView)findViewById( R.id.txt_shopservice );
		txt.setText( base.service_desc );

		txt = (TextView)findViewById( R.id.txt_score );
		txt.setText( new StringBuilder().append( detail.avgscore ).append( "分" ).toString() );

		// A null comment list counts as 0. When commentCount does not exceed the comments shown,
		// the score's drawables are cleared and the all-comments row gets no listener.
		int count = detail.comments == null ? 0 : detail.comments.size();
		if ( detail.commentCount <= count ) {
			txt.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		}
		else {
			findViewById( R.id.layout_all_comment ).setOnClickListener( this );
		}

		updateCommentLayout( detail.comments );
	}

	@Override
	public void onClick( View v )
	{
		// Kept so DialogListener knows which action it confirms.
		int id = v.getId();
		switch ( v.getId() ) {
			case R.id.txt_left: {
				finish();
			}
				break;
			case R.id.img_share: {
				Intent i = new Intent( this, ActivityShare.class );
				i.putExtra( "url", String.format( "http://api20.shop.example/web-frame/static/business/detail.html?bid=%d", bid ) );
				i.putExtra( "name", getIntent().getStringExtra( ExtraShopName ) );
				i.putExtra( "logo", getIntent().getStringExtra( ExtraShopLogo ) );
				i.putExtra( "info", "来自哇喔的店铺分享" );
				startActivity( i );
			}
				break;
			case R.id.img_collect: {
				// Both branches send bid as branchid; only isfav decides whether to subscribe or
				// unsubscribe.
				if (isfav) {
					// 取消订阅
					RemoveFav f = new RemoveFav();
					f.branchid = bid;

					TaskHandle h = getManager().arrange( f );
					h.addCallback( f );
					h.pullTrigger();
				} else {
					// 订阅
					AddFav f = new AddFav();
					f.branchid = bid;

					TaskHandle h = getManager().arrange( f );
					h.addCallback( f );
					h.pullTrigger();
				}
			}
				break;
			case R.id.layout_all_comment: {
				// 全部评论
				Intent i = new Intent( this, ActivityShopCommentsList.class );
				i.putExtra( "bid", bid );
				startActivity( i );
			}
				break;
			case R.id.img_title:
			{
				// Once fetched, photos are reused without a second request.
				if ( photos != null ) {
					toGallery();
				}
				else {
					// Paired with setInProgress(false, false) at the start of the GetShopPhotos
					// callback.
					setInProgress( true, true );

					GetShopPhotos task = new GetShopPhotos();
					TaskHandle handle = getManager().arrange( task );
					handle.addCallback( task );
					handle.pullTrigger();
				}
			}
			break;
			case R.id.txt_shopaddress:
			{
				Intent i = new Intent( this, ActivityMap.class );
				i.putExtra( "lon", base.lon );
				i.putExtra( "lat", base.lat );
				i.putExtra( "name", base.name_full );
				i.putExtra( "from", "coupondetail" );
				i.putExtra( "kindid", kindid );

				i.setClass( this, ActivityMap.class );
				startActivity( i );
			}
			break;
			case R.id.btn_call: {
				// 联系电话
				if ( base == null || base.phone == null ) {
					toast( "商家暂时无联系电话" );
				}else{
					// Calling waits for the user to confirm in the notifier's dialog; the view id
					// tells DialogListener to dial.
					getNotifier().show( getString( R.string.make_call_notify, base.phone ), new DialogListener( id, base.phone ) );
				}
			}
				break;
			case R.id.txt_tocard: {
				// 跳转充卡
				Intent i = new Intent( this, ActivityCardShopInfo.class );
				// shopid comes from the loaded base and is 0 before the first successful load.
				i.putExtra( "sid", shopid );
				startActivity( i );
			}
				break;
			case R.id.txt_other_shop: {
				// 查看其他分店
				Intent i = new Intent( this, ActivityBranchList.class );
				i.putExtra( "shop", shopid );
				i.putExtra( "shopN", base.name_full );
				startActivity( i );
			}
				break;
		}
	}

	/**
	 * Loads the shop detail by bid. A transport error is reported through the indicator and yields
	 * null, and then the callback only ends the refresh.
	 */
	private class GetShopInfo implements Callback<WowRsp>, Task<WowRsp>{

		@Override
		public WowRsp perform( TaskIndicator feedback ) {
			WowRsp rsp = null;
			try {
				WowClient cli = getClient();
				rsp = cli.getShopInfo( bid, feedback );
			} catch ( HttpTransException e ) {
				feedback.report( e, getExceptionCallback() );
			}

			return rsp;
		}

		@Override
		public void onCallback( WowRsp ret ) {
			// Status 0 fills the views; any other status shows the server's info. Either way the
			// handle is dropped and the pull indicator stops.
			if ( ret != null ) {
				if ( ret.status() == 0 ) {
					ShopDetail detail = ret.tryGetData( ShopDetail.class );

					updateViews( detail );
				}
				else {
					toast( ret.info() );
				}
			}
			
			handle = null;
			pullScroll.onRefreshComplete();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a still-pending info load so its callback does not run after teardown.
		if( handle != null ){
			handle.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Fetches photos by shopid, which updateViews sets; the title-image listener that starts it is
	 * added there too.
	 */
	private class GetShopPhotos implements Callback<WowRsp>, Task<WowRsp> {
		@Override
		public WowRsp perform( TaskIndicator idt ) {
			WowRsp rsp = null;
			try {
				WowClient cli = getClient();
				rsp = cli.getShopPhotos( shopid, idt );
			} catch ( HttpTransException e ) {
				idt.report( e, getExceptionCallback() );
			}

			return rsp;
		}

		@Override
		public void onCallback( WowRsp rsp ) {
			setInProgress( false, false );

			if ( rsp != null ) {
				if ( rsp.status() == 0 ) {
					// The list is taken unchecked and handed to the gallery as string extras.
					photos = rsp.tryGetData( ArrayList.class );

					if (photos.size() == 0) {
						findViewById( R.id.img_title ).setOnClickListener( null );
						findViewById( R.id.txt_photo_indicator ).setVisibility( View.GONE );
						toast( "该店铺还没有添加相册" );
					}else{
						toGallery();
					}
				}
				else if( rsp.status() == 1 ){
					toast( rsp.info() );
				}
			}
		}
	}

	/**
	 * Confirms a dialog action; type is the clicked view id, and only the call button is handled,
	 * with data as the phone string.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {
		private final int type;
		private Object data;

		DialogListener( int mType, Object mData ) {
			type = mType;
			data = mData;
		}

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			// Dismissing or pressing negative does nothing.
			if ( which != DialogInterface.BUTTON_POSITIVE ) {
				return;
			}

			if ( type == R.id.btn_call ) {
				// 打电话
				Intent intent = new Intent( "android.intent.action.CALL", Uri.parse( "tel:" + (String)data ) );
				startActivity( intent );
			}
		}
	}

	/**
	 * Subscribes to the branch with addShopFavorite(branchid, true); RemoveFav calls it with
	 * false.
	 */
	private class AddFav implements Callback<WowRsp>, Task<WowRsp>{

		public int branchid;

		@Override
		public WowRsp perform( TaskIndicator feedback ) {
			WowRsp rsp = null;

			try {
				WowClient cli = getClient();
				rsp = cli.addShopFavorite( branchid, true );
			} catch ( HttpTransException e ) {
				feedback.report( e, getExceptionCallback() );
			}

			return rsp;
		}

		@Override
		public void onCallback( WowRsp result ) {

			if ( result != null ) {
				if ( result.status() == 0 ) {
					toast( "订阅成功" );

					imgFav.setText( "取消订阅" );
					isfav = true;

					// Updates the activity result when the screen was opened from favorites.
					setCollected( true );
				}
				else {
					toast( result.info() );
				}
			}
		}
	}

	/**
	 * Unsubscribes the branch; on success it resets the label and isfav, and marks the result so
	 * the favorites list can drop it.
	 */
	private class RemoveFav implements Callback<WowRsp>, Task<WowRsp>{

		public int branchid;

		@Override
		public WowRsp perform( TaskIndicator feedback ) {
			WowRsp rsp = null;

			try {
				WowClient cli = getClient();
				rsp = cli.addShopFavorite( branchid, false );
			} catch ( HttpTransException e ) {
				feedback.report( e, getExceptionCallback() );
			}

			return rsp;
		}

		@Override
		public void onCallback( WowRsp result ) {

			if ( result != null ) {
				if ( result.status() == 0 ) {
					toast( "取消订阅成功" );

					imgFav.setText( "订阅" );
					isfav = false;

					setCollected( false );
				}
				else {
					toast( result.info() );
				}
			}
		}
	}

}
