package com.alvilin.music.model;

import android.text.TextUtils;

import com.alvilin.module.proxy.AlvilinSettingProxy;

/**
 * Two songs are equal when songId and labelId both match; all other fields are ignored.
 * SongPlaylist.merge relies on this to drop duplicates. playerType takes the current default
 * player when each instance is created.
 */
public class Song {
    /** 歌曲ID */
    public String songId = "";
    /** 艺术家名称 */
    public String artist = "";
    /** 清晰度，默认为1 */
    public int definition = 1;
    /** 简介 */
    public String intro = "";
    /** 海报图URL */
    public String poster = "";
    /** 评分 */
    public String rating = "";
    /** 来源网站 */
    public String site = "";
    /** 媒体播放URL */
    public String playUrl = "";
    /** 歌曲名称 */
    public String title = "";
	/** 地区 */
    public String area = "";
    /** 年份 */
    public String year = "";
    /** 所属歌单id */
    public String labelId = "";
    /** 所属歌单动作 */
    public String labelAction = "";
    /** 所属歌单名称 */
    public String labelTitle = "";
    /** 分类，默认为8 */
    public int category = 8;
    /** 媒体(播放器)类型 */
    public int playerType = AlvilinSettingProxy.getInstance().getDefaultMediaPlayer();
    /** 收藏状态，1表示已收藏 */
    public int likeState = 0;
    /** 上次播放位置 */
    public int lastPosition = 0;
    /** 时长 */
    public int duration = 0;
    /** 添加歌曲的时间 */
    public long addTime = 0;
    
    public boolean isPlayable() {
        // Requires songId, site and playUrl to be non-empty.
        return !TextUtils.isEmpty(songId) && !TextUtils.isEmpty(site) && !TextUtils.isEmpty(playUrl);
    }

    public int getValidDefinition() {
        // Any definition below 1 falls back to the default, 1.
        return (definition >= 1) ? definition : 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Song) {
            Song that = (Song) obj;
            return TextUtils.equals(songId, that.songId) && TextUtils.equals(labelId, that.labelId);
        }
        return false;
    }
}
