/*
 * Creates and versions the SQLite database lanrevan.db through SQLiteOpenHelper. onCreate builds
 * eight tables, and onUpgrade drops all eight and builds them again, so a version change discards
 * every stored row. The public constants name tables and columns for callers. The create
 * statements spell column names as literals, so renaming a constant does not rename its column.
 * The transRecord table has no constant here and is used by name in TransRecordDao.
 */
package com.lanrevan.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run on existing installs, which wipes all eight tables.
	 * SQLiteOpenHelper rejects values below 1.
	 */
	public static final int VERSION = 4;
	public static final String DATABASE_NAME = "lanrevan.db";
	
	public static final String P_POLICY = "p_policy";
    public static final String HISTORY_ID = "HistoryId";
    public static final String APK_SIZE = "ApkSize";
    public static final String ADMIN_STATUS = "AdminStatus";
    public static final String APK_PATH = "apk_path";
    public static final String FILE_PATH = "file_path";
    public static final String INSTALL_TYPE = "InstallType";
    public static final String PACKAGE_VERSION = "packageversion";
    public static final String PACKAGE_SIGNATURE = "packagesignature";
    public static final String PACKAGE_NAME = "packagename";
    public static final String PACKAGE_LABEL = "packagelabel";
    public static final String ID = "_id";
    public static final String APK_LINK = "ApkLink";
    public static final String AD_TYPE = "AdType";
    public static final String TITLE = "Title";
    public static final String CONTENT = "Content";
    public static final String IMAGE_LINK = "ImageLink";
    public static final String POLICY_ID = "PolicyId";
    public static final String SHOW_TYPE = "ShowType";
    public static final String HISTORY_ID_SNAKE = "history_id";
    public static final String STATICS_TYPE = "statics_type";
    public static final String INSERT_TIME = "insert_time";
    public static final String TABLE_APPS_RECORD = "apps_record";
    public static final String APP_NAME = "app_name";
    public static final String VERSION_NAME = "version_name";
    public static final String VERSION_CODE = "version_code";
    public static final String OPENS = "opens";
    
    public static final String TABLE_DOWNLOAD_AD = "download_ad";
    public static final String TABLE_INTERSTITIAL_AD = "interstitial_ad";
    public static final String TABLE_PUSH_APK = "push_apk";
    public static final String TABLE_APK_WALL = "apk_wall";
    public static final String TABLE_APK_STATICS = "apk_statics";
    public static final String TABLE_PRESENT_AGAIN = "present_again";
	public DatabaseHelper(Context context) {
		// A null cursor factory selects the default cursors. The file is opened only when
		// getWritableDatabase or getReadableDatabase is first called.
		super(context, DATABASE_NAME, null, VERSION);		
	}

	/**
	 * Each statement uses create table if not exists, so on a database that already has some
	 * tables only the missing ones are added and existing columns stay as they were. One try
	 * covers all statements: a failure skips the rest, is only printed, and onCreate still returns
	 * normally.
	 */
	private void createTables(SQLiteDatabase db) {
		try {
			String createTable = "create table if not exists " + TABLE_DOWNLOAD_AD
					+ " (_id integer primary key autoincrement, "
					+ "packagename text, "
					+ "apk_path text, "
					
					+ "ApkLink text, "
					+ "HistoryId integer, "
					+ "ApkSize integer, "
					+ "PolicyId long, "	
					+ "AdminStatus integer);";
			db.execSQL(createTable);
			
			createTable = "create table if not exists " + TABLE_INTERSTITIAL_AD
					+ " (_id integer primary key autoincrement, "
					+ "AdType integer, "
					+ "Title text, "
					+ "Content text, "
					+ "ApkLink text, "
					+ "ImageLink text, "
					
					+ "HistoryId integer, "
					+ "ApkSize integer, "					
					+ "ShowType integer, "
					+ "InstallType integer, "
					
					+ "PolicyId long, "					
					+ "AdminStatus integer);";
			db.execSQL(createTable);
			
			createTable = "create table if not exists " + TABLE_PUSH_APK
					+ " (_id integer primary key autoincrement, "
					+ "packagename text, "
					+ "packageversion integer, "
					+ "packagelabel text, "
					+ "history_id Long, "
					+ "p_policy Long);";
			db.execSQL(createTable);
			
			createTable = "create table if not exists " + TABLE_APK_WALL
							+ " (_id integer primary key autoincrement, "
							+ "file_path text);";
			db.execSQL(createTable);
			
			createTable = "create table if not exists " + TABLE_APK_STATICS
					+ " (_id integer primary key autoincrement, "
					+ "statics_type text, "
					+ "packagename text, "							
					+ "history_id integer, "
					+ "p_policy Long);";
			db.execSQL(createTable);
			
			createTable = "create table if not exists " + TABLE_PRESENT_AGAIN
					+ " (_id integer primary key autoincrement, "
					+ "insert_time long, "
					+ "packagename text, "
					+ "apk_path text, "
					
					+ "ApkLink text, "
					+ "HistoryId integer, "
					+ "ApkSize integer, "
					+ "PolicyId long, "	
					+ "AdminStatus integer);";
			db.execSQL(createTable);
			// App列表
			createTable = "create table if not exists " + TABLE_APPS_RECORD
					+ " (_id integer primary key autoincrement, "
					+ "packagename text, "
					+ "app_name text, "
					+ "version_name text, "
					+ "version_code integer, "
					+ "opens integer);";
			db.execSQL(createTable);
			
			// SQLite does not enforce varchar lengths, so a transactionId longer than 20
			// characters is stored whole. The column name promotinId must keep the spelling
			// TransRecordDao uses, and payType is an integer column.
			createTable = "create table if not exists transRecord "
					+ "(_id integer primary key autoincrement, "
					+ "transactionId varchar(20), "
					+ "productId varchar(8), "
					+ "promotinId varchar(4), "
					+ "imsi varchar(15), "
					+ "imei varchar(15), "
					+ "timestamp varchar(14), "
					+ "sdkVersion varchar(9), "
					+ "romVersion integer, "
					+ "payType integer, "
					+ "uploadflag varchar(1));";
			db.execSQL(createTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first matters because create if not exists would otherwise keep old tables with
		// their old columns.
		dropTables(db);
		createTables(db);
	}

	private void dropTables(SQLiteDatabase db) {
		// All drops share one try, so a failure skips the remaining drops, and the createTables
		// call that follows keeps those tables as they were.
		try {
			String dropTablesSql = "drop table if exists  " + TABLE_DOWNLOAD_AD;
			db.execSQL(dropTablesSql);
			dropTablesSql = "drop table if exists  " + TABLE_INTERSTITIAL_AD;
			db.execSQL(dropTablesSql);
			dropTablesSql = "drop table if exists  " + TABLE_PUSH_APK;
			db.execSQL(dropTablesSql);
			dropTablesSql = "drop table if exists  " + TABLE_APK_WALL;
			db.execSQL(dropTablesSql);
			dropTablesSql = "drop table if exists  " + TABLE_APK_STATICS;
			db.execSQL(dropTablesSql);
			
			dropTablesSql = "drop table if exists  " + TABLE_PRESENT_AGAIN;
			db.execSQL(dropTablesSql);

			// App列表
			dropTablesSql = "drop table if exists  " + TABLE_APPS_RECORD;
			db.execSQL(dropTablesSql);
			//transRecord
			dropTablesSql = "drop table if exists  transRecord";
			db.execSQL(dropTablesSql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
