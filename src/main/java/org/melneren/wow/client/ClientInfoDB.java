/*
 * Caches server and account data in a local SQLite database: users keyed by uid, one login row,
 * parent-linked shop kind and area tables, search titles and a version row. Each accessor takes a
 * handle through the counting getters and calls close() in a finally block, while Repeater holds
 * one handle across many lookups until end(). updateClientBase fills the kind, area and version
 * tables from a server JSON object, and getVersion, getStartImage and getUpdateInfo read that data
 * back.
 */
package org.melneren.wow.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import galvorix.magi.utils.DataWithCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.melneren.wow.toolbox.Tools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local SQLite store for login, user profile, shop kinds and areas, search history and version info. Every
 * database getter below bumps a counter, and close() releases the helper only when that counter
 * drops to zero.
 */
public class ClientInfoDB {
    private static final String ClientDBName = "WowClientDB";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade, which wipes every table, including
     * the saved login and users, and recreates them empty.
     */
    private static final byte ClientDBVersion = 20;

    /**
     * Every table name begins with t, and onUpgrade picks the tables to drop by that prefix, so a
     * new table needs the prefix too to be rebuilt on upgrade.
     */
    private static final String SearchHistoryTable = "tSearchHistory";

    private static final String LoginTable = "tLogin";
    private static final String UserTable = "tUser";

    private static final String KindTable = "tKind";
    private static final String AreaTable = "tArea";
    private static final String VersionTable = "tVersion";

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, ClientDBName, null, ClientDBVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String head = "CREATE TABLE IF NOT EXISTS ";

            StringBuilder builder = new StringBuilder(head);

            // uid is the primary key, so each replace in updateUser overwrites the whole row for
            // that uid instead of adding a second one.
            builder.append(UserTable);
            builder.append("(uid TEXT NOT NULL PRIMARY KEY, mobile VARCHAR(22), ");
            builder.append("nickName TEXT, face TEXT, birthday NUMBER, sex TINYINT, womi INT, ");
            builder.append("city INT, area INT,cityName TEXT, areaName TEXT, tjr_mobile,message_notread TEXT,exp INT,nextexp INT,lev INT,");
            builder.append("lastLogin Text,quota INT,signature TEXT);");
            db.execSQL(builder.toString());

            builder.replace(0, builder.length(), head);
            builder.append(LoginTable);
            // This table has no key. updateLoginInfo empties it before each insert, which keeps it
            // at one row, the row restoreUser reads with LIMIT 1.
            builder.append("(token TEXT, expire NUMBER, user TEXT);");
            db.execSQL(builder.toString());

            builder.replace(0, builder.length(), head);
            builder.append(KindTable);
            builder.append("(_id INT NOT NULL PRIMARY KEY, nameFull TEXT, namePy TEXT, level TINYINT, parent INT);");
            db.execSQL(builder.toString());

            builder.replace(0, builder.length(), head);
            builder.append(AreaTable);
            builder.append("(_id INT NOT NULL PRIMARY KEY, nameFull TEXT, namePy TEXT, level TINYINT, parent INT);");
            db.execSQL(builder.toString());

            builder.replace(0, builder.length(), head);
            builder.append(SearchHistoryTable);
            // title is the key, so saving a title again through replace refreshes its datetime
            // rather than adding a duplicate.
            builder.append("(title TEXT NOT NULL PRIMARY KEY, datetime NUMBER);");
            db.execSQL(builder.toString());

            builder.replace(0, builder.length(), head);
            builder.append(VersionTable);
            builder.append("(_id INT NOT NULL PRIMARY KEY, version TEXT, APKVersion TEXT, updateURL TEXT, imgurl TEXT,  versiondesc TEXT);");
            db.execSQL(builder.toString());

