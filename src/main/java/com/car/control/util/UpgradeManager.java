/*
 * Checks a remote version description, prompts the user, downloads a newer APK through
 * DownloadQueue and starts the system installer. create must be called first to build the single
 * instance. checkUpgrade reuses the last result stored in default preferences for 24 hours, or
 * fetches JSON through CommandSender and parses it into VersionInfo. promptUpgrade then offers
 * either an install of an already downloaded, matching APK or a download. The DownloadListener
 * callbacks drive a progress dialog and then the install dialog, posting UI work to the Handler
 * made in the constructor; once stop or release sets stopped, those callbacks do nothing.
 */
package com.car.control.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.car.control.AppDirectories;
import com.car.control.CarControlApplication;
import com.car.control.ControlUtils;
import com.car.control.R;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager implements DownloadQueue.DownloadListener {

	//指定当前App的版本信息文件的url
	private static final String kUpgradeInfoUrl = "http://updates.example/upgrade/CarCamApp.txt";
	/**
	 * Replaced by cacheDir in the constructor; download, promptUpgrade and installApk all expect
	 * CarCamApp.apk in this folder.
	 */
	private static String downloadDir = AppDirectories.baseDir;
	private DownloadTask downloadTask = null;
	/**
	 * True between the start and end callbacks; checkUpgrade then reshows the progress dialog
	 * instead of checking again.
	 */
	private boolean downloading = false;
	private boolean stopped = false;
	private Handler handler;
	/**
	 * Set before every promptUpgrade call; the download button reads its url.
	 */
	private VersionInfo pendingInfo;

	private static UpgradeManager instance;
	private AlertDialog.Builder installDialogBuilder;
	private ProgressDialog progressDialog;
	private int currentVersionCode;
	private Dialog latestDialog,newVersionDialog,installDialog;
	private AlertDialog.Builder newVersionDialogBuilder;
    private Context context;

	/**
	 * new Handler() binds to the calling thread's looper, so this must run on a looper thread such
	 * as the main thread; openUnknownSourcesSettings casts the context to Activity.
	 */
	private UpgradeManager(Context context) {
		handler = new Handler();
		this.context = context;
		downloadDir = AppDirectories.cacheDir;
		currentVersionCode = getCurrentVersionCode();

		installDialogBuilder = new AlertDialog.Builder(this.context);
		installDialogBuilder.setTitle(R.string.upgrade);
		installDialogBuilder.setMessage(R.string.install_message);
		installDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//android8.0以上通过跳转权限设置管理页面来开启安装未知来源权限
				if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
					PackageManager pm = UpgradeManager.this.context.getPackageManager();
					boolean haveInstallPermission =pm.canRequestPackageInstalls();
					if (!haveInstallPermission){
						openUnknownSourcesSettings();
					}
				}
				installApk();
			}

		});

		installDialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		// Rebuilt by promptUpgrade with the changelog; onDownloadEnd shows whichever dialog was
		// built last.
		installDialog = installDialogBuilder.create();

		//latest version dialog
		AlertDialog.Builder latestDialogBuilder = null;
		latestDialogBuilder = new AlertDialog.Builder(this.context);

		latestDialogBuilder.setTitle(R.string.upgrade);
		latestDialogBuilder.setMessage(R.string.lastest_version);
		latestDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		latestDialog = latestDialogBuilder.create();

		//new version dialog
		newVersionDialogBuilder = new AlertDialog.Builder(this.context);
		newVersionDialogBuilder.setTitle(this.context.getString(R.string.tip_newversion_title));
		newVersionDialogBuilder.setMessage(this.context.getString(R.string.tip_newversion_message));
		newVersionDialogBuilder.setPositiveButton(this.context.getString(R.string.download_file), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Any earlier task is cancelled before a new one is queued, so only one tracked
				// download writes CarCamApp.apk, with this manager as its listener.
				if (downloadTask != null) DownloadQueue.getInstance().cancelTask(downloadTask);

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());

				String url = pendingInfo.url;
				Log.i("CarSvc_OnlineUpgradeManager", "url = " + url);

				downloadTask = new DownloadTask("CarCamApp.apk", UpgradeManager.this, url, downloadDir);
				DownloadQueue.getInstance().addTask(downloadTask);
			}
		});
		newVersionDialogBuilder.setNeutralButton(this.context.getString(R.string.cancle_file), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		newVersionDialog = newVersionDialogBuilder.create();


		progressDialog = new ProgressDialog(this.context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);

		progressDialog.setTitle(this.context.getString(R.string.tip_newversion_downloading));
		progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, this.context.getString(R.string.cancel_download), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dlg, int btnid) {
				dlg.dismiss();
				if (downloadTask != null) DownloadQueue.getInstance().cancelTask(downloadTask);
			}

		});
		// Only hides the dialog; the download goes on and onDownloadEnd still shows the install
		// dialog.
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.context.getString(R.string.tip_newversion_download_quiet), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dlg, int btnid) {
				dlg.dismiss();
			}

		});

	}

	/**
	 * Replaces any earlier instance without releasing it; stop and getInstance rely on this having
	 * run.
	 */
	public static void create(Context context) {
		instance = new UpgradeManager(context);
	}

	public static void stop() {
		instance.stopped = true;
		if (instance.downloadTask != null) {
			DownloadQueue.getInstance().cancelTask(instance.downloadTask);
		}
	}

	public static UpgradeManager getInstance() {
		return instance;
	}

	/**
	 * Clears the context and the static instance; runnables already posted check stopped before
	 * using the context.
	 */
	public void release() {
		stopped = true;
		if (downloadTask != null) {
			DownloadQueue.getInstance().cancelTask(downloadTask);
		}
		context = null;
		instance = null;
	}


	@Override
	public void onDownloadStart(DownloadTask t) {
		Log.i("CarSvc_OnlineUpgradeManager", "onDownloadStart");
		if (stopped) return;
		downloading = true;
		// UI work is posted so it runs on the handler's thread whichever thread calls back.
		handler.post(new Runnable(){

			@Override
			public void run() {
				progressDialog.setProgress(0);
				progressDialog.show();
				ControlUtils.styleDialog(progressDialog);
			}

		});
	}

	@Override
	public void onDownloadEnd(DownloadTask t, boolean succ) {
		Log.i("CarSvc_OnlineUpgradeManager", "onDownloadEnd:succeed = " + succ);
		if (stopped) return;
		downloading = false;
		// Cleared so a later download button does not cancel a task that already ended.
		downloadTask = null;
		handler.post(new Runnable(){
			@Override
			public void run() {
				progressDialog.dismiss();
			}

		});


		if (succ) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					installDialog.show();
					ControlUtils.styleDialog((AlertDialog)installDialog);
				}

			});

		} else {
			handler.post(new Runnable(){
				@Override
				public void run() {
					if (stopped) return;
					Toast.makeText(context,
										context.getString(R.string.tip_newversion_download_fail),
										Toast.LENGTH_SHORT).show();
				}

			});
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask t, final int progress) {
		Log.i("CarSvc_OnlineUpgradeManager", "onDownloadProgress:progress = " + progress);
		if (stopped) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog's maximum is 100, so progress is read as a percentage.
				progressDialog.setProgress(progress);
			}
		});
	}

	/**
	 * showLatest decides whether the "latest version" dialog appears when nothing newer is found;
	 * forceRefresh skips the 24-hour reuse of stored results.
	 */
	public void checkUpgrade(final boolean showLatest,boolean forceRefresh) {
		if(kUpgradeInfoUrl.length()==0){
			return;
		}

		if (downloading) {
			progressDialog.show();
			ControlUtils.styleDialog(progressDialog);
			return;
		}

		final long time = new Date().getTime();
		if (!forceRefresh) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
			// 24*3600*1000 is 86,400,000 ms and fits in an int; after a check at time T, calls
			// before T + 86,400,000 use stored data, and a stored time of 0 always falls through
			// to the network.
			if (time < sp.getLong("last_check_time", 0) + 24*3600*1000) {
				VersionInfo info = new VersionInfo();
				info.versionName = sp.getString("last_version_name", "");
				info.versionCode = sp.getInt("last_version_code", 0);
				info.url = sp.getString("last_url", "");
				info.changelog = sp.getString("last_changelog", "");
				// Within the window the stored data is used only if all four fields are filled and
				// its code is newer; otherwise no request is made.
				if (!info.versionName.equals("")
						&& (info.versionCode != 0) && !info.url.equals("")
						&& !info.changelog.equals("")
						&& info.versionCode > currentVersionCode) {
					pendingInfo = info;
					promptUpgrade(info);
					return;
				}

				if (showLatest)
					showLatestDialog();

				return;
			}
		}

		// The current time is added as a query so each request URL differs.
		CommandSender.getInstance().httpGet(kUpgradeInfoUrl + "?" + time, new CommandSender.HttpCallback() {

			@Override
			public void onHttpResponse(String result) {
				Log.i("CarSvc_OnlineUpgradeManager", "result = " + result);
				if (stopped) return;
				// A null result leaves last_check_time unchanged, so the next call requests again.
				if (result == null) {
					if (showLatest)
						showLatestDialog();
					return;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
				SharedPreferences.Editor editor = sp.edit();
				// Recorded for any non-null response, so one that fails to parse still stops
				// network checks for 24 hours while the older stored fields remain.
				editor.putLong("last_check_time", new Date().getTime());
				editor.commit();

				// parse returns null only on invalid JSON; missing fields become "" or 0.
				final VersionInfo info = VersionInfo.parse(result);
				Log.i("CarSvc_OnlineUpgradeManager", "info = " + info);
				if (info != null){
					SharedPreferences.Editor editor1 = sp.edit();
					editor1.putString("last_version_name", info.versionName);
					editor1.putInt("last_version_code", info.versionCode);
					editor1.putString("last_url", info.url);
					editor1.putString("last_changelog", info.changelog);
					editor1.commit();
					if (info.versionCode > currentVersionCode) {
						pendingInfo = info;
						promptUpgrade(info);
					} else {
						if (showLatest) showLatestDialog();
					}

				} else {
					if (showLatest) showLatestDialog();
				}

			}

		});
	}

	private void promptUpgrade(final VersionInfo info){
		Log.i("CarSvc_OnlineUpgradeManager", "upgradeAPK");

		String file = downloadDir + "/CarCamApp.apk";
		// Skips the download when the cached file reports a version code at least the offered one
		// and carries this app's package name and signatures.
		if (new File(file).exists()
				&& RegionUtil.getApkVersionCode(context, file) >= info.versionCode
				&& hasOwnSignature(file)
				) {

			handler.post(new Runnable(){

				@Override
				public void run() {
					if (stopped) return;
					// The message is set on the builder, so a new dialog is created each time to
					// show it.
					installDialogBuilder.setMessage(context.getString(R.string.install_message) + "\n\n"
							+ info.versionName
							+ context.getString(R.string.msg_upgrade_loginfo)
							+ "\n" + info.changelog + "\n");
					installDialog = installDialogBuilder.create();
					installDialog.show();
					ControlUtils.styleDialog((AlertDialog)installDialog);
				}

			});

		} else {
			handler.post(new Runnable(){

				@Override
				public void run() {
					if (stopped) return;
					newVersionDialogBuilder.setMessage(context.getString(R.string.tip_newversion_message) + "\n\n"
							+ info.versionName
							+ context.getString(R.string.msg_upgrade_loginfo)
							+ "\n" + info.changelog + "\n");

					newVersionDialog = newVersionDialogBuilder.create();
					newVersionDialog.show();
					ControlUtils.styleDialog((AlertDialog)newVersionDialog);
				}

			});
		}
	}

	/**
	 * Falls back to 0, so any positive remote code counts as newer.
	 */
	private int getCurrentVersionCode() {
		try {
			PackageManager pm = this.context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	private void showLatestDialog() {
		handler.post(new Runnable(){

			@Override
			public void run() {
				latestDialog.show();
				ControlUtils.styleDialog((AlertDialog)latestDialog);
			}

		});
	}


    private void openUnknownSourcesSettings() {
        try {
            Uri packageUri = Uri.parse("package:" + this.context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            ((Activity)this.context).startActivityForResult(intent, 10086);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

	/**
	 * True only when the archive can be read, has this package name, and both signature sets are
	 * non-empty and equal, ignoring order; any exception gives false.
	 */
	private boolean hasOwnSignature(String apkPath) {
		try {
			PackageManager pm = this.context.getPackageManager();
			String packageName = this.context.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<>(Arrays.asList(own.signatures))
					.equals(new HashSet<>(Arrays.asList(archive.signatures)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * A file failing the signature check is deleted and a failure toast is shown instead of an
	 * install.
	 */
	public void installApk(){
		 // the downloaded apk must carry the same package name and signature as this app
		 try {
			 Intent intent = new Intent(Intent.ACTION_VIEW);

			 String apkPath = downloadDir + "/CarCamApp.apk";
			 if (!hasOwnSignature(apkPath)) {
				 new File(apkPath).delete();
				 Toast.makeText(context,
						 context.getString(R.string.tip_newversion_download_fail),
						 Toast.LENGTH_SHORT).show();
				 return;
			 }
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				 //7.0以适配
				 Uri fileUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() +".fileprovider", new File(apkPath));
				 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
			 } else {
				 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 intent.setDataAndType(Uri.parse("file://"+apkPath),
						 "application/vnd.android.package-archive");
			 }
			 context.startActivity(intent);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }

	 }

	 static class VersionInfo {
		 String name;
		 String versionName;
		 int versionCode;
		String url;
		 String changelog;

		 static VersionInfo parse(String s) {
			 try {
				 VersionInfo info = new VersionInfo();
				 JSONObject j = new JSONObject(s);

				// optString returns "" for a missing key and optInt returns 0, so absent fields
				// never become null here.
				info.name      = j.optString("name");
				if (info.name == null || info.name.equals(""))
					info.name = "CarCamApp.apk";
				 info.versionName   = j.optString("versionname");
				 info.versionCode = j.optInt("versioncode");
				 info.url  = j.optString("url");
				 info.changelog = j.optString("changelog");

				 return info;
			 } catch (JSONException e) {
				 e.printStackTrace();
				 return null;
			 }
		 }

		 @Override
		 public String toString() {
			 String str = "";
			 str += "[versionName = " + versionName + ", ";
			 str += "versionCode = " + versionCode + ", ";
			 str += "url = " + url + ", ";
			 str += "log = " + changelog + "]";
			 return str;
		 }
	 }

}
