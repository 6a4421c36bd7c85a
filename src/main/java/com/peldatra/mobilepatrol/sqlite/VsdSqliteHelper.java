/*
 * Owns the app's SQLite schema: the SQL strings below define the tables, onCreate runs ten of them
 * on a fresh database, and onUpgrade brings a version-1 database up to the same tables and
 * columns. The framework chooses between those two by comparing the stored version with
 * DataDefine.DB_VERSION when the database is first opened. The delete helpers share the helper's
 * writable connection and each wraps a single table delete in its own transaction, passing the
 * caller's selection and args straight to SQLiteDatabase.delete.
 */
package com.peldatra.mobilepatrol.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VsdSqliteHelper extends SQLiteOpenHelper {

	/**
	 * Picture bytes keyed by image_url; the unique constraint rejects a second row with the same
	 * URL.
	 */
	private static final String picture_init_sql = "create table "
			+ "message_pictures(_id integer primary key autoincrement not null, "
			+ "image_url varchar(256) unique, " + "picture blob "
			+ ") ";
	
	/**
	 * SQLite has no real boolean type, so secured and collect are stored as 0/1 numbers; state
	 * defaults to 0 when an insert leaves it out.
	 */
	private static final String message_init_sql = "create table "
			+ "messages(_id integer primary key autoincrement not null, "
			+ "media_type varchar(64), " + "message_category varchar(64), "
			+ "message_category_name varchar(64), " 
			+ "title varchar(256), " + "message_content text, "
			+ "image_url varchar(256), " 
			+ "target_url varchar(256), "
			+ "secured boolean default 0, "
			+ "collect boolean default 0, "
			+ "state integer default 0, " + "timestamp integer " + ") ";
	
	/**
	 * Same columns as messages plus message_id, whose unique constraint allows at most one
	 * collection row per message.
	 */
	private static final String collect_init_sql = "create table "
			+ "collection(_id integer primary key autoincrement not null, "
			+ "message_id integer unique, "
			+ "media_type varchar(64), " 
			+ "message_category varchar(64), "
			+ "message_category_name varchar(64), " 
			+ "title varchar(256), "
			+ "message_content text, "
			+ "image_url varchar(256), " 
			+ "target_url varchar(256), "
			+ "secured boolean default 0, "
			+ "collect boolean default 0, "
			+ "state integer default 0, " 
			+ "timestamp integer " + ") ";
	private final static String message_index_timestamp = "CREATE INDEX "
			+ "message_index_timestamp ON messages(timestamp DESC) ";
	
	/**
	 * UNIQUE on mp_uuid allows one row per uuid; gps_time and speed are also added by onUpgrade
	 * for version-1 databases.
	 */
	private static final String mp_info_init_sql = "create table "
			+ "mp_info(_id integer primary key autoincrement not null, "
			+ "mp_uuid char(36) UNIQUE, "
			+ "mp_type varchar(64), "
			+ "longitude double,latitude double,locate_teyp varchar(10), "
			+ "coordinate_type varchar(10), " 
			+ "address varchar(256), "
			+ "timestamp integer, " 
			+ "upload_timestamp integer, " 
			+ "status integer default 0, "
			+ "gps_time varchar ,  "
			+ "speed double "
			+ ")  ";

	/**
	 * mp_uuid is not unique here, so many rows can share one uuid. Columns from gps_range to
	 * card_name are also added by onUpgrade, where ALTER TABLE gives them no default, so rows from
	 * before the upgrade hold NULL rather than 0.
	 */
	private static final String mp_info_detail_init_sql = "create table "
			+ "mp_info_detail(_id integer primary key autoincrement not null, "
			+ "mp_uuid char(36), "
			+ "record_uuid char(36), "
			+ "record_type varchar(64), "
			+ "content_blob blob, "
			+ "memo text, " 
			+ "timestamp integer, " 
			+ "upload_timestamp integer, "
			+ "status integer default 0, "
			+ "  gps_range integer default 0, "
			+ " offline integer default 0, "
			+ "photo_flag integer default 0, "
			+ "must_photo integer default 0, "
			+ "accuracy_range integer default 0, "
			+ "interval_time varchar, "
			+ "card_name varchar"
			+ ") ";	
	
	/*** 事件列表 **/
	private static final String mp_info_event_list = "create table "
			+ "mp_event_list(_id integer primary key autoincrement not null, "
			+ "mp_uuid char(36), "
			+ "record_uuid char(36), "
			+ "record_type varchar(64), "
			+ "content_blob blob, "
			+ "memo text, " 
			+ "timestamp integer, " 
			+ "upload_timestamp integer, "
			+ "status integer default 0, "
			+ "  gps_range integer default 0, "
			+ " offline integer default 0, "
			+ "photo_flag integer default 0, "
			+ "must_photo integer default 0, "
			+ "accuracy_range integer default 0, "
			+ "interval_time varchar, "
			+ "card_name varchar"
			+ ") ";	
	
	/**
	 * user_name is NOT NULL here and in both download_site tables, so every insert must supply it;
	 * sequence is a plain integer the database does not fill in.
	 */
	private static final String mp_event_list_data = "create table "
			+ "event_list_data(_id integer primary key autoincrement not null, "
			+ "user_name varchar(128) not null, "
			+ "event_name varchar(128), "
			+ "event_mark varchar , "
			+ "sequence integer "
			+ ") ";	
	
	/*** 事件列表站点列表 **/
	private static final String mp_info_download_site = "create table "
			+ "download_site(_id integer primary key autoincrement not null, "
			+ "user_name varchar(128) not null, "
			+ "site_id integer, "
			+ "site_name varchar, "
			+ "sequence integer"
			+ ") ";
	
	/**
	 * Each point stores its own site_id and site_name copies; no constraint ties it to
	 * download_site.
	 */
	private static final String mp_info_download_site_point = "create table "
			+ "download_site_point(_id integer primary key autoincrement not null, "
			+ "user_name varchar(128) not null, "
			+ "card_mark varchar, "
			+ "card_name varchar, "
			+ "site_id integer, "
			+ "site_name varchar, "
			+ "defined_lat double, "
			+ "defined_lng double, "
			+ "gps_range integer, "
			+ "timestamp integer, "
			+ "sequence integer, "
			+ "automatch integer"
			+ ") ";
	
	/**
	 * status defaults to 0; rows carry no mp_uuid, so nothing links them to mp_info.
	 */
	private static final String mp_upload_track_info = "create table "
			+ "upload_track_info(_id integer primary key autoincrement not null, "
			+ "gps_time varchar, "
			+ "latitude double, "
			+ "longitude double, "
			+ "timestamp integer, "
			+ "status integer default 0, "
			+ "  location_category varchar, "
			+ "coordinate_category varchar, "
			+ "speed double"
			+ ") ";	

	/**
	 * A null cursor factory gives default cursors; the version argument decides whether onCreate
	 * or onUpgrade runs on first open.
	 */
	public VsdSqliteHelper(Context context, String sqlite_dbname) {
		super(context, sqlite_dbname, null, DataDefine.DB_VERSION);
	}
	
	@Override
	protected void finalize() {
		// Runs only when the garbage collector finalizes the helper; getWritableDatabase opens the
		// database if it is not open, so this may open a connection just to close it.
		getWritableDatabase().close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No statement references another table, so the order of these creates does not matter.
		db.execSQL(mp_info_init_sql);
		db.execSQL(mp_info_detail_init_sql);
		db.execSQL(message_init_sql);
		db.execSQL(collect_init_sql);
		db.execSQL(picture_init_sql);
		db.execSQL(mp_info_event_list);
		db.execSQL(mp_event_list_data);
		db.execSQL(mp_info_download_site);
		db.execSQL(mp_info_download_site_point);
		db.execSQL(mp_upload_track_info);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only oldVersion 1 has a step; any other old version leaves the schema as it is, so an
		// upgrade from 1 to any newer version runs exactly this case.
		switch(oldVersion) {
		case 1:
			// These five tables are created from the same strings onCreate uses, so upgraded and
			// fresh databases match.
			db.execSQL(mp_info_event_list);
			db.execSQL(mp_event_list_data);
			db.execSQL(mp_info_download_site);
			db.execSQL(mp_info_download_site_point);
			db.execSQL(mp_upload_track_info);
			// SQLite allows one ADD per ALTER statement, hence one execSQL per column; if a column
			// already exists the statement throws and the rest of the upgrade does not run.
			String sql = "ALTER TABLE mp_info_detail ADD offline integer";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info_detail ADD gps_range integer";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info_detail ADD photo_flag integer";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info_detail ADD must_photo integer";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info_detail ADD accuracy_range integer";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info_detail ADD interval_time varchar";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info_detail ADD card_name varchar";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info ADD gps_time varchar";
			db.execSQL(sql);
			sql = "ALTER TABLE mp_info ADD speed double";
			db.execSQL(sql);
			break;
		}
	}
	
	/**
	 * A null selection deletes every row. If delete throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls the transaction back.
	 */
	public void deleteMessage(String table_selection,String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("messages", table_selection, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteMPInfo(String table_selection,String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Only mp_info rows go; rows in mp_info_detail with the same mp_uuid stay unless
			// deleteMPInfoDetail is also called.
			db.delete("mp_info", table_selection, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public void deleteMPInfoDetail(String table_selection,String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("mp_info_detail", table_selection, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
	}

	public void deleteCollectedMessage(String selection, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes collection copies only; the matching rows in messages are left as they are.
			db.delete("collection", selection, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
	}
}
