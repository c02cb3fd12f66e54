// Stand-in for the host library's Response: outcome state and body of a Request.
package com.alvilin.critical.http;

public class Response {
    /** The server answered 200; the result data is the body String. */
    public static final int STATE_SUCCESS = 1;
    /** No usable answer: I/O error or any status other than 200 (304 included). */
    public static final int STATE_FAILED = 0;

    private final int state;
    private final Object resultData;

    public Response(int state, Object resultData) {
        this.state = state;
        this.resultData = resultData;
    }

    public int getState() {
        return state;
    }

    /** The body String on success; on failure the HTTP status as an Integer, or null after an I/O error. */
    public Object getResultData() {
        return resultData;
    }
}
