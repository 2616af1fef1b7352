/*
 * Copies each file of the app's "sound" asset folder, on a background thread, into a "sound"
 * directory under AppDirectories.cacheDir, and reports that directory's path. init must run before
 * getSoundPath, because getSoundPath reads the static instance. The copy starts only while the
 * "key_asset_copy" preference is false. Each file is first written to a ".tmp" sibling and renamed
 * after a full copy, and names already present are skipped.
 */
package com.car.control;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundAssetCopier {
	private static SoundAssetCopier instance;

	public static void init(Context context) {
		instance = new SoundAssetCopier(context);
	}

	public static String getSoundPath() {
		// The context argument plays no part here, because the path comes only from
		// AppDirectories.cacheDir.
		File dir = instance.getSoundDir(instance.context, "sound");
		return dir.getAbsolutePath();
	}

	private Context context;

	private SoundAssetCopier(Context context) {
		this.context = context;
		if (!PreferenceManager.getDefaultSharedPreferences(this.context)
				.getBoolean("key_asset_copy", false)) {
			copyAssets();
		}
	}

	private void copyAssets() {
		new Thread() {
			public void run() {
				File destDir = getSoundDir(context, "sound");
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				AssetManager manager = context.getAssets();
				try {
					String[] files = manager.list("sound");
					for (String fileName : files) {
						File file = new File(destDir, fileName);
						if (file.exists()) {
							continue;
						}

						File tempFile = new File(destDir, fileName + ".tmp");
						InputStream open = manager.open("sound" + File.separator + fileName);

						FileOutputStream fos = new FileOutputStream(tempFile);
						// The final name appears only after copyStream returns true, that is, once
						// the whole asset was written.
						if (copyStream(open, fos)) {
							tempFile.renameTo(file);
						}

						// remove a leftover partial copy
						if (tempFile.exists()) {
							tempFile.delete();
						}
					}
					// This line is reached even when a single copy failed. An IOException from
					// list or open skips it, so the next init copies again.
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putBoolean("key_asset_copy", true).apply();
				} catch (IOException e) {
					Log.e("CarSvc_AssetCopyer", "IOException" + e);
				}

			}
		}.start();
	}

	private File getSoundDir(Context context, String dirName) {
		return new File(AppDirectories.cacheDir + File.separator + dirName);
	}

	/**
	 * Returns true only when the input reached end of stream and every read was written. Both
	 * streams are closed either way unless one was null. A 2500-byte asset takes reads of 1024,
	 * 1024 and 452 bytes, then -1.
	 */
	private boolean copyStream(InputStream inputStream, OutputStream os) {
		if (inputStream == null || os == null) {
			return false;
		}
		byte[] b = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(b)) != -1) {
				os.write(b, 0, len);
			}
			return true;
		} catch (Exception e) {
			Log.i("CarSvc_AssetCopyer", "Exception:" + e);
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {

				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
