/*
 * Shows one game's details and offers either to launch the installed game or to download its APK.
 * The game arrives as a serialized string extra; onCreate restores it, fills the header and album
 * strip, then starts DetailTask to fetch the album, introduction and download URL. onCallback
 * fills in that data and wires the button, and onClick then launches or downloads based on the
 * "installed" flag read at creation. changeDownText puts the button back into its download state.
 * The pending detail handle is kept so that onDestroy can cancel it.
 */
package org.melneren.wow;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.List;

import org.melneren.wow.client.GameDetail;
import org.melneren.wow.client.GameItem;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.HorizontalListView;

public class ActivityGameDetail extends ActivityBase implements View.OnClickListener, galvorix.magi.task.Callback<WowRsp> {
	public static final String ExtraGameInfo = "game";
	private GameItem game = null;
	/**
	 * Read from the "installed" byte extra; only the value 1 counts as installed, and it decides
	 * both the button text and what a click does.
	 */
	private byte installed = 0;
	private int gid = 0;
	private ImgFactory factory = null;
	/**
	 * Set only while the detail request is pending; onCallback clears it and onDestroy cancels it
	 * if it is still set.
	 */
	private TaskHandle handle = null;
	private AlbumAdapter adapter = null;
	/**
	 * Assigned in onCallback, so it stays null until details arrive; changeDownText checks for
	 * that.
	 */
	private Button btn = null;
	private byte defaultInstalled = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_detail);
		
		// When restore returns null, the activity finishes without building any views.
		game = GameItem.restore(getIntent().getStringExtra(ExtraGameInfo));
		installed = getIntent().getByteExtra("installed", defaultInstalled);
		if (game == null)
			finish();
		else {
			gid = game.gid;
			factory = ImgFactory.create((WowApp) getApplication());

			TextView txt = (TextView) findViewById(R.id.txt_center);
			txt.setText(game.name);

			txt = (TextView) findViewById(R.id.txt_game_name);
			txt.setText(game.name);

			txt = (TextView) findViewById(R.id.txt_game_size);
			// The size is shown with an "M" suffix, e.g. 25 becomes "25M".
			txt.setText(game.size + "M");

			if (game.logo != null) {
				ImageView img = (ImageView) findViewById(R.id.img_game_logo);
				factory.display(img, game.logo);
			}

			HorizontalListView hlvAlbum = (HorizontalListView) findViewById(R.id.list_album);
			int sw = getResources().getDisplayMetrics().widthPixels;
			ViewGroup.LayoutParams params = hlvAlbum.getLayoutParams();
			// Integer division happens first, so the height is truncated to a multiple of 16: sw
			// 1080 gives 40 * 16 = 640, and sw 720 gives 26 * 16 = 416. With width sw / 3 (360 for
			// 1080), each album cell is roughly 9:16.
			params.height = (sw / 27) * 16;
			hlvAlbum.setLayoutParams(params);
			adapter = new AlbumAdapter(getLayoutInflater(), factory);
			adapter.width = sw / 3;
			adapter.height = params.height;
			hlvAlbum.setAdapter(adapter);

			findViewById(R.id.txt_left).setOnClickListener(this);

			// Progress is shown here and hidden again in onCallback, whatever the result.
			setInProgress(true, true);
			DetailTask task = new DetailTask();
			task.gameId = game.gid;
			handle = getManager().arrange(task);
			handle.addCallback(this);
			handle.pullTrigger();
		}
	}
	/**
	 * 打开游戏
	 * @param packageName
	 */
	private void startGame(String packageName) {
		// Confirms the package is installed, then queries MAIN/LAUNCHER activities restricted to
		// that package and starts the first match. A missing package or an empty query only shows
		// a toast.
		PackageInfo packinfo;
		try {
			packinfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			toast("未能找到游戏启动包:" + packageName);
			return;
		}
		
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packinfo.packageName);
		List<ResolveInfo> resolveinfoList = getPackageManager().queryIntentActivities(resolveIntent, 0);
		if (resolveinfoList.isEmpty()) {
			toast("未能找到游戏启动入口！");
		} else {
			ResolveInfo resolveinfo = resolveinfoList.get(0);
			String packageName2 = resolveinfo.activityInfo.packageName;
			String className = resolveinfo.activityInfo.name;

			Intent inte = new Intent(Intent.ACTION_MAIN);
			inte.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(packageName2, className);
			// NEW_TASK starts the game in its own task rather than on this activity's stack.
			inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			inte.setComponent(cn);
			startActivity(inte);
		}
	}

	@Override
	public void onCallback(WowRsp result) {
		// A null result means the request failed; DetailTask has already reported the exception,
		// so nothing more is shown here.
		setInProgress(false, false);
		handle = null;
		if (result != null) {
			if (result.status() == 0) {
				GameDetail rsp = result.tryGetData(GameDetail.class);
				// An empty or missing album leaves the adapter's single placeholder cell in place.
				if (rsp.album != null && !rsp.album.isEmpty()) {
					adapter.album = rsp.album;
					adapter.notifyDataSetChanged();
				}
				TextView tv = (TextView) findViewById(R.id.txt_game_introduce);
				tv.setText(rsp.info);
				btn = (Button) findViewById(R.id.btn_download);
				// The download URL rides on the button's tag, and onClick reads it back from the
				// clicked view.
				btn.setTag(rsp.androidURL);
				btn.setOnClickListener(this);
				
				if (installed == 1)
					btn.setText("启动");
				
			} else {
				toast(result.info());
			}
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_download) {
			if (installed == 1) {
				startGame(game.packageName);
			} else {
				// The button is disabled and greyed out here; changeDownText is what makes it
				// clickable again.
				btn.setText("正在下载");
				btn.setClickable(false);
				btn.setBackground(getResources().getDrawable(R.drawable.bg_gray_btn));
				String url = (String) v.getTag();
				if (url != null && !url.isEmpty()) {
					// The APK download is handed to the app object together with this activity,
					// while DownloadGameWomi separately tells the server about the download. That
					// task is its own callback and toasts the server message on success.
					getWowApp().startDownloadAPK(url, this);
					
					DownloadGameWomi task = new DownloadGameWomi(gid);
					// This handle is local, so onDestroy does not cancel this request.
					TaskHandle handle = getManager().arrange(task);
					handle.addCallback(task);
					handle.pullTrigger();
				} else
					toast("未能获得地址");
			}
		} else if (id == R.id.txt_left) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (handle != null)
			handle.cancel();
		super.onDestroy();
	}

	/**
	 * Feeds the horizontal album strip. Until an album is assigned it reports one item, so a
	 * single default image shows while details load.
	 */
	private static class AlbumAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ImgFactory factory = null;
		private List<String> album = null;
		private int width = 0;
		private int height = 0;

		AlbumAdapter(LayoutInflater mInflater, ImgFactory mFactory) {
			inflater = mInflater;
			factory = mFactory;
		}

		@Override
		public int getCount() {
			return album == null ? 1 : album.size();
		}

		@Override
		public String getItem(int position) {
			return album == null ? "" : album.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img = null;
			// The width and height from onCreate are applied only to newly inflated cells;
			// recycled cells already carry them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_game_ablum_item, parent, false);

				img = (ImageView) convertView.findViewById(R.id.img_ablum);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img.getLayoutParams();
				params.width = width;
				params.height = height;
				img.setLayoutParams(params);
			} else
				img = (ImageView) convertView.findViewById(R.id.img_ablum);

			// A recycled cell is reset to the default image first, so it never shows a previous
			// picture while the new one loads. The position check below also covers the
			// placeholder cell when album is null.
			img.setImageResource(R.drawable.img_ad_default);

			if (album != null && position < album.size())
				factory.display(img, album.get(position));

			return convertView;
		}
	}

	/**
	 * On HttpTransException the error goes to the shared exception callback and null is returned,
	 * which onCallback ignores.
	 */
	private class DetailTask implements Task<WowRsp> {
		private int gameId = 0;

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			WowRsp result = null;
			try {
				result = getClient().getGameInfo(gameId, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return result;
		}
	}
	
	/**
	 * Acts as both the task and its own callback, so the result goes straight to its onCallback
	 * rather than to the activity.
	 */
	private class DownloadGameWomi implements Task<Object>, galvorix.magi.task.Callback<WowRsp> {
		private int id;
		DownloadGameWomi(int id) {
			this.id = id;
		}

		@Override
		public Object perform(TaskIndicator indicator) {
			WowRsp result = null;
			try {
				result = getClient().DownloadGameWomi(id, indicator);
			} catch (HttpTransException e) {
				indicator.report(e, getExceptionCallback());
			}
			return result;
		}

		@Override
		public void onCallback(WowRsp result) {
			if (result != null && result.status() == 0) {
				toast(result.info());
			}
		}
	}
	
	/**
	 * Restores the clickable download state. It does nothing before details arrive, since btn is
	 * still null then.
	 */
	public void changeDownText(){
		if(btn!=null){
			btn.setText("下载");
			btn.setClickable(true);
			btn.setBackground(getResources().getDrawable(R.drawable.bg_pink_btn));
		}
		
	}
}
