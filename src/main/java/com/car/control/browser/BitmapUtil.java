/*
 * Decodes picture files in two passes: the first reads only the size, and the second decodes with
 * a power-of-two sample chosen by computeSampleSize. It also supplies a grey placeholder bitmap,
 * built once when the class loads.
 */
package com.car.control.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

/**
 * Decodes pictures no larger than asked for.
 */
public final class BitmapUtil {
	private static final String TAG = "BitmapUtil";

	/** Shown in place of a picture that cannot be decoded: a plain grey square. */
	public static final Bitmap defaultBitmap = makeDefault();

	private BitmapUtil() {
	}

	private static Bitmap makeDefault() {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		return bitmap;
	}

	/**
	 * Decodes the file at path, sampled down by a power of two so that its shorter side stays at
	 * least minSideLength (-1: no such bound) and it holds at most maxNumOfPixels pixels (-1: no
	 * such bound). Returns null when the file is not a picture or memory runs out.
	 */
	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, String path) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// When the file cannot be decoded, the bounds-only pass leaves the size not positive,
			// which ends here before the real decode.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength,
					maxNumOfPixels);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "out of memory decoding " + path, e);
			return null;
		}
	}

	/**
	 * Doubles the sample only while the picture is over the pixel limit and one more halving keeps
	 * the shorter side at or above minSideLength. For example, 4000x3000 with a limit of 1,000,000
	 * tries 1 (12M) and 2 (3M), then stops at 4 (750,000). Without a pixel limit it always returns
	 * 1.
	 */
	private static int computeSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
		int sample = 1;
		while (true) {
			int next = sample * 2;
			boolean tooManyPixels = maxNumOfPixels > 0
					&& (long) (width / sample) * (height / sample) > maxNumOfPixels;
			boolean roomToShrink = minSideLength <= 0 || Math.min(width, height) / next >= minSideLength;
			if (!tooManyPixels || !roomToShrink || next > Math.max(width, height)) {
				return sample;
			}
			sample = next;
		}
	}
}
