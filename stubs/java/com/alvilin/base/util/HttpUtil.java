// Stand-in for the host library's HttpUtil: the HTTP headers sent with every API request.
package com.alvilin.base.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
    private HttpUtil() {
    }

    /** Returns a new, modifiable list with the basic request headers. */
    public static List<NameValuePair> getBaseHttpHeader() {
        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("User-Agent",
                "AlvilinMusic/1.0 (Linux; Android " + Build.VERSION.RELEASE + ")"));
        headers.add(new BasicNameValuePair("Accept", "application/json, */*"));
        headers.add(new BasicNameValuePair("Accept-Charset", "utf-8"));
        return headers;
    }
}
