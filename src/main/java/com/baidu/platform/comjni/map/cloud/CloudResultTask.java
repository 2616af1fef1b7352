/*
 * Carries one response string to the callback's owner, calling handleResponse with it when run.
 */
package com.baidu.platform.comjni.map.cloud;

/**
 * Hands a response that arrived off the main thread to its client, run on the main looper.
 */
class CloudResultTask implements Runnable {
	private final CloudHttpCallback callback;
	private final String response;

	CloudResultTask(CloudHttpCallback callback, String response) {
		this.callback = callback;
		this.response = response;
	}

	@Override
	public void run() {
		// The response is passed on as given; nothing here checks it for null or empty.
		this.callback.owner.handleResponse(this.response);
	}
}
