/*
 * Reference-counted wrapper around a bitmap that registers itself in the shared memory map when
 * created. tryAcquire adds a holder while the count is positive. The release that brings the count
 * to zero removes the map entry if it still points to this object, then recycles the bitmap.
 */
package galvorix.magi.data;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Image {
	
	private byte refCount = 1;
	private Bitmap bitmap;
	private String key;
	private HashMap<String, Image> cache;
	
	Image(String key, HashMap<String, Image> cache, Bitmap bitmap){
		this.bitmap = bitmap;
		this.key = key;
		this.cache = cache;
		synchronized(cache){cache.put(key, this);}
	}
	
	final synchronized boolean tryAcquire(){
		if(refCount <= 0)
			return false;
		refCount++;
		return true;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public byte release() {
		byte left;
		synchronized(this){
			System.out.println("release when ref:"+refCount);
			if(refCount < 0){
				System.out.println(": over release!");
				return refCount;
			}
			refCount--;
			left = refCount;
		}
		
		if(left == 0){
			synchronized(cache){
				Image i = cache.get(key);
				if(i == this){
					cache.remove(key);
				}
			}
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
				System.out.println("recycle bitmap!");
			}
			else
				System.out.println("already recycled!");
			bitmap = null;
			System.gc();
		}
		return left;
	}
}
