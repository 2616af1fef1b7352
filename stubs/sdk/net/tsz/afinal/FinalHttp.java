// Small working replacement for afinal's FinalHttp (not served by any registry; the real one needs
// Apache HttpClient, which API 35 lacks): real HTTP requests over HttpURLConnection on a background
// thread, with the callback run on the main looper. The response body is handed over as a String.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a shared pool of daemon threads and posts every callback, starting with
 * onStart, to the main looper. GET appends the params to the URL after "?" or "&", and POST sends
 * them as a UTF-8 form body. The reply is read from the error stream when its status is 400 or
 * above. The reply is decoded with the Content-Type charset, or UTF-8 if that is absent or
 * unknown. Progress goes to onLoading at most every getRate() ms and once more at the end. A
 * status of 300 or above fails at once with its code. Other I/O errors, except an unknown host,
 * are retried up to retryCount more times and then reported with code 0.
 */
public class FinalHttp {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "FinalHttp");
        thread.setDaemon(true);
        return thread;
    });

    private volatile int timeout = 10 * 1000;
    private volatile int retryCount = 5;

    public FinalHttp() {
    }

    /** Connect and read timeout, in ms. */
    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** How many more times a request that failed on I/O is tried. */
    public void configRequestExecutionRetryCount(int count) {
        this.retryCount = count;
    }

    public void get(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
        String fullUrl = url;
        if (params != null) {
            String query = params.getParamString();
            if (!query.isEmpty()) {
                fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
            }
        }
        send("GET", fullUrl, null, callBack);
    }

    public void post(String url, AjaxCallBack<? extends Object> callBack) {
        post(url, null, callBack);
    }

    public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
        send("POST", url, params == null ? "" : params.getParamString(), callBack);
    }

    @SuppressWarnings("unchecked")
    private void send(final String method, final String url, final String form,
                      AjaxCallBack<? extends Object> cb) {
        final AjaxCallBack<Object> callBack = (AjaxCallBack<Object>) cb;
        if (callBack != null) {
            onMain(callBack::onStart);
        }
        EXECUTOR.execute(() -> {
            int attempt = 0;
            while (true) {
                try {
                    final String body = execute(method, url, form, callBack);
                    if (callBack != null) {
                        onMain(() -> callBack.onSuccess(body));
                    }
                    return;
                } catch (StatusException e) {
                    if (callBack != null) {
                        onMain(() -> callBack.onFailure(e, e.code, e.getMessage()));
                    }
                    return;
                } catch (IOException | RuntimeException e) {
                    boolean retry = e instanceof IOException && !(e instanceof UnknownHostException);
                    if (retry && attempt++ < retryCount) {
                        continue;
                    }
                    if (callBack != null) {
                        onMain(() -> callBack.onFailure(e, 0, String.valueOf(e.getMessage())));
                    }
                    return;
                }
            }
        });
    }

    private String execute(String method, String url, String form, final AjaxCallBack<Object> callBack)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                final long total = conn.getContentLengthLong();
                boolean report = callBack != null && callBack.isProgress();
                long lastReport = System.currentTimeMillis();
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                        long now = System.currentTimeMillis();
                        if (report && now - lastReport >= callBack.getRate()) {
                            lastReport = now;
                            final long current = bytes.size();
                            onMain(() -> callBack.onLoading(total, current));
                        }
                    }
                } finally {
                    in.close();
                }
                if (report) {
                    final long current = bytes.size();
                    onMain(() -> callBack.onLoading(total < 0 ? current : total, current));
                }
            }
            String text = new String(bytes.toByteArray(), charsetOf(conn.getContentType()));
            if (code >= 300) {
                String message = conn.getResponseMessage();
                throw new StatusException(code, message != null ? message : text);
            }
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        // An unknown charset falls back to UTF-8.
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A reply whose HTTP status is 300 or above; the code is reported as the error number. */
    private static final class StatusException extends IOException {
        final int code;

        StatusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
