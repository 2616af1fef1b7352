/*
 * Builds a multipart/form-data body from queued text fields and files and streams it to a URL in
 * one POST, reporting progress in percent. addField and addFile only queue parts, and upload then
 * makes two passes. The first pass renders every header into bytes, checks that each file exists
 * and adds up the exact body length. The second opens the connection in fixed-length streaming
 * mode and writes the headers, file contents and closing boundary in that same order. Progress
 * counts bytes written against the total and calls the listener only when the whole percent
 * changes.
 */
package com.car.control.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends text fields and files as one multipart/form-data POST, reporting how much of the body has
 * been written.
 */
public class FormUploader {
	private static final String TAG = "FormUploader";
	private static final String CRLF = "\r\n";

	public interface ProgressListener {
		/** Percent (0-100) of the request body written so far. */
		void onProgress(int progress);
	}

	private final List<String[]> fields = new ArrayList<String[]>();
	private final List<String> fileNames = new ArrayList<String>();
	private final List<File> files = new ArrayList<File>();
	/**
	 * The boundary is taken from the clock when the uploader is made, so every part of one request
	 * shares it; it is not checked against the field or file contents.
	 */
	private final String boundary = "----FormBoundary" + Long.toHexString(System.nanoTime());

	public void addField(String name, String value) {
		// Fields keep their call order, and a name added twice is sent as two separate parts.
		fields.add(new String[] {name, value});
	}

	public void addFile(String name, File file) {
		// Names and files go into parallel lists at the same index, which upload reads back
		// together.
		fileNames.add(name);
		files.add(file);
	}

	/**
	 * Posts the form to url and blocks until the reply is read. Returns the reply body, or null
	 * when a file cannot be read, the connection fails or the server answers with an error status.
	 */
	public String upload(String url, ProgressListener listener) {
		HttpURLConnection conn = null;
		try {
			List<byte[]> heads = new ArrayList<byte[]>();
			long total = 0;
			StringBuilder sb = new StringBuilder();
			// Field parts are never written on their own: they stay in sb and become the front of
			// the first file's head, or of the tail when no file was added.
			for (String[] field : fields) {
				sb.append("--").append(boundary).append(CRLF)
						.append("Content-Disposition: form-data; name=\"").append(field[0]).append('"').append(CRLF)
						.append(CRLF).append(field[1] == null ? "" : field[1]).append(CRLF);
			}
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// A missing file ends the upload before any connection is opened.
				if (!file.isFile()) {
					Log.w(TAG, "no such file: " + file);
					return null;
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				sb.append("--").append(boundary).append(CRLF)
						.append("Content-Disposition: form-data; name=\"").append(fileNames.get(i))
						.append("\"; filename=\"").append(file.getName()).append('"').append(CRLF)
						.append("Content-Type: ").append(type == null ? "application/octet-stream" : type)
						.append(CRLF).append(CRLF);
				// Each head holds the CRLF that closes the previous file's content, any pending
				// field parts, the boundary line and this file's headers. Example: with fields a
				// and b and one file, heads[0] is both field parts plus the file header, and tail
				// is CRLF plus the closing boundary.
				byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
				heads.add(head);
				// total must equal the bytes written later, because fixed-length streaming is
				// declared; the file length is read here, so a file must not change size before
				// its contents are sent.
				total += head.length + file.length();
				sb.setLength(0);
				// Starts the next head, or the tail, with the CRLF that ends this file's content.
				sb.append(CRLF);
			}
			sb.append("--").append(boundary).append("--").append(CRLF);
			byte[] tail = sb.toString().getBytes(StandardCharsets.UTF_8);
			total += tail.length;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Streams the body without holding it all in memory; the connection expects exactly
			// total bytes.
			conn.setFixedLengthStreamingMode(total);

			Progress progress = new Progress(total, listener);
			OutputStream os = conn.getOutputStream();
			byte[] buf = new byte[16 * 1024];
			for (int i = 0; i < files.size(); i++) {
				os.write(heads.get(i));
				progress.add(heads.get(i).length);
				// The file is closed even when a write fails; the exception then ends the upload
				// with null.
				InputStream in = new FileInputStream(files.get(i));
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
						progress.add(n);
					}
				} finally {
					in.close();
				}
			}
			os.write(tail);
			progress.add(tail.length);
			os.flush();
			os.close();

			int code = conn.getResponseCode();
			// Below 400 the reply comes from the input stream, otherwise from the error stream,
			// which may be null and then leaves the body empty.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (is != null) {
				int n;
				while ((n = is.read(buf)) != -1) {
					reply.write(buf, 0, n);
				}
				is.close();
			}
			String body = new String(reply.toByteArray(), StandardCharsets.UTF_8);
			// Only 2xx counts as success, so a 3xx reply is read but still returns null.
			if (code / 100 != 2) {
				Log.w(TAG, "upload to " + url + " failed: " + code + " " + body);
				return null;
			}
			return body;
		} catch (Exception e) {
			Log.w(TAG, "upload to " + url + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the error returns after the connection was opened.
				conn.disconnect();
			}
		}
	}

	private static final class Progress {
		private final long total;
		private final ProgressListener listener;
		private long written;
		/**
		 * Starts at -1 so the first add always reports, even at 0 percent.
		 */
		private int last = -1;

		Progress(long total, ProgressListener listener) {
			this.total = total;
			this.listener = listener;
		}

		void add(long n) {
			written += n;
			// The percent is truncated: with total 200000, after 16384 bytes it is 8. An empty
			// body (total 0) reports 100.
			int percent = total > 0 ? (int) (written * 100 / total) : 100;
			if (percent != last) {
				last = percent;
				if (listener != null) {
					listener.onProgress(percent);
				}
			}
		}
	}
}
