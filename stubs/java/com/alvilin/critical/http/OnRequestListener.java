// Stand-in for the host library's OnRequestListener: receives the outcome of a Request.
package com.alvilin.critical.http;

public interface OnRequestListener {
    void onResponse(Request request, int reqCode, Response response);
}
