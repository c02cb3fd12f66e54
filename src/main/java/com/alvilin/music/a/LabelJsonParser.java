/*
 * Turns JSON bodies into model objects. parseCategory reads a label list into a SongGroup of
 * valid, sorted SongPlaylist entries, and parseAlbumPage reads one page of items into a
 * SongPlaylist of playable Songs. Both public methods return null for empty or unparsable input or
 * when no usable entry remains; LabelController relies on this to decide whether to cache a label
 * body. The per-item helpers return null for entries that fail validation, and the loops skip
 * those entries instead of failing the whole parse.
 */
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
	 * playable. label may be null; otherwise it lends its fields to every song as its label data.
	 */
	public static SongPlaylist parseAlbumPage(String body, SongPlaylist label) {
		try {
			if (!TextUtils.isEmpty(body)) {
				JSONObject data = new JSONObject(body);
				SongPlaylist page = new SongPlaylist();
				// optInt yields 0 when "total" is missing, which makes the page fail the check
				// below.
				page.totalCount = data.optInt("total");
				JSONArray ja = data.optJSONArray("items");
					// When "items" is missing or empty, pendingSongs stays unset and the method
					// returns null.
					if (ja != null && ja.length() > 0) {
						page.pendingSongs = new ArrayList<Song>();
						for (int i = 0; i < ja.length(); i++) {
							Song entry = parseProgram(ja.optJSONObject(i), label);
							if(entry != null && entry.isPlayable()){
								page.pendingSongs.add(entry);
							}
						}
						if(page.totalCount>0 && !(page.pendingSongs.isEmpty())){
							return page;
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps JSON keys to fields, such as focus to offset and num to priority. Missing keys become
	 * "" or 0, and the result is kept only if isValid accepts it.
	 */
	private static SongPlaylist parseLabel(JSONObject data) {
		if (data != null) {
			try {
				SongPlaylist playlist = new SongPlaylist();
				playlist.likeAction = data.optString("action");
				playlist.category = data.optInt("category");
				playlist.categoryName = data.optString("domain");
				playlist.offset = data.optInt("focus");
				playlist.listId = data.optString("_id");
				playlist.priority = data.optInt("num");
				playlist.listName = data.optString("title");
				playlist.url = data.optString("url");
				if (playlist.isValid()) {
					return playlist;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static SongGroup parseCategory(String body) {
		try {
			if (!TextUtils.isEmpty(body)) {
				JSONObject data = new JSONObject(body);
				SongGroup category = new SongGroup();
				category.title = data.optString("category_name");
				JSONArray ja = data.optJSONArray("items");
					if (ja != null && ja.length() > 0) {
						category.playlists = new ArrayList<SongPlaylist>();
						// An item that is not an object yields null from optJSONObject, and
						// parseLabel returns null for it, so it is skipped.
						for (int i = 0; i < ja.length(); i++) {
							SongPlaylist playlist = parseLabel(ja.optJSONObject(i));
							if (playlist!=null && playlist.isValid()) {
								category.playlists.add(playlist);
							}
						}
						// Uses SongPlaylist's natural ordering, so the list is sorted before it is
						// checked and returned.
						Collections.sort(category.playlists);
						// Returns null when hasPlaylists rejects the list, for example when every
						// item failed validation.
						if(category.hasPlaylists()){
							return category;
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static Song parseProgram(JSONObject data, SongPlaylist label){
		if (data != null) {
			try {
				Song program = new Song();
				program.songId = data.optString("_id");
				program.definition = data.optInt("definition");
				program.intro = data.optString("intro");
				program.poster = data.optString("poster");
				program.rating = data.optString("rating");
				program.site = data.optString("site");
				program.playUrl = data.optString("source");
				program.title = data.optString("title");
				program.year = data.optString("year");
				program.area = getNames(data.optJSONArray("area"));
				program.artist = getNames(data.optJSONArray("artist"));
				// Without a label, the label fields keep their defaults.
				if(label!=null){
					program.labelId = label.listId;
					program.labelAction = label.likeAction;
					program.category = label.category;
					program.labelTitle = label.listName;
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
	 * Joins the non-empty names with "/", e.g. ["A","","B"] gives "A/B". Skipping empty entries
	 * avoids a doubled slash, and a null or empty array gives "".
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
