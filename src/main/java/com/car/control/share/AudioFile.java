/*
 * A File built from a path, adding no state or behaviour.
 */
package com.car.control.share;

import java.io.File;

/**
 * An audio file found by the media scan, offered as background music for a clip.
 */
public class AudioFile extends File {

	public AudioFile(String path) {
		super(path);
	}
}
