package com.alvilin.music.a;

import android.text.TextUtils;

import com.alvilin.music.model.Song;
import com.alvilin.music.model.SongGroup;
import com.alvilin.music.model.SongPlaylist;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelJsonParser {

	/**
	 * Returns null unless the body parses, "total" is above zero and at least one item is
	 * playable. songGroup may be null; otherwise it lends its fields to every song as source data.
	 */
	public static SongPlaylist parseAlbumPage(String body, SongPlaylist songGroup) {
		try {
			if (!TextUtils.isEmpty(body)) {
				JSONObject data = new JSONObject(body);
				SongPlaylist souces = new SongPlaylist();
				souces.totalCount = data.optInt("total");
				JSONArray ja = data.optJSONArray("items");
					if (ja != null && ja.length() > 0) {
						souces.pendingSongs = new ArrayList<Song>();
						for (int i = 0; i < ja.length(); i++) {
							Song entry = parseProgram(ja.optJSONObject(i), songGroup);
							if(entry != null && entry.isPlayable()){
								souces.pendingSongs.add(entry);
							}
						}
						if(souces.totalCount>0 && !(souces.pendingSongs.isEmpty())){
							return souces;
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null for null data, a failed isValid check, or any parse error.
	 */
	private static SongPlaylist parseLabel(JSONObject data) {
		if (data != null) {
			try {
				SongPlaylist playlist = new SongPlaylist();
				playlist.likeAction = data.optString("action");
				playlist.rank = data.optInt("category");
				playlist.categoryName = data.optString("domain");
				playlist.offset = data.optInt("focus");
				playlist.listName = data.optString("_id");
				playlist.priority = data.optInt("num");
				playlist.listId = data.optString("title");
				playlist.secondaryKind = data.optString("url");
				if (playlist.isValid()) {
					return playlist;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns null unless at least one item yields a valid playlist. Items are sorted by
	 * SongPlaylist's own ordering before the check.
	 */
	public static SongGroup parseCategory(String body) {
		try {
			if (!TextUtils.isEmpty(body)) {
				JSONObject data = new JSONObject(body);
				SongGroup category = new SongGroup();
				category.title = data.optString("category_name");
				JSONArray ja = data.optJSONArray("items");
					if (ja != null && ja.length() > 0) {
						category.songs = new ArrayList<SongPlaylist>();
						for (int i = 0; i < ja.length(); i++) {
							SongPlaylist playlist = parseLabel(ja.optJSONObject(i));
							if (playlist!=null && playlist.isValid()) {
								category.songs.add(playlist);
							}
						}
						Collections.sort(category.songs);
						if(category.hasSongs()){
							return category;
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns only playable songs, null otherwise. Missing keys become empty strings and zeros
	 * through the opt getters.
	 */
	private static Song parseProgram(JSONObject data, SongPlaylist songGroup){
		if (data != null) {
			try {
				Song program = new Song();
				program.songId = data.optString("_id");
				program.type = data.optInt("definition");
				program.artist = data.optString("intro");
				program.album = data.optString("poster");
				program.coverUrl = data.optString("rating");
				program.mediaUrl = data.optString("site");
				program.playUrl = data.optString("source");
				program.lyricUrl = data.optString("title");
				program.pageUrl = data.optString("year");
				program.shareUrl = getNames(data.optJSONArray("area"));
				program.title = getNames(data.optJSONArray("artist"));
				if(songGroup!=null){
					program.sourceKey = songGroup.listName;
					program.sourceName = songGroup.likeAction;
					program.quality = songGroup.rank;
					program.sourceType = songGroup.listId;
				}
				if(program.isPlayable()){
					return program;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Joins non-empty names with "/": ["a", "b"] gives "a/b". A null or empty array gives an empty
	 * string.
	 */
	private static String getNames(JSONArray names){
		if(names != null && names.length()>0){
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<names.length();i++){
				final String name = names.optString(i);
				if(TextUtils.isEmpty(name)){ 
					continue; 
				}
				if(sb.length() > 0){
					sb.append("/");
				}
				sb.append(name);
			}
			return sb.toString();
		}
		return "";
	}
}
