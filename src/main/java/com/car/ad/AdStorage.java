/*
 * Keeps ads, play reports and key-value settings in the SQLite file car_ad.db, and holds a copy of
 * the ad rows in memory. The constructor opens the database through AdDatabaseHelper and loads
 * t_ad into the list that getAds returns; setAds replaces both that list and the table. Reports
 * are written one at a time, read back all together by loadReports, and removed by their row id.
 * Every operation goes through private query, insert, update and delete helpers that share one
 * open database handle.
 */
package com.car.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class AdStorage {
	/**
	 * In-memory copy of t_ad. getAds returns this same list, not a copy, so callers see later
	 * setAds changes.
	 */
	private List<AdItem> ads = new ArrayList<>();
	private AdDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	AdStorage(Context context) {
		this.context = context;
		this.dbHelper = new AdDatabaseHelper(this.context, "car_ad.db");
		// Opening the writable database here creates the tables on first run, or drops and
		// recreates them when the schema version changes, before loadAds reads t_ad.
		this.database = this.dbHelper.getWritableDatabase();

		ads = loadAds();
	}

	/**
	 * Returns the stored value for key, or null when no row matches or there is no database
	 * handle.
	 */
	String getMisc(String key) {
		String value = null;
		Cursor cursor = query("t_misc", AdDatabaseHelper.miscColumns,
				"misc_key=?", new String[] { key }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(cursor
						.getColumnIndex(AdDatabaseHelper.misc_value));
			}
			cursor.close();
		}

		return value;
	}

	/**
	 * Upsert in two steps. An update that touches an existing row returns true at once. Only when
	 * the update matches zero rows is the key added and a new row inserted. insert returns the new
	 * rowid or -1, so a first write of a key gives a positive rowid and true.
	 */
	boolean setMisc(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(AdDatabaseHelper.misc_value, value);
		if (update("t_misc", values, "misc_key=?", new String[] { key }) > 0) {
			return true;
		}

		// The key is added only here, so the update path never rewrites the primary key.
		values.put(AdDatabaseHelper.misc_key, key);
		long ret = insert("t_misc", values);
		if (ret > 0) {
			return true;
		}

		return false;
	}

	List<AdItem> getAds() {
		return ads;
	}

	void setAds(List<AdItem> ads) {
		this.ads.clear();

		// The table rows are removed and reinserted so that t_ad mirrors the list. The delete and
		// the inserts are not in one shared transaction.
		clearAds();
		this.ads.addAll(ads);
		insertAds(ads);
	}

	/**
	 * Removes only the database row, matched by ad id. The in-memory list still holds the item.
	 */
	int deleteAd(AdItem ad) {
		return delete("t_ad", AdDatabaseHelper.ad_id + "=" + ad.adId, null);
	}

	void insertReport(PlayRecord report) {
		ContentValues values = new ContentValues();
		values.put(AdDatabaseHelper.ad_id, report.adId);
		values.put(AdDatabaseHelper.client_id, report.clientId);
		values.put(AdDatabaseHelper.play_time, report.playTime);
		values.put(AdDatabaseHelper.clicked, report.clicked);
		values.put(AdDatabaseHelper.city, report.city);
		values.put(AdDatabaseHelper.device_model, report.model);
		values.put(AdDatabaseHelper.token, report.token);
		// Stores the new rowid back into the record, which deleteReport later matches on. The
		// value is -1 if the insert failed.
		report.id = insert("t_report", values);
	}

	List<PlayRecord> loadReports() {
		List<PlayRecord> reports = new ArrayList<>();
		Cursor cursor = query("t_report", AdDatabaseHelper.reportColumns, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Column indexes are looked up once, before the loop, because every row has the
				// same layout.
				int idIdx = cursor.getColumnIndex(AdDatabaseHelper._ID);
				int adIdIdx = cursor.getColumnIndex(AdDatabaseHelper.ad_id);
				int clientIdIdx = cursor.getColumnIndex(AdDatabaseHelper.client_id);
				int playTimeIdx = cursor.getColumnIndex(AdDatabaseHelper.play_time);
				int clickedIdx = cursor.getColumnIndex(AdDatabaseHelper.clicked);
				int cityIdx = cursor.getColumnIndex(AdDatabaseHelper.city);
				int modelIdx = cursor.getColumnIndex(AdDatabaseHelper.device_model);
				int tokenIdx = cursor.getColumnIndex(AdDatabaseHelper.token);
				do {
					PlayRecord report = new PlayRecord();
					report.id = cursor.getLong(idIdx);
					report.adId = cursor.getLong(adIdIdx);
					report.clientId = cursor.getLong(clientIdIdx);
					report.playTime = cursor.getLong(playTimeIdx);
					report.clicked = cursor.getInt(clickedIdx);
					report.city = cursor.getString(cityIdx);
					report.model = cursor.getString(modelIdx);
					report.token = cursor.getString(tokenIdx);

					reports.add(report);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		Log.i("CarAD_ADStorage", "====loadADReportItemList====");
		for (PlayRecord item : reports) {
			Log.i("CarAD_ADStorage", item.toString());
		}
		Log.i("CarAD_ADStorage", "============================");

		return reports;
	}

	int deleteReport(PlayRecord report) {
		return delete("t_report", AdDatabaseHelper._ID + "=" + report.id, null);
	}

	/**
	 * Reads every t_ad row into a new list. An empty table or a missing database handle gives an
	 * empty list.
	 */
	List<AdItem> loadAds() {
		List<AdItem> ads = new ArrayList<>();
		Cursor cursor = query("t_ad",
				AdDatabaseHelper.adColumns,
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int adIdIdx = cursor.getColumnIndex(AdDatabaseHelper.ad_id);
				int adUrlIdx = cursor.getColumnIndex(AdDatabaseHelper.ad_url);
				int adLinkIdx = cursor.getColumnIndex(AdDatabaseHelper.ad_link);
				int positionIdx = cursor.getColumnIndex(AdDatabaseHelper.position);
				int endTimeIdx = cursor.getColumnIndex(AdDatabaseHelper.expired_time);
				int adFileIdx = cursor.getColumnIndex(AdDatabaseHelper.ad_file);
				int propIdx = cursor.getColumnIndex(AdDatabaseHelper.prop);
				int spcIdx = cursor.getColumnIndex(AdDatabaseHelper.single_play_count);
				do {
					AdItem ad = new AdItem();
					ad.adId = cursor.getLong(adIdIdx);
					ad.adUrl = cursor.getString(adUrlIdx);
					ad.linkUrl = cursor.getString(adLinkIdx);
					ad.position = cursor.getString(positionIdx);
					ad.endTime = cursor.getLong(endTimeIdx);
					ad.adFile = cursor.getString(adFileIdx);
					ad.prop = cursor.getString(propIdx);
					ad.singlePlayCount = cursor.getInt(spcIdx);
					ad.parseProp();

					ads.add(ad);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		Log.i("CarAD_ADStorage", "====loadADItemList====");
		for (AdItem ad : ads) {
			Log.i("CarAD_ADStorage", ad.toString());
		}
		Log.i("CarAD_ADStorage", "======================");

		return ads;
	}

	private void insertAds(List<AdItem> itemList) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}
		// One transaction makes the batch commit together. A row whose adId already exists hits
		// the primary key, and that insert returns -1 without stopping the rest: with ids 5, 5 and
		// 7, only two rows are stored.
		db.beginTransaction();
		for (AdItem ad : itemList) {
			ContentValues values = new ContentValues();
			values.put(AdDatabaseHelper.ad_id, ad.adId);
			values.put(AdDatabaseHelper.ad_url, ad.adUrl);
			values.put(AdDatabaseHelper.ad_link, ad.linkUrl);
			values.put(AdDatabaseHelper.position, ad.position);
			values.put(AdDatabaseHelper.expired_time, ad.endTime);
			values.put(AdDatabaseHelper.ad_file, ad.adFile);
			values.put(AdDatabaseHelper.prop, ad.prop);
			values.put(AdDatabaseHelper.single_play_count, ad.singlePlayCount);
			db.insert("t_ad", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private int clearAds() {
		return delete("t_ad", null, null);
	}

	private SQLiteDatabase getDatabase() {
		return this.database;
	}

	/**
	 * Builds a plain SELECT over one table with no grouping. The caller must close the returned
	 * cursor. A null result means there is no database handle.
	 */
	private Cursor query(String table, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(table);
		return sqLiteQueryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	private long insert(String table, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return -1;
		}

		return db.insert(table, null, values);
	}

	private int update(String table, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return 0;
		}

		return db.update(table, values, selection, selectionArgs);
	}

	private int delete(String table, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return 0;
		}
		return db.delete(table, selection, selectionArgs);
	}
}
