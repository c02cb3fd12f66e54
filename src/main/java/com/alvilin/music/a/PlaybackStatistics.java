/*
 * Builds event maps and sends them through AlvilinSettingProxy.onSessionEvent for label clicks,
 * likes, a module session, a video play session and time spent in a label. Video events after
 * startVideoSession are sent only for a Song equal to currentProgram, and they reuse its
 * sessionId. Label timing follows enterLabel, then resumeLabelTiming and pauseLabelTiming, then
 * leaveLabel, with labelState 0 for no label, 2 for entered and not playing, and 1 for playing.
 * leaveLabel reports the time spent in the label minus the play time. The module session map is
 * built in startSession and sent only by endSession.
 */
package com.alvilin.music.a;

import com.alvilin.datacenter.statistic.StatisticUtils;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.music.model.Song;
import com.alvilin.music.model.SongPlaylist;

import java.util.HashMap;
import java.util.Map;

public class PlaybackStatistics {
	
	/**
	 * Start of the running play span, or -1 when no span is open.
	 */
	private long playStartTime;
	private long labelEnterTime;
	private SongPlaylist currentLabel;
	/**
	 * 0 means no label, 1 means playing and 2 means entered but not playing.
	 */
	private int labelState = 0;
	private String sessionId;
	/**
	 * Sum of closed play spans in the current label, in milliseconds.
	 */
	private long totalPlayDuration;
	private HashMap sessionParams;
	private Song currentProgram;

	public PlaybackStatistics() {}

