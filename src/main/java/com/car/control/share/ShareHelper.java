/*
 * Builds send intents for local media files and launches them toward a fixed external activity, a
 * chosen package through a chooser, or in-app activities. Every public share method creates a bare
 * Intent, sets its target, then passes it to prepareShareIntent, which fills in type, flags, a
 * title text and the file URIs. Content URIs from the app's FileProvider are used when possible,
 * file URIs otherwise. Launch failures are caught and printed, so a missing target app makes the
 * call do nothing.
 */
package com.car.control.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.baidu.mapapi.BMapManager;
import com.car.common.util.FileTypes;
import com.car.control.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ShareHelper {

	/**
	 * Copies the varargs into a new mutable list; zero arguments give an empty list, which
	 * prepareShareIntent cannot send.
	 */
	public static ArrayList<File> toFileList(File... files) {
		ArrayList<File> results = new ArrayList<File>();
		Collections.addAll(results, files);
		return results;
	}

	/**
	 * The target is an explicit component in another package, so no chooser is shown; if that
	 * package is absent, startActivity throws ActivityNotFoundException and the catch swallows it.
	 */
	public static void shareToTimeline(final Context context, ArrayList<File> files, String type) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);

		prepareShareIntent(context, intent, true, files, type);
		try {
			BMapManager.getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void shareToWeChat(final Context context, ArrayList<File> files, String type) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(comp);

		prepareShareIntent(context, intent, true, files, type);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null packageId leaves the intent unrestricted, so the chooser lists every app that accepts
	 * the type; otherwise only activities in that package are offered.
	 */
	public static void shareToPackage(Context context, String packageId, ArrayList<File> files, String type) {
		Intent intent = new Intent();
		if (packageId != null) {
			intent.setPackage(packageId);
		}

		prepareShareIntent(context, intent, true, files, type);
		try {
			context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_flie)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Internal targets always get file URIs because shareExt is passed as false. type must be
	 * non-null, since equals is called on it to pick between the FileTypes.getMimeType(2) and
	 * getMimeType(1) activities.
	 */
	public static void shareToInternalActivity(final Context context, ArrayList<File> files, String type) {
		Intent intent = new Intent();
		prepareShareIntent(context, intent, false, files, type);
		if (type.equals(FileTypes.getMimeType(2))) {
			intent.setClass(BMapManager.getContext(), EditVideoActivity.class);
		} else if (type.equals(FileTypes.getMimeType(1))) {
			intent.setClass(BMapManager.getContext(), SendPhotoActivity.class);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first file is sent even when several are passed, so the intent always ends up as
	 * ACTION_SEND; an empty list throws from files.get(0) before any intent is built.
	 */
	public static void shareToYouTube(final Context context, ArrayList<File> files, String type) {
		Intent intent = new Intent();
		intent.setPackage("com.google.android.youtube");
		File file = files.get(0);
		ArrayList<File> sFiles = new ArrayList<File>();
		sFiles.add(file);
		prepareShareIntent(context, intent, true, sFiles, type);
		try {
			context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_flie)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getFileProviderAuthority(Context context) {
		// Returns null when the app targets below API 24 or declares no FileProvider.
		try {
			final PackageManager pm = context.getPackageManager();
			final String pack = context.getPackageName();
			final ApplicationInfo ai = pm.getApplicationInfo(pack, 0);
			final int sdk = ai.targetSdkVersion;
			if (sdk < 24) {
				return null;
			}

			final ComponentName comp = new ComponentName(pack, FileProvider.class.getName());
			// getProviderInfo throws NameNotFoundException when the manifest declares no provider
			// under the FileProvider class name; the catch turns that into the null return.
			final ProviderInfo pi = pm.getProviderInfo(comp, 0);
			if (pi != null) {
				return pi.authority;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * files must be non-empty: with none, uris.get(0) throws outside any catch, into the caller of
	 * the share method.
	 */
	private static void prepareShareIntent(final Context context, Intent intent, boolean shareExt,
			ArrayList<File> files, String type) {
		intent.setType(type);
		// The read grant lets the receiving app open the content URIs built below.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String title = context.getString(R.string.tip_share_view_title);
		intent.putExtra("Kdescription", title);
		intent.putExtra(Intent.EXTRA_TEXT, title);

		ArrayList<Uri> uris = new ArrayList<Uri>(files.size());
		String authority = getFileProviderAuthority(context);
		// Content URIs are used only when the caller allows them, the device runs N or later and
		// an authority was found. For example, shareExt true on an API 23 device becomes false, so
		// Uri.fromFile is used even if an authority exists.
		if (shareExt) {
			shareExt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
			if (shareExt && authority == null) {
				shareExt = false;
			}
		}
		for (File file : files) {
			if (shareExt) {
				Uri uri = FileProvider.getUriForFile(BMapManager.getContext(), authority, file);
				uris.add(uri);
			} else {
				Uri uri = Uri.fromFile(file);
				uris.add(uri);
			}
		}

		// Two or more URIs go as an ArrayList under ACTION_SEND_MULTIPLE; exactly one goes as a
		// single Parcelable under ACTION_SEND, because receivers read EXTRA_STREAM differently for
		// the two actions.
		if (uris.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
		}
	}
}
