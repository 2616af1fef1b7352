/*
 * Uploads a set of local files and then creates a post referencing them, in three stages reported
 * through UploadListener: fetch per-file upload tokens from an API server, send each file in order
 * as a form upload, then submit the post. Work runs on a private HandlerThread driven by
 * STAGE_FILE_UPLOAD messages. Every report is reposted to the main looper by CallbackPoster, which
 * also tears the thread down after a failure or a finished post. The stages share stopped,
 * uploadedCount, uploading and the token and key stored in each item.
 */
package com.car.control.share;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.car.control.util.FormUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager implements FormUploader.ProgressListener {
	public static final int STAGE_TOKEN = 0;
	public static final int STAGE_FILE_UPLOAD = 1;
	public static final int STAGE_POST = 2;

	/**
	 * path is the input; key, size, width, height and duration are overwritten from the upload
	 * response and later copied into the post. duration stays -1 unless the response carries one.
	 */
	public static final class UploadItem {
		public String path;
		public int size;
		public int width;
		public int height;
		public int order;
		public boolean isCover = false;
		public int progress = -1;

		private String token;
		private String key;
		private int duration = -1;
	}

	public static final class UploadTask {
		public String uid;
		public String hash;
		public int forumId = 1;
		public String subject;
		public String location;
		public ArrayList<UploadItem> items = new ArrayList<UploadItem>();
	}

	/**
	 * progress is 0 when a stage starts, 100 when it succeeds and -1 on failure; item is null for
	 * the token and post stages, and postId is -1 except on the final post success.
	 */
	public interface UploadListener {
		void onUpdate(UploadItem item, int stage, int progress, int postId);
	}

	private static final String TAG = "CarSvc_Upload";

	private UploadTask task;
	private boolean stopped = false;
	private int uploadedCount = 0;
	private HandlerThread uploadThread;
	private UploadHandler handler;
	private final Handler mainHandler;
	private CallbackPoster callback;

	/**
	 * run calls the listener before release, so the terminal report still reaches it; reports
	 * queued after a release find listener null and are dropped.
	 */
	private final class CallbackPoster implements UploadListener {
		UploadListener listener;

		public CallbackPoster(UploadListener l) {
			listener = l;
		}

		@Override
		public void onUpdate(final UploadItem item, final int stage, final int progress, final int postId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onUpdate(item, stage, progress, postId);
					}
					// A negative progress in any stage, or a completed post, ends the job and
					// stops the worker thread.
					if (progress < 0 || (stage == STAGE_POST && progress == 100)) {
						release();
					}
				}
			});
		}
	}

	public UploadManager(UploadTask task) {
		this.task = task;
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Nothing is reported when items is empty. A new thread is created only if none is running,
	 * and stopped is reset, so a manager can restart after cancel. uploadedCount and the tokens
	 * persist, so a restart skips the token request when the first item already has one and
	 * resumes at item uploadedCount. removeMessages keeps at most one pending start.
	 */
	public void startUpload(UploadListener listener) {
		if (task.items.isEmpty()) {
			Log.e(TAG, "No upload files specified.");
			return;
		}
		callback = new CallbackPoster(listener);
		if (uploadThread == null) {
			uploadThread = new HandlerThread("upload");
			Log.d(TAG, "Create upload thread:" + uploadThread);
			uploadThread.start();
			handler = new UploadHandler(uploadThread.getLooper());
		}
		stopped = false;

		handler.removeMessages(STAGE_FILE_UPLOAD);
		handler.sendEmptyMessage(STAGE_FILE_UPLOAD);
	}

	public void cancel() {
		release();
	}

	/**
	 * Runs on the caller's thread via cancel or on the main thread via CallbackPoster. quit
	 * discards queued messages; a request already in flight finishes, but later stages return
	 * early because stopped is true, and its reports are dropped because the listener is cleared.
	 */
	private void release() {
		stopped = true;
		if (callback != null) {
			callback.listener = null;
		}
		if (uploadThread != null) {
			Log.d(TAG, "upload thread exit:" + uploadThread);
			handler.removeMessages(STAGE_FILE_UPLOAD);
			uploadThread.quit();
			uploadThread = null;
		}
	}

	private final class UploadHandler extends Handler {
		UploadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STAGE_FILE_UPLOAD:
				uploadNext();
				break;
			}
		}
	}

	/**
	 * Dispatch depends only on shared state. Only the first item's token is checked because one
	 * token request fills every item. With three items the sequence is token, files 0, 1, 2, then
	 * createPost once uploadedCount reaches 3.
	 */
	private void uploadNext() {
		if (stopped) {
			return;
		}
		// check token
		if (task.items.get(0).token == null) {
			requestUploadToken();

		} else if (uploadedCount < task.items.size()) {
			Log.d(TAG, "Start upload no:" + uploadedCount + "/" + task.items.size());
			uploadFile(task.items.get(uploadedCount));

		} else {
			final int n = uploadedCount;
			Log.d(TAG, "All file uploaded, num=" + n);
			createPost();
		}
	}

	/**
	 * The body is the command name immediately followed by the JSON text, for example
	 * "postadd{...}", sent as octet-stream with a fixed length. Returns null on any failure:
	 * connection error, error status (getInputStream throws), or a reply that is not a JSON
	 * object.
	 */
	private JSONObject postJson(String cmd, JSONObject json) {
		final String data = cmd + json.toString();
		// This is a process-wide system property, so it affects every HttpURLConnection in the
		// app, not just this one.
		System.setProperty("http.keepAlive", "false");
		HttpURLConnection urlConnection = null;
		String reply = "";
		try {
			URL url = new URL("http://upload-api.example:10000/api/");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);

			urlConnection.setRequestMethod("POST");
			final byte[] buf = data.getBytes();
			Log.d(TAG, "post cmd:" + cmd);
			urlConnection.setFixedLengthStreamingMode(buf.length);
			urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
			urlConnection.setRequestProperty("Accept-Encoding", "identity");

			OutputStream os = urlConnection.getOutputStream();
			os.write(buf);
			os.flush();
			os.close();

			InputStream is = urlConnection.getInputStream();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			while (true) {
				int n = is.read(b, 0, b.length);
				if (n == -1)
					break;
				bao.write(b, 0, n);
			}
			reply = new String(bao.toByteArray());
			bao.close();

			return new JSONObject(reply);

		} catch (Exception e) {
			Log.w(TAG, "call api server err, reply=" + reply, e);

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return null;
	}

	private void requestUploadToken() {
		if (stopped) {
			return;
		}
		callback.onUpdate(null, STAGE_TOKEN, 0, -1);
		JSONObject json = new JSONObject();
		try {
			JSONArray list = new JSONArray();
			// Numbering starts at uploadedCount + 1, so a fresh task of three items sends idx 1, 2
			// and 3.
			int idx = uploadedCount + 1;
			for (UploadItem item : task.items) {
				JSONObject file = new JSONObject();
				file.put("file", item.path);
				file.put("idx", idx++);
				list.put(file);
			}
			json.put("uid", task.uid);
			json.put("hash", task.hash);
			json.put("list", list);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			stopped = true;
			callback.onUpdate(null, STAGE_TOKEN, -1, -1);
			return;
		}
		final JSONObject resp = postJson("uploadtoken", json);
		if (resp != null) {
			try {
				if (resp.optInt("ret", -1) == 0) {
					Log.d(TAG, "uploadtoken ok");
					final JSONArray list = resp.getJSONArray("list");
					// Reply entries are matched to items by position; a reply longer than items
					// throws in get(i), which the catch below treats as a failure.
					for (int i = 0; i < list.length(); i++) {
						final JSONObject obj = list.getJSONObject(i);
						final UploadItem item = task.items.get(i);
						item.token = obj.getString("token");
						item.key = obj.getString("key");
					}
					callback.onUpdate(null, STAGE_TOKEN, 100, -1);
					// Called directly on the same handler thread instead of through a message,
					// moving straight to the first file upload.
					uploadNext();
					return;
				} else {
					Log.w(TAG, "uploadtoken error:" + resp);
				}
			} catch (Exception e) {
				Log.w(TAG, "get token , err:", e);
			}
		}
		// Reached for a null response, a nonzero ret or a parse error; all of these end the job.
		stopped = true;
		callback.onUpdate(null, STAGE_TOKEN, -1, -1);
	}

	private UploadItem uploading;

	private void uploadFile(UploadItem item) {
		if (stopped) {
			return;
		}
		final String token = item.token;
		final String key = item.key;
		// Records the item so onProgress, which the uploader calls through this listener, can
		// report against it.
		uploading = item;

		callback.onUpdate(item, STAGE_FILE_UPLOAD, 0, -1);

		File f = new File(item.path);
		FormUploader uploader = new FormUploader();
		uploader.addField("key", key);
		uploader.addField("token", token);
		uploader.addFile("file", f);
		String response = uploader.upload("http://upload-z2.qiniu.com/", this);
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				String key2 = json.getString("key");
				// A mismatched key is only logged; the server's key is kept and used later in the
				// post.
				if (!key2.equals(uploading.key)) {
					Log.w(TAG, "wrong key" + uploading.key + " vs " + key2);
				}
				Log.d(TAG, "upload file " + uploadedCount + " ok:" + json.toString());
				uploading.key = key2;
				uploading.size = json.optInt("size");
				uploading.width = json.optInt("width");
				uploading.height = json.optInt("height");
				// Duration is rounded half up: 12.4 gives 12 and 12.5 gives 13. An absent duration
				// stays -1 and is left out of the post.
				double d = json.optDouble("duration", -1);
				if (d != -1) {
					uploading.duration = (int) (d + 0.5);
				}
				callback.onUpdate(uploading, STAGE_FILE_UPLOAD, 100, -1);
				// The count is incremented before queuing the next message, so uploadNext picks
				// the following item, or createPost once the count equals the item count.
				uploadedCount++;
				handler.sendEmptyMessage(STAGE_FILE_UPLOAD);
				return;

			} catch (Exception e) {
				Log.w(TAG, "Response Error", e);
			}
		} else {
			Log.e(TAG, "upload file err");
		}
		stopped = true;
		callback.onUpdate(uploading, STAGE_FILE_UPLOAD, -1, -1);
	}

	@Override
	public void onProgress(int progress) {
		Log.d(TAG, "postProgress =" + progress);
		if (progress != 0 && progress < 100) {
			callback.onUpdate(uploading, STAGE_FILE_UPLOAD, progress, -1);
		}
	}

	private void createPost() {
		if (stopped) {
			return;
		}
		callback.onUpdate(null, STAGE_POST, 0, -1);

		JSONObject json = new JSONObject();
		try {
			json.put("uid", task.uid);
			json.put("hash", task.hash);
			json.put("subject", task.subject);
			json.put("location", task.location);
			json.put("forumid", task.forumId);

			JSONArray attlist = new JSONArray();
			ArrayList<UploadItem> files = new ArrayList<UploadItem>();
			UploadItem cover = null;
			// Items flagged isCover are left out of atts; the first cover's key becomes thumbkey
			// and any further covers are ignored. For items A, cover B, C, atts holds A and C and
			// thumbkey is B's key.
			for (UploadItem item : task.items) {
				if (!item.isCover) {
					files.add(item);
				} else if (cover == null) {
					cover = item;
				}
			}
			if (cover != null) {
				json.put("thumbkey", cover.key);
			}
			for (UploadItem item : files) {
				JSONObject obj = new JSONObject();
				obj.put("name", new File(item.path).getName());
				obj.put("key", item.key);
				obj.put("size", item.size);
				obj.put("width", item.width);
				obj.put("height", item.height);
				if (item.duration != -1) {
					obj.put("duration", item.duration);
				}
				attlist.put(obj);
			}
			json.put("atts", attlist);

		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			stopped = true;
			callback.onUpdate(null, STAGE_POST, -1, -1);
			return;
		}
		final JSONObject resp = postJson("postadd", json);
		if (resp != null) {
			try {
				if (resp.optInt("ret", -1) == 0) {
					// On success the post id is passed on, and CallbackPoster then releases the
					// thread.
					int postId = resp.getInt("postid");
					Log.d(TAG, "create post ok, postid=" + postId);
					callback.onUpdate(null, STAGE_POST, 100, postId);
					return;
				} else {
					Log.w(TAG, "create post err:" + resp.toString());
				}
			} catch (JSONException e) {
				Log.w(TAG, "create post err:", e);
			}
		}
		// stopped is not set here, but the -1 report makes CallbackPoster call release, which sets
		// it.
		callback.onUpdate(null, STAGE_POST, -1, -1);
	}
}