            // This seed row has _id 0, while every reader selects _id 1, so the readers fall back
            // to their defaults until updateVersion writes _id 1.
            ContentValues values = new ContentValues();
            values.put("_id", 0);
            values.put("version", "0");
            db.insert(VersionTable, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            System.out.println(String.format("%d db update new version:%d", oldVersion, newVersion));
            // Only names starting with t are dropped, which leaves SQLite's own tables and
            // Android's android_metadata in place.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master", null);
            try {
                while (cursor.moveToNext()) {
                    String table = cursor.getString(0);
                    if (table.startsWith("t")) {
                        System.out.println("drop:" + table);
                        db.execSQL("DROP TABLE IF EXISTS " + table);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            onCreate(db);
        }

    }

    private DBHelper helper;
    /**
     * Number of handles given out by the two getters and not yet released by close(); it starts at
     * zero.
     */
    private AtomicInteger watcher;

    public ClientInfoDB(Context context) {
        helper = new DBHelper(context);
        watcher = new AtomicInteger(0);
    }

    /**
     * This method is synchronized, like close(), so fetching and counting a handle happen as one
     * step and cannot interleave with another thread's decrement-and-close.
     */
    private synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = helper.getReadableDatabase();
        watcher.incrementAndGet();
        return db;
    }

    private synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = helper.getWritableDatabase();
        watcher.incrementAndGet();
        return db;
    }

    /**
     * Example: two open handles give a count of 2. The first close leaves 1 and keeps the helper
     * open; the second reaches 0 and closes it. An extra close drives the count below zero and
     * still closes.
     */
    private synchronized void close() {
        if (watcher.decrementAndGet() <= 0)
            helper.close();
    }

