/*
 * Two-level image cache: decoded bitmaps live in a shared in-memory map of Image objects, and
 * compressed copies go to a cache folder on external storage or else in app-private internal
 * storage. Keys come from encodeURL and serve as both file names and index keys. getImage checks
 * memory, then disk; putImage puts the image in memory and hands the disk write to a background
 * WriteQueue, which calls writeDownImg. init should run first to rebuild the indexes, set the byte
 * totals and trim each area to its maximum.
 */
package galvorix.magi.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import galvorix.magi.Module;
import galvorix.magi.utils.DataWithCode;
import galvorix.magi.utils.FileUtils;
import galvorix.magi.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImageCache extends Module {
	
	private Context context;
	private CacheConfigure config;
	/**
	 * Shared with Image and WriteQueue, which both lock on this map before changing it.
	 */
	HashMap<String, Image> memory;
	
	public static final byte 	CompressAuto = 0,
												CompressJPG = 1,
												CompressPNG = 2;
	
	/**
	 * Running byte totals per storage area; -1 until init sets them from the index.
	 */
	private long 	cacheOnSD,
					cacheOnRom;
	private WriteQueue writer;
	private CacheDbHelper index;
	
	public ImageCache(Context context, CacheConfigure config) {
		this.context = context;
		this.config = config;
		
		this.memory = new HashMap<String, Image>();
	
		this.cacheOnSD = -1;
		this.cacheOnRom = -1;
		this.writer = new WriteQueue(this);
		
		this.index = new CacheDbHelper(this.context);
	}
	
	private Image loadFromDisk(String encodedKey) throws IOException {
		
		Image answer = null;
		File fi = null;
		File cacheDir = null;
		String table = CacheDbHelper.TableSDCache;
		cacheDir = this.context.getExternalCacheDir();
		
		// External storage is checked first; the internal folder is only tried when the external
		// file is missing.
		if(cacheDir != null){
			fi = new File(cacheDir, this.config.getCacheDirName()+"/"+encodedKey);
			if(!fi.exists()){
				fi = null;
			}
		}
		
		if(fi == null){ // can not find in sd card, try phone
			cacheDir = this.context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE);
			fi = new File(cacheDir, encodedKey);
			if(fi.exists()){
				table = CacheDbHelper.TableRomCache;
			}
			else{
				return null; // can not find in rom, quit
			}
		}

		// Up to four decode attempts: each OutOfMemoryError runs a GC and retries, while an
		// IOException goes straight to the caller.
		int tryTimes = 3;
		while(tryTimes >= 0){
			try{
				FileInputStream fis = new FileInputStream(fi);
				Bitmap b;
				try{
					b = BitmapFactory.decodeStream(fis);
				}finally{
					fis.close();
				}

				// A null decode still leaves the loop and returns null. A successful one refreshes
				// the file's timestamp so trimming treats it as recently used, and the new Image
				// enters the map with one reference held by the caller.
				if(b != null){
					this.index.putKey(table, encodedKey);
					answer = new Image(encodedKey, this.memory, b);
				}
				break;
			}catch(OutOfMemoryError e){ // out of memory
				System.gc();
				tryTimes--;
			}
		}

		return answer;
	}
	
	private Image getFromMemory(String encodedKey){
		Image i;
		synchronized(this.memory){
			i = this.memory.get(encodedKey);
			if(i != null){
				// A failed acquire means the Image was fully released, so its entry is dropped and
				// the caller falls through to disk.
				if(!i.tryAcquire()){
					this.memory.remove(encodedKey);
					i = null;
				}
			}
		}
		return i;
	}
	
	/**
	 * 框架相关：获取内置储存剩余可用空间
	 * @return
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static long getRomAvailableSize(){
		StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
		long	
				nBlockSize = 0,		//获取block的SIZE
				nAvailableBlocks = 0;//可使用的Block的数量

		//Android版本大于等于4.3时，使用新方法
		if (Build.VERSION.SDK_INT >= 18) {//Build.VERSION_CODES.JELLY_BEAN_MR2=18
			 nBlockSize = statfs.getBlockSizeLong(); //获取block的SIZE
			 nAvailableBlocks = statfs.getAvailableBlocksLong();//可使用的Block的数量
		}
		//Android版本小于4.3时，使用旧方法
		else {
			 nBlockSize = statfs.getBlockSize(); //获取block的SIZE
			 nAvailableBlocks = statfs.getAvailableBlocks();//可使用的Block的数量
		}                                      

		// Free bytes are available blocks times block size, e.g. 1,000 blocks of 4,096 bytes give
		// 4,096,000.
		return nAvailableBlocks*nBlockSize;//可使用的存储容量大小
	}
	
	/**
	 * 框架相关：获取SD储存剩余可用空间
	 * @return
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static long getSDAvailableSize(){
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long	
				nBlockSize = 0,		//获取block的SIZE
				nAvailableBlocks = 0;//可使用的Block的数量

		//Android版本大于等于4.3时，使用新方法
		if (Build.VERSION.SDK_INT >= 18) {//Build.VERSION_CODES.JELLY_BEAN_MR2=18
			 nBlockSize = statfs.getBlockSizeLong(); //获取block的SIZE
			 nAvailableBlocks = statfs.getAvailableBlocksLong();//可使用的Block的数量
		}
		//Android版本小于4.3时，使用旧方法
		else {
			 nBlockSize = statfs.getBlockSize(); //获取block的SIZE
			 nAvailableBlocks = statfs.getAvailableBlocks();//可使用的Block的数量
		}                                      

		return nAvailableBlocks*nBlockSize;//可使用的存储容量大小
	}

	/**
	 * 清除所有图片文件缓存
	 * @return 清除了多少字节空间
	 */
	public long clearInDevice(){
		
		// Pending writes are dropped first so no queued task writes a file after the folders are
		// emptied.
		this.writer.clear();
		long total = 0;
		
		File cacheDir = this.context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE);
		this.index.resetTable(CacheDbHelper.TableRomCache);
		total += FileUtils.deleteInFolder(cacheDir);

		cacheDir = this.context.getExternalCacheDir();
		if(cacheDir != null){
			cacheDir = new File(cacheDir, this.config.getCacheDirName());
			total += FileUtils.deleteInFolder(cacheDir);
		}
		
		this.index.resetTable(CacheDbHelper.TableSDCache);

		this.cacheOnSD = 0;
		this.cacheOnRom = 0;
		
		return total;
	}
	
	public void deleteImage(String url, boolean fromDisk){
		// Removing the map entry does not touch the Image itself; holders keep their reference.
		String id = this.encodeURL(url);
		synchronized(this.memory){
			this.memory.remove(id);
		}
		
		if(fromDisk){
            //删除sdcard上的图片
            {
                File cacheDir = this.context.getExternalCacheDir();
                if(cacheDir != null){
                    File file = new File(cacheDir, this.config.getCacheDirName()+ "/" +id);
                    if(file.exists()){
                        long sizeToDel = file.length();
                        boolean result = file.delete();
                        // Totals and index change only when the delete succeeds.
                        if(result){
                        	this.cacheOnSD -= sizeToDel;
                    		this.index.deleteKey(CacheDbHelper.TableSDCache, id);
                        }
                    }
                }
            }

            //删除rom上的图片
			{
				File dir = this.context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE);
				File file = new File(dir, id);
				if(file.exists()){
					long sizeToDel = file.length();
					boolean result = file.delete();
					if(result){
						this.cacheOnRom -= sizeToDel;
						this.index.deleteKey(CacheDbHelper.TableRomCache, id);
					}
				}
			}
		}
	}
	
	@Override
	public void destroy(){
		this.writer.clear();
		synchronized(this.memory){
			this.memory.clear();
		}
	}

	/**
	 * 框架相关：将URL转换为缓存文件名（两半的哈希值加上扩展名）
	 * @param url
	 * @return
	 */
	protected String encodeURL(String url){
		// An extension is kept only if the last dot comes after the last slash, e.g. "img/x.png"
		// keeps ".png" while "a.b/c" keeps none.
		int index = url.lastIndexOf('.');
		String ext;
		if(index > 0 && index > url.lastIndexOf('/'))
			ext = url.substring(index);
		else
			ext = "";
		
		// The key is the hash of the first half, then the hash of the second half, then the
		// extension; for length 9 the split is at index 4. Hashes can be negative, so a key may
		// contain minus signs.
		index = url.length() / 2;
		int l = url.substring(index).hashCode();
		String e = l+ext;
		String s = url.substring(0, index).hashCode()+e;
		return s;
	}
	
	/**
	 * 缓存占用完整磁盘空间，包括SD卡上的和手机上的
	 * @return
	 */
	public long getFileCacheSize(){
		System.out.println("cacheOnSD:"+this.cacheOnSD);
		System.out.println("cacheOnRom:"+this.cacheOnRom);
		return this.cacheOnSD + this.cacheOnRom;
	}

	public Image getImage(String urlOrKey, boolean memoryOnly){
		if(urlOrKey == null)
			return null;
		Image answerImage;
		String encodedKey = this.encodeURL(urlOrKey);
		// A memory hit comes back with an extra reference that the caller must release; memoryOnly
		// skips the disk lookup.
		answerImage = getFromMemory(encodedKey);
		if(answerImage == null){
			if(!memoryOnly){
				try{
					answerImage = loadFromDisk(encodedKey);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return answerImage;
	}

	@Override
	public void init(){
		File cacheDir = null;
		cacheDir = this.context.getExternalCacheDir();
		
		if(cacheDir != null){
			cacheDir = new File(cacheDir, this.config.getCacheDirName());
			if(!cacheDir.exists()){
				boolean result = cacheDir.mkdirs();
				System.out.println("Create dir:"+cacheDir.getAbsolutePath()+" >" + result);
				// A newly created folder is passed on as null, so indexFiles just resets the table
				// and returns 0.
				cacheDir = null; // 新建的目录，无需建立索引
			}
		}
		
		this.cacheOnSD = this.index.indexFiles(cacheDir, CacheDbHelper.TableSDCache);
		if(cacheDir != null){
			// E.g. 110 MiB on disk with a 100 MiB limit gives 10 MiB to trim, and trimToSize
			// deletes until more than that is freed.
			long needTrim = this.cacheOnSD - this.config.getMaxCacheOnSD();
			if(needTrim > 0)
				this.cacheOnSD -= this.index.trimToSize(cacheDir, CacheDbHelper.TableSDCache, needTrim);
		}
		
		cacheDir = context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE);
		this.cacheOnRom = this.index.indexFiles(cacheDir, CacheDbHelper.TableRomCache);
		
		long needTrim = this.cacheOnRom - this.config.getMaxCacheOnRom();
		if(needTrim > 0)
			this.cacheOnRom -= this.index.trimToSize(cacheDir, CacheDbHelper.TableRomCache, needTrim);
	}
	
	public void optimizeMemory() {
		System.gc();
	}

	/**
	 * 储存一张图片,该图片将被硬盘压缩
	 * @param bitmap 要存储的bitmap。
	 * @param key 图片的key
	 * @return
	 */
	public Image putImage(String key, final Bitmap bitmap){
		return putImage(key, bitmap, CompressAuto, false);
	}

	public Image putImage(String key, final Bitmap bitmap, byte compressMode,
			boolean forceOverwrite) {
		Image answerImage = null;
		if(bitmap == null)
			return null;
		
		key = this.encodeURL(key);
		// The Image holds one reference for the caller; the write queue takes another while the
		// write is pending.
		answerImage = new Image(key, this.memory, bitmap);
		boolean imgExistsOnDisk = false;
		// Without forceOverwrite, an existing file in either area skips the write even if its
		// content differs.
		if(!forceOverwrite){
			File dir = context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE);
			File imgOnRom = new File(dir, key);
			if (imgOnRom.exists()) 
				imgExistsOnDisk = true;
			else{
				dir = context.getExternalCacheDir();
				if(dir != null) {
					imgOnRom = new File(dir, this.config.getCacheDirName()+"/"+key);
					if (imgOnRom.exists())
						imgExistsOnDisk = true;
				}
			}
			
			if(imgExistsOnDisk){
				return answerImage;
			}
		}
		this.writer.enqueue(key, answerImage, compressMode);

		return answerImage;
	}

	protected void writeDownImg(String key, Bitmap bitmap, byte compressMode){
		int fileSize = ImageUtils.getBitmapBytes(bitmap);
		DataWithCode spaceToSave = new DataWithCode(0, null);
		spaceToSave.code = 0;
		spaceToSave.data = context.getExternalCacheDir();
		if(spaceToSave.data != null){
			spaceToSave.data = new File(spaceToSave.tryToGet(File.class), this.config.getCacheDirName());
		}
		// SD is chosen when it exists, the estimate fits under the SD limit and free space is
		// above the floor; otherwise internal storage is tried the same way.
		if(spaceToSave.data != null // check sd card available
				&& fileSize + this.cacheOnSD <= this.config.getMaxCacheOnSD()
				&& ImageCache.getSDAvailableSize() > this.config.getMinSDToCache()) // 是否超出可用 sd 容量
			spaceToSave.code = 1; // 可以在 sd 卡里储存
		else if(fileSize + this.cacheOnRom <= this.config.getMaxCacheOnRom() // 是否超出可用 rom 容量
				&& ImageCache.getRomAvailableSize() > this.config.getMinRomToCache()){
			spaceToSave.code = 2; // 可以储存在内置空间
			spaceToSave.data = context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE); 
		}
		else{
			// When neither area has room, old files are trimmed, SD first and then internal; code
			// stays 0 if both trims fall short, and nothing is written.
			int out = -1;
			if(spaceToSave.data != null){ // sd卡上储存空间上超容量了
				// 可清除的空间是否够了
				out = this.index.trimToSize(spaceToSave.tryToGet(File.class), CacheDbHelper.TableSDCache, fileSize);
				if(out > 0)
					this.cacheOnSD -= out;
				// SD is used only if the trim freed more than the estimated size.
				if(out > fileSize){
					spaceToSave.code = 1;
				}
				else
					out = -1;
			}
			if(out < 0){
				spaceToSave.data = context.getDir(this.config.getCacheDirName(), Context.MODE_PRIVATE);
				out = this.index.trimToSize(spaceToSave.tryToGet(File.class), CacheDbHelper.TableRomCache, fileSize);
				if(out > 0)
					this.cacheOnRom -= out;
				if(out > fileSize){
					spaceToSave.code = 2;
				}
				else
					spaceToSave.data = null;
			}

		}
		if(spaceToSave.code > 0){ // 如果有空间能用
			// Writing to a .temp file and renaming only after a successful compress keeps a
			// half-written image from appearing under the real key.
			File outFile = new File(spaceToSave.tryToGet(File.class), key+".temp");
			try{
				outFile.createNewFile();

				FileOutputStream out = new FileOutputStream(outFile);
				
				Bitmap.CompressFormat srcFormat = Bitmap.CompressFormat.JPEG;
				if(compressMode == CompressAuto){ // auto, 通过文件后缀来判断
					int index = key.lastIndexOf('.');
					// The key keeps the URL's extension from encodeURL, which is what this auto
					// detection relies on; anything other than .png becomes JPEG.
					if(index > 0 && ".png".equalsIgnoreCase(key.substring(index)))
						srcFormat = Bitmap.CompressFormat.PNG;
				}
				else if(compressMode == CompressPNG)
					srcFormat = Bitmap.CompressFormat.PNG;
				
				boolean result = bitmap.compress(srcFormat,
						this.config.getCompressQuality(), out);
				out.close();
				if(result){
					File target = new File(spaceToSave.tryToGet(File.class), key);
					// When an existing file is replaced, the totals grow by the difference, e.g. a
					// 300-byte file replacing a 200-byte one adds 100.
					long oldSize = target.exists() ? target.length() : 0;
					if(outFile.length() > 0){
						if(spaceToSave.code == 1)
							this.cacheOnSD += outFile.length() - oldSize;
						else
							this.cacheOnRom += outFile.length() - oldSize;
					}
					outFile.renameTo(target);
					this.index.putKey(spaceToSave.code == 1 ? 
							CacheDbHelper.TableSDCache : CacheDbHelper.TableRomCache, key);
				}
				System.out.println("write img:"+key+">>"+result);
			}catch(IOException e){
				e.printStackTrace();
				System.out.println("write img failed:"+key);
				outFile.delete();
			}
		}
	}
}
