package com.alvilin.music.a;

/**
 * data may be null when neither cache nor asset exists, or empty for later album pages.
 */
public interface ResponseCallback {
	/**
	 * Delivers the result of a label or album request.
	 * @param tag the request's tag
	 * @param data the response body, or cached content
	 */
	void onRequestResponse(Object tag, Object data);
}
