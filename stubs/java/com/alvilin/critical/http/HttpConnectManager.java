// Stand-in for the host library's HttpConnectManager: sends a Request as an HTTP GET on a worker
// thread and hands the outcome to the request's listener.
package com.alvilin.critical.http;

import android.util.Log;

import com.alvilin.base.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

public class HttpConnectManager {
    private static final String TAG = "HttpConnectManager";
    private static final int TIMEOUT_MS = 10000;
    private static HttpConnectManager sInstance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "HttpConnectManager");
        t.setDaemon(true);
        return t;
    });

    private HttpConnectManager() {
    }

    public static synchronized HttpConnectManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpConnectManager();
        }
        return sInstance;
    }

    /**
     * Sends request as a GET of url?params with its headers and returns true; the listener is then
     * called once, from a worker thread, with reqCode 0: STATE_SUCCESS and the UTF-8 body on HTTP
     * 200 (the Last-Modified header is stored on the request first), otherwise STATE_FAILED.
     * Returns false, and never calls the listener, when the request is null, has no URL or
     * listener, or its URL is not a well-formed http/https URL.
     */
    public boolean doGet(final Request request) {
        if (request == null || request.getOnRequestListener() == null
                || StringUtil.isEmptyString(request.getUrl())) {
            return false;
        }
        final URL url;
        try {
            url = new URL(buildUrl(request.getUrl(), request.getUriParam()));
        } catch (MalformedURLException e) {
            Log.w(TAG, "malformed url: " + request.getUrl());
            return false;
        }
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = execute(request, url);
                try {
                    request.getOnRequestListener().onResponse(request, 0, response);
                } catch (Exception e) {
                    Log.w(TAG, "listener failed", e);
                }
            }
        });
        return true;
    }

    private static Response execute(Request request, URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            for (NameValuePair head : request.getHttpHead()) {
                if (head != null && head.getName() != null && head.getValue() != null) {
                    conn.setRequestProperty(head.getName(), head.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "HTTP " + code + " for " + url);
                return new Response(Response.STATE_FAILED, Integer.valueOf(code));
            }
            String body = StringUtil.getStringFromInputStream(conn.getInputStream());
            request.setLastModified(conn.getHeaderField("Last-Modified"));
            return new Response(Response.STATE_SUCCESS, body);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "request failed: " + url + ": " + e);
            return new Response(Response.STATE_FAILED, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Percent-encodes the characters of base that may not appear in a URL (spaces, controls,
     * non-ASCII; existing %XX escapes are kept), then appends the URL-encoded params (null names
     * skipped, null values sent empty).
     */
    private static String buildUrl(String base, List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                int end = Character.isHighSurrogate(c) && i + 1 < base.length() ? i + 2 : i + 1;
                for (byte b : base.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        boolean hasQuery = base.indexOf('?') >= 0;
        boolean first = true;
        for (NameValuePair p : params) {
            if (p == null || p.getName() == null) {
                continue;
            }
            if (first) {
                if (!hasQuery) {
                    sb.append('?');
                } else if (!base.endsWith("?") && !base.endsWith("&")) {
                    sb.append('&');
                }
                first = false;
            } else {
                sb.append('&');
            }
            sb.append(encode(p.getName())).append('=').append(encode(p.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