    /**
     * Returns the direct children of parent as pairs of _id and nameFull, or an empty list when
     * none match. parent is an int, so concatenating it inserts only digits.
     */
    ArrayList<DataWithCode> getKindList(int parent) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id,nameFull FROM " + KindTable + " WHERE parent=" + parent, null);
            ArrayList<DataWithCode> list = new ArrayList<DataWithCode>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(DataWithCode.create(cursor.getInt(0), cursor.getString(1)));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Same lookup over the area table, here with parent passed as a bound argument.
     */
    ArrayList<DataWithCode> getAreaList(int parent) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id,nameFull FROM " + AreaTable + " WHERE parent=?", new String[] { String.valueOf(parent) });
            ArrayList<DataWithCode> list = new ArrayList<DataWithCode>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(DataWithCode.create(cursor.getInt(0), cursor.getString(1)));
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Returns the version from row _id 1, or "0" when that row is absent, as on a fresh database
     * or after getUpdateInfo has emptied the table.
     */
    String getVersion() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT version FROM " + VersionTable + " WHERE _id=1", null);
            return cursor.moveToNext() ? cursor.getString(0) : "0";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Returns null when row _id 1 is missing or updateVersion stored no image URL.
     */
    String getStartImage() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT imgurl FROM " + VersionTable + " WHERE _id=1", null);
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Returns {updateURL, APKVersion, versiondesc}, all null when there is no row. URL and
     * description are filled only when Tools.compareVersion(appVersion, APKVersion) is below zero.
     * Otherwise every version row is deleted, so getVersion then gives "0" and getStartImage null
     * until the next updateVersion.
     */
    String[] getUpdateInfo(String appVersion) {
        SQLiteDatabase db = getReadableDatabase();
        String[] data = new String[3];
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT updateURL,APKVersion,versiondesc FROM " + VersionTable + " WHERE _id=1", null);
            if (cursor.moveToNext()) {
                data[1] = cursor.getString(1);
                if (data[1] != null && Tools.compareVersion(appVersion, data[1]) < 0) {
                    data[0] = cursor.getString(0);
                    data[2] = cursor.getString(2);
                } else {
                    db.delete(VersionTable, null, null);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return data;
    }

    /**
     * Writes kinds, then areas, then the version row on one handle. A missing required key makes
     * the JSON getters throw partway through, after the earlier tables were already replaced;
     * close() still runs.
     */
    void updateClientBase(JSONObject data) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        try {
            updateLevelValues(db, KindTable, data.optJSONArray("shop_kind"));
            updateLevelValues(db, AreaTable, data.optJSONArray("shop_area"));
            updateVersion(db, data);
        } finally {
            close();
        }
    }

    /**
     * replace on _id 1 rewrites the whole row, so any column not put here becomes NULL. When down
     * is false, or the url lacks the http: prefix, earlier update columns are cleared. getString
     * and getBoolean throw when version or down is missing.
     */
    private void updateVersion(SQLiteDatabase db, JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("version", json.getString("version"));
        values.put("_id", 1);
        String value = json.optString("start_up_screen");
        if (value.startsWith("http:"))
            values.put("imgurl", value);

        if (json.getBoolean("down")) {
            value = json.optString("url");
            if (value.startsWith("http:")) {
                values.put("updateURL", value);
                values.put("APKVersion", json.optString("app_version"));
                values.put("versiondesc", json.optString("version_description"));
            }
        }
        db.replace(VersionTable, null, values);
    }

    /**
     * A null array leaves the table as it is. Any non-null array, even an empty one, clears the
     * table first, so the table mirrors the server list. Entries that are not objects are skipped,
     * and values is cleared after each row.
     */
    private void updateLevelValues(SQLiteDatabase db, String table, JSONArray array) throws JSONException {
        if (array != null) {
            db.delete(table, null, null);
            ContentValues values = new ContentValues();
            JSONObject json;
            for (int i = 0; i < array.length(); i++) {
                json = array.optJSONObject(i);
                if (json != null) {
                    values.put("_id", json.getInt("id"));
                    values.put("nameFull", json.getString("name_full"));
                    values.put("namePy", json.optString("name_pinyin"));
                    values.put("level", json.getInt("level"));
                    values.put("parent", json.getInt("parent_id"));
                    db.replace(table, null, values);
                    values.clear();
                }
            }
        }
    }

    /**
     * Removes every user row with this mobile and returns how many were deleted; the login row is
     * left alone.
     */
    public int deleteUser(String mobile) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(UserTable, "mobile=?", new String[] { mobile });
        } finally {
            close();
        }
    }

    /**
     * REPLACE deletes the old row for this uid and inserts a new one, so columns not put here,
     * including face or birthday when they are null, end up NULL. birthday is stored as epoch
     * milliseconds.
     */
    private void updateUser(SQLiteDatabase db, UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.uid);
        values.put("mobile", user.mobile);
        values.put("tjr_mobile", user.references);
        values.put("message_notread", user.message_notread);
        values.put("exp", user.exp);
        values.put("nextexp", user.nextexp);
        values.put("lev", user.lev);
        values.put("quota", user.quota);
        values.put("nickName", user.nickName);
        values.put("lastLogin", user.lastLogin);
        values.put("signature", user.signature);
        if (user.face != null)
            values.put("face", user.face);
        if (user.birthday != null)
            values.put("birthday", user.birthday.getTime());
        values.put("womi", user.womi);
        values.put("sex", user.sex);
        values.put("city", user.cityId);
        values.put("cityName", user.cityName);
        values.put("area", user.areaId);
        values.put("areaName", user.areaName);
        db.replace(UserTable, null, values);
    }

    /**
     * Saves the user row first, then leaves exactly one login row pointing at user.uid.
     */
    public void updateLoginInfo(UserInfo user) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            updateUser(db, user);
            db.delete(LoginTable, null, null);
            ContentValues values = new ContentValues();
            values.put("token", user.token);
            values.put("expire", user.expire);
            values.put("user", user.uid);
            db.insert(LoginTable, null, values);
        } finally {
            close();
        }
    }

    /**
     * update changes only an existing row; if no row has this uid, nothing is written and no row
     * is created.
     */
    void updateUserWomi(String uid, int womi) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("womi", womi);
            db.update(UserTable, values, "uid=?", new String[] { uid });
        } finally {
            close();
        }
    }

    void updateUserNick(String uid, String nick) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("nickName", nick);
            db.update(UserTable, values, "uid=?", new String[] { uid });
        } finally {
            close();
        }
    }

    /**
     * Only the login row is removed. User rows stay, so restoreUser then returns null while
     * getExistUsers still lists the mobiles.
     */
    void deleteLoginInfo() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(LoginTable, null, null);
        } finally {
            close();
        }
    }

    /**
     * Returns null when there is no login row. With a null user column, the result has only token
     * and expire; with a uid but no user row, the uid is added. exp, nextexp, lev, quota,
     * lastLogin and signature are never read back.
     */
    UserInfo restoreUser() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            UserInfo user = null;
            cursor = db.rawQuery("SELECT token,expire,user FROM " + LoginTable + " LIMIT 1", null);
            if (cursor.moveToNext()) {
                user = new UserInfo(cursor.getString(0), 0);
                user.expire = cursor.getLong(1);
                if (!cursor.isNull(2)) {
                    user.uid = cursor.getString(2);
                    // The first cursor is closed before the variable is reused, because the
                    // finally block closes only the last cursor it holds.
                    cursor.close();
                    cursor = db.rawQuery("SELECT mobile,nickName,birthday,womi,city,cityName,area,areaName,face,sex,tjr_mobile,message_notread FROM " + UserTable + " WHERE uid=?",
                            new String[] { user.uid });
                    if (cursor.moveToNext()) {
                        user.mobile = cursor.getString(0);
                        user.nickName = cursor.getString(1);
                        if (!cursor.isNull(2))
                            user.birthday = new Date(cursor.getLong(2));
                        user.womi = cursor.getInt(3);
                        user.cityId = cursor.getInt(4);
                        if (!cursor.isNull(5))
                            user.cityName = cursor.getString(5);
                        user.areaId = cursor.getInt(6);
                        if (!cursor.isNull(7))
                            user.areaName = cursor.getString(7);
                        if (!cursor.isNull(8))
                            user.face = cursor.getString(8);
                        if (!cursor.isNull(9))
                            user.sex = (byte) cursor.getInt(9);
                        if (!cursor.isNull(10))
                            user.references = cursor.getString(10);
                        if (!cursor.isNull(11))
                            user.message_notread = cursor.getInt(11);
                    }
                }
            }
            return user;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    void updateUserInfo(UserInfo user) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            updateUser(db, user);
        } finally {
            close();
        }
    }

    /**
     * The Repeater holds one counted handle that only end() releases. Each createRepeater needs
     * exactly one end(), or the counter never reaches zero and the helper stays open.
     */
    public Repeater createRepeater() {
        return new Repeater(getReadableDatabase());
    }

    public class Repeater {

        private SQLiteDatabase db;

        private Repeater(SQLiteDatabase mdb) {
            db = mdb;
        }

        /**
         * Returns the parent _id, or 0 for an unknown kind; for example, a row with _id 12 and
         * parent 3 gives 3.
         */
        public int getKindParent(int kind) {
            int parent = 0;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT parent FROM " + KindTable + " WHERE _id=" + kind, null);
                if (cursor.moveToNext())
                    parent = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return parent;
        }

        public void end() {
            close();
        }

    }

    ArrayList<String> getSearchHistory() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query(SearchHistoryTable, new String[] { "title" }, null, null, null, null, "datetime DESC");
            if (cursor != null) {
                ArrayList<String> dataList = new ArrayList<String>(cursor.getCount());
                while (cursor.moveToNext())
                    dataList.add(cursor.getString(0));
                cursor.close();
                return dataList;
            } else {
                return new ArrayList<String>(0);
            }
        } finally {
            close();
        }
    }

    /**
     * A null title clears the whole history; any other title removes only itself. Returns the
     * number of rows removed.
     */
    int deleteSearchHistory(String title) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return title != null ? db.delete(SearchHistoryTable, "title=?", new String[] { title }) : db.delete(SearchHistoryTable, null, null);
        } finally {
            close();
        }
    }

    /**
     * Example: with 20 titles stored, a new title x drops the oldest and leaves 20. Saving a title
     * that is already stored still drops the oldest and then refreshes that title, leaving 19.
     * Returns false only when replace reports -1.
     */
    boolean updateSearchHistory(String title) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT title FROM " + SearchHistoryTable + " ORDER BY datetime ASC", null);
            if (cursor.getCount() >= 20) {
                cursor.moveToFirst();
                db.delete(SearchHistoryTable, "title=?", new String[] { cursor.getString(0) });
            }
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("datetime", System.currentTimeMillis());
            return db.replace(SearchHistoryTable, null, values) != -1;
        } finally {
            close();
        }
    }


    /**
     * Gives one entry per user row, sized from the row count; a row without a mobile yields a null
     * entry.
     */
    String[] getExistUsers(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT mobile FROM " + UserTable , null);
            String[] users = new String[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                users[index++] = cursor.getString(0);
            }
            return users;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }
}
