package com.chinamobile.mobileticket.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database helper. It works on City.db, the file that SplashActivity copies from the
 * assets into the app's databases folder (stations and weather city codes), and creates the
 * app's own tables there when they are missing.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "City.db";
	// The same version as CityDbAdapter, which opens the same file.
	private static final int DATABASE_VERSION = 1;

	private static DBHelper instance;

	private Context context;
	private SQLiteDatabase db;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized DBHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DBHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS station (id INTEGER PRIMARY KEY AUTOINCREMENT, city_code TEXT, "
				+ "city_name TEXT, station_name TEXT, station_code TEXT, lat TEXT, lon TEXT, address TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS city (province TEXT, city TEXT, code TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS usual_station (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "start_city TEXT, start_station TEXT, dest_city TEXT, dest_station TEXT, "
				+ "search_times INTEGER DEFAULT 0, istop TEXT DEFAULT '0', order_count INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS province_station (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "province_name TEXT, start_city TEXT, start_station TEXT, city TEXT, city_code TEXT, "
				+ "time TEXT DEFAULT (datetime('now','localtime')))");
		db.execSQL("CREATE TABLE IF NOT EXISTS order_center (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "orderId TEXT, kl_orderId TEXT, name TEXT, phone TEXT, adultNum INTEGER, childNum INTEGER, "
				+ "orderPrice REAL, startSiteCode TEXT, endSiteCode TEXT, runsId TEXT, pay_type TEXT, "
				+ "startCity TEXT, endCity TEXT, time TEXT, ticket_date TEXT, ticket_price REAL, mile TEXT, "
				+ "child_id TEXT, adult_id TEXT, states TEXT, ticket_time TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS ALARM (ID TEXT, DATE TEXT, RUNS_NO TEXT, HOUR INTEGER, "
				+ "START_STATION TEXT, END_STATION TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Opens the database, or reopens it after close().
	 */
	public void open() {
		db = getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		super.close();
		db = null;
	}

	private SQLiteDatabase db() {
		if (db == null || !db.isOpen()) {
			open();
		}
		return db;
	}

	/**
	 * The cursor comes back moved to its first row (if it has one).
	 */
	public Cursor findInfo(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit, boolean distinct) {
		Cursor cursor = db().query(distinct, table, columns, selection, selectionArgs, groupBy, having,
				orderBy, limit);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * The cursor comes back before its first row, for a moveToNext loop.
	 */
	public Cursor findList(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, ContentValues values) {
		return db().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db().delete(table, whereClause, whereArgs);
	}

	public void execSQL(String sql) {
		db().execSQL(sql);
	}

	/**
	 * Empties the arrival-station cache (province_station), which its callers refill from the
	 * server.
	 */
	public void clear() {
		db().delete("province_station", null, null);
	}
}
