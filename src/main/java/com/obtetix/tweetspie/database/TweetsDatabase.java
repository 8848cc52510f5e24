/*
 * Caches timeline tweets in SQLite, one row per status id, and reads them back as TweetsObject
 * lists. insertInto trims the oldest rows so the table stays near MAX_TWEETS_DATABASE and then
 * bulk-inserts a batch; getSinceId reports the highest stored id, which GetTimeline uses to stop
 * paging; updateByStatusID changes counters for one tweet. Each method obtains the writable
 * database itself rather than sharing an open handle.
 */
package com.obtetix.tweetspie.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obtetix.tweetspie.model.TweetsObject;

import java.util.ArrayList;

import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS_DATABASE;

public class TweetsDatabase extends SQLiteOpenHelper {

	// All Static variables
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "tweets";
	private static final String TABLE_NAME = "tweets";
	
	//Columns
	private static final String COLUMN_STATUS_ID = "status_id";
	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_SCREEN_NAME = "screen_name";
	private static final String COLUMN_AVATAR_URL = "avatar_url";
	private static final String COLUMN_STATUS = "status";
	private static final String COLUMN_NUMBER_OF_RT = "number_of_rt";
	private static final String COLUMN_NUMBER_OF_FAVS = "number_of_favs";
	private static final String COLUMN_RT_BY_ME = "rt_by_me";
	private static final String COLUMN_FAV_BY_ME = "fav_by_me";
	private static final String COLUMN_IS_MINE = "is_mine";
	private static final String COLUMN_IS_RT = "is_rt";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_MEDIA_URL = "media_url";
	
