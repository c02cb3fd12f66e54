// Stand-in for the host library's Request: the URL, headers, query parameters, tag and listener
// of one HTTP GET sent through HttpConnectManager.
package com.alvilin.critical.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class Request {
    private String url;
    private Object tag;
    private OnRequestListener listener;
    // Accepted for the callers' sake; this stand-in has a single server and no response cache,
    // so the two flags do not change how the request is sent.
    private boolean refreshServer;
    private boolean hasCacheControl;
    private final List<NameValuePair> httpHead = new ArrayList<NameValuePair>();
    private final List<NameValuePair> uriParam = new ArrayList<NameValuePair>();
    private String lastModified;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public OnRequestListener getOnRequestListener() {
        return listener;
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public void setRefreshServer(boolean refreshServer) {
        this.refreshServer = refreshServer;
    }

    public void setHasCacheControl(boolean hasCacheControl) {
        this.hasCacheControl = hasCacheControl;
    }

    /** Replaces the headers with a copy of heads (null clears them). */
    public void setHttpHead(List<NameValuePair> heads) {
        httpHead.clear();
        if (heads != null) {
            httpHead.addAll(heads);
        }
    }

    /** Appends one header; a later header of the same name wins when sent. */
    public void addHttpHead(NameValuePair head) {
        if (head != null) {
            httpHead.add(head);
        }
    }

    /** The live header list, in the order set. */
    public List<NameValuePair> getHttpHead() {
        return httpHead;
    }

    /** Replaces the query parameters with a copy of params (null clears them). */
    public void setUriParam(List<NameValuePair> params) {
        uriParam.clear();
        if (params != null) {
            uriParam.addAll(params);
        }
    }

    /** The live query-parameter list, in the order set. */
    public List<NameValuePair> getUriParam() {
        return uriParam;
    }

    /** The Last-Modified header of the last 200 response to this request, or null. */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
