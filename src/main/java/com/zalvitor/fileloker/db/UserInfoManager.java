/*
 * Keeps the app's local SQLite store, which holds three things: a user name and password, the file
 * paths recorded under each privacy folder, and a list of apps identified by package and class
 * name. One process-wide instance owns a single SQLiteOpenHelper. Every public method goes through
 * the private query, insert, update and delete wrappers, and these open the database on demand.
 * The add methods query first and insert only when no matching row exists, so repeating an add
 * does not create a duplicate row. Schema changes are handled by dropping and recreating all three
 * tables whenever DATABASE_VERSION rises.
 */
package com.zalvitor.fileloker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalvitor.fileloker.FileInfo;
import com.zalvitor.fileloker.MediaFile;
import com.zalvitor.fileloker.Util;
import com.zalvitor.fileloker.applock.AppInfo;

import java.io.File;
import java.util.ArrayList;

public class UserInfoManager {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade
     * erases every stored row.
     */
    private final static int DATABASE_VERSION = 514;

    private static final String DADABASE_NAME = "info.db";

    private static final String TAG = "UserInfoManager";

    /**
     * Password given to the account that getDefaultUser creates when the user table is empty.
     */
    public static final String DEFAULT_PWD = "1234";
    

    /**
     * Shared instance, created lazily by getUserInfoManager.
     */
    private static UserInfoManager mUserInfoManager = null;
    private DatabaseHelper mOpenHelper = null;

