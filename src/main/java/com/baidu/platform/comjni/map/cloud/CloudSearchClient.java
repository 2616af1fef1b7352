/*
 * Runs three kinds of cloud query (type codes 10001, 10002 and 10003) as asynchronous GET requests
 * and reports each result to one CloudListener. A search method records the query type in
 * searchType and whether a token is added. buildRequestUrl then appends the token, the phone info
 * and a signature, and doGet hands the URL to the HTTP client along with a CloudHttpCallback. That
 * callback later calls handleResponse or notifyListener. Both read searchType when the reply
 * arrives, so the most recent search call decides which listener method is used. Listener calls
 * run while holding lock, the same lock that setListener takes.
 */
package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.mapsdkplatform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSearchClient implements ICloudCenter {
	/**
	 * Raw body of the latest successful response, set by CloudHttpCallback before it is parsed.
	 */
	String lastResponse;
	protected final Lock lock = new ReentrantLock();
	private CloudListener listener;
	/**
	 * Query type of the most recent search call: 10001 search, 10002 detail, 10003 Rgc. Both
	 * reporting paths read it.
	 */
	private int searchType;
	private boolean useToken = true;
	private boolean signRequest = true;
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reports a failure with an empty result object of the type that matches searchType, passing
	 * the code as given: -4 for no auth token, -3 for a network error, 1 for other HTTP failures.
	 * Any other searchType value reports nothing.
	 */
	void notifyListener(int error) {
		switch(searchType) {
		case 10001:
			CloudSearchResult result1 = new CloudSearchResult();
			lock.lock();

			try {
				this.listener.onGetSearchResult(result1, error);
			} finally {
				lock.unlock();
			}
			break;
		case 10002:
			DetailSearchResult result2 = new DetailSearchResult();
			lock.lock();

			try {
				this.listener.onGetDetailSearchResult(result2, error);
			} finally {
				lock.unlock();
			}
			break;
		case 10003:
			CloudRgcResult result3 = new CloudRgcResult();
			lock.lock();

			try {
				this.listener.onGetCloudRgcResult(result3, error);
			} finally {
				lock.unlock();
			}
		}

	}

	final boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * A null URL is how buildRequestUrl signals empty input or a missing token, and it yields
	 * false. True only means the request was queued, not that it succeeded.
	 */
	private boolean doGet(String url) {
		if(url == null) {
			return false;
		} else {
			this.httpClient.get(url, new CloudHttpCallback(this));
			return true;
		}
	}

	/**
	 * Example with a token and both flags set: "q=a" becomes "q=a&token=<encoded token>" plus the
	 * phone info plus "&sign=<md5>". The signature is computed over the encoded query built so
	 * far, so it covers the token and the phone info but nothing appended later.
	 */
	private String buildRequestUrl(String request) {
		if(request == null) {
			return null;
		} else if(request.equals("")) {
			return null;
		} else {
			String url = request;
			String token = HttpClient.getAuthToken();
			if(token == null) {
				// A missing token is reported to the listener right away, before any request is
				// made; doGet then also returns false to the caller.
				this.notifyListener(-4);
				return null;
			} else {
				if(this.useToken) {
					url = url + "&token=" + AppMD5.encodeUrlParamsValue(token);
				}

				url = url + HttpClient.getPhoneInfo();
				if(this.signRequest) {
					Uri.Builder sign = Uri.parse(url).buildUpon();
					Uri sign_uri = sign.build();
					String sign_str = sign_uri.getEncodedQuery();
					url = url + "&sign=" + AppMD5.getSignMD5String(sign_str);
				}

				return url;
			}
		}
	}

	final void handleResponse(String response) {
		JSONObject jsTmp = null;

		// Unparsable JSON is only logged, and the listener gets no callback at all.
		try {
			jsTmp = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		switch(this.searchType) {
		case 10001:
			CloudSearchResult result1 = new CloudSearchResult();

			// A parse failure is logged, and the partly filled result is still delivered with
			// whatever status it holds.
			try {
				result1.parseFromJSON(jsTmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			this.lock.lock();

			try {
				this.listener.onGetSearchResult(result1, result1.status);
			} finally {
				this.lock.unlock();
			}
			break;
		case 10002:
			DetailSearchResult result2 = new DetailSearchResult();

			try {
				result2.parseFromJSON(jsTmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			this.lock.lock();

			try {
				this.listener.onGetDetailSearchResult(result2, result2.status);
			} finally {
				this.lock.unlock();
			}
			break;
		case 10003:
			CloudRgcResult result3 = new CloudRgcResult();

			try {
				result3.parseFromJSON(jsTmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			this.lock.lock();

			try {
				this.listener.onGetCloudRgcResult(result3, result3.status);
			} finally {
				this.lock.unlock();
			}
		}

	}

	@Override
	public void setListener(CloudListener listener) {
		// Taking the lock means the listener cannot be swapped while a callback that holds the
		// lock is running.
		this.lock.lock();
		this.listener = listener;
		this.lock.unlock();
	}

	@Override
	public boolean searchPoi(String req) {
		this.searchType = 10001;
		// POI and detail searches send no token and only searchRgc turns it on. Because useToken
		// persists between calls, each search sets it explicitly.
		this.useToken = false;
		return this.doGet(this.buildRequestUrl(req));
	}

	@Override
	public boolean searchDetail(String req) {
		this.searchType = 10002;
		this.useToken = false;
		return this.doGet(this.buildRequestUrl(req));
	}

	@Override
	public boolean searchRgc(String req) {
		this.searchType = 10003;
		this.useToken = true;
		return this.doGet(this.buildRequestUrl(req));
	}
}
