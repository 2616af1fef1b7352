package com.car.ad;

/**
 * Read-only accessors; the interface declares no setters.
 */
public interface AdInfo {
	long getAdId();

	String getAdUrl();

	String getAdLink();

	long getPlayTime();

	String getCity();

	String getModel();
}
