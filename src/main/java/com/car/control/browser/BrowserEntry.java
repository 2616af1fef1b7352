/*
 * Plain holder for one browser entry: the constructor sets only name and isDirectory, and the
 * other public fields are filled afterwards. getFilePath joins folder and name as they stand.
 */
package com.car.control.browser;

/**
 * One file or folder shown by the file browsers and the photo sender. folder is the parent path
 * ending in '/', so folder + name is the file's full path.
 */
public class BrowserEntry {
	public String name;
	/** FileTypes kind: 0 other, 1 image, 2 video. */
	public int type;
	public long size;
	public String sizeText;
	public long lastModified;
	public boolean isDirectory;
	public String folder;

	public BrowserEntry(String name, boolean isDirectory) {
		this.name = name;
		this.isDirectory = isDirectory;
	}

	public String getFolder() {
		return folder;
	}

	public String getFilePath() {
		return folder + name;
	}

	@Override
	public String toString() {
		return "BrowserEntry{" + getFilePath() + ", type=" + type + ", size=" + size + "}";
	}
}
