/*
 * Defines and creates the SQLite schema used by AdStorage: t_ad for ads, t_report for play records
 * and t_misc for key-value pairs. Column names are shared constants, so the CREATE statements, the
 * projection arrays and AdStorage's reads and writes all use the same names. Any version change
 * drops all three tables and recreates them empty.
 */
package com.car.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AdDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
	 * all stored ads, reports and settings.
	 */
	private static final int DATABSE_VERSION = 12;
	static final String _ID = "_id"; // 上报表的主键
	static final String ad_id = "f_adid"; // 广告ID
	static final String ad_url = "f_adurl"; // 广告URL
	static final String ad_link = "f_adlink"; //  广告链接
	static final String position = "f_position"; // 广告位置
	static final String expired_time = "f_expiredtime"; // 过期时间
	static final String ad_file = "f_adfile"; // 广告文件名称
	static final String prop = "f_prop"; // 自定义属性
	static final String single_play_count = "f_singleplaycount";

	static final String client_id = "f_clientid"; // 客户端ID
	static final String play_time = "f_playtime"; // 播放时间
	static final String clicked = "f_clicked";
	static final String city = "f_city"; // 城市
	static final String device_model = "f_model"; // 设备型号
	static final String token = "f_token";

	static final String misc_key = "misc_key";
	static final String misc_value = "misc_value";

	/**
	 * Projection arrays for queries. Their order does not matter, because readers look up each
	 * column index by name.
	 */
	static final String[] adColumns = {
		ad_id, ad_url, ad_link,
		position, expired_time, ad_file, prop, single_play_count
	};

	static final String[] reportColumns = {
		_ID, ad_id, client_id, play_time,
		clicked, city, device_model, token
	};

	static final String[] miscColumns = {
		misc_key, misc_value
	};

	AdDatabaseHelper(Context context, String dbFileName) {
		super(context, dbFileName, null, DATABSE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ad_id is the primary key, so t_ad holds at most one row per ad id.
		String tableAdCreate = "CREATE TABLE t_ad ("
				+ ad_id + " INTEGER PRIMARY KEY,"
				+ ad_url + " TEXT,"
				+ ad_link + " TEXT,"
				+ position + " TEXT,"
				+ expired_time + " INTEGER,"
				+ ad_file + " TEXT,"
				+ prop + " TEXT,"
				+ single_play_count + " INTEGER"
				+");";
		db.execSQL(tableAdCreate);

		// _ID is INTEGER PRIMARY KEY, an alias of the rowid, so the value returned by insert is
		// this id. clicked defaults to 0 when a row leaves it out.
		String tableReportCreate = "CREATE TABLE t_report ("
				+ _ID + " INTEGER PRIMARY KEY,"
				+ ad_id + " INTEGER,"
				+ client_id + " INTEGER,"
				+ play_time + " INTEGER,"
				+ clicked + " INTEGER DEFAULT 0,"
				+ city + " TEXT,"
				+ device_model + " TEXT,"
				+ token + " TEXT"
				+");";
		db.execSQL(tableReportCreate);

		String tableMiscCreate = "CREATE TABLE t_misc ("
				+ misc_key + " TEXT PRIMARY KEY,"
				+ misc_value + " TEXT"
				+ ");";
		db.execSQL(tableMiscCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets each drop succeed when a table is missing. onCreate then rebuilds the
		// schema inside the same upgrade transaction that SQLiteOpenHelper opened.
		db.execSQL("DROP TABLE IF EXISTS t_ad");
		db.execSQL("DROP TABLE IF EXISTS t_report");
		db.execSQL("DROP TABLE IF EXISTS t_misc");
		onCreate(db);
	}
}
