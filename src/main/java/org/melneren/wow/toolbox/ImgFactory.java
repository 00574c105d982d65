/*
 * Shows remote images in views through a memory LruCache, a disk ImageCache and an HTTP fetch.
 * display checks the memory cache on the calling thread and shows a hit at once. On a miss it
 * shows the loading bitmap, records the view's wanted url in targets and queues a LoadJob on the
 * worker pool. The job's load walks memory, disk and network, and keep stores the result under a
 * lock. The job then posts back to the main looper, where the result is shown only if targets
 * still holds that url for the view. download and getBitmapFromCache reuse load or keep without a
 * view.
 */
package org.melneren.wow.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import galvorix.magi.data.CacheConfigure;
import galvorix.magi.data.Image;
import galvorix.magi.data.ImageCache;
import galvorix.magi.network.http.HttpImgReader;
import galvorix.magi.network.http.HttpRequest;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.utils.Helper;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.melneren.wow.R;
import org.melneren.wow.WowApp;

/**
 * Loads the pictures of the app into views: memory cache, then the disk cache, then the network
 * (unless images are only downloaded on WiFi and there is none). Loads run on worker threads and
 * the result is set on the UI thread: an ImageView gets the bitmap, any other view its background.
 * One instance serves the process, so its configuration applies to every caller.
 */
public class ImgFactory {
	/**
	 * Size of the worker pool; further jobs wait in the executor's queue.
	 */
	private static final int LoadThreads = 3;
	/**
	 * Built once by create with the application context, so no Activity is held by the shared
	 * instance.
	 */
	private static ImgFactory instance;

	private Context context;
	private ImageCache diskCache;
	private LruCache<String, Image> memoryCache;
	private boolean recycleImmediately;
	private ImgTransfer transfer = new ImgTransfer();
	private Displayer displayer = new ViewDisplayer();
	/**
	 * faceConfig uses one default face for both loading and failure; configLoadingImage and
	 * configLoadfailImage change only defaultConfig.
	 */
	private BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig(), faceConfig = new BitmapDisplayConfig();
	// the url each view waits for; a view asked for another url meanwhile drops the older result
	private WeakHashMap<View, String> targets = new WeakHashMap<View, String>();
	/**
	 * Bound to the main looper so results posted by workers touch views on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = Executors.newFixedThreadPool(LoadThreads, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImgFactory");
			// Daemon threads do not keep the process alive for pending loads.
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized ImgFactory create(Context context) {
		if (instance == null)
			instance = new ImgFactory(context.getApplicationContext());
		return instance;
	}

	private ImgFactory(Context context) {
		this.context = context;
		CacheConfigure cacheConfig = new CacheConfigure();
		diskCache = new ImageCache(context, cacheConfig);
		diskCache.init();
		// The limit counts what sizeOf returns, the bitmap's byte count, so it is a number of
		// bytes.
		memoryCache = new LruCache<String, Image>(cacheConfig.getMaxCacheMemory()) {
			@Override
			protected int sizeOf(String key, Image value) {
				return value.getBitmap().getByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Image oldValue, Image newValue) {
				// Only size evictions are handled; replacements by put and explicit removals
				// return here. recycleImmediately chooses between releasing the evicted image and
				// calling the disk cache for its key.
				if (!evicted)
					return;
				if (recycleImmediately)
					oldValue.release();
				else
					diskCache.deleteImage(key, false);
			}
		};
		Bitmap face = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_face);
		faceConfig.loadingBitmap = face;
		faceConfig.loadfailBitmap = face;
	}

	public void configLoadingImage(int resId) {
		defaultConfig.loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public void configLoadfailImage(int resId) {
		defaultConfig.loadfailBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public void configRecycleImmediately(boolean recycle) {
		recycleImmediately = recycle;
	}

	public void configMemoryCachePercent(float percent) {
		// percent is a fraction of what Helper reports: 0.25 of 40000000 gives a limit of
		// 10000000. LruCache.resize trims entries at once if the cache is already over the new
		// limit.
		memoryCache.resize(Math.round(percent * Helper.getAvailabeMemory(context)));
	}

	/**
	 * A copy of the default configuration, to change for some loads.
	 */
	public BitmapDisplayConfig getDisplayConfig() {
		return defaultConfig.copy();
	}

	public void display(View view, String url) {
		display(view, url, defaultConfig);
	}

	public void displayFace(View view, String url) {
		display(view, url, faceConfig);
	}