	public void reportLabelClick(SongPlaylist label) {
		if (label != null) {
			try {
				HashMap params = new HashMap();
				// Timestamp followed by listId, e.g. time 12345 with label L1 gives "12345L1".
				params.put("session_id", String.valueOf(AlvilinSettingProxy.getInstance().currentTimeMillis())+label.listId);
				params.put("session_type", "music");
				params.put("event", "label_click");
				params.put("label_id", label.listId);
				params.put("label_title", label.listName);
				params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
				params.put("device_id", AlvilinSettingProxy.getInstance().getLocalUuid());
				AlvilinSettingProxy.getInstance().onSessionEvent(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startVideoSession(Song program, int playerType) {
		if(program != null){
			try{
				currentProgram = program;
				// Song id followed by the time, the reverse of the label events, e.g. S1 at 12345
				// gives "S112345". It is kept for every later event of this video session.
				sessionId = program.songId + String.valueOf(AlvilinSettingProxy.getInstance().currentTimeMillis());
				HashMap params = new HashMap();
				params.put("session_type", "video_play");
				params.put("session_id", sessionId);
				params.put("event_type", "event_session_start");
				params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
				params.put("category", program.category);
				params.put("program_id", program.songId);
				params.put("program_title", program.title);
				params.put("decoder", playerType);
				StatisticUtils.appendBasicInfo(params);
				AlvilinSettingProxy.getInstance().onSessionEvent(params);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }
    
    public void addVideoSessionParams(Song program, Map extras) {
    	try{
    		// Only a video_play map for the current program is extended and sent. The caller's map
    		// itself receives the session id, URL and definition.
    		if((program != null && program.equals(currentProgram)) && (extras != null && "video_play".equals(extras.get("session_type")))){
    			extras.put("session_id", sessionId);
    			extras.put("program_url", program.playUrl);
    			extras.put("definition", program.definition);
    			AlvilinSettingProxy.getInstance().onSessionEvent(extras);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
		}
    }

    public void endVideoSession(Song program) {
    	try{
    		// currentProgram and sessionId are not cleared, so later events for the same song
    		// still match this session.
    		if(program != null && program.equals(currentProgram)){
    			HashMap params = new HashMap();
        		params.put("session_type", "video_play");
        		params.put("session_id", sessionId);
        		params.put("event_type", "event_session_end");
        		params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
        		AlvilinSettingProxy.getInstance().onSessionEvent(params);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public void reportVideoPrepared(Song program, int duration) {
    	try{
    		if(program != null && program.equals(currentProgram)){
    			HashMap params = new HashMap();
    			params.put("session_type", "video_play");
    			params.put("session_id", sessionId);
    			params.put("event_type", "prepared");
    			params.put("program_url", program.playUrl);
    			params.put("provider", program.site);
    			params.put("definition", program.definition);
    			params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
    			params.put("program_duration", duration);
    			AlvilinSettingProxy.getInstance().onSessionEvent(params);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public void reportVideoError(Song program, int what) {
    	try{
    		if(program != null && program.equals(currentProgram)){
    			HashMap params = new HashMap();
    			params.put("session_type", "video_play");
    			params.put("session_id", sessionId);
    			params.put("event_type", "play_error");
    			params.put("error_code", what);
    			params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
    			AlvilinSettingProxy.getInstance().onSessionEvent(params);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public void startSession() {
    	try{
    		sessionParams = new HashMap();
            // The time is captured now, but the map is sent only at endSession and keeps this
            // earlier time_stamp.
            sessionParams.put("session_id", "music_module" + AlvilinSettingProxy.getInstance().currentTimeMillis());
            sessionParams.put("session_type", "music");
            sessionParams.put("event", "module");
            sessionParams.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
            sessionParams.put("device_id", AlvilinSettingProxy.getInstance().getLocalUuid());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public void endSession() {
    	try{
    		if(sessionParams != null){
    			AlvilinSettingProxy.getInstance().onSessionEvent(sessionParams);
    			// Cleared after sending, so a second endSession without a new startSession sends
    			// nothing.
    			sessionParams = null;
    		}
    	}catch(Exception e){
    		e.printStackTrace();
		}
    }

    public void reportLike(Song program) {
		if (program != null) {
			try {
				HashMap params = new HashMap();
				params.put("session_id", String.valueOf(AlvilinSettingProxy.getInstance().currentTimeMillis())+program.songId);
				params.put("session_type", "music");
				params.put("event", "like");
				params.put("label_id", program.labelId);
				params.put("label_title", program.labelTitle);
				params.put("song_id", program.songId);
				params.put("song_title", program.title);
				params.put("state", program.likeState);
				params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
				params.put("device_id", AlvilinSettingProxy.getInstance().getLocalUuid());
				AlvilinSettingProxy.getInstance().onSessionEvent(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void enterLabel(SongPlaylist label) {
		// Entering the label that is already current does nothing, so its timing is not reset.
		if (label != null && !label.equals(currentLabel)) {
			currentLabel = label;
			labelEnterTime = AlvilinSettingProxy.getInstance().currentTimeMillis();
			playStartTime = -1;
			totalPlayDuration = 0;
			// The label counts as entered but not playing until resumeLabelTiming is called.
			labelState = 2;
		}
	}

	public void leaveLabel(SongPlaylist label) {
		try{
			if (label != null && label.equals(currentLabel)) {
				// A play span still running is closed first, so it counts as play time.
				pauseLabelTiming(label);
				if (labelEnterTime > 0) {
					long duration = AlvilinSettingProxy.getInstance().currentTimeMillis() - labelEnterTime;
					if (duration > 0) {
						// Example: entered at 1000 and left at 11000 with 4000 ms played reports
						// 6000. If the play time is not below the whole duration, the full
						// duration is reported unchanged.
						if(totalPlayDuration>0 && totalPlayDuration<duration){
							duration = duration - totalPlayDuration;
						}
						HashMap params = new HashMap();
						params.put("session_id", String.valueOf(AlvilinSettingProxy.getInstance().currentTimeMillis())+label.listId);
						params.put("session_type", "music");
						params.put("event", "label_duration");
						params.put("label_id", label.listId);
						params.put("label_title", label.listName);
						params.put("time_stamp", AlvilinSettingProxy.getInstance().currentTimeMillis());
						params.put("device_id", AlvilinSettingProxy.getInstance().getLocalUuid());
						params.put("duration", duration);
						AlvilinSettingProxy.getInstance().onSessionEvent(params);
					}
				}
				// Reset whether or not an event was sent, so a second leaveLabel for this label
				// does nothing.
				labelEnterTime = -1;
				totalPlayDuration = 0;
				playStartTime = -1;
				currentLabel = null;
				labelState = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void resumeLabelTiming(SongPlaylist label) {
		if(label!=null && label.equals(currentLabel)){
			// A repeated resume while playing keeps the original start, so the span is not
			// shortened.
			if(labelState != 1){
				labelState = 1;
				playStartTime = AlvilinSettingProxy.getInstance().currentTimeMillis();
			}
		}
	}

	public void pauseLabelTiming(SongPlaylist label) {
		if(label!=null && label.equals(currentLabel)){
			if(labelState == 1){
				labelState = 2;
				// Adds the span to the total, e.g. a play started at 3000 and paused at 5000 adds
				// 2000.
				if(playStartTime > 0){
					totalPlayDuration = totalPlayDuration + (AlvilinSettingProxy.getInstance().currentTimeMillis() - playStartTime);
					playStartTime = -1;
				}
			}
		}
	}
}
