/*
 * Splash screen. It shows a cover image, starts app setup and moves on once two server calls have
 * finished. The cover comes from the cache when its URL is saved and cached; otherwise the default
 * is shown and the image is downloaded. On the first window focus, initAppContext sets up modules,
 * the map, a location client and a client-info update. Once a location arrives it is sent to the
 * server. The callbacks of LocatingTask and UpdateTask both increment complete, and whichever
 * brings it to 2 animates the cover away, then opens the next screen and finishes.
 */
package org.melneren.wow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import galvorix.magi.Magi;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;

public class ActivityLoading extends ActivityBase implements BDLocationListener {

	private LocationClient locClient;
	/**
	 * Focus can be gained many times; this flag lets initialization run only on the first gain.
	 */
	private boolean initStarted = false;
	/**
	 * Counts finished server callbacks from the location and update tasks; 2 means both are done.
	 */
	private int complete = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		ImageView img = (ImageView) findViewById(R.id.img_cover);

		// A null URL means none has been saved, so the default cover is used.
		String imgurl = getSharedPreferences("imgurltxt", 0).getString("imgurl", null);
		if (imgurl == null) {
			img.setBackgroundResource(R.drawable.img_cover);
		} else {
			ImgFactory factory = ImgFactory.create(this);
			factory.configLoadfailImage(R.drawable.img_photo_default);
			factory.configLoadingImage(R.drawable.img_photo_default);
			factory.configRecycleImmediately(true);
			factory.configMemoryCachePercent(0.4f);
			// Only a cache hit is displayed now; on a miss the download runs, but its result is
			// not shown on this screen.
			Bitmap lastBitmap = factory.getBitmapFromCache(imgurl);
			if (lastBitmap != null) {
				img.setImageBitmap(lastBitmap);
			} else {
				img.setBackgroundResource(R.drawable.img_cover);
				factory.download(imgurl);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && !initStarted) {
			initStarted = true;
			// Posting with a 10 ms delay runs setup after this focus callback returns instead of
			// inside it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initAppContext();
				}
			}, 10);
		}
	}

	@Override
	protected void onDestroy() {
		if (locClient != null) {
			locClient.stop();
			locClient = null;
		}
		super.onDestroy();
	}

	private void initAppContext() {
		Magi.getInstance().initAllModules();
		
		//初始化baidu地图
		getWowApp().initMap();
		//locate
		locClient = new LocationClient(this);
		locClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// The client is set up to report every 1000 ms in bd09ll coordinates, but
		// onReceiveLocation stops it after the first non-null location.
		option.setScanSpan(1000);
		locClient.setLocOption(option);
		locClient.start();
		
		//update user data
		UpdateTask task = new UpdateTask();
		TaskHandle handle = getManager().arrange(task);
		handle.addCallback(task);
		handle.pullTrigger();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null){
			// The null check covers reports arriving after the client was already stopped here or
			// in onDestroy.
			if (locClient != null) {
				locClient.stop();
				locClient = null;
			}
			LocatingTask task = new LocatingTask();
			task.lat = location.getLatitude();
			task.lon = location.getLongitude();

			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
		}
	}

	private class LocatingTask implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
		double lat, lon;

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				// setLocation takes longitude first, then latitude.
				rsp = getClient().setLocation(lon, lat);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			if (result != null) {
				if (result.status() != 0) {
					toast(result.info());
				}
			}

			// The counter goes up whether the call succeeded, failed or returned null, so errors
			// do not hold the splash screen.
			complete++;
			if (complete == 2)
				removeCover(true);
		}
	}

	private class UpdateTask implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp rsp = null;
			try {
				rsp = getClient().updateClientInfo();
			} catch (HttpTransException e) {
				indicator.report(e, ActivityLoading.this.getExceptionCallback());
			}
			return rsp;
		}

		@Override
		public void onCallback(WowRsp result) {
			if (result != null) {
				if (result.status() != 0) {
					toast(result.info());
				}
			}

			complete++;
			if (complete == 2)
				removeCover(true);
		}
	}

	/**
	 * With withAnim false the cover is simply removed from its layout and nothing else happens.
	 * With true, it scales from 1x to 2x around its centre while fading from opaque to transparent
	 * over 1000 ms. When the animation ends, the next screen opens and this activity finishes.
	 */
	private void removeCover(boolean withAnim) {
		ImageView img = (ImageView) findViewById(R.id.img_cover);
		if (img != null) {
			if (!withAnim) {
				ViewGroup parent = (ViewGroup) findViewById(R.id.layout_loading);
				parent.removeView(img);
			} else {
				AnimationSet animSet = new AnimationSet(true);
				animSet.setInterpolator(new AccelerateDecelerateInterpolator());
				animSet.setDuration(1000);
				animSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The listener is detached before moving on, so it does no further work
						// for this animation.
						animation.setAnimationListener(null);
						handleOpen();
						finish();
					}
				});

				Animation animation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animSet.addAnimation(animation);

				animation = new AlphaAnimation(1.0f, 0f);
				animSet.addAnimation(animation);

				img.startAnimation(animSet);
			}
		}
	}

	private void handleOpen() {
		Intent intent = null;
		// An ACTION_VIEW launch has its data URI turned into a target intent. If that yields null,
		// or the launch was not a view action, the main activity opens on tab 0.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			intent = getWowApp().getJumpIntent(getIntent().getData());
		}

		if (intent == null) {
			intent = new Intent(this, ActivityMain.class);
			intent.putExtra("tab", 0);
		}

		startActivity(intent);
	}
}
