/*
 * Keeps the current list of ads: it fetches the list from a server, persists it in AdStorage,
 * downloads each ad's file and sends play reports. Network and disk work runs on a dedicated
 * HandlerThread through workHandler. The list itself is replaced and pruned, and listeners are
 * notified, on handler, which also drives a report pass every 30 minutes and a fetch every 4
 * hours. init must run before getInstance returns non-null; the constructor loads the stored ads,
 * prunes them and starts a fetch. Reports that fail to send are stored and resent before each
 * fetch and on the report timer.
 */
package com.car.ad;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.control.cloud.CloudConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager implements AdDownloadTask.DownloadListener {
    static public String tag = "";
    /**
     * Intervals in milliseconds: 30 minutes between report passes, 4 hours between regular
     * fetches, and 10 minutes before retrying a failed fetch.
     */
    final private static long TIME_FOR_REPORT = 1000 * 60 * 30;
    final private static long TIME_FOR_FETCH = 1000 * 60 * 60 * 4;
    final private static long SHORT_INTERVAL = 1000 * 60 * 10;
    private Context context;
    private AdInfo config;
    private AdStorage store;
    /**
     * After construction, changed only on handler's thread; MSG_ADS clears and refills this same
     * list object rather than replacing it.
     */
    private List<AdItem> ads = new ArrayList<AdItem>();
    /**
     * Guarded by its own monitor, both when adding and during the notify loop.
     */
    private List<AdsListener> listeners = new ArrayList<AdsListener>();
    private HandlerThread workThread;
    private Handler workHandler;
    private static AdManager instance;

    /**
     * Each call builds a new manager with its own worker thread and timers; getInstance returns
     * null until the first call.
     */
    public static void init(Context c, AdInfo config) {
        instance = new AdManager(c, config);
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * On the worker thread: skips when there is no client id, increments the per-client play count
     * that updateAds checks against singlePlayCount, then sends the record. clicked -1 leaves the
     * clicked parameter out.
     */
    public void reportPlay(final long adId, final int clicked) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (config.getClientId() == 0) {
                    return;
                }
                final PlayRecord record = new PlayRecord();
                record.adId = adId;
                record.clientId = config.getClientId();
                record.playTime = config.getPlayTime();
                record.city = config.getCity();
                record.clicked = clicked;
                record.model = config.getModel();
                record.token = config.getToken();
                final String key = playCountKey(adId);
                String countStr = store.getMisc(key);
                int count;
                if (countStr == null) {
                    count = 0;
                } else {
                    // Counts are stored as decimal text written by String.valueOf, so a stored "2"
                    // becomes 3 after this play.
                    count = Integer.parseInt(countStr);
                }
                count++;
                store.setMisc(key, String.valueOf(count));
                boolean ok = reportRecord(record);
                if (!ok) {
                    // The play count above has already been incremented whether or not the send
                    // succeeds; unsent records are retried by reportPendingRecords.
                    store.insertReport(record);
                }
            }
        });
    }

    public void refresh() {
        fetchAds();
    }

    /** The first stored ad for the position whose file is downloaded, or null. */
    public AdItem getAd(String position) {
        for (AdItem ad : ads) {
            // The first match in list order wins, and that order comes from the server reply or
            // from storage.
            if (position.equals(ad.position) && isDownloaded(ad)) {
                return ad;
            }
        }
        return null;
    }

    public void addListener(AdsListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    private AdManager(Context c, AdInfo config) {
        context = c;
        this.config = config;
        // The thread is started first so that getLooper can hand back its looper for workHandler.
        workThread = new HandlerThread("ad work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        store = new AdStorage(c);
        // Stored ads fill the list before the first network fetch, and updateAds prunes them and
        // queues missing downloads.
        ads = store.getAds();
        updateAds();
        fetchAds();

        // handler is a field initializer, so it already exists here even though it is declared
        // further down.
        handler.sendEmptyMessageDelayed(MSG_REPORT, TIME_FOR_REPORT);
        handler.sendEmptyMessageDelayed(MSG_FETCH, TIME_FOR_FETCH);
    }

    private void fetchAds() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null result (failed request) keeps the current list. An empty list, returned
                // when there is no usable account, clears every ad via MSG_ADS.
                List<AdItem> adList = requestAds();
                if (adList != null) {
                    // The list is passed to handler so that ads is changed only on that thread.
                    Message msg = handler.obtainMessage(MSG_ADS, adList);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    // Drops expired or fully played ads and starts downloads for the missing files.
    private void updateAds() {
        // now comes from config.getPlayTime() and is compared directly with each ad's endTime.
        long now = config.getPlayTime();
        final Iterator<AdItem> it = ads.iterator();
        while (it.hasNext()) {
            final AdItem ad = it.next();
            boolean removed = ad.endTime < now;
            // The play limit applies only with a client id, because counts are keyed by it.
            // Example: singlePlayCount 3 with a stored count "3" removes the ad.
            if (ad.singlePlayCount > 0 && config.getClientId() != 0) {
                String countStr = store.getMisc(playCountKey(ad.adId));
                int count;
                if (countStr == null) {
                    count = 0;
                } else {
                    count = Integer.parseInt(countStr);
                }
                removed = removed || count >= ad.singlePlayCount;
            }
            if (removed) {
                // Removal goes through the iterator so the loop can continue; the stored row and
                // the local file go with it.
                it.remove();
                store.deleteAd(ad);
                if (isDownloaded(ad)) {
                    new File(ad.adFile).delete();
                }
            } else {
                if (!isDownloaded(ad)) {
                    // The download runs on the worker thread, and its finish posts MSG_REFRESH.
                    startDownload(ad);
                }
            }
        }
    }

    private String playCountKey(long adId) {
        // Example: client 12 and ad 7 give "play count_12_7", so each client keeps separate
        // counts.
        return "play count_" + config.getClientId() + "_" + adId;
    }

    private static String urlEncode(String value) {
        // String.valueOf turns null into "null", so encode never receives null.
        String v = String.valueOf(value);
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset, so this branch exists only to satisfy the checked
            // exception.
            return v;
        }
    }

    /**
     * Runs on the worker thread. Records sent successfully are deleted inside reportRecord; the
     * rest stay stored for the next pass.
     */
    private void reportPendingRecords() {
        List<PlayRecord> records = store.loadReports();
        for (PlayRecord r : records) {
            reportRecord(r);
        }
    }

    /**
     * Builds a GET query such as clientid=12&adid=7&playtime=...&model=...&token=..., adding
     * clicked and city only when set. A reply whose "ret" is 0 counts as success and removes a
     * stored record (id not -1). An empty reply, a parse error or any other ret returns false.
     */
    private boolean reportRecord(PlayRecord r) {
        StringBuilder body = new StringBuilder();
        body.append("clientid=" + r.clientId + "&");
        body.append("adid=" + r.adId + "&");
        if (r.clicked != -1) {
            body.append("clicked=" + r.clicked + "&");
        }
        if (r.city != null && !r.city.isEmpty()) {
            body.append("city=" + urlEncode(r.city) + "&");
        }
        body.append("playtime=" + r.playTime + "&");
        body.append("model=" + urlEncode(r.model) + "&");
        body.append("token=" + urlEncode(r.token));
        String server = "https://api.vendor.example/ad/report?" + body;
        Log.i("CarAD_ADManager", "reportOneItem2Server:server = " + server);
        String result = httpGet(server);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                // A missing "ret" defaults to -1 and is treated as failure.
                int errCode = json.optInt("ret", -1);
                String errMsg = json.optString("err", "unknow error");
                Log.i("CarAD_ADManager", "reportOneItem2Server:errcode = " + errCode + ", errmsg = " + errMsg);
                if (errCode == 0) {
                    if (r.id != -1) {
                        store.deleteReport(r);
                    }
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private List<AdItem> requestAds() {
        // Pending reports are flushed first, on the same worker thread, before the list is
        // requested.
        reportPendingRecords();
        long clientId = config.getClientId();
        String model = config.getModel();
        String token = config.getToken();
        // Without credentials, or when the account is unauthorized or of the excluded kind, an
        // empty list is returned instead of null, which clears the current ads.
        if (clientId == 0 || model == null || token == null || !CloudConfig.getAccountSettings().isAuthorized()
                || CloudConfig.getAccountSettings().isFacebookAccount()) {
            return new ArrayList<AdItem>();
        }

        String version = getAppVersion();
        String currentDevice = getCurrentDevice();
        String city = config.getCity();
        StringBuilder body = new StringBuilder();
        body.append("model=" + urlEncode(model) + "&");
        body.append("version=" + urlEncode(version) + "&");
        if (currentDevice != null && !currentDevice.isEmpty()) {
            body.append("currentdevice=" + urlEncode(currentDevice) + "&");
        }
        if (city != null && !city.isEmpty()) {
            body.append("city=" + urlEncode(city) + "&");
        }
        body.append("clientid=" + clientId + "&");
        body.append("token=" + urlEncode(token));
        String server = "https://api.vendor.example/ad/get?" + body;
        Log.i("CarAD_ADManager", "startCheckADServer:server = " + server);
        String result = httpGet(server);
        Log.i("CarAD_ADManager", "startCheckADServer:result = " + result);
        // With no reply, the next fetch is rescheduled for 10 minutes in place of the 4-hour
        // timer, and the current ads are kept.
        if (result == null || result.isEmpty()) {
            handler.removeMessages(MSG_FETCH);
            handler.sendEmptyMessageDelayed(MSG_FETCH, SHORT_INTERVAL);
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            int errCode = json.optInt("ret", -1);
            String errMsg = json.optString("err", "unknow error");
            Log.i("CarAD_ADManager", "startCheckADServer:errcode = " + errCode + ", errmsg = " + errMsg);
            if (errCode == 0) {
                List<AdItem> list = new ArrayList<AdItem>();
                // getJSONArray throws when "list" is missing, which falls through to the retry
                // path below.
                JSONArray array = json.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AdItem ad = AdItem.fromJson(item, config);
                    // Entries whose URL has no '.' are dropped.
                    if (ad != null) {
                        list.add(ad);
                    }
                }
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Failed request: retry sooner than the regular fetch interval.
        handler.removeMessages(MSG_FETCH);
        handler.sendEmptyMessageDelayed(MSG_FETCH, SHORT_INTERVAL);
        return null;
    }

    private void startDownload(AdItem ad) {
        // The manager receives this task's callbacks on the worker thread.
        AdDownloadTask task = new AdDownloadTask(ad.adFile, ad.adUrl, this);
        workHandler.post(task);
    }

    @Override
    public void onStart(AdDownloadTask task) {
    }

    @Override
    public void onProgress(AdDownloadTask task, int pecent) {
    }

    @Override
    public void onFinish(AdDownloadTask task, boolean success) {
        // Called after success or failure, including when the file already existed. The message
        // moves listener notification onto handler's thread.
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * Checks existence only; because AdDownloadTask writes to a ".tmp" name first, a partial
     * download does not count here.
     */
    private boolean isDownloaded(AdItem ad) {
        File f = new File(ad.adFile);
        return f.exists();
    }

    private static final int MSG_ADS = 100;
    private static final int MSG_REPORT = 101;
    private static final int MSG_FETCH = 102;
    private static final int MSG_REFRESH = 103;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the manager, which is the thread calling init; that thread must have a looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ADS) {
                List<AdItem> ads = (List<AdItem>) msg.obj;
                // The stored copy is replaced, then updateAds prunes the list and starts downloads
                // before listeners are told.
                AdManager.this.ads.clear();
                AdManager.this.ads.addAll(ads);
                store.setAds(ads);
                updateAds();
                handler.sendEmptyMessage(MSG_REFRESH);
            } else if (msg.what == MSG_REPORT) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportPendingRecords();
                    }
                });
                // Removing before resending keeps at most one pending report timer.
                handler.removeMessages(MSG_REPORT);
                handler.sendEmptyMessageDelayed(MSG_REPORT, TIME_FOR_REPORT);
            } else if (msg.what == MSG_FETCH) {
                fetchAds();
                // If the fetch posted above fails, requestAds later replaces this 4-hour timer
                // with the 10-minute one.
                handler.removeMessages(MSG_FETCH);
                handler.sendEmptyMessageDelayed(MSG_FETCH, TIME_FOR_FETCH);
            } else if (msg.what == MSG_REFRESH) {
                synchronized (listeners) {
                    for (AdsListener l : listeners) {
                        l.onAdsUpdated();
                    }
                }
            }
        }
    };

    private String getAppVersion() {
        try {
            // Falls back to "" on any lookup failure, so an empty version is sent.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private String getCurrentDevice() {
        CloudSession cloud = CloudConfig.getCloudSession();
        if (cloud != null) {
            DeviceInfo info = cloud.getDefaultDevice();
            if (info != null) {
                // The default device's serialNum, or "" when there is none; requestAds leaves out
                // currentdevice for "".
                return info.serialNum;
            }
        }

        return "";
    }

    /**
     * Dispatches by scheme, and any other prefix returns null. The "https" check must come first
     * because "https" also starts with "http".
     */
    private String httpGet(String server) {
        String result = null;
        if (server.startsWith("https")) {
            result = httpsGet(server);
        } else if (server.startsWith("http")) {
            result = httpGetPlain(server);
        }
        return result;
    }

    /**
     * The \A delimiter (start of input) makes next() return the whole body in one piece. An empty
     * body gives "" and any exception gives null, and callers treat both as failure. Only the
     * connect timeout is set.
     */
    private String httpGetPlain(String server) {
        HttpURLConnection connection = null;
        Scanner scanner = null;
        String result = null;
        try {
            URL url = new URL(server);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            scanner = new Scanner(in);
            scanner.useDelimiter("\\A");

            if (scanner.hasNext()) {
                result = scanner.next();
            } else {
                result = "";
            }
        } catch (Exception e) {
            Log.e("CarAD_ADManager", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (scanner != null) {
                scanner.close();
            }
        }
        return result;
    }

    public static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] cert, String s) {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] cert, String s) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

    // Accepts the peer only when one of its certificates has a CN containing "CarAssist".
    public static class CarAssistHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            sslSession.getPeerHost();
            try {
                X509Certificate[] certs = (X509Certificate[]) sslSession.getPeerCertificates();
                for (X509Certificate cert : certs) {
                    String CN = cert.getSubjectX500Principal().getName();
                    String[] items = CN.split(",");
                    for (String item : items) {
                        if (item.startsWith("CN")) {
                            String value = item.toLowerCase();
                            if (value.contains("CarAssist".toLowerCase())) {
                                return true;
                            }
                        }
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns "" or null in the same cases as httpGetPlain; the socket factory and hostname
     * verifier are set before the stream is opened.
     */
    private String httpsGet(String server) {
        String result = null;

        HttpsURLConnection connection = null;
        Scanner scanner = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());

            URL url = new URL(server);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setHostnameVerifier(new CarAssistHostnameVerifier());
            connection.setConnectTimeout(2000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            scanner = new Scanner(in);
            scanner.useDelimiter("\\A");

            if (scanner.hasNext()) {
                result = scanner.next();
            } else {
                result = "";
            }
        } catch (Exception e) {
            Log.e("CarAD_ADManager", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (scanner != null) {
                scanner.close();
            }
        }
        return result;
    }

    /**
     * onAdsUpdated runs on handler's thread after a new list is applied and after each download
     * finishes.
     */
    public interface AdsListener {
        void onAdsUpdated();
    }
}
