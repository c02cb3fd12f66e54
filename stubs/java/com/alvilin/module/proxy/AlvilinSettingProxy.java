package com.alvilin.module.proxy;

import android.util.Log;

import com.alvilin.critical.http.ServerList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host's service proxy. The host's services here: the clock, a device id made
 * once, usage events written to the log (tag "AlvilinSettingProxy"), the default player type,
 * service binding that answers the listener at once, and the play URL resolver, which resolves a
 * song's url against ServerList.VIDEO_DOMAIN and keeps it only when a HEAD request answers 2xx.
 */
public class AlvilinSettingProxy {

    private static final String TAG = "AlvilinSettingProxy";
    /** The host's system player. */
    private static final int DEFAULT_MEDIA_PLAYER = 1;
    private static AlvilinSettingProxy instance;
    private String localUuid;

    public static synchronized AlvilinSettingProxy getInstance() {
        if (instance == null) {
            instance = new AlvilinSettingProxy();
        }
        return instance;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public synchronized String getLocalUuid() {
        if (localUuid == null) {
            localUuid = UUID.randomUUID().toString();
        }
        return localUuid;
    }

    public void onSessionEvent(Map params) {
        Log.i(TAG, "session event: " + new JSONObject(params));
    }

    public int getDefaultMediaPlayer() {
        return DEFAULT_MEDIA_PLAYER;
    }

    public void bindPluginService(ServiceConnectionListener listener) {
        listener.onServiceConnected();
    }

    public void bindBackendService(ServiceConnectionListener listener) {
        listener.onServiceConnected();
    }

    public void unbindPluginService(ServiceConnectionListener listener) {
        listener.onServiceDisconnected();
    }

    public void unbindBackendService(ServiceConnectionListener listener) {
        listener.onServiceDisconnected();
    }

    public void bridgeVideoPlugin() {
        Log.i(TAG, "video plug-in bridged");
    }

    public void notifyPlay() {
        Log.i(TAG, "play notified");
    }

    /**
     * Answers {"playlist": [url]} when the song's url answers a HEAD request with 2xx, and
     * {"playlist": []} otherwise. Runs the request on the caller's thread.
     */
    public JSONObject getVideoPlayUrl(JSONObject song) {
        JSONArray playlist = new JSONArray();
        String url = song.optString("url");
        if (url.length() > 0) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = ServerList.VIDEO_DOMAIN + ServerList.verifyApiParams(url);
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    playlist.put(url);
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot resolve " + url + ": " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("playlist", playlist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
