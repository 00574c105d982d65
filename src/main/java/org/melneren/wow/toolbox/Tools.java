package org.melneren.wow.toolbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class Tools {

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0.
	 * @return &gt; 0 when v1 is newer than v2, 0 when equal, &lt; 0 when older
	 */
	public static int compareVersion(String v1, String v2) {
		String[] p1 = v1.split("\\."), p2 = v2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			int n1 = i < p1.length ? Integer.parseInt(p1[i].trim()) : 0;
			int n2 = i < p2.length ? Integer.parseInt(p2[i].trim()) : 0;
			if (n1 != n2)
				return n1 - n2;
		}
		return 0;
	}

	public static int dp2pix(int dp, Resources res) {
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Takes a mobile number as typed or stored in a contact ("+86 138-1234-5678").
	 * @return the 11 digits of a mainland mobile number, or null when it is none
	 */
	public static String getInputMobile(String input) {
		String mobile = input.replaceAll("[\\s-]", "");
		if (mobile.startsWith("+86"))
			mobile = mobile.substring(3);
		else if (mobile.length() == 13 && mobile.startsWith("86"))
			mobile = mobile.substring(2);
		return mobile.matches("1[3-9]\\d{9}") ? mobile : null;
	}

	public static boolean isAppAvailible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The file path of a file: uri, or the data column of a content: uri; else the uri's path.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		String path = uri.getPath();
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null)
					path = cursor.getString(0);
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * @return a size x size black on white QR code of content, or null when it can't be encoded
	 */
	public static Bitmap createQRCode(String content, int size) {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException e) {
			return null;
		}
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
