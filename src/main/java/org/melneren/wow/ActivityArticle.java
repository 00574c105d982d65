/*
 * Reads an asset text file whole on the UI thread, decodes it as UTF-8 and shows it under the
 * given title; if reading fails, the screen closes.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the bundled text file named by the "fileName" extra (in assets) under the "title" extra.
 */
public class ActivityArticle extends ActivityBase implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		findViewById(R.id.txt_left).setOnClickListener(this);
		// Most callers pass the tapped TextView's text, a CharSequence.
		((TextView) findViewById(R.id.txt_center)).setText(getIntent().getCharSequenceExtra("title"));
		try {
			((TextView) findViewById(R.id.txt_article)).setText(readAsset(getIntent().getStringExtra("fileName")));
		} catch (IOException e) {
			e.printStackTrace();
			// Closes the screen when the asset is missing or can't be read.
			finish();
		}
	}

	private String readAsset(String fileName) throws IOException {
		InputStream in = getAssets().open(fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4 KB chunks until read returns -1. All bytes are collected before decoding,
			// so a UTF-8 character split across two chunks still decodes intact.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_left) {
			finish();
		}
	}
}
