/*
 * Wraps a local SQLite database holding a search history table and a join history table with up to
 * three recorded times per user and duty id. Callers must call open() before any query and close()
 * afterwards. open() builds a new DatabaseHelper, which creates both tables on first install and
 * adds the join table when upgrading from version 1 to 2. Join rows are looked up and updated by
 * the uid and did pair, and createJoinDutyLog checks for an existing pair before inserting, so
 * rows made through it stay one per pair. updateServerJoinDutyLog merges a server JSON record into
 * that table.
 */
package com.dornevel.unity.jz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dornevel.appData.jz.Appdata;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseUtil {

	private static final String TAG = "DatabaseUtil";
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;

	public static final String DATABASE_NAME = "userhistory";
	private static final String SEARCH_TABLENAME = "userhistory";
	private static final String JOIN_DUTY_TABLENAME = "tb_join_history";
	private static final String SEARCH_KEY_SEARCHLOG = "searchlog";
	/**
	 * Raising this makes onUpgrade run, and onUpgrade only handles the step from 1 to 2, so each
	 * new version needs its own branch there.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * The search table has no key or unique constraint, so the same term can be stored more than
	 * once.
	 */
	private static final String CREATE_SEARCH_TABLE = "CREATE TABLE IF NOT exists "
			+ SEARCH_TABLENAME + "(" + SEARCH_KEY_SEARCHLOG + " TEXT" + ");";
	/*
	 *JoinDutyBean中的参数一定要与这些列一一对应
	 */
	private static final String JOIN_DUTY_KEY_ID = "id";
	private static final String JOIN_DUTY_KEY_DUTY_ID = "did";
	private static final String JOIN_DUTY_KEY_USER_ID = "uid";
	private static final String JOIN_DUTY_KEY_JOIN_ID = "jid";
	private static final String JOIN_DUTY_KEY_FIRST_TIME = "first_time";
	private static final String JOIN_DUTY_KEY_SECOND_TIME = "second_time";
	private static final String JOIN_DUTY_KEY_THREE_TIME = "three_time";
	private static final String JOIN_DUTY_KEY_BRIEF_1 = "brief_1";
	private static final String JOIN_DUTY_KEY_BRIEF_2 = "brief_2";
	private static final String JOIN_DUTY_KEY_BRIEF_3 = "brief_3";
	private static final String JOIN_DUTY_KEY_BRIEF_4 = "brief_4";
	private static final String JOIN_DUTY_KEY_BRIEF_5 = "brief_5";
	private static final String CREATE_JOIN_DUTY_TABLE = "CREATE TABLE IF NOT exists "
			+ JOIN_DUTY_TABLENAME + "(" + JOIN_DUTY_KEY_ID + "  integer primary key autoincrement" + ", "
			+ JOIN_DUTY_KEY_DUTY_ID + " integer" + ","
			+ JOIN_DUTY_KEY_USER_ID + " integer" + ","
			+ JOIN_DUTY_KEY_JOIN_ID + " integer" + ","
			+ JOIN_DUTY_KEY_FIRST_TIME + " datetime" + ","
			+ JOIN_DUTY_KEY_SECOND_TIME + " datetime" + ","
			+ JOIN_DUTY_KEY_THREE_TIME + " datetime" + ","
			+ JOIN_DUTY_KEY_BRIEF_1 + " text" + ","
			+ JOIN_DUTY_KEY_BRIEF_2 + " text" + ","
			+ JOIN_DUTY_KEY_BRIEF_3 + " text" + ","
			+ JOIN_DUTY_KEY_BRIEF_4 + " text" + ","
			+ JOIN_DUTY_KEY_BRIEF_5 + " text" + ");";
	
	/**
	 * SQLiteOpenHelper compares DATABASE_VERSION with the stored version when the database is
	 * opened and calls onCreate or onUpgrade accordingly.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating DataBase Table: " + CREATE_SEARCH_TABLE);
			db.execSQL(CREATE_SEARCH_TABLE);
			db.execSQL(CREATE_JOIN_DUTY_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// The statement uses IF NOT EXISTS, so this stays harmless if the table is already
			// there.
			if (oldVersion==1 && newVersion==2){
				db.execSQL(CREATE_JOIN_DUTY_TABLE);
			}
		}
	}

	
	public DatabaseUtil(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Returns this so construction and opening can be chained; getWritableDatabase may create or
	 * upgrade the file at this point.
	 */
	public DatabaseUtil open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	// 关闭
	public void close() {
		// Closing the helper closes mDb too, so open() must be called again before further
		// queries.
		mDbHelper.close();
	}

	// 关闭
	public void close(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
		mDbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 if the insert failed.
	 */
	public long createSearch(String title) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SEARCH_KEY_SEARCHLOG, title);
		return mDb.insert(SEARCH_TABLENAME, null, initialValues);
	}

	public boolean deleteAllSearchLog() {
		return mDb.delete(SEARCH_TABLENAME, null, null) > 0;
	}

	public boolean deleteOneSearchLog(String word) {
		if (word == null) {
			return false;
		}
		// Removes every row equal to word, so a duplicated term disappears entirely; returns true
		// if at least one row was deleted.
		return mDb.delete(SEARCH_TABLENAME, SEARCH_KEY_SEARCHLOG + "=?",
				new String[] { word }) > 0;
	}

	/**
	 * The caller owns the returned cursor and should pass it to close(Cursor) when done.
	 */
	public Cursor fetchAllSearchWord() {
		return mDb.query(SEARCH_TABLENAME,
				new String[] { SEARCH_KEY_SEARCHLOG }, null, null, null, null,
				null);
	}
	
	/*****************
	 * 与下面的兴趣的追踪相关操作
	 **********/
	
	public class JoinDutyBean {
		
		JoinDutyBean() {
		}
		/**
		 * The field names repeat the column-name constants but hold the row's values.
		 */
		public int JOIN_DUTY_KEY_ID = 0;
		public int JOIN_DUTY_KEY_DUTY_ID = 0;
		public int JOIN_DUTY_KEY_USER_ID = 0;
		public int JOIN_DUTY_KEY_JOIN_ID = 0;//(对应数据库中加入表的ID)
		public String JOIN_DUTY_KEY_FIRST_TIME = "";
		public String JOIN_DUTY_KEY_SECOND_TIME = "";
		public String JOIN_DUTY_KEY_THREE_TIME = "";

		public void Log(){
			Log.i("JoinDutyBean", JOIN_DUTY_KEY_ID+":"+JOIN_DUTY_KEY_DUTY_ID+":"+JOIN_DUTY_KEY_USER_ID+":"
					+JOIN_DUTY_KEY_JOIN_ID+":"+JOIN_DUTY_KEY_FIRST_TIME+":"+JOIN_DUTY_KEY_SECOND_TIME+":"
					+JOIN_DUTY_KEY_THREE_TIME+";");
		}
		public boolean isFirstTaste(){
			return Helper.isTimeValid(JOIN_DUTY_KEY_FIRST_TIME);
		}
		public boolean isSecondTaste(){
			return Helper.isTimeValid(JOIN_DUTY_KEY_SECOND_TIME);
			
		}
		public boolean isThreeTaste(){
			return Helper.isTimeValid(JOIN_DUTY_KEY_THREE_TIME);
			
		}
	}
	
	public JoinDutyBean fetchJoinLog(int uid,int did) throws SQLException {

		// Column indexes 0 to 6 below follow this projection's order, so reordering it means
		// changing the getInt and getString calls to match.
		Cursor mCursor =
			mDb.query(true, JOIN_DUTY_TABLENAME, new String[] { JOIN_DUTY_KEY_ID,
					JOIN_DUTY_KEY_DUTY_ID, JOIN_DUTY_KEY_USER_ID, JOIN_DUTY_KEY_JOIN_ID, JOIN_DUTY_KEY_FIRST_TIME,
						JOIN_DUTY_KEY_SECOND_TIME,JOIN_DUTY_KEY_THREE_TIME
			}, JOIN_DUTY_KEY_USER_ID + "=" + uid +" and " +JOIN_DUTY_KEY_DUTY_ID + "=" + did, null,
					null, null, null, null);
		
		// Only the first matching row is read, and the cursor is closed on both paths.
		if (mCursor != null && mCursor.getCount() > 0) {
			JoinDutyBean jb;
			mCursor.moveToFirst();
			jb = new JoinDutyBean();
			jb.JOIN_DUTY_KEY_ID = mCursor.getInt(0);
			jb.JOIN_DUTY_KEY_DUTY_ID = mCursor.getInt(1);
			jb.JOIN_DUTY_KEY_USER_ID = mCursor.getInt(2);
			jb.JOIN_DUTY_KEY_JOIN_ID = mCursor.getInt(3);
			jb.JOIN_DUTY_KEY_FIRST_TIME = mCursor.getString(4);
			jb.JOIN_DUTY_KEY_SECOND_TIME = mCursor.getString(5);
			jb.JOIN_DUTY_KEY_THREE_TIME = mCursor.getString(6);
			
			mCursor.close();
			return jb;
		}else{
			if (mCursor!=null){
				mCursor.close();
			}
			return null;
		}
		
		
	}
	
	public boolean updateJoinTaste(int uid,int did, int taste, String time) {
		ContentValues args = new ContentValues();
		String tasteString="";
		// Example: taste 2 writes time into second_time; any value outside 1 to 3 leaves
		// tasteString empty and returns false without touching the database.
		switch (taste) {
		case 1:
			tasteString=JOIN_DUTY_KEY_FIRST_TIME;
			break;
		case 2:
			tasteString=JOIN_DUTY_KEY_SECOND_TIME;
			break;
		case 3:
			tasteString=JOIN_DUTY_KEY_THREE_TIME;
			break;
		default:
			break;
		}
		if(tasteString.length()>0){
			args.put(tasteString, time);
			return mDb.update(JOIN_DUTY_TABLENAME, args,
					JOIN_DUTY_KEY_USER_ID + "=" + uid +" and " +JOIN_DUTY_KEY_DUTY_ID + "=" + did, null) > 0;
		}
		else{
			return false;
		}
	}
	//用服务器数据覆盖三次时间
	public boolean updateServerJoinTaste(int uid,int did, String firstTaste, String secondTaste,String threeTaste) {
		ContentValues args = new ContentValues();
			args.put(JOIN_DUTY_KEY_FIRST_TIME, firstTaste);
			args.put(JOIN_DUTY_KEY_SECOND_TIME, secondTaste);
			args.put(JOIN_DUTY_KEY_THREE_TIME, threeTaste);
			return mDb.update(JOIN_DUTY_TABLENAME, args,
					JOIN_DUTY_KEY_USER_ID + "=" + uid +" and " +JOIN_DUTY_KEY_DUTY_ID + "=" + did, null) > 0;
	}
	/**
	 * Returns -1 without inserting when a row for this uid and did already exists; otherwise
	 * inserts with only the first time set and returns the new row id.
	 */
	public long createJoinDutyLog(int uid, int did, int jid,String first_time) {
		JoinDutyBean jb=fetchJoinLog(uid, did);
		if (jb!=null){
			return -1;
		}
		Log.i("createJoinDutyLog", "uid:"+uid+"did:"+did+"jid:"+jid+"first_time:"+first_time);
		ContentValues initialValues = new ContentValues();
		initialValues.put(JOIN_DUTY_KEY_DUTY_ID, did);
		initialValues.put(JOIN_DUTY_KEY_USER_ID, uid);
		initialValues.put(JOIN_DUTY_KEY_JOIN_ID, jid);
		initialValues.put(JOIN_DUTY_KEY_FIRST_TIME, first_time);
		return mDb.insert(JOIN_DUTY_TABLENAME, null, initialValues);
	}
	
	private static final String JOIN_DUTY_KEY_CREATE_TIME = "create_time";
	public void updateServerJoinDutyLog(JSONObject jo){
		// A uid of -1 is treated as no signed-in user, and nothing is synced.
		int uid=Appdata.getInstance().getValueInt("id");
		if(uid==-1){
			return;
		}
		try {
		// The JSON keys map to_id to did, id to jid and create_time to the first time.
		long res=createJoinDutyLog(uid,jo.getInt("to_id"),
				jo.getInt("id"),
				jo.getString(JOIN_DUTY_KEY_CREATE_TIME));
		//如果已经有了，该值为-1
		// A new row holds only the first time and an existing one keeps its stored jid: in both
		// the server times replace all three local times.
		updateServerJoinTaste(uid, 
		jo.getInt("to_id"), 
		jo.getString(JOIN_DUTY_KEY_CREATE_TIME), 
		jo.getString("second_do_time"), 
		jo.getString("three_do_time"));
	} catch (JSONException e) {
		// A JSONException raised after the insert leaves the new row with only its first time.
		e.printStackTrace();
	}

	}
}
