/*
 * Interface for an in-memory bitmap cache keyed by URL, with lookup, insertion, single removal and
 * clearing.
 */
package org.melneren.wow.toolbox;

import android.graphics.Bitmap;

public interface IMemoryCache {
	public Bitmap get(String url);
	public void put(String url, Bitmap bmp);
	public void remove(String url);
	public void evictAll();
}
