/*
 * Loads label lists and album pages over HTTP and hands each result, or a local fallback, to one
 * ResponseCallback. loadLabel and loadAlbumPage send a GET through HttpConnectManager with this
 * object as listener. onResponse passes success to handleSuccess and every other state through
 * dispatchCached, which reads a cache file in the private music directory, or else a bundled asset
 * of the same key. Label requests also arm a 2000 ms timeout on a main-looper LabelHandler, which
 * delivers local content unless a response or a failed send removes the message first. Label
 * bodies that parse are cached along with their Last-Modified value, and later requests send that
 * value as If-Modified-Since.
 */
package com.alvilin.music.a;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.base.util.FileUtil;
import com.alvilin.base.util.HttpUtil;
import com.alvilin.base.util.StringUtil;
import com.alvilin.critical.http.HttpConnectManager;
import com.alvilin.critical.http.HttpFactory;
import com.alvilin.critical.http.OnRequestListener;
import com.alvilin.critical.http.Request;
import com.alvilin.critical.http.Response;
import com.alvilin.critical.http.ServerList;
import com.alvilin.music.activity.MusicActivity.RequestTag;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LabelController implements OnRequestListener {
	/**
	 * Package-private so that LabelHandler can match this code in handleMessage.
	 */
	static final int MSG_LOAD_LABEL_TIMEOUT = 1;
	private static final String CACHE_MUSIC_DIRECTORY = "music";
	/**
	 * Milliseconds; it is cast to int when scheduleTimeout is called.
	 */
	private static final long LABEL_REQUEST_TIMEOUT = 2000;
	/**
	 * SharedPreferences file that holds the stored Last-Modified value for each cache key.
	 */
	private static final String PREF_NAME = "music_pref";
	/**
	 * Created lazily by getHandler and dropped by release; the next call to getHandler creates a
	 * new one, so the controller stays usable after release.
	 */
	private Handler handler;
	
	/**
	 * Package-private because LabelHandler reads it directly. Every delivery path checks it for
	 * null first, so nothing is loaded or delivered before setListener.
	 */
	ResponseCallback listener;

	public void setListener(ResponseCallback listener) {
		this.listener = listener;
	}

	public void loadLabel(RequestTag tag) {
		try {
			if (listener != null) {
				// A false result from doGet means the request was not sent. The timeout armed in
				// fetchLabel is then cancelled and local content is delivered at once; on true,
				// the result comes through onResponse or the timeout.
				if(!fetchLabel(tag)){
					removeMessage(MSG_LOAD_LABEL_TIMEOUT);
					listener.onRequestResponse(tag, loadLocalContent(tag.mContext, tag.mId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadAlbumPage(RequestTag tag) {
		try {
			if (listener != null) {
				if (!fetchAlbumPage(tag)) {
					// Only first pages are ever written to the cache (see handleSuccess), so a
					// later page that cannot be sent gets an empty string rather than first-page
					// content.
					if(tag.mAlbum.isFirstPage()){
						listener.onRequestResponse(tag, loadLocalContent(tag.mContext, tag.mId));
					}else{
						listener.onRequestResponse(tag, "");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void onResponse(Request request, int reqCode, Response response) {
		try {
			if (listener != null && response != null && request != null) {
				int state = response.getState();
				switch (state) {
					case Response.STATE_SUCCESS:
						handleSuccess(request, response);
						break;
					default:
						handleFailure(request);
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean fetchAlbumPage(RequestTag tag) {
		// If building the request throws, the exception is printed and the partly built request is
		// still passed to doGet.
		Request request = new Request();
		try {
			String uri = tag.mAlbum.url;
			request.setUrl(buildUrl(uri));
			request.setOnRequestListener(this);
			request.setRefreshServer(true);
			request.setHasCacheControl(true);
			request.setTag(tag);
			request.setHttpHead(HttpUtil.getBaseHttpHeader());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Paging comes from the album, e.g. page 2 of size 20 sends pageNo=2&pageSize=20 ahead
			// of the base API extras.
			params.add(new BasicNameValuePair("pageNo", String.valueOf(tag.mAlbum.getCurrentPage())));
			params.add(new BasicNameValuePair("pageSize", String.valueOf(tag.mAlbum.getPageSize())));
			params.addAll(HttpFactory.stripNullsAndAddExtrasForBaseApi(true, new NameValuePair[]{}));
			request.setUriParam(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return HttpConnectManager.getInstance().doGet(request);
	}

	private boolean fetchLabel(RequestTag tag) {
		Request request = new Request();
		try {
			// For example, a category of 5 gives api/v2/label/5, which buildUrl then prefixes with
			// the server domain.
			String uri = String.format("api/v2/label/%s", tag.mCategory);
			request.setUrl(buildUrl(uri));
			request.setTag(tag);
			request.setOnRequestListener(this);
			request.setRefreshServer(true);
			request.setHttpHead(HttpUtil.getBaseHttpHeader());
			// Null unless a cache file exists for the key, so the conditional header is sent only
			// while there is a local body to fall back on.
			String lastModified = getLastModifiedIfCached(tag.mContext, tag.mId);
			if (!StringUtil.isEmptyString(lastModified)) {
				request.addHttpHead(new BasicNameValuePair("If-Modified-Since", lastModified));
			}
			request.setUriParam(HttpFactory.stripNullsAndAddExtrasForBaseApi(true, new NameValuePair[]{}));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// falls back to the local labels if no answer arrives in time
		scheduleTimeout(MSG_LOAD_LABEL_TIMEOUT, tag, (int)LABEL_REQUEST_TIMEOUT);
		return  HttpConnectManager.getInstance().doGet(request);
	}

	private void handleSuccess(Request request, Response response) {
		// A tag that is not a RequestTag cannot be routed, so nothing is delivered.
		if(request==null || !(request.getTag() instanceof RequestTag)){
			return;
		}
		if(response == null){ return; }
		RequestTag tag = (RequestTag) request.getTag();
		Object data = response.getResultData();
		if(data instanceof String){
			if(tag.isAlbumListTag()){
				// Cancelled first so the LabelHandler timeout cannot deliver local content as well
				// for this response.
				removeMessage(MSG_LOAD_LABEL_TIMEOUT);
				// An unparsable body is treated like a failed request and is not cached.
				if (LabelJsonParser.parseCategory((String) data) == null) {
					dispatchCached(tag);
					return;
				}
				listener.onRequestResponse(tag, data);
				saveToCache(tag.mContext, tag.mId, (String)data);
				String lastModified = request.getLastModified();
				// saveLastModified skips empty values, so when there is no header the previously
				// stored date stays in preferences.
				if(!TextUtils.isEmpty(lastModified)){
					saveLastModified(tag.mContext, tag.mId, lastModified);
				}else{
					saveLastModified(tag.mContext, tag.mId, "");
				}
			}else{
				boolean isFirstPage = tag.mAlbum.isFirstPage();
				listener.onRequestResponse(tag, data);
				// Only the first page is cached under tag.mId; later pages are delivered but not
				// stored.
				if(isFirstPage){
					saveToCache(tag.mContext, tag.mId, (String)data);
				}
			}
		}else{
			// A result that is not a String is handled like a failed request.
			dispatchCached(tag);
		}
	}

	private void handleFailure(Request request) {
		if(request==null || !(request.getTag() instanceof RequestTag)){
			return;
		}
		RequestTag tag = (RequestTag) request.getTag();
		dispatchCached(tag);
	}
	
	/**
	 * Common fallback for failures. Label tags cancel their timeout and get local content; album
	 * tags follow the same first-page rule as loadAlbumPage.
	 */
	private void dispatchCached(RequestTag tag) {
		if(tag == null || listener==null){
			return;
		}
		if(tag.isAlbumListTag()){
			removeMessage(MSG_LOAD_LABEL_TIMEOUT);
			listener.onRequestResponse(tag, loadLocalContent(tag.mContext, tag.mId));
		}else{
			if(tag.mAlbum.isFirstPage()){
				listener.onRequestResponse(tag, loadLocalContent(tag.mContext, tag.mId));
			}else{
				listener.onRequestResponse(tag, "");
			}
		}
	}

	/**
	 * Package-private so that LabelHandler can call it. A missing, empty or unreadable cache file
	 * falls back to the asset named by the key. The result is null when neither yields content,
	 * and the listener receives that null.
	 */
	String loadLocalContent(Context ctx, String key) {
		String body;
		try {
			File cacheFile = getCacheFile(ctx, key);
			if (cacheFile != null && cacheFile.exists()) {
				body = StringUtil.getStringFromFile(cacheFile);
				if(!TextUtils.isEmpty(body)){
					return body;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		body = loadFromAssets(ctx, key);
		return body;
	}

	private synchronized void saveToCache(Context ctx, String key, String content) {
		try {
			// Empty content is never written, so an empty body cannot overwrite a cached one.
			if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(key)) {
				File cacheFile = getCacheFile(ctx, key);
				if (!cacheFile.exists()) {
					cacheFile.createNewFile();
				}
				FileUtil.writeStringToFile(content, cacheFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String loadFromAssets(Context context, String key) {
		try {
			if (!TextUtils.isEmpty(key)) {
				// The cache key doubles as the asset path, so the key "x.json" reads
				// assets/x.json.
				InputStream in = context.getAssets().open(key, AssetManager.ACCESS_STREAMING);
				if (in != null) {
					return StringUtil.getStringFromInputStream(in);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private File getCacheFile(Context ctx, String key) {
		File result = null;
		if (!TextUtils.isEmpty(key)) {
			// Context.getDir returns the app-private directory for this name and creates it if it
			// is missing.
			result = new File(ctx.getDir(CACHE_MUSIC_DIRECTORY, Context.MODE_PRIVATE), key);
		}
		return result;
	}
	
	private String getLastModifiedIfCached(Context context, String id) {
		File cacheFile = getCacheFile(context, id);
		if (cacheFile != null && cacheFile.exists()) {
			return getStoredLastModified(context, id);
		}
		return null;
	}

	private String getStoredLastModified(Context context, String key) {
		String result = null;
		try {
			if (!TextUtils.isEmpty(key)) {
				result = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private String buildUrl(String uri) {
		// No separator is added here, so the domain and the checked path are joined as they are.
		return new StringBuilder().append(ServerList.VIDEO_DOMAIN).append(ServerList.verifyApiParams(uri)).toString();
	}
	
	private void saveLastModified(Context context, String key, String lastModified) {
		try {
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(lastModified)) {
				// commit writes to disk synchronously on the calling thread.
				context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, lastModified).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void release(){
		if(handler != null){
			// Drops every pending timeout, so no fallback is delivered after release.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	private Handler getHandler(){
		if(handler == null){
			// Bound to the main looper, so timeout deliveries run on the main thread whichever
			// thread made the request.
			handler = new LabelHandler(this, Looper.getMainLooper());
		}
		return handler;
	}
	
	private void removeMessage(int what){
		getHandler().removeMessages(what);
		Log.i("MusicApiController", "remove message : " + messageName(what));
	}
	
	private void scheduleTimeout(int what, Object obj, int delay){
		// Removing the earlier message first means only the latest timeout, with its tag, is ever
		// pending.
		getHandler().removeMessages(what);
		Message msg = getHandler().obtainMessage(what,obj);
    	getHandler().sendMessageDelayed(msg, delay);
    	Log.i("MusicApiController", "send msg : " + messageName(what) + "  delay : " + delay);
	}
	
	/**
	 * Used only to make the log lines readable.
	 */
	private  String messageName(int what){
		String name = "MSG_UNKNOWN";
		switch (what) {
		case MSG_LOAD_LABEL_TIMEOUT: name = "MSG_LOAD_LABEL_TIMEOUT"; break;
		default : name = "MSG_UNKNOWN"; break;
		}
		return name;
	}
}