    private UserInfoManager(Context c) {
        mOpenHelper = new DatabaseHelper(c, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The helper keeps the
     * Context from the first call, and Contexts passed later are ignored.
     */
    public static synchronized UserInfoManager getUserInfoManager(Context c) {
        if (null == mUserInfoManager) {
            mUserInfoManager = new UserInfoManager(c);
        }
        return mUserInfoManager;
    }

    /**
     * After closing, the helper reopens the database the next time any wrapper runs.
     */
    public void closeDataBase() {
        mOpenHelper.close();
    }

    /**
     * Returns the first row of the user table. If the table is empty, or the query yields no
     * cursor, it inserts "user" with DEFAULT_PWD and returns that pair, so the first call on a
     * fresh install seeds the table.
     */
    public User getDefaultUser() {
        Cursor cursor = query(UserTable.USER_TABLE, new String[] { UserTable.USER_NAME,
                UserTable.USER_PWD }, null, null, null, null, null);
        User u = new User();
        u.mName = "user";
        u.mPassword = DEFAULT_PWD;
        if (null == cursor) {
            addUser(u.mName, u.mPassword);
            return u;
        }
        // The query gives no ordering, so "first" is whichever row SQLite returns first.
        if(cursor.moveToFirst()) {
            u.mName = cursor.getString(cursor.getColumnIndex(UserTable.USER_NAME));
            u.mPassword = cursor.getString(cursor.getColumnIndex(UserTable.USER_PWD));
            cursor.close();
            return u;
           
        }else {
            addUser(u.mName, u.mPassword);
            cursor.close();
            return u;
        }
        
    }

    /**
     * Works as an upsert keyed on name: an existing name has its password replaced through
     * updateUser. Null input returns -1. A new name returns insert's row id, or -1 if the insert
     * fails. An existing name returns the cursor position of the match, which is always 0 here.
     */
    public long addUser(String name, String password) {
        if (null == name || null == password) {
            Log.i(TAG, " addUser(): name or password is null!!");
            return -1;
        }
        String args[] = { name };
        Cursor cursor = query(UserTable.USER_TABLE, new String[] { UserTable.USER_NAME },
                UserTable.USER_NAME + "=?", args, null, null, null);
        if (null == cursor) {
            return -1;
        }
        if (cursor.moveToFirst()) {
            updateUser(name, password);
            long ret = cursor.getPosition();
            cursor.close();
            return ret;
        }
        ContentValues values = new ContentValues();
        values.put(UserTable.USER_NAME, name);
        values.put(UserTable.USER_PWD, password);
        long ret = insert(UserTable.USER_TABLE, values);
        cursor.close();
        return ret;

    }

    /**
     * Returns the number of rows changed: 0 when no row has that name, or -1 when either argument
     * is null.
     */
    public int updateUser(String name, String password) {
        if (null == name || null == password) {
            Log.i(TAG, " updateUser(): name or password is null!!");
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(UserTable.USER_NAME, name);
        values.put(UserTable.USER_PWD, password);
        return update(UserTable.USER_TABLE, values, UserTable.USER_NAME + "=?",
                new String[] { name });
    }

    /**
     * Removes every row with this name and returns how many were removed, or -1 for a null name.
     */
    public int deleteUser(String name) {
        if (null == name) {
            Log.i(TAG, " deleteUser(): name is null!!");
            return -1;
        }
        return delete(UserTable.USER_TABLE, UserTable.USER_NAME + "=?", new String[] { name });
    }
    private String getFileName(String filePath) {
        if (null == filePath) {
            return null;
        }
        return filePath.substring(filePath.lastIndexOf("/") + 2);
    }

    /**
     * Builds one FileInfo for each row whose privacy folder equals the argument. The size is read
     * from disk at call time, so a file that no longer exists reports File.length() of 0. Every
     * entry is marked as a file, never a folder, and the MIME type is derived from the path.
     */
    public ArrayList<FileInfo> getFileList(String privacyFolder) {
        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
        String[] args = new String[] { privacyFolder };
        Cursor cursor = query(UserInfoTable.INFO_TABLE, new String[] {
                UserInfoTable.INFO_FILE_PATH, UserInfoTable.INFO_FILE_TYPE },
                UserInfoTable.INFO_PRIVACY_FOLDER + "=?", args, null, null, null);
        if (null == cursor) {
            return fileList;
        }
        // moveToFirst is false for an empty result, and the else branch still closes the cursor
        // before the empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                FileInfo info = new FileInfo();
                String filePath = cursor.getString(cursor
                        .getColumnIndex(UserInfoTable.INFO_FILE_PATH));
                String fileType = cursor.getString(cursor
                        .getColumnIndex(UserInfoTable.INFO_FILE_TYPE));
                File file = new File(filePath);
                info.mFileName = getFileName(filePath);
                info.mFileType = fileType;
                info.mFilePath = filePath;
                info.mFileSize = Util.formatSize(file.length());
                info.mIsFolder = false;
                info.mMimeType = MediaFile.getFileType(filePath);

                fileList.add(info);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
        }
        return fileList;
    }

    /**
     * The duplicate check matches all three columns. The same path with a different type or folder
     * is therefore stored as a separate row. An existing match returns 0, its cursor position,
     * rather than a row id. A new row returns insert's id, or -1 on failure.
     */
    public long addInfo(String filePath, String fileType, String privacyFoler) {
        if (filePath == null || privacyFoler == null) {
            Log.i(TAG, " addInfo(): filePath or privacyFolder is null!!");
            return -1;
        }
        String args[] = { filePath, fileType, privacyFoler };
        Cursor cursor = query(UserInfoTable.INFO_TABLE, new String[] { UserInfoTable.INFO_FILE_PATH
        }, UserInfoTable.INFO_FILE_PATH + "=?" + " and " + UserInfoTable.INFO_FILE_TYPE + "=?"
                + " and " + UserInfoTable.INFO_PRIVACY_FOLDER + "=?", args, null, null, null);
        if (null == cursor) {
            return -1;
        }
        if (cursor.moveToFirst()) {
            long ret = cursor.getPosition();
            cursor.close();
            return ret;
        }

        ContentValues values = new ContentValues();
        values.put(UserInfoTable.INFO_FILE_PATH, filePath);
        values.put(UserInfoTable.INFO_FILE_TYPE, fileType);
        values.put(UserInfoTable.INFO_PRIVACY_FOLDER, privacyFoler);

        // The insert happens while the lookup cursor is still open, and the cursor is closed only
        // afterwards.
        long ret = insert(UserInfoTable.INFO_TABLE, values);
        cursor.close();
        return ret;

    }

    /**
     * Deletes only rows whose path, type and folder all match exactly. Returns the number deleted,
     * or -1 when the path or folder is null.
     */
    public int deleteInfo(String filePath, String fileType, String privacyFolder) {
        if (filePath == null || privacyFolder == null) {
            Log.i(TAG, " deleteInfo(): filePath or privacyFolder is null!!");
            return -1;
        }
        return delete(UserInfoTable.INFO_TABLE, UserInfoTable.INFO_FILE_PATH + "=?" + " and "
                + UserInfoTable.INFO_FILE_TYPE + "=?" + " and "
                + UserInfoTable.INFO_PRIVACY_FOLDER + "=?", new String[] { filePath, fileType,
                privacyFolder });
    }

    /**
     * Reads every row of the app table with no filter and no ordering. If there are no rows, or no
     * cursor is returned, the result is an empty list and never null.
     */
    public ArrayList<AppInfo> getAppInfoList() {
        ArrayList<AppInfo> infoList = new ArrayList<AppInfo>();
        Cursor cursor = query(AppInfoTable.INFO_TABLE, new String[] {
                AppInfoTable.INFO_PACKAGE_NAME, AppInfoTable.INFO_CLASS_NAME }, null, null, null,
                null, null);
        if (null == cursor) {
            return infoList;
        }
        if (cursor.moveToFirst()) {
            do {
                AppInfo info = new AppInfo();
                String pkgName = cursor.getString(cursor
                        .getColumnIndex(AppInfoTable.INFO_PACKAGE_NAME));
                String clsName = cursor.getString(cursor
                        .getColumnIndex(AppInfoTable.INFO_CLASS_NAME));
                info.mPackageName = pkgName;
                info.mClassName = clsName;
                infoList.add(info);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
        }
        return infoList;
    }

    /**
     * Returns the number of rows deleted, or -1 if either name is null.
     */
    public int deleteAppInfo(String packageName, String className) {
        if (packageName == null || className == null) {
            Log.i(TAG, " deleteAppInfo(): packageName or className is null!!");
            return -1;
        }
        return delete(AppInfoTable.INFO_TABLE, AppInfoTable.INFO_PACKAGE_NAME + "=?" + " and "
                + AppInfoTable.INFO_CLASS_NAME + "=?", new String[] { packageName, className });
    }

    /**
     * Uses the same check-then-insert pattern as addInfo, keyed on the package and class pair. An
     * existing pair returns 0 and a new pair returns its row id.
     */
    public long addAppInfo(String packageName, String className) {
        if (packageName == null || className == null) {
            Log.i(TAG, " addAppInfo(): packageName or className is null!!");
            return -1;
        }
        String args[] = { packageName, className };
        Cursor cursor = query(AppInfoTable.INFO_TABLE, new String[] { AppInfoTable.INFO_ID },
                AppInfoTable.INFO_PACKAGE_NAME + "=?" + " and " + AppInfoTable.INFO_CLASS_NAME
                        + "=?", args, null, null, null);
        if (null == cursor) {
            return -1;
        }
        if (cursor.moveToFirst()) {
            long ret = cursor.getPosition();
            cursor.close();
            return ret;
        }

        ContentValues values = new ContentValues();
        values.put(AppInfoTable.INFO_PACKAGE_NAME, packageName);
        values.put(AppInfoTable.INFO_CLASS_NAME, className);
        long ret = insert(AppInfoTable.INFO_TABLE, values);
        cursor.close();
        return ret;
    }

    /**
     * Each wrapper gets the database from the helper, which creates or upgrades the file on first
     * use. The caller owns the returned cursor and must close it.
     */
    private Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    private long insert(String table, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.insert(table, "", values);
    }

    private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.update(table, values, whereClause, whereArgs);
    }

    private int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * Creates the three tables on the first open and rebuilds them when the version number rises.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, int version) {
            super(context, DADABASE_NAME, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Declaring _id as INTEGER PRIMARY KEY makes it an alias of SQLite's rowid, so the id
            // returned by insert is this column's value.
            db.execSQL("" + "CREATE TABLE " + UserTable.USER_TABLE + " ("
                    + UserTable.USER_ID + " INTEGER PRIMARY KEY," + UserTable.USER_NAME
                    + " TEXT," + UserTable.USER_PWD + " TEXT" + ");");

            db.execSQL("" + "CREATE TABLE " + UserInfoTable.INFO_TABLE + " ("
                    + UserInfoTable.INFO_ID + " INTEGER PRIMARY KEY,"
                    + UserInfoTable.INFO_FILE_PATH + " TEXT," + UserInfoTable.INFO_FILE_TYPE
                    + " TEXT," + UserInfoTable.INFO_PRIVACY_FOLDER + " TEXT" + ");");

            db.execSQL("" + "CREATE TABLE " + AppInfoTable.INFO_TABLE + " ("
                    + AppInfoTable.INFO_ID + " INTEGER PRIMARY KEY," + AppInfoTable.INFO_PACKAGE_NAME
                    + " TEXT," + AppInfoTable.INFO_CLASS_NAME + " TEXT" +
                    
                     ");");

        }

        /**
         * There is no migration: user, file and app rows are all discarded, and onCreate then
         * rebuilds empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + UserTable.USER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + UserInfoTable.INFO_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + AppInfoTable.INFO_TABLE);
            onCreate(db);
        }
    }

    /**
     * Column and table names shared by the schema in onCreate and by every query. Renaming one
     * changes the schema, so DATABASE_VERSION must rise for onUpgrade to recreate the tables.
     */
    public static class UserTable {
        public static final String USER_TABLE = "user";
        public static final String USER_ID = "_id";
        public static final String USER_NAME = "name";
        public static final String USER_PWD = "password";
    }

    /**
     * The privacy folder column groups rows for getFileList, and the path is also used to read the
     * file size from disk.
     */
    public static class UserInfoTable {
        public static final String INFO_TABLE = "info";
        public static final String INFO_ID = "_id";
        public static final String INFO_FILE_PATH = "file_path";
        public static final String INFO_FILE_TYPE = "type";
        public static final String INFO_PRIVACY_FOLDER = "privacy_folder";
        
    }
    /**
     * Each row pairs a package name with a class name, and add and delete both match on the pair.
     */
    public static class AppInfoTable {
        public static final String INFO_TABLE = "app_info";
        public static final String INFO_ID = "_id";
        public static final String INFO_PACKAGE_NAME = "package_name";
        public static final String INFO_CLASS_NAME = "class_name";
        
    }

    /**
     * Plain holder that getDefaultUser fills with a stored row or with the default account.
     */
    public static class User {
        public String mName;
        public String mPassword;
    }

}