	public void display(View view, String url, BitmapDisplayConfig config) {
		// An empty url cancels any pending load for the view, since its result will not find the
		// url in targets; the view keeps what it shows.
		if (url == null || url.length() == 0) {
			targets.remove(view);
			return;
		}
		Image img = memoryCache.get(url);
		if (img != null) {
			// Removing the target makes an older load still running for this view drop its result
			// instead of overwriting this hit.
			targets.remove(view);
			setBitmap(view, img.getBitmap());
			loadDone(view, url, config);
			return;
		}
		targets.put(view, url);
		if (config.loadingBitmap != null)
			setBitmap(view, config.loadingBitmap);
		executor.execute(new LoadJob(view, url, config));
	}

	/**
	 * Fetches an image into the caches without showing it.
	 */
	public void download(final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				load(url);
			}
		});
	}

	public void addToCache(String url, Bitmap bitmap) {
		memoryCache.put(url, diskCache.putImage(url, bitmap, ImageCache.CompressAuto, true));
	}

	public Bitmap getBitmapFromMemoryCache(String url) {
		Image img = memoryCache.get(url);
		return img == null ? null : img.getBitmap();
	}

	/**
	 * Memory, then disk; it reads the disk on the calling thread.
	 */
	public Bitmap getBitmapFromCache(String url) {
		Image img = memoryCache.get(url);
		if (img == null) {
			img = diskCache.getImage(url, false);
			if (img != null)
				img = keep(url, img);
		}
		return img == null ? null : img.getBitmap();
	}

	public long getFileCacheSize() {
		return diskCache.getFileCacheSize();
	}

	public void clearDiskCache() {
		diskCache.clearInDevice();
	}

	private boolean canDownload() {
		// Requires the application context to be a WowApp.
		return ((WowApp) context).getWowClient().canDownloadImage();
	}

	/**
	 * Runs on a worker thread. The memory cache holds one reference of each image it keeps.
	 */
	private Image load(String url) {
		Image img = memoryCache.get(url);
		if (img != null)
			return img;
		img = diskCache.getImage(url, false);
		// The network is tried only on a disk miss. A transfer failure is printed and ends as
		// null, which LoadJob shows as the fail bitmap.
		if (img == null && canDownload()) {
			try {
				Bitmap bitmap = transfer.load(url);
				if (bitmap != null)
					img = diskCache.putImage(url, bitmap);
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
		}
		return img == null ? null : keep(url, img);
	}

	/**
	 * Takes over the caller's reference of img; when the url is already kept, the kept image is
	 * returned and the caller's reference is released.
	 */
	private Image keep(String url, Image img) {
		// Two workers can load the same url at once, for example display and download. Both miss
		// and decode; the first to get here stores its image, the second releases its own copy and
		// returns the first.
		synchronized (memoryCache) {
			Image kept = memoryCache.get(url);
			if (kept == null) {
				memoryCache.put(url, img);
				return img;
			}
			img.release();
			return kept;
		}
	}

	private void loadDone(View view, String url, BitmapDisplayConfig config) {
		if (config.onLoadDoneListener != null)
			config.onLoadDoneListener.onLoadDone(view, url);
	}

	@SuppressWarnings("deprecation")
	private static void setBitmap(View view, Bitmap bitmap) {
		if (view instanceof ImageView)
			((ImageView) view).setImageBitmap(bitmap);
		else
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
	}

	private class LoadJob implements Runnable {
		private View view;
		private String url;
		private BitmapDisplayConfig config;

		LoadJob(View view, String url, BitmapDisplayConfig config) {
			this.view = view;
			this.url = url;
			this.config = config;
		}

		@Override
		public void run() {
			final Image img = load(url);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A later display call for this view either replaced or removed the url, so
					// this result is stale.
					if (!url.equals(targets.get(view)))
						return;
					targets.remove(view);
					if (img != null)
						displayer.loadCompletedisplay(view, img.getBitmap(), config);
					else
						displayer.loadFailDisplay(view, config.loadfailBitmap);
					// The listener is called after a failure too, so it cannot assume the image
					// was shown.
					loadDone(view, url, config);
				}
			});
		}
	}

	private static class ViewDisplayer implements Displayer {
		@Override
		public void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig config) {
			setBitmap(view, bitmap);
			// Any other animationType sets the bitmap without animation.
			if (config.animationType == BitmapDisplayConfig.AnimationFadeIn) {
				AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(300);
				view.startAnimation(fadeIn);
			}
		}

		@Override
		public void loadFailDisplay(View view, Bitmap bitmap) {
			// With no fail bitmap the view keeps the loading bitmap or whatever it showed.
			if (bitmap != null)
				setBitmap(view, bitmap);
		}
	}

	private static class ImgTransfer extends HttpTransfer {
		private HttpImgReader reader = new HttpImgReader(null);

		ImgTransfer() {
			super(null);
		}

		Bitmap load(String url) throws HttpTransException {
			// The reader turns the response body into the Bitmap; a failed transfer throws
			// HttpTransException to load.
			return doTransfer(new HttpRequest(url), reader, null).getRspContent(Bitmap.class);
		}
	}
}
