/*
 * Holds the size limits, directory name and compression quality that the image cache reads through
 * getters; every value has a default and can be replaced through its setter.
 */
package galvorix.magi.data;

public class CacheConfigure {
	
	private String cacheDirName = ".cache";
	/**
	 * Defaults are in bytes, e.g. 1024*1024*40 is 41,943,040 bytes (40 MiB); the disk limits below
	 * follow the same pattern.
	 */
	private int maxCacheMemory = 1024*1024*40;
	
	private int maxCacheOnSD = 1024*1024*100;
	private int maxCacheOnRom = 1024*1024*20;
	
	/**
	 * Free-space floors: writeDownImg only picks a storage area when its free space is strictly
	 * above its floor.
	 */
	private int minSDToCache = 1024*1024*20;
	private int minRomToCache = 1024*1024*20;
	
	private int compressQuality = 90;
	
	/**
	 * 缓存目录名
	 * @return
	 */
	public String getCacheDirName(){
		return cacheDirName;
	}
	
	/**
	 * 图片保存质量
	 * @return
	 */
	public int getCompressQuality() {
		return compressQuality;
	}
	
	/**
	 * 最大使用内存
	 * @return
	 */
	public int getMaxCacheMemory(){
		return maxCacheMemory;
	}
	
	/**
	 * 内置存储空间可用的最大缓存
	 * @return
	 */
	public int getMaxCacheOnRom() {
		return maxCacheOnRom;
	}
	
	/**
	 * 存储卡可用的最大缓存
	 * @return
	 */
	public int getMaxCacheOnSD() {
		return maxCacheOnSD;
	}
	
	/**
	 * 设备（非SD卡）最小空间，小于这个值反而不缓存
	 * @return
	 */
	public int getMinRomToCache() {
		return minRomToCache;
	}
	
	/**
	 * SD存储最小空间，小于这个值反而不缓存
	 * @return
	 */
	public int getMinSDToCache() {
		return minSDToCache;
	}

	public void setCacheDirName(String cacheDirName){
		this.cacheDirName = cacheDirName;
	}
	
	public void setCompressQuality(int q){
		this.compressQuality = q;
	}
	
	public void setMaxCacheMemory(int size){
		this.maxCacheMemory = size;
	}
	
	public void setMaxCacheOnRom(int maxCacheOnRom) {
		this.maxCacheOnRom = maxCacheOnRom;
	}

	public void setMaxCacheOnSD(int maxCacheOnSD) {
		this.maxCacheOnSD = maxCacheOnSD;
	}

	public void setMinRomToCache(int minRomToCache) {
		this.minRomToCache = minRomToCache;
	}

	public void setMinSDToCache(int minSDToCache) {
		this.minSDToCache = minSDToCache;
	}
}
