/*
 * Relays the outcome of one asynchronous cloud HTTP request back to its CloudSearchClient. A
 * failure becomes an error code for notifyListener, while a successful body is stored in
 * lastResponse and then parsed by handleResponse on the main thread.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class CloudHttpCallback extends HttpClient.ProtoResultCallback {
	final CloudSearchClient owner;
	CloudHttpCallback(CloudSearchClient searchClient) {
		super();
		this.owner = searchClient;
	}

	@Override
	public void onFailed(HttpClient.HttpStateError error) {
		CloudSearchClient target;
		int code;
		// Network errors map to code -3, and every other HTTP state error maps to 1.
		if(error == HttpClient.HttpStateError.NETWORK_ERROR) {
			target = this.owner;
			code = -3;
		} else {
			target = this.owner;
			code = 1;
		}

		target.notifyListener(code);
	}

	@Override
	public void onSuccess(final String response) {
		this.owner.lastResponse = response;
		if(this.owner.isMainThread()) {
			this.owner.handleResponse(response);
		} else {
			// Off the main thread, parsing is wrapped in a CloudResultTask and posted to the
			// owner's main-looper handler.
			this.owner.handler.post(new CloudResultTask(this, response));
		}

	}
}