	public TweetsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE(status_id) ON CONFLICT REPLACE clause makes inserting an existing status id
		// replace the old row, so repeated batches never duplicate a tweet.
		String CREATE_TWEETS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ COLUMN_STATUS_ID + " INTEGER , "
				+ COLUMN_USER_ID + " INTEGER , "
				+ COLUMN_NAME + " TEXT , "
				+ COLUMN_SCREEN_NAME + " TEXT , "
				+ COLUMN_STATUS + " TEXT , "
				+ COLUMN_AVATAR_URL + " TEXT , "
				+ COLUMN_NUMBER_OF_RT + " INTEGER , "
				+ COLUMN_NUMBER_OF_FAVS + " INTEGER , "
				+ COLUMN_RT_BY_ME + " INTEGER , "
				+ COLUMN_FAV_BY_ME + " INTEGER , "
				+ COLUMN_IS_MINE + " INTEGER , "
				+ COLUMN_DATE + " INTEGER , "
				+ COLUMN_MEDIA_URL + " TEXT , "
				+ COLUMN_IS_RT + " INTEGER, UNIQUE(" + COLUMN_STATUS_ID + ") ON CONFLICT REPLACE"
				+ ")";
		db.execSQL(CREATE_TWEETS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades keep no data: the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public void insertInto(ArrayList<TweetsObject> tweets) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Newest first, so a row's position counts the newer rows before it.
		Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_STATUS_ID}, null, null, null, null, COLUMN_STATUS_ID + " DESC");	//Get current number of rows
		// The row count minus one is the 0-based index of the oldest row; an empty table gives -1.
		int numberOfRows = 0;
		if (cursor != null) {
			numberOfRows = cursor.getCount() - 1;
		}
		
		// When existing plus new rows reach 600, the id at position 600 minus the batch size
		// becomes the cutoff, and smaller ids are deleted. For example, 501 rows (numberOfRows
		// 500) plus 150 new gives 650, so the 451st newest row is read and the 451 newest stay.
		if (tweets.size() + numberOfRows >= MAX_TWEETS_DATABASE) {
			// Positions are 0-based and the delete uses strict less-than, so the row at the cutoff
			// position survives along with every newer one.
			cursor.moveToPosition(MAX_TWEETS_DATABASE - tweets.size());
			long statusId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_ID));
			db.delete(TABLE_NAME, COLUMN_STATUS_ID + "<" + statusId, null);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		// All inserts share one transaction and one compiled statement; if any execute throws,
		// endTransaction in finally rolls the whole batch back because setTransactionSuccessful is
		// never reached.
		db.beginTransaction();
		try {
			String query = "insert into " + TABLE_NAME + "(" + COLUMN_STATUS_ID
				+ "," + COLUMN_USER_ID + "," + COLUMN_NAME
				+ "," + COLUMN_SCREEN_NAME + "," + COLUMN_STATUS
				+ "," + COLUMN_AVATAR_URL + "," + COLUMN_NUMBER_OF_RT
				+ "," + COLUMN_NUMBER_OF_FAVS + "," + COLUMN_RT_BY_ME
				+ "," + COLUMN_FAV_BY_ME + "," + COLUMN_IS_MINE
				+ "," + COLUMN_IS_RT + "," + COLUMN_DATE
				+ "," + COLUMN_MEDIA_URL + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement stmt = db.compileStatement(query);
			
			for (TweetsObject tweet : tweets) {
				// Bind indexes follow the column order of the insert list, not of CREATE TABLE, so
				// is_rt is 12 and date is 13.
				stmt.bindLong(1, tweet.getStatusId());
				stmt.bindLong(2, tweet.getUserId());
				// bindString throws on null, so name, screen name, text, avatar URL and media URL
				// must all be non-null.
				stmt.bindString(3, tweet.getName());
				stmt.bindString(4, tweet.getScreenName());
				stmt.bindString(5, tweet.getStatus());
				stmt.bindString(6, tweet.getAvatarUrl());
				stmt.bindLong(7, tweet.getNumberOfRetweets());
				stmt.bindLong(8, tweet.getNumberOfFavs());
				// Each flag is stored as 0 when its getter returns true and 1 otherwise.
				stmt.bindLong(9, tweet.isRetweetedByMe() ? 0L : 1L);
				stmt.bindLong(10, tweet.isFavoritedByMe() ? 0L : 1L);
				stmt.bindLong(11, tweet.isMine() ? 0L : 1L);
				stmt.bindLong(12, tweet.isRT() ? 0L : 1L);
				stmt.bindLong(13, tweet.getDate());
				stmt.bindString(14, tweet.getMediaUrl());
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Closing here means the next call on this helper reopens the database.
		db.close();
	}
	
	public void deleteAll() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// A null where clause deletes every row; any failure is only logged.
			db.delete(TABLE_NAME, null, null);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long getSinceId() {
		// This value is returned when the table has no rows.
		long sinceId = 1;
		SQLiteDatabase db = this.getWritableDatabase();

		// Descending order puts the largest status id first, and only that first row is read.
		Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_STATUS_ID}, null, null, null, null, COLUMN_STATUS_ID + " DESC");
		
		if (cursor != null && cursor.moveToNext()) {
			sinceId = cursor.getLong(0);
		} else {
			db.close();
		}

		if (cursor != null) {
			cursor.close();
		}

		return sinceId;
	}
	
	/**
	 * No ORDER BY is given, so rows come back in no guaranteed order.
	 */
	public ArrayList<TweetsObject> getAllRecords() {
		ArrayList<TweetsObject> toReturnArray = new ArrayList<TweetsObject>(0);
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_STATUS_ID,
				COLUMN_USER_ID, COLUMN_NAME, COLUMN_SCREEN_NAME, COLUMN_STATUS,
				COLUMN_AVATAR_URL, COLUMN_NUMBER_OF_RT, COLUMN_NUMBER_OF_FAVS,
				COLUMN_RT_BY_ME, COLUMN_FAV_BY_ME, COLUMN_IS_MINE, COLUMN_IS_RT,
				COLUMN_DATE, COLUMN_MEDIA_URL},
				null, null, null, null, null);
		
		while(cursor.moveToNext()) {
			TweetsObject temp = new TweetsObject();
			
			temp.setStatusId(cursor.getLong(cursor.getColumnIndex(COLUMN_STATUS_ID)));
			temp.setUserId(cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID)));
			temp.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
			temp.setScreenName(cursor.getString(cursor.getColumnIndex(COLUMN_SCREEN_NAME)));
			temp.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
			temp.setAvatarUrl(cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR_URL)));
			temp.setNumberOfRetweets(cursor.getLong(cursor.getColumnIndex(COLUMN_NUMBER_OF_RT)));
			temp.setNumberOfFavs(cursor.getLong(cursor.getColumnIndex(COLUMN_NUMBER_OF_FAVS)));
			// Flags are copied back as the stored ints, with no conversion to booleans.
			temp.setIsRetweetedByMe(cursor.getInt(cursor.getColumnIndex(COLUMN_RT_BY_ME)));
			temp.setIsFavoritedByMe(cursor.getInt(cursor.getColumnIndex(COLUMN_FAV_BY_ME)));
			temp.setIsMine(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_MINE)));
			temp.setIsRT(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_RT)));
			temp.setDate(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE)));
			temp.setMediaUrl(cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_URL)));
			
			toReturnArray.add(temp);
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		if (db.isOpen()) {
			db.close();
		}
		
		return toReturnArray;
	}

	/**
	 * Only one counter changes per call: a positive retweet count wins and also sets rt_by_me to
	 * 1; otherwise a positive favourite count updates favs and sets fav_by_me to 1. If both are
	 * zero, no column is set.
	 */
	public void updateByStatusID(long status_id, long number_of_rt, long number_of_fav) {
		ContentValues cValues = new ContentValues();
		if (number_of_rt > 0) {
			cValues.put(COLUMN_NUMBER_OF_RT, number_of_rt);
			cValues.put(COLUMN_RT_BY_ME, 1);
		} else if (number_of_fav > 0) {
			cValues.put(COLUMN_NUMBER_OF_FAVS, number_of_fav);
			cValues.put(COLUMN_FAV_BY_ME, 1);
		}
		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Because status_id is unique, this matches at most one row; failures are only logged.
			db.update(TABLE_NAME, cValues, COLUMN_STATUS_ID + "=" + status_id, null);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
