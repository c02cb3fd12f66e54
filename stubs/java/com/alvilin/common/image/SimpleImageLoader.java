// Stand-in for the host library's SimpleImageLoader: downloads and decodes images off the main
// thread, shows them in an ImageView on the main thread and keeps them in a memory cache.
package com.alvilin.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.alvilin.base.widget.RecycleSafeBitmapDrawable;
import com.alvilin.critical.http.ServerList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleImageLoader {
    private static final String TAG = "SimpleImageLoader";
    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "SimpleImageLoader");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** url -> decoded bitmap. */
    private final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
    /** view -> url it was last asked to show, so a late older download does not replace it. */
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

    public SimpleImageLoader() {
    }

    /**
     * Shows the image at url in view. A cached bitmap is shown at once when called on the main
     * thread (posted to it otherwise); else it is downloaded on a worker thread. A url without
     * http:// or https:// is taken relative to ServerList.VIDEO_DOMAIN. Empty url or null view
     * does nothing; a failed download leaves the view as it is.
     */
    public void loadImageByUrl(String url, final ImageView view) {
        if (url == null || url.length() == 0 || view == null) {
            return;
        }
        final String fullUrl = resolve(url);
        synchronized (this) {
            pending.put(view, fullUrl);
        }
        Bitmap cached = getCached(fullUrl);
        if (cached != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show(view, fullUrl, cached);
            } else {
                postShow(view, fullUrl, cached);
            }
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(fullUrl);
                if (bitmap != null) {
                    synchronized (SimpleImageLoader.this) {
                        memoryCache.put(fullUrl, bitmap);
                    }
                    postShow(view, fullUrl, bitmap);
                }
            }
        });
    }

    /** Forgets every cached bitmap (the bitmaps themselves are not recycled). */
    public synchronized void cleanMemoryCache() {
        memoryCache.clear();
    }

    private synchronized Bitmap getCached(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null && bitmap.isRecycled()) {
            memoryCache.remove(url);
            return null;
        }
        return bitmap;
    }

    private void postShow(final ImageView view, final String url, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                show(view, url, bitmap);
            }
        });
    }

    /** Main thread only. Skipped when the view has since been asked for another url. */
    private void show(ImageView view, String url, Bitmap bitmap) {
        synchronized (this) {
            if (!url.equals(pending.get(view))) {
                return;
            }
            pending.remove(view);
        }
        if (!bitmap.isRecycled()) {
            view.setImageDrawable(new RecycleSafeBitmapDrawable(view.getResources(), bitmap));
        }
    }

    private static String resolve(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return ServerList.VIDEO_DOMAIN + ServerList.verifyApiParams(url);
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot load " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
