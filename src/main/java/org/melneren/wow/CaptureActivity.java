/*
 * Each preview frame that arrives while nothing is being decoded or handled is decoded on a
 * worker. A code it reads is then forwarded or looked up on the server. The camera is opened in
 * onResume and released in onPause, and the preview starts only once both the camera and the
 * surface exist, whichever comes last. decodeHandle limits decoding to one frame at a time,
 * handled stops decoding while a code is being acted on, and failed keeps a code whose lookup
 * failed from being sent again until a frame without a code arrives.
 */
package org.melneren.wow;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.io.IOException;

import org.melneren.wow.client.WowRsp;
import org.melneren.wow.widget.ShopWithCouponList;

/**
 * QR scanner. Started with ExtraFrom "unuse" (and ExtraUCID) it hands the code to
 * ActivityCheckCodeBySelf, with "carddetail" to ActivityBuyCard; those screens' results go back to
 * the starter. Otherwise the code goes to the server, whose answer type picks the route.
 */
public class CaptureActivity extends ActivityBase implements View.OnClickListener, SurfaceHolder.Callback,
		Camera.PreviewCallback {
	public static final String ExtraFrom = "from";
	public static final String ExtraUCID = "ucid";
	/** Scan/Scan answer types */
	public static final String ExtraManyType = "many";
	public static final String ExtraNewsType = "news";
	public static final String ExtraTextType = "text";

	private SurfaceHolder holder;
	private boolean hasSurface;
	private Camera camera;
	/**
	 * Non-null while one frame is decoding; cancelled in onPause.
	 */
	private TaskHandle decodeHandle;
	/**
	 * Non-null while a code is being looked up; cancelled in onDestroy.
	 */
	private TaskHandle scanHandle;
	/** Set once a code is read, so later frames are not decoded; cleared when its lookup fails. */
	private boolean handled;
	/** The code whose lookup failed; it is read again only after a frame without a code. */
	private String failed;
	private TextView txtResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		findViewById(R.id.txt_left).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_center)).setText("扫一扫");
		txtResult = (TextView) findViewById(R.id.txt_scan_result);
		holder = ((SurfaceView) findViewById(R.id.surface_preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If the camera can't be opened, a toast is shown and camera stays null, so
			// startPreview and onPause skip it.
			camera = Camera.open();
		} catch (RuntimeException e) {
			toast("无法打开相机");
			return;
		}
		startPreview();
	}

	@Override
	protected void onPause() {
		if (decodeHandle != null) {
			// A decode result from before the pause is dropped, and clearing the handle lets
			// frames decode again after resume.
			decodeHandle.cancel();
			decodeHandle = null;
		}
		if (camera != null) {
			// The preview callback is removed before release so no frame reaches a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated; whichever runs second starts the preview.
		if (camera == null || !hasSurface) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Only the display is turned to portrait; the frame bytes passed to onPreviewFrame stay
		// unrotated, and Decode reads them as they arrive.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	/** Decodes one frame at a time on a worker; frames arriving meanwhile are dropped. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (handled || decodeHandle != null) {
			return;
		}
		// Read on every frame because Decode needs the current size to interpret the raw bytes.
		Camera.Size size = cam.getParameters().getPreviewSize();
		decodeHandle = getManager().arrange(new Decode(data, size.width, size.height));
		decodeHandle.addCallback(new Callback<String>() {
			@Override
			public void onCallback(String code) {
				decodeHandle = null;
				if (code == null) {
					// For example, if code X fails, frames that keep reading X are ignored; once a
					// frame reads nothing, X is accepted again.
					failed = null;
				} else if (!handled && !code.equals(failed)) {
					handleDecode(code);
				}
			}
		});
		decodeHandle.pullTrigger();
	}

	private static class Decode implements Task<String> {
		private byte[] data;
		private int width;
		private int height;

		Decode(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		@Override
		public String perform(TaskIndicator indicator) {
			// The whole frame is scanned, and only its luminance bytes are used.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			try {
				return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			} catch (ReaderException e) {
				// A frame with no readable code gives null rather than an error.
				return null;
			}
		}
	}

	/** Routes a read code; needs no camera. */
	void handleDecode(String code) {
		// Set before routing so that frames arriving meanwhile are skipped.
		handled = true;
		String from = getIntent().getStringExtra(ExtraFrom);
		if ("unuse".equals(from)) {
			forward(ActivityCheckCodeBySelf.class, code);
		} else if ("carddetail".equals(from)) {
			forward(ActivityBuyCard.class, code);
		} else {
			scanHandle = getManager().arrange(new Scan(code));
			scanHandle.addCallback(new ScanDone(code));
			scanHandle.pullTrigger();
		}
	}

	/** The next screen gets this one's extras plus "qrcode", and answers this one's starter. */
	private void forward(Class<?> next, String code) {
		Intent i = new Intent(this, next);
		i.putExtras(getIntent());
		i.putExtra("qrcode", code);
		// Forwarding the result requires a plain startActivity followed by this screen finishing.
		i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(i);
		finish();
	}

	private class Scan implements Task<WowRsp> {
		private String code;

		Scan(String code) {
			this.code = code;
		}

		@Override
		public WowRsp perform(TaskIndicator indicator) {
			try {
				return getClient().Scan(code, indicator);
			} catch (HttpTransException e) {
				// Returns null after reporting, which ScanDone treats as a failed lookup.
				indicator.report(e, getExceptionCallback());
			}
			return null;
		}
	}

	private class ScanDone implements Callback<WowRsp> {
		private String code;

		ScanDone(String code) {
			this.code = code;
		}

		@Override
		public void onCallback(WowRsp rsp) {
			scanHandle = null;
			if (rsp == null) {
				// Scanning resumes, but this code is skipped until a frame without a code arrives.
				handled = false;
				failed = code;
				return;
			}
			if (rsp.status() != 0) {
				handled = false;
				failed = code;
				// Shows the server's message for the rejected code.
				toast(rsp.info());
				return;
			}
			ShopWithCouponList data = rsp.tryGetData(ShopWithCouponList.class);
			if (ExtraManyType.equals(data.kindtype)) {
				Intent i = new Intent(CaptureActivity.this, ActivityScanResult.class);
				i.putExtra("data", data);
				startActivity(i);
				finish();
			} else if (ExtraNewsType.equals(data.kindtype)) {
				Intent i = new Intent(CaptureActivity.this, ActivityWebView.class);
				i.putExtra(ActivityWebView.ExtraURLStr, code);
				startActivity(i);
				finish();
			} else {
				// For "text" the full name is shown, for other types the raw code; handled stays
				// true, so no further frames are decoded.
				txtResult.setText(ExtraTextType.equals(data.kindtype) ? data.name_full : code);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (scanHandle != null) {
			// Keeps ScanDone from starting screens after this one is gone.
			scanHandle.cancel();
		}
		super.onDestroy();
	}
}
