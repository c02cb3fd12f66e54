/*
 * Opens the app's music.db at schema version 1 and creates the album table that AlbumDao reads and
 * writes.
 */
package com.alvilin.music.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "music.db";
	private static DatabaseHelper instance = null;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The first call with a non-null context builds the one helper; later calls return it. A null
	 * context before that returns null.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (context != null && instance == null)
		  instance = new DatabaseHelper(context);
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key allows one row per (album_id, song_id) pair, so a song can be in
		// several albums but only once in each. insertAlbum binds its values in this column order.
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS album(" +
				"album_id VARCHAR, " +
				"album_title VARCHAR, " +
				"action VARCHAR, " +
				"category INTEGER, " +
				"song_id VARCHAR, " +
				"artist VARCHAR, " +
				"definition INTEGER, " +
				"intro VARCHAR, " +
				"poster VARCHAR, " +
				"rate VARCHAR, " +
				"site VARCHAR, " +
				"source VARCHAR, " +
				"song_title VARCHAR, " +
				"area VARCHAR, " +
				"year VARCHAR, " +
				"decoder INTEGER, " +
				"state INTEGER, " +
				"last_position INTEGER, " +
				"duration INTEGER, " +
				"update_time LONG, " +
				"PRIMARY KEY (album_id, song_id)" +
			")"
		);
	}

	/**
	 * Empty, so raising DB_VERSION leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Overridden so that opening a database with a newer version does not throw, which
	 * SQLiteOpenHelper does by default.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
