/*
 * Read-only accessors for a client ID, model, city, play time, ad directory and token.
 */
package com.car.ad;

public interface AdInfo {
	long getClientId();

	String getModel();

	String getCity();

	long getPlayTime();

	String getAdDir();

	String getToken();
}
