/*
 * Stores songs in the album table; liked songs (state 1) form the favorites list. One shared
 * instance keeps a writable connection opened in its constructor. Each operation catches its own
 * failures, reopens the connection and returns a default (0, false, or the rows read so far).
 * Songs round-trip through insertAlbum and cursorToAlbum, which follow the schema in
 * DatabaseHelper.
 */
package com.alvilin.music.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alvilin.base.util.StringUtil;
import com.alvilin.music.model.Song;

import java.util.ArrayList;

/**
 * Access to the single "album" table. Writes are serialized on the static lock; reads are not,
 * but a failed read reopens the connection under it.
 */
public class AlbumDao {
	
	private static final Object  	lock 	= new Object();
	
	/**
	 * Created on the first getInstance call and never replaced; that caller's context is kept for
	 * reopening.
	 */
	private static AlbumDao 		instance = null;
	private SQLiteDatabase 			database;
	private Context 				context;
	private DatabaseHelper 			helper;
	
	private AlbumDao(Context context) {
		this.context = context;
		try {
			helper = DatabaseHelper.getInstance(context);
			if (helper != null) {
				// If the helper is null or opening fails, database stays null, and the first
				// operation's catch tries to open it again.
				database = helper.getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; contexts passed later are
	 * ignored.
	 */
	public synchronized static AlbumDao getInstance(Context context) {
		if (instance == null)
			instance = new AlbumDao(context);
		return instance;
	}
	
	/**
	 * Each column fills the Song field of the same meaning ("song_title" fills title).
	 * The order matches the parameter order in insertAlbum, so a round trip restores every field.
	 * Change both together.
	 */
	private Song cursorToAlbum(Cursor cursor) {
		Song album = new Song();
		if (cursor != null) {
			album.labelId = cursor.getString(cursor.getColumnIndex("album_id"));
			album.labelTitle = cursor.getString(cursor.getColumnIndex("album_title"));
			album.labelAction = cursor.getString(cursor.getColumnIndex("action"));
			album.category = cursor.getInt(cursor.getColumnIndex("category"));
			album.songId = cursor.getString(cursor.getColumnIndex("song_id"));
			album.artist = cursor.getString(cursor.getColumnIndex("artist"));
			album.definition = cursor.getInt(cursor.getColumnIndex("definition"));
			album.intro = cursor.getString(cursor.getColumnIndex("intro"));
			album.poster = cursor.getString(cursor.getColumnIndex("poster"));
			album.rating = cursor.getString(cursor.getColumnIndex("rate"));
			album.site = cursor.getString(cursor.getColumnIndex("site"));
			album.playUrl = cursor.getString(cursor.getColumnIndex("source"));
			album.title = cursor.getString(cursor.getColumnIndex("song_title"));
			album.area = cursor.getString(cursor.getColumnIndex("area"));
			album.year = cursor.getString(cursor.getColumnIndex("year"));
			album.playerType = cursor.getInt(cursor.getColumnIndex("decoder"));
			album.likeState = cursor.getInt(cursor.getColumnIndex("state"));
			album.lastPosition = cursor.getInt(cursor.getColumnIndex("last_position"));
			album.duration =  cursor.getInt(cursor.getColumnIndex("duration"));
			album.addTime = cursor.getLong(cursor.getColumnIndex("update_time"));
		}
		return album;
	}
	
	/**
	 * Closes the current connection and opens a fresh writable one, fetching the helper if it was
	 * never obtained; failures are logged, not thrown.
	 */
	private void reopenDatabase() {
		try {
			if(database != null) {
				database.close();
			}
			if(helper == null) {
				helper = DatabaseHelper.getInstance(context);
			}
			if(helper != null) {
				database = helper.getWritableDatabase();
			}
			else {
				 Log.i("DbIO",  "get dabase helper failed ?????????");
			}

		} catch (Throwable e) {
			e.printStackTrace();
			 Log.i("DbIO",  "create db filaied >>>>>>>>>> %%%%%%%%%%%%");
		}
	}
	
	public int deleteBySongId(String songId) {
		int re = 0;
		// An id that StringUtil reports empty returns -1 without a query; otherwise the result is
		// the number of rows deleted, or 0 on failure.
		if (StringUtil.isEmptyString(songId)) {
			re = -1;
		} else {
			synchronized (lock) {
				try {
					// Removes the song from every album it is in, whether liked or not.
					re = database.delete("album", "song_id = ?", new String[] { songId });
				} catch (Throwable e) {
					e.printStackTrace();
					reopenDatabase();
					re = 0;
				}
			}
		}
		return re;
	}
	
	public ArrayList getFavSongs() {
		ArrayList list = new ArrayList();
		Cursor cursor = null;
		try {
			// Only liked rows, newest update_time first, with all columns.
			cursor = database.query("album", null, "state=1", null, null, null, "update_time desc", null);
			while (cursor.moveToNext()) {
				Song album = cursorToAlbum(cursor);
				list.add(album);
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			synchronized (lock) {
				reopenDatabase();
			}
		}
		return list;
	}
	
    /**
     * Values are bound by position in table column order. Any failure, including a duplicate
     * (labelId, songId) pair, returns false and reopens the connection.
     */
    public boolean insertAlbum(Song song) {
        boolean ret = true;
        synchronized (lock) {
			try {
				// The statement names no columns, so adding a column in DatabaseHelper without a
				// matching value here makes every insert fail.
				database.execSQL("INSERT INTO album VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] {
						song.labelId, song.labelTitle, song.labelAction, song.category,
						song.songId, song.artist, song.definition, song.intro, song.poster, song.rating, song.site,
						song.playUrl, song.title,song.area,song.year, song.playerType,
						song.likeState, song.lastPosition, song.duration, song.addTime
					}
				);
			} catch (Throwable e) {
				e.printStackTrace();
				ret = false;
				reopenDatabase();
			}
			return ret;
		}
    }
    
    public boolean isFavSong(String songId) {
		boolean ret = false;
		if (!StringUtil.isEmptyString(songId)) {
			int i = 0;
			try {
				Cursor cursor = database.rawQuery(
						"select count(*) from album where song_id = ? and state = ? ", new String[] { songId, String.valueOf(1) });
				// count(*) always returns one row, so getInt(0) reads the match count; any
				// non-zero count means the song is liked.
				cursor.moveToFirst();
				i = cursor.getInt(0);
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
				synchronized (lock) {
					reopenDatabase();
				}
			}
			if (i == 0) {
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
    }


}
