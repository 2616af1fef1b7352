package com.car.control.util;

/**
 * Told when the user presses Back on the page that holds it.
 */
public interface BackPressHandler {
	void onBackPressed();
}
