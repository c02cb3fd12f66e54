// Stand-in for the host library's ServerList: the API server base URL and API path cleanup.
package com.alvilin.critical.http;

public class ServerList {
    /**
     * Base URL of the API server, always ending in "/". Taken from the system property
     * "music.server" ("http://localhost:8080/" when unset or blank). Not final, so tests can
     * point it elsewhere; whoever assigns it must keep the trailing "/".
     */
    public static String VIDEO_DOMAIN = withSlash(System.getProperty("music.server"));

    private ServerList() {
    }

    /** The uri as a path relative to VIDEO_DOMAIN: leading '/' removed; null gives "". */
    public static String verifyApiParams(String uri) {
        if (uri == null) {
            return "";
        }
        int i = 0;
        while (i < uri.length() && uri.charAt(i) == '/') {
            i++;
        }
        return uri.substring(i);
    }

    private static String withSlash(String url) {
        if (url == null || url.trim().length() == 0) {
            return "http://localhost:8080/";
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }
}
