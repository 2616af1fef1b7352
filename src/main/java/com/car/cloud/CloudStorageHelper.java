/*
 * Creates and versions the per-account SQLite schema used by CloudSession: tables for messages,
 * devices, bonded users, notifications and key/value settings. Any upgrade drops every table and
 * rebuilds them empty.
 */
package com.car.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CloudStorageHelper extends SQLiteOpenHelper {

	final String tag = "Car_CloudStorageHelper";

	public CloudStorageHelper(Context context, String filename){
		// Schema version 14. Raising it runs onUpgrade on the next open, which discards all stored
		// data.
		super(context, filename, null, 14);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE t_msg (" +
				"_id INTEGER PRIMARY KEY," +
				"f_msgindex INTEGER DEFAULT -1," +			// 消息序号
				"f_from TEXT," +							// 消息发送方account标识
				"f_to TEXT," +								// 消息接收方account标识
				"f_sendtime INTEGER," +						// 消息发送时间
				"f_msgtype TEXT," +							// 消息的类型
				"f_content TEXT," +							// 消息正文
				"f_download TEXT," +
				"f_sentdone INTEGER DEFAULT 0" +			// 消息发送是否完成
				");");
		// The primary key on f_serialnum makes a second insert of the same serial fail.
		db.execSQL("CREATE TABLE t_device (" +
				"f_serialnum TEXT PRIMARY KEY," +			// 设备序号
				"f_status INTEGER," +
				"f_flag INTEGER," +
				"f_imei TEXT," +
				"f_iccid TEXT," +
				"f_nickname TEXT," +						// 设备昵称
				"f_moduletype TEXT," +
				"f_manufacturer TEXT," +					// 设备的制造商
				"f_firmware TEXT," +						// 设备的固件版本
				"f_bondupdatetime TEXT" +					// 最近一次绑定/更新的时间(作为时间线排序的依据)
				");");
		db.execSQL("CREATE TABLE t_user (" +
				"f_unionid TEXT PRIMARY KEY," + 			// 用户的unionId
				"f_status INTEGER," +
				"f_nickname TEXT," +						// 用户昵称
				"f_headimageurl TEXT," +					// 用户头像
				"f_bondupdatetime TEXT" + 					// 最近一次绑定/更新的时间(作为时间线排序的依据)
				");");
        db.execSQL("CREATE TABLE t_notification (" +
                "_id INTEGER PRIMARY KEY," +
                "type INTEGER," +
                "info INTEGER," +
				"sn TEXT," +
				"text TEXT," +
                "time INTEGER," +
				"flag INTEGER," +
				"imei TEXT," +
				"iccid TEXT" +
                ");");
		db.execSQL("CREATE TABLE t_misc (" +
				"misc_key TEXT PRIMARY KEY," +
				"misc_value TEXT" +
				");");
	}

	/**
	 * Ignores oldv and newv and recreates empty tables. The device and bond lists stay empty until
	 * setDevices and setBondRecords fill them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
		Log.d(tag, "onUpgrade");
		db.execSQL("DROP TABLE IF EXISTS t_msg");
		db.execSQL("DROP TABLE IF EXISTS t_device");
		db.execSQL("DROP TABLE IF EXISTS t_user");
		db.execSQL("DROP TABLE IF EXISTS t_notification");
		db.execSQL("DROP TABLE IF EXISTS t_misc");
		onCreate(db);
	}

}
