package org.melneren.wow.toolbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import galvorix.magi.ShadowMagi;
import galvorix.magi.data.CacheConfigure;
import galvorix.magi.data.ImageCache;
import galvorix.magi.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.wow.R;
import org.melneren.wow.WowApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * No server runs: a download would fail and show the failure image, so a shown red picture came from the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMagi.class, instrumentedPackages = "galvorix.magi")
public class ImgFactoryTest {
	private static final String URL = "http://img.example/cached.png";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dropFactory();
		// free space on the device, else the disk cache writes nothing
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() throws Exception {
		dropFactory();
		ShadowMagi.reset();
		WowApp.instance = null;
	}

	/** ImgFactory keeps one instance per process: dropping it stands for a new process. */
	private static void dropFactory() throws Exception {
		Field instance = ImgFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private ImgFactory factory() {
		ImgFactory factory = ImgFactory.create(app);
		factory.configLoadfailImage(R.drawable.img_photo_default);
		return factory;
	}

	private static int shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static Bitmap picture(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void cachedPictureIsShownWithoutNetwork() throws Exception {
		ImgFactory factory = factory();
		factory.addToCache(URL, picture(Color.RED));
		ImageView view = new ImageView(app);
		factory.display(view, URL);
		assertEquals(Color.RED, shown(view)); // from memory, at once

		assertEquals(Color.RED, shown(shownFromDisk(URL)));
	}

	/** Waits until the picture is stored, then shows it as a new process does, where only the disk holds it. */
	private ImageView shownFromDisk(String url) throws Exception {
		ImageCache disk = new ImageCache(app, new CacheConfigure());
		for (int i = 0; i < 500 && disk.getImage(url, false) == null; i++)
			Thread.sleep(10);
		dropFactory(); // a new process: only the disk holds the picture
		ImageView view = new ImageView(app);
		factory().display(view, url);
		for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return view;
	}

	/** A picture whose address has no extension, where only the host has dots. */
	@Test
	public void pictureWithoutExtensionIsShownWithoutNetwork() throws Exception {
		String url = "http://img.example/face/12";
		factory().addToCache(url, picture(Color.RED));

		int shown = shown(shownFromDisk(url)); // stored as JPEG: nearly red
		assertTrue(Color.red(shown) > 240 && Color.green(shown) < 16 && Color.blue(shown) < 16);
	}

	/** A new face stored under the same address counts once in the cache size. */
	@Test
	public void replacedPictureCountsOnceInCacheSize() throws Exception {
		String url = "http://img.example/face1.png";
		ImgFactory factory = factory();
		factory.addToCache(url, picture(Color.RED));
		factory.addToCache(url, picture(Color.BLUE));

		File folder = new File(app.getExternalCacheDir(), new CacheConfigure().getCacheDirName());
		for (int i = 0; i < 500 && !onDisk(folder, Color.BLUE); i++)
			Thread.sleep(10);
		File rom = app.getDir(new CacheConfigure().getCacheDirName(), Context.MODE_PRIVATE);
		assertEquals(FileUtils.getFolderSize(folder) + FileUtils.getFolderSize(rom), factory.getFileCacheSize());
	}

	/** The one stored picture has this colour and no write is under way. */
	private static boolean onDisk(File folder, int color) {
		File[] files = folder.listFiles();
		if (files == null || files.length != 1 || files[0].getName().endsWith(".temp"))
			return false;
		Bitmap bitmap = BitmapFactory.decodeFile(files[0].getPath());
		return bitmap != null && bitmap.getPixel(0, 0) == color;
	}
}
