/*
 * Keeps an SQLite index of cached image files, one table per storage area, mapping each file name
 * to a timestamp so the oldest can be deleted first. Every operation opens the database through
 * the overridden getters, which count opens, and closes it in a finally block. The real close
 * happens only when that count falls to zero. indexFiles rebuilds a table from the files on disk,
 * putKey and deleteKey track single writes and deletions, and trimToSize deletes files oldest
 * first.
 */
package galvorix.magi.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

final class CacheDbHelper extends SQLiteOpenHelper {
	
	public static final String TableSDCache = "tSDCache";
	public static final String TableRomCache = "tRomCache";
	
	/**
	 * Number of outstanding opens: both getters increment it and close decrements it.
	 */
	private AtomicInteger openCount;
	
	public CacheDbHelper(Context context) {
		super(context, "dbCacheFile", null, 1);
		this.openCount = new AtomicInteger(0);
	}
	
	private static void createTable(String table, SQLiteDatabase db){
		// Dropping first means the table is always rebuilt empty, which indexFiles and resetTable
		// rely on.
		db.execSQL("DROP TABLE IF EXISTS "+table);
        StringBuffer sqlCreate = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sqlCreate.append(table);
        sqlCreate.append("(key TEXT NOT NULL PRIMARY KEY, time NUMBER);");
        db.execSQL(sqlCreate.toString());
	}
	
	/**
	 * 按时间从旧到新删除缓存文件，直到删除的大小超过 trimSize
	 * @return 删除的字节数
	 */
	final int trimToSize(File root, String table, long trimSize){
		SQLiteDatabase db = this.getWritableDatabase();
		
		int trimedSize = 0;
		try{
			
			// Fetches the two oldest keys per pass; rows are deleted as they are handled, so the
			// next query sees the next oldest entries.
			String querySql = "SELECT key FROM "+table+" ORDER BY time ASC LIMIT 2";
			
			boolean go = true;
			while(go){
				Cursor cur = db.rawQuery(querySql, null);
				// An empty table ends the loop, so the result can be less than trimSize when the
				// index runs out.
				if(cur.getCount() > 0){
					boolean enough = false;
					while(cur.moveToNext()){
						String key = cur.getString(0);
						File toDel = new File(root, key);
						if(toDel.exists()){
							long size = toDel.length();
							// If the file cannot be deleted, its row is still removed so the same
							// key is not picked again on every pass.
							if(!toDel.delete()){
								db.delete(table, "key=?", new String[]{key});
								continue;
							}
							db.delete(table, "key=?", new String[]{key});
							// Only bytes actually freed count, e.g. trimSize 500 with files of 300
							// and 400 stops after the second and returns 700.
							trimedSize = (int)(trimedSize + size);
							if(trimedSize > trimSize){
								enough = true;
								break;
							}
						}
						db.delete(table, "key=?", new String[]{key});
					}
					if(enough)
						go = false;
				}else
					go = false;
				cur.close();
			}
			
		}finally{
			this.close();
		}
		
		return trimedSize;
	}
	
	/**
	 * 用于在文件目录被手动清空时方便一次性重建文件索引
	 * @param root 文件存放的位置
	 * @param table 索引表名
	 * @return 文件总大小
	 */
	final long indexFiles(File root, String table){
		long totalSize = 0;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		try{
			createTable(table, db);

			if(root != null){
				// Walks the directory tree breadth first, queueing subdirectory contents; each
				// file's name becomes its key and its modification time its age.
				LinkedList<File> files = new LinkedList<File>();
				
				files.addAll(Arrays.asList(root.listFiles()));
				
				ContentValues row = new ContentValues();
				while(!files.isEmpty()){
					File item = files.removeFirst();
					if(item.isDirectory()){
						files.addAll(Arrays.asList(item.listFiles()));
					}else{
						row.clear();
						row.put("key", item.getName());
						row.put("time", item.lastModified());
						db.insert(table, null, row);
                        totalSize += item.length();
					}
				}
			}
		}finally{
			this.close();
		}
		
		return totalSize;
	}
	
	final void resetTable(String table){
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			createTable(table, db);
		}finally{
			this.close();
		}
	}

	final void deleteKey(String table, String keyName) {
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			db.delete(table, "key=?", new String[]{keyName});
		}finally{
			this.close();
		}
	}

	final void putKey(String table, String keyName) {
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			ContentValues map = new ContentValues();
			map.put("key", keyName);
			map.put("time", System.currentTimeMillis());
			db.replace(table, null, map);
		}finally{
			this.close();
		}
	}
	
	@Override
	public final synchronized void close(){
		// Closing the real helper only once every open has been matched keeps one operation from
		// closing the database another still uses.
		if(this.openCount.decrementAndGet() <= 0)
			super.close();
	}

	@Override
	public final synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		this.openCount.incrementAndGet();
		return db;
	}

	@Override
	public final synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		this.openCount.incrementAndGet();
		return db;
	}
	@Override
	public final void onCreate(SQLiteDatabase db) {
		StringBuilder sqlCreate = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sqlCreate.append(TableSDCache);
		sqlCreate.append("(key TEXT NOT NULL PRIMARY KEY, time NUMBER);");
		db.execSQL(sqlCreate.toString());
		
		sqlCreate.replace(0, sqlCreate.length(), "CREATE TABLE IF NOT EXISTS ");
		sqlCreate.append(TableRomCache).append("(key TEXT NOT NULL PRIMARY KEY, time NUMBER);");
		db.execSQL(sqlCreate.toString());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oV, int nV){
		// Any version change drops both tables and recreates them empty; indexFiles can rebuild
		// them from disk.
		String[] tableNames = {TableSDCache, TableRomCache};
		for(int i = 0; i < tableNames.length; i++){
			db.execSQL("DROP TABLE IF EXISTS "+tableNames[i]);
		}
		this.onCreate(db);
	}
}
