package com.alvilin.music.model;

import android.text.TextUtils;

import com.alvilin.module.proxy.AlvilinSettingProxy;

/**
 * Two songs are equal when songId and sourceKey both match; all other fields are ignored.
 * SongPlaylist.merge relies on this to drop duplicates. playerType takes the current default
 * player when each instance is created.
 */
public class Song {
    /** 歌曲ID */
    public String songId = "";
    /** 歌曲名称 */
    public String title = "";
    /** 歌曲类型，默认为1 */
    public int type = 1;
    /** 艺术家名称 */
    public String artist = "";
    /** 专辑名称 */
    public String album = "";
    /** 歌曲封面图URL */
    public String coverUrl = "";
    /** 媒体播放媒体网页地址 */
    public String mediaUrl = "";
    /** 媒体播放URL */
    public String playUrl = "";
    /** 歌词文件URL */
    public String lyricUrl = "";
	/** 歌曲分享页面url */
    public String shareUrl = "";
    /** 歌曲源页面url */
    public String pageUrl = "";
    /** 歌曲源唯一标识 */
    public String sourceKey = "";
    /** 歌曲源名称 */
    public String sourceName = "";
    /** 歌曲源类型 */
    public String sourceType = "";
    /** 媒体质量，默认为8 */
    public int quality = 8;
    /** 媒体(播放器)类型 */
    public int playerType = AlvilinSettingProxy.getInstance().getDefaultMediaPlayer();
    /** 播放次数 */
    public int playCount = 0;
    /** 时长 */
    public int duration = 0;
    /** 文件大小 */
    public int fileSize = 0;
    /** 添加歌曲的时间 */
    public long addTime = 0;
    
    public boolean isPlayable() {
        // Requires songId, mediaUrl and playUrl to be non-empty.
        return !TextUtils.isEmpty(songId) && !TextUtils.isEmpty(mediaUrl) && !TextUtils.isEmpty(playUrl);
    }

    public int getValidType() {
        // Any type below 1 falls back to the default, 1.
        return (type >= 1) ? type : 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Song) {
            Song that = (Song) obj;
            return TextUtils.equals(songId, that.songId) && TextUtils.equals(sourceKey, that.sourceKey);
        }
        return false;
    }
}
