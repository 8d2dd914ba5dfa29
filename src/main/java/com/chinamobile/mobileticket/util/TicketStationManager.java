package com.chinamobile.mobileticket.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chinamobile.mobileticket.model.TicketStationBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 售票车站：解析服务端的出发/到达车站，补上拼音（首字母、简拼、全拼），
 * 按城市和方向（start/end）缓存在 City.db 的 ticket_station 表中。
 */
public class TicketStationManager {

	private static final String TABLE = "ticket_station";

	private Context context;
	private SQLiteDatabase db;
	private CharacterParser characterParser = CharacterParser.getInstance();

	public TicketStationManager(Context context) {
		this.context = context;
	}

	private synchronized SQLiteDatabase getDb() {
		if (db != null && db.isOpen()) {
			return db;
		}
		db = context.openOrCreateDatabase("City.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, ridesite TEXT, ridesite_code TEXT,"
				+ " selldate_begin TEXT, selldate_end TEXT, first_spell TEXT, single_spell TEXT,"
				+ " all_spell TEXT, start_end TEXT, area_name_jp TEXT)");
		return db;
	}

	/**
	 * 出发车站：objlist 的每项含 ridesite（站名），可有 ridesite_code、selldate_begin、selldate_end
	 */
	public List<TicketStationBean> parserTicketStation(JSONArray array, String city, String flag) {
		return parse(array, "ridesite", "ridesite_code", city, flag);
	}

	/**
	 * 到达车站：objlist 的每项含 site（站名）和 site_code（站码）
	 */
	public List<TicketStationBean> parserEndTicketStation(JSONArray array, String city,
			String flag) {
		return parse(array, "site", "site_code", city, flag);
	}

	private List<TicketStationBean> parse(JSONArray array, String nameKey, String codeKey,
			String city, String flag) {
		List<TicketStationBean> list = new ArrayList<TicketStationBean>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			String name = json == null ? "" : json.optString(nameKey).trim();
			if (name.length() == 0) {
				continue;
			}
			TicketStationBean bean = new TicketStationBean();
			bean.setRidesite(name);
			bean.setRidesiteCode(json.optString(codeKey));
			bean.setSelldateBegin(json.optString("selldate_begin"));
			bean.setSelldateEnd(json.optString("selldate_end"));
			String[] spell = characterParser.getSpelling(name);
			bean.setAllSpell(spell[0]);
			bean.setSingleSpell(spell[1]);
			bean.setFirstSpell(spell[1].substring(0, 1).toLowerCase());
			bean.setStartEnd(flag);
			bean.setAreaNameJp(city);
			list.add(bean);
		}
		return list;
	}

	/**
	 * 以 list 替换该城市该方向的缓存
	 */
	public synchronized void insertTicketStation(List<TicketStationBean> list, String city,
			String flag) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			db.delete(TABLE, "area_name_jp=? and start_end=?", new String[] { city, flag });
			for (TicketStationBean bean : list) {
				ContentValues cv = new ContentValues();
				cv.put("ridesite", bean.getRidesite());
				cv.put("ridesite_code", bean.getRidesiteCode());
				cv.put("selldate_begin", bean.getSelldateBegin());
				cv.put("selldate_end", bean.getSelldateEnd());
				cv.put("first_spell", bean.getFirstSpell());
				cv.put("single_spell", bean.getSingleSpell());
				cv.put("all_spell", bean.getAllSpell());
				cv.put("start_end", flag);
				cv.put("area_name_jp", city);
				db.insert(TABLE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 到达车站往往很多，同样在一个事务里整体替换
	 */
	public void insertBigTicketStation(List<TicketStationBean> list, String city, String flag) {
		insertTicketStation(list, city, flag);
	}

	public synchronized List<TicketStationBean> queryTicketStation(String city, String flag) {
		List<TicketStationBean> list = new ArrayList<TicketStationBean>();
		Cursor cursor = getDb().query(TABLE, null, "area_name_jp=? and start_end=?",
				new String[] { city, flag }, null, null, "id");
		while (cursor.moveToNext()) {
			TicketStationBean bean = new TicketStationBean();
			bean.setRidesite(cursor.getString(cursor.getColumnIndexOrThrow("ridesite")));
			bean.setRidesiteCode(cursor.getString(cursor.getColumnIndexOrThrow("ridesite_code")));
			bean.setSelldateBegin(cursor.getString(cursor.getColumnIndexOrThrow("selldate_begin")));
			bean.setSelldateEnd(cursor.getString(cursor.getColumnIndexOrThrow("selldate_end")));
			bean.setFirstSpell(cursor.getString(cursor.getColumnIndexOrThrow("first_spell")));
			bean.setSingleSpell(cursor.getString(cursor.getColumnIndexOrThrow("single_spell")));
			bean.setAllSpell(cursor.getString(cursor.getColumnIndexOrThrow("all_spell")));
			bean.setStartEnd(flag);
			bean.setAreaNameJp(city);
			list.add(bean);
		}
		cursor.close();
		return list;
	}
}
