/*
 * Single lazily created Observable. notifyChanged sets the changed flag first, because
 * notifyObservers does nothing while that flag is clear.
 */
package com.car.devicestate;

import java.util.Observable;

public class PlayStateNotifier extends Observable {
	private static PlayStateNotifier instance;

	private PlayStateNotifier() {
	}

	public static PlayStateNotifier getInstance() {
		if (instance == null) {
			instance = new PlayStateNotifier();
		}
		return instance;
	}

	public void notifyChanged() {
		setChanged();
		notifyObservers();
	}
}
