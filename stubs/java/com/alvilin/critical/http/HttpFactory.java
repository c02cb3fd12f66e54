// Stand-in for the host library's HttpFactory: builds the query-parameter list of a base-API call.
package com.alvilin.critical.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpFactory {
    private HttpFactory() {
    }

    /**
     * Returns a new, modifiable list of params without null entries and without pairs whose name
     * or value is null. addExtras asks for the base API's common extra parameters; this stand-in
     * has none, so it adds nothing either way.
     */
    public static List<NameValuePair> stripNullsAndAddExtrasForBaseApi(boolean addExtras, NameValuePair... params) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        if (params != null) {
            for (NameValuePair p : params) {
                if (p != null && p.getName() != null && p.getValue() != null) {
                    result.add(p);
                }
            }
        }
        return result;
    }
}
