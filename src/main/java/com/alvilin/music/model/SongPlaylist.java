/*
 * Holds one playlist's metadata and its songs, split into a pending and a played queue that
 * pickRandomSong moves songs between. Songs arrive through setSongs, which resets both queues, or
 * page by page through merge, which appends unseen songs and advances currentPage. getPageSize and
 * getPageCount turn totalCount into a page total, which hasMorePages compares with currentPage.
 * Playlists sort by ascending priority through compareTo.
 */
package com.alvilin.music.model;

import android.text.TextUtils;

import com.alvilin.base.setting.OnlineParamsLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

public class SongPlaylist implements Comparable{
    /** 歌单显示名称 */
    public String listName;
    /** 歌单id */
    public String listId;
    /** 歌单喜欢动作,"like"表示喜欢 */
    public String likeAction;
    /** 歌曲列表地址 */
    public String url;
    /** 歌单所属分类名称 */
    public String categoryName;
    /** 排序优先级，值越小越靠前 */
    public int priority;
    /** 本地使用参数 */
    public int offset;
    /** 所属分类 */
    public int category;
    /** 歌单歌曲总数 */
    public int totalCount;
    /** 待播放队列 */
    public ArrayList pendingSongs;
    /** 已播放队列 */
    private ArrayList playedSongs = new ArrayList();
    /** 是否已经循环完一次所有歌曲 */
    private boolean cycled = false;
    /** 当前加载的页数 */
    private int currentPage = 1;
    /** 每页歌曲的数量（默认500首） */
    private int cachedPageSize;
    /** 应该加载的总页数 */
    private int cachedPageCount;

    /**
     * Adopts the given list itself as the pending queue and clears the played queue. A null list
     * empties any existing pending list in place and sets totalCount to 0; currentPage and the
     * cached page values are left as they were.
     */
    public void setSongs(ArrayList list) {
        playedSongs.clear();
        cycled = false;
        if (list != null) {
            pendingSongs = list;
            totalCount = pendingSongs.size();
        } else {
            if (pendingSongs != null) {
                pendingSongs.clear();
            }
            totalCount = 0;
        }
    }

    public boolean isValid() {
        // Needs a name and an id, plus at least one of likeAction or url.
        return !TextUtils.isEmpty(listName) && !TextUtils.isEmpty(listId) && (!TextUtils.isEmpty(likeAction) || !TextUtils.isEmpty(url));
    }

    /**
     * Priority 2 against priority 5 gives -3, so the first sorts ahead; a null argument gives 1,
     * placing it after.
     */
    public int comparePriority(SongPlaylist obj) {
        return (obj != null) ? (this.priority - obj.priority) : 1;
    }

    public boolean isLiked() {
        return "like".equals(likeAction);
    }

    /**
     * Both queues are checked because picks move songs from one to the other.
     */
    public synchronized void removeSong(String songId) {
        removeSongFrom(pendingSongs, songId);
        removeSongFrom(playedSongs, songId);
    }

    /**
     * Removes only the first song with a matching songId; a null list, an empty list or an empty
     * id does nothing, and any exception is printed and swallowed.
     */
    private synchronized void removeSongFrom(ArrayList songs, String songId) {
        try {
            if (songs != null && !songs.isEmpty() && !TextUtils.isEmpty(songId)) {
                Iterator it = songs.iterator();
                if (it != null) {
                    while (it.hasNext()) {
                        if (TextUtils.equals(songId, ((Song) it.next()).songId)) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays every song once before any repeats. While not cycled it moves a random pending song to
     * played; once pending is empty it sets cycled and draws from played back into pending,
     * flipping again when played empties. With three songs, picks one to three drain pending and
     * pick four draws from played. Returns null if pendingSongs is null or both queues are empty.
     */
    public synchronized Song pickRandomSong() {
        Song result = null;
        if (pendingSongs != null && playedSongs != null) {
            Random random = new Random();
            if (!cycled) {
                if (!pendingSongs.isEmpty()) {
                    result = (Song) pendingSongs.remove(random.nextInt(pendingSongs.size()));
                    playedSongs.add(result);
                } else if (!playedSongs.isEmpty()) {
                    cycled = true;
                    result = (Song) playedSongs.remove(random.nextInt(playedSongs.size()));
                    pendingSongs.add(result);
                }
            } else if (!playedSongs.isEmpty()) {
                result = (Song) playedSongs.remove(random.nextInt(playedSongs.size()));
                pendingSongs.add(result);
            } else if (!pendingSongs.isEmpty()) {
                cycled = false;
                result = (Song) pendingSongs.remove(random.nextInt(pendingSongs.size()));
                playedSongs.add(result);
            }
        }
        return result;
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((SongPlaylist) o);
    }

    /**
     * Merges a loaded page. A result with no songs is ignored and does not advance currentPage.
     * New songs are appended only if not already present, using Song.equals (songId plus
     * labelId).
     */
    public synchronized void merge(SongPlaylist result) {
        if (result != null && result.pendingSongs != null && !result.pendingSongs.isEmpty()) {
            // The latest page's totalCount replaces the stored one, though getPageCount keeps
            // whatever count it cached first.
            totalCount = result.totalCount;
            //页码加1
            currentPage += 1;
            // With no pending list yet, the result's list is adopted directly.
            if (pendingSongs != null) {
                Iterator iterator = ((ArrayList)result.pendingSongs).iterator();
                while (iterator.hasNext()) {
                    Song song = (Song) iterator.next();
                    if (!pendingSongs.contains(song)) {
                        pendingSongs.add(song);
                    }
                }
            } else {
                pendingSongs = result.pendingSongs;
            }
        }
    }

    /**
     *@return 返回每页加载的歌曲的个数
     */
    public int getPageSize() {
        try {
            // Cached once positive. A missing page_size key yields 500, and an empty config, a
            // parse failure or a non-positive value falls through to cache 500.
            if (cachedPageSize > 0) {
                return cachedPageSize;
            } else {
                String jsonString = OnlineParamsLoader.getJson("music_config");
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int pagesize = jsonObject.optInt("page_size", 500);
                    if (pagesize > 0) {
                        cachedPageSize = pagesize;
                        return cachedPageSize;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cachedPageSize = 500;
        return cachedPageSize;
    }

    /**
     * Ceiling division: 1201 songs at 500 per page give 2 full pages plus a remainder, so 3. The
     * first positive result is cached; with nothing cached and totalCount 0 it returns -1.
     */
    private int getPageCount() {
        int pageSize;
        if (cachedPageCount > 0) {
            pageSize = cachedPageCount;
        } else if (totalCount > 0) {
            int pageNum = totalCount / getPageSize();
            //判断是否为整数页
            if (totalCount % getPageSize() == 0) {
                cachedPageCount = pageNum;
            } else {
                cachedPageCount = pageNum + 1;
            }
            pageSize = cachedPageCount;
        } else {
            pageSize = -1;
        }
        return pageSize;
    }

    /**
     *@return 返回当前已经加载的页数
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     *@return 返回是否是第一页
     */
    public boolean isFirstPage() {
        return currentPage == 1;
    }

    /**
     *@return 返回是否还还有剩下的页数可以加载
     */
    public boolean hasMorePages() {
        // An unknown count means more pages are assumed. currentPage starts at 1 and each
        // non-empty merge adds one, so with 3 pages this turns false when the third merge makes
        // currentPage 4.
        int count = getPageCount();
        return count <= 0 || currentPage <= count;
    }
}
