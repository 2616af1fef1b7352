/*
 * Shows one stored alarm message: it reads the record for the intent's row id, fills in the device
 * name, time and alarm title, puts the reported position on an embedded map, and reverse-geocodes
 * that position into a place name. It then starts downloading the front (F), rear (B) and inside
 * (I) captures through CaptureDownloader. The screen is updated through three callback paths that
 * share the six photo/video path fields. onPhotoPathsReady and onVideoPathsReady set the paths and
 * draw what is already cached. onThumbnailCacheDone draws bitmaps that arrive later for those same
 * paths. onDownloadStart, onDownloadEnd and onDownloadProgress count attempts, write finished file
 * paths back into the stored message, retry failures and report percentages through AlarmHandler.
 */
package com.car.control.monitor;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.common.BitmapLoader;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.BaiduMapTrackView;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;
import com.car.control.cloud.MapTrackView;
import com.car.control.util.DownloadQueue;
import com.car.control.util.DownloadTask;
import com.media.tool.TrackPoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as every callback it needs: the map geocoder listener, the
 * BitmapLoader thumbnail listener, and the capture, file and download callbacks passed to
 * CaptureDownloader.download.
 */
public class AlarmDetailActivity extends BaseActivity implements OnGetGeoCoderResultListener, BitmapLoader.ThumbnailListener,
        CaptureDownloader.CaptureCallback, CaptureDownloader.FileCallback, DownloadQueue.DownloadListener {

    private MapTrackView mapTrackView;
    private GeoCoder geoCoder;

    private TextView deviceText;
    private TextView titleText;
    private TextView timeText;
    private ImageView frontImage;
    private ImageView rearImage;
    private ImageView insideImage;
    private ImageView frontVideoIcon;
    private ImageView rearVideoIcon;
    private ImageView insideVideoIcon;
    private TextView frontTips;
    private TextView rearTips;
    private TextView insideTips;
    private LinearLayout frontWrapper;
    private LinearLayout rearWrapper;
    private LinearLayout insideWrapper;
    /**
     * Per-camera attempt counters, keyed by the first letter of a task's file name.
     * onDownloadStart increments them and onDownloadEnd reads them to decide between a retry and
     * giving up; a camera's photo and video share one counter.
     */
    private int frontDownloadCount = 0;
    private int rearDownloadCount = 0;
    private int insideDownloadCount = 0;
    /**
     * Current capture paths per camera. Each holds null/empty, the sentinel "no_mapping_key"
     * (shown as no capture), an http address (left as downloading), or a local file path that is
     * drawn and opened on click.
     */
    private String frontPhotoPath;
    private String rearPhotoPath;
    private String insidePhotoPath;
    private String frontVideoPath;
    private String rearVideoPath;
    private String insideVideoPath;
    /**
     * The message being shown. onDownloadEnd rewrites its JSON content, so it must be set before
     * the download starts.
     */
    private CloudMessage currentRecord;
    /**
     * All delayed work, retries and progress text go through this handler, so they run on the main
     * looper that created the activity.
     */
    private Handler handler = new AlarmHandler(this);

    private static final String TAG = "AlarmDetailActivity";

    /**
     * Message codes handled by handleUiMessage: three carry a percentage in arg1 for one camera's
     * tip text, and the retry code carries a DownloadTask in obj.
     */
    private static final int MSG_FRONT_VIDEO_PROGRESS = 256;
    private static final int MSG_REAR_VIDEO_PROGRESS = 257;
    private static final int MSG_RETRY_DOWNLOAD = 258;
    private static final int MSG_INSIDE_VIDEO_PROGRESS = 259;

    /**
     * Holds the activity only weakly, so queued delayed messages such as retries do not keep a
     * finished activity alive. Once it has been collected, those messages are dropped.
     */
    static class AlarmHandler extends Handler {
        final WeakReference<AlarmDetailActivity> activityRef;

        public AlarmHandler(AlarmDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AlarmDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }

    /**
     * Runs on the handler's looper. It turns progress values posted by onDownloadProgress into tip
     * text and re-queues retried tasks.
     */
    void handleUiMessage(Message msg) {
        DownloadTask downloadTask;
        switch (msg.what) {
        case MSG_FRONT_VIDEO_PROGRESS:
            // For example, arg1 42 gives the downloading string followed by " 42%".
            frontTips.setText((getString(R.string.alarm_capture_downloading).toString() + " " + msg.arg1 + "%"));
            break;
        case MSG_REAR_VIDEO_PROGRESS:
            rearTips.setText((getString(R.string.alarm_capture_downloading).toString() + " " + msg.arg1 + "%"));
            break;
        case MSG_INSIDE_VIDEO_PROGRESS:
            insideTips.setText((getString(R.string.alarm_capture_downloading).toString() + " " + msg.arg1 + "%"));
            break;
        // Delayed retry from onDownloadEnd: the copied task goes back onto the shared
        // DownloadQueue, which triggers onDownloadStart and so raises the counter again.
        case MSG_RETRY_DOWNLOAD:
            downloadTask = (DownloadTask) msg.obj;
            DownloadQueue.getInstance().addTask(downloadTask);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this, getTitle().toString(),
                    getString(R.string.monitor_fragment));
        }
        deviceText = (TextView) findViewById(R.id.alarm_device);
        titleText = (TextView) findViewById(R.id.alarm_title);
        timeText = (TextView) findViewById(R.id.alarm_time);
        frontImage = (ImageView) findViewById(R.id.front_capture);
        rearImage = (ImageView) findViewById(R.id.rear_capture);
        insideImage = (ImageView) findViewById(R.id.inside_capture);
        frontVideoIcon = (ImageView) findViewById(R.id.item_type_video_front);
        insideVideoIcon = (ImageView) findViewById(R.id.item_type_video_inside);

        rearVideoIcon = (ImageView) findViewById(R.id.item_type_video_rear);
        insideVideoIcon = (ImageView) findViewById(R.id.item_type_video_inside);
        frontTips = (TextView) findViewById(R.id.front_tips);
        rearTips = (TextView) findViewById(R.id.rear_tips);
        insideTips = (TextView) findViewById(R.id.inside_tips);
        frontWrapper = findViewById(R.id.front_capture_wrapper);
        rearWrapper = findViewById(R.id.rear_capture_wrapper);
        insideWrapper = findViewById(R.id.inside_capture_wrapper);
        // The map view is created in code and added to the bmapView container, and the container's
        // layout must exist before this. onCreate is forwarded with the saved state so the map can
        // start its own lifecycle.
        mapTrackView = MapTrackView.create(this);
        mapTrackView.onCreate(savedInstanceState);
        RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.bmapView);
        mapContainer.addView(mapTrackView);
        mapTrackView.setShowCarInfo(false);
        // A GeoCoder is only created for the BaiduMapTrackView implementation. Elsewhere geoCoder
        // stays null, and loadAlarm skips the address lookup.
        if (mapTrackView instanceof BaiduMapTrackView) {
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(this);
        }
        Intent intent = getIntent();
        if (intent != null) {
            loadAlarm(intent);
        }
        // Registered here and removed in onDestroy, so onThumbnailCacheDone only gets bitmaps
        // while the activity is alive.
        BitmapLoader.getInstance().addListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
        }
        return true;
    }

    /**
     * Does nothing unless the intent carries a non-negative "key_msg_id". It finishes the activity
     * when WebSocketUtil has no instance. It returns early with only a log when no session or no
     * message exists for that id, which leaves the views and downloads untouched.
     */
    private void loadAlarm(Intent intent) {
        long rowId = intent.getLongExtra("key_msg_id", -1);
        if (rowId >= 0) {
            if (WebSocketUtil.getInstance() == null) {
                finish();
                return;
            }
            CloudMessage item = null;
            CloudSession session = CloudConfig.getCloudSession();
            if (session != null)
                item = session.getMessage(rowId);
            if (item == null) {
                Log.e(TAG, "Msg of rowId:" + rowId + " is null");
                return;
            }

            // The item is handed to DeviceBindingManager.removeItem before anything is displayed.
            DeviceBindingManager.getInstance().removeItem(item);

            // A device name saved in default preferences under the sender id takes priority. When
            // it is missing or empty, the raw sender id is shown.
            String devName = PreferenceManager.getDefaultSharedPreferences(this).getString(item.from, null);
            if (devName != null && devName.length() > 0) {
                deviceText.setText(devName);
            } else {
                deviceText.setText(item.from);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // item.time is in seconds and Date expects milliseconds; for example, 60 becomes 60000
            // ms.
            String date = sdf.format(new Date(item.time * 1000L));
            timeText.setText(date);
            String context = item.content;
            try {
                JSONObject textJson = new JSONObject(context);
                if (textJson.has("alarmType")) {
                    int alarmType = textJson.getInt("alarmType");
                    // alarmType 0, 1, 4 and 5 choose the start, shake, image and video alarm
                    // strings. Any other value falls back to the JSON "text" field, which is empty
                    // when absent.
                    String title = alarmType == 0 ? getResources().getString(R.string.start_alarm) : alarmType == 1 ? getResources().getString(R.string.shake_alarm) : alarmType == 4 ? getResources().getString(R.string.image_alarm) : alarmType == 5 ? getResources().getString(R.string.video_alarm) : textJson.optString("text");
                    titleText.setText(title);
                } else {
                    String t = textJson.optString("text");
                    if (t != null)
                        titleText.setText(t);
                }

                // getInt throws when lat or lng is missing. The catch below logs it and skips the
                // map, and the capture setup after the try still runs.
                int lat = textJson.getInt("lat");
                int lng = textJson.getInt("lng");
                if (lat != 0 || lng != 0) {
                    // Coordinates arrive as integers in millionths of a degree, for example
                    // 31230416 / 1e6 = 31.230416. Both being zero means no position, and then
                    // neither a map point nor a geocode is made.
                    double dLat = lat / 1e6;
                    double dLng = lng / 1e6;
                    // Only GPS and COMMON coordinate types are converted. Any other value,
                    // including 0 when the field is absent, is passed to the geocoder unchanged.
                    int coordType = textJson.optInt("coordtype");
                    LatLng loc = new LatLng(dLat, dLng);
                    if (coordType == TrackPoint.COORD_TYPE_GPS) {
                        CoordinateConverter converter = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(loc);
                        loc = converter.convert();
                    } else if (coordType == TrackPoint.COORD_TYPE_COMMON) {
                        CoordinateConverter converter = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.COMMON);
                        converter.coord(loc);
                        loc = converter.convert();
                    }
                    // The point keeps the unconverted values together with coordType. Only loc,
                    // which may have been converted, is used for the reverse geocode.
                    TrackPoint point = new TrackPoint();
                    point.latitude = dLat;
                    point.longitude = dLng;
                    point.coordType = coordType;
                    mapTrackView.showSinglePoint(point);
                    // Reverse geocode search
                    if (geoCoder != null)
                        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(loc));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

            // 初始化截图视频显示
            frontImage.setVisibility(View.GONE);
            // Every camera first shows only the downloading tip. The image appears later, when a
            // path callback or thumbnail callback has a bitmap.
            frontTips.setVisibility(View.VISIBLE);
            frontTips.setText(R.string.alarm_capture_downloading);

            rearImage.setVisibility(View.GONE);
            rearTips.setVisibility(View.VISIBLE);
            rearTips.setText(R.string.alarm_capture_downloading);

            insideImage.setVisibility(View.GONE);
            insideTips.setVisibility(View.VISIBLE);
            insideTips.setText(R.string.alarm_capture_downloading);
            
            // Stored before download is called so that onDownloadEnd can rewrite this record's
            // content for any task that finishes.
            currentRecord = item;

            // 下载截图和视频
            CaptureDownloader.reset();
            // CaptureDownloader.reset is called first, and then this activity is passed as all
            // three listener arguments for the new record.
            CaptureDownloader.getInstance().download(item, this, this, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");
        loadAlarm(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapLoader.getInstance().removeListener(this);
        mapTrackView.onDestroy();
    }

    /**
     * The map resume and location enabling are delayed by 500 ms through the handler rather than
     * done directly in the lifecycle call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapTrackView.onResume();
                mapTrackView.setLocationEnabled(true);
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: pausing the map and turning off location also runs 500 ms later on the
        // handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapTrackView.onPause();
                mapTrackView.setLocationEnabled(false);
            }
        }, 500);
    }
    

    /**
     * Splits the path at its last '/'; for example, "/a/b/c.jpg" gives the directory "/a/b" and
     * the current file "c.jpg" for PhotoActivity. A failure to start the activity is only printed.
     */
    private void openPhoto(String path) {
        if (path == null) {
            return;
        }
        int pos = path.lastIndexOf("/");
        String current = path.substring(pos+1);
        String dir = path.substring(0, pos);
        Intent startPhotoIntent = new Intent(this, PhotoActivity.class);
        startPhotoIntent.putExtra("key_photo_path", dir);
        startPhotoIntent.putExtra("key_photo_current", current);
        
        try {
			startActivity(startPhotoIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void openVideo(String path) {
        if (path == null) {
            return;
        }
        File f = new File(path);
        Intent startPhotoIntent = new Intent(this, VideoActivity.class);
        startPhotoIntent.setDataAndType(Uri.fromFile(f), "video/*");
        try {
			startActivity(startPhotoIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * The photo and video checks are independent: when both paths are set, both viewers are
     * started in turn. The suffix checks keep the sentinel, empty values and other formats from
     * opening a viewer.
     */
    public void onFrontCaptureClick(View view) {
        if (frontPhotoPath != null && frontPhotoPath.endsWith(".jpg")) {
            // ..打开当前正面照片
            openPhoto(frontPhotoPath);
        }
        if (frontVideoPath != null && frontVideoPath.endsWith(".mp4")) {
            // ..打开当前正面视频
            openVideo(frontVideoPath);
        }
    }

    public void onRearCaptureClick(View view) {
        if (rearPhotoPath != null && rearPhotoPath.endsWith(".jpg")) {
            // ..打开当前背面照片
            openPhoto(rearPhotoPath);
        }
        if (rearVideoPath != null && rearVideoPath.endsWith(".mp4")) {
            // ..打开当前背面视频
            openVideo(rearVideoPath);
        }
    }

    public void onInsideCaptureClick(View view) {
        if (insidePhotoPath != null && insidePhotoPath.endsWith(".jpg")) {
            // ..打开当前内部照片
            openPhoto(insidePhotoPath);
        }
        if (insideVideoPath != null && insideVideoPath.endsWith(".mp4")) {
            // ..打开当前内部视频
            openVideo(insideVideoPath);
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    /**
     * A null or failed result leaves the location text as it was.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reslut) {
        if (reslut == null || reslut.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }
        // The first point-of-interest name is preferred. The plain address is used when the list
        // is missing, empty or starts with null.
        String title = null;
        if (reslut.getPoiList() != null && reslut.getPoiList().size() > 0 && reslut.getPoiList().get(0) != null) {
            title = reslut.getPoiList().get(0).name;
        } else {
            title = reslut.getAddress();
        }
        Log.d(TAG, "address:" + reslut.getAddress() + ", title:" + title);
        TextView locationText = (TextView) findViewById(R.id.alarm_location);
        locationText.setText(title);
    }

    /**
     * BitmapLoader缓存回调
     */
    @Override
    public void onThumbnailCacheDone(String parent, String url, int type, Bitmap bitmap) {
        // Accepts only type 3 bitmaps whose parent equals one of the six current capture paths.
        // Those are the same parent and type that the path callbacks pass to loadBitmap, so
        // unrelated cache results are ignored.
        Log.i("AlarmDetailActivity", "onThumbnailCacheDone:" + "url = " + parent + " ,key= "
                + url + " ,type = " + type + " ,bitmap = " + bitmap);
        if (type != 3
                || !((frontPhotoPath != null && frontPhotoPath.equals(parent)) || (rearPhotoPath != null && rearPhotoPath.equals(parent)) ||
                (insidePhotoPath != null && insidePhotoPath.equals(parent)) || (frontVideoPath != null && frontVideoPath.equals(parent)) ||
                        (rearVideoPath != null && rearVideoPath.equals(parent)) || (insideVideoPath != null && insideVideoPath.equals(parent)))) {
            return;
        }
        // The camera is picked from the single character 22 positions before the end of the path.
        // For example, in a 30-character path that is index 8, and 'F', 'B' or 'I' selects front,
        // rear or inside.
        if (bitmap != null) {
            if (parent.substring((parent.length() - 22), (parent.length() - 21)).equals("F")) {
                frontTips.setVisibility(View.GONE);
                frontImage.setVisibility(View.VISIBLE);
                frontImage.setImageBitmap(bitmap);
                // A bitmap for an mp4 path is a video thumbnail, so the play icon is shown over
                // it.
                if (parent.endsWith("mp4")) {
                    frontVideoIcon.setVisibility(View.VISIBLE);
                }
            }
            if (parent.substring((parent.length() - 22), (parent.length() - 21)).equals("B")) {
                rearTips.setVisibility(View.GONE);
                rearImage.setVisibility(View.VISIBLE);
                rearImage.setImageBitmap(bitmap);
                if (parent.endsWith("mp4")) {
                    rearVideoIcon.setVisibility(View.VISIBLE);
                }
            }
            if (parent.substring((parent.length() - 22), (parent.length() - 21)).equals("I")) {
                insideTips.setVisibility(View.GONE);
                insideImage.setVisibility(View.VISIBLE);
                insideImage.setImageBitmap(bitmap);
                if (parent.endsWith("mp4")) {
                    insideVideoIcon.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A null bitmap means nothing could be drawn for that camera: its tip says no capture
            // and its whole wrapper is hidden.
            if (parent.substring((parent.length() - 22), (parent.length() - 21)).equals("F")) {
                frontTips.setText(R.string.alarm_capture_none);
                frontWrapper.setVisibility(View.GONE);
            }
            if (parent.substring((parent.length() - 22), (parent.length() - 21)).equals("B")) {
                rearTips.setText(R.string.alarm_capture_none);
                rearWrapper.setVisibility(View.GONE);
            }
            if (parent.substring((parent.length() - 22), (parent.length() - 21)).equals("I")) {
                insideTips.setText(R.string.alarm_capture_none);
                insideWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * DownloadListener
     */
    @Override
    public void onDownloadStart(DownloadTask task) {
        // Counts attempts by file-name prefix. The first attempt brings a camera's counter to 1,
        // and each retry that passes through the queue adds one.
        Log.i("AlarmDetailActivity", "onDownloadStart");
        if (task.getFileName() != null) {
            if (task.getFileName().startsWith("F"))
                frontDownloadCount++;
            if (task.getFileName().startsWith("B"))
                rearDownloadCount++;
            if (task.getFileName().startsWith("I"))
                insideDownloadCount++;
        }
    }

    @Override
    public void onDownloadEnd(DownloadTask task, boolean succeed) {
        // Success and failure are both routed by the file path's extension (.mp4 or .jpg) and then
        // by the file name's first letter. Tasks with a null file name are ignored.
        Log.i("AlarmDetailActivity", "onDownloadEnd:" + "succeed = " + succeed);
        JSONObject json = null;
        if (succeed) {
            if (task.getFileName() != null) {
                // A finished video is placed into its camera's slot while the other two slots keep
                // their current values, so onVideoPathsReady redraws only that camera's state.
                if (task.getFilePath().endsWith(".mp4")) {
                    if (task.getFileName().startsWith("F")) {
                        onVideoPathsReady(task.getFilePath(), this.rearVideoPath, this.insideVideoPath);
                        try {
                            // The local path is written into the record's JSON under videourl,
                            // videourlrear or videourlinside, and under imgurl, imgurlrear or
                            // imgurlinside for photos. It is then saved back to the session so the
                            // stored message points to the downloaded file.
                            json = new JSONObject(currentRecord.content);
                            json.put("videourl", task.getFilePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        currentRecord.content = content;
                        // Without a session only the in-memory record changes, and the stored
                        // message keeps its old content.
                        CloudSession session = CloudConfig.getCloudSession();
                        if (session != null)
                            session.updateMessageContent(currentRecord.id, content);
                    }
                    if (task.getFileName().startsWith("B")) {
                        onVideoPathsReady(this.frontVideoPath, task.getFilePath(), this.insideVideoPath);
                        try {
                            json = new JSONObject(currentRecord.content);
                            json.put("videourlrear", task.getFilePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        currentRecord.content = content;
                        CloudSession session = CloudConfig.getCloudSession();
                        if (session != null)
                            session.updateMessageContent(currentRecord.id, content);
                    }
                    if (task.getFileName().startsWith("I")) {
                        onVideoPathsReady(this.frontVideoPath, this.rearVideoPath, task.getFilePath());
                        try {
                            json = new JSONObject(currentRecord.content);
                            json.put("videourlinside", task.getFilePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        currentRecord.content = content;
                        CloudSession session = CloudConfig.getCloudSession();
                        if (session != null)
                            session.updateMessageContent(currentRecord.id, content);
                    }
                } else if (task.getFilePath().endsWith(".jpg")) {
                    if (task.getFileName().startsWith("F")) {
                        onPhotoPathsReady(task.getFilePath(), this.rearPhotoPath, this.insidePhotoPath);
                        try {
                            json = new JSONObject(currentRecord.content);
                            json.put("imgurl", task.getFilePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        currentRecord.content = content;
                        CloudSession session = CloudConfig.getCloudSession();
                        if (session != null)
                            session.updateMessageContent(currentRecord.id, content);
                    }
                    if (task.getFileName().startsWith("B")) {
                        onPhotoPathsReady(this.frontPhotoPath, task.getFilePath(), this.insidePhotoPath);
                        try {
                            json = new JSONObject(currentRecord.content);
                            json.put("imgurlrear", task.getFilePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        currentRecord.content = content;
                        CloudSession session = CloudConfig.getCloudSession();
                        if (session != null)
                            session.updateMessageContent(currentRecord.id, content);
                    }
                    if (task.getFileName().startsWith("I")) {
                        onPhotoPathsReady(this.frontPhotoPath, this.rearPhotoPath, task.getFilePath());
                        try {
                            json = new JSONObject(currentRecord.content);
                            json.put("imgurlinside", task.getFilePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String content = json.toString();
                        currentRecord.content = content;
                        CloudSession session = CloudConfig.getCloudSession();
                        if (session != null)
                            session.updateMessageContent(currentRecord.id, content);
                    }
                }
            }
        } else {
            // On failure, a camera whose counter is still below 3 gets a copy of the task
            // re-queued 1000 ms later. Once it reaches 3, its slot is set to "no_mapping_key",
            // which shows no capture. With one onDownloadStart per attempt this allows three
            // attempts: a failure at counts 1 and 2 retries, and a failure at count 3 gives up.
            if (task.getFileName() != null) {
                if (task.getFilePath().endsWith(".mp4")) {
                    if (task.getFileName().startsWith("F")) {
                        if (frontDownloadCount >= 3) {
                            onVideoPathsReady("no_mapping_key", this.rearVideoPath, this.insideVideoPath);
                        } else {
                            // A copy is queued rather than the finished task itself. It travels
                            // through MSG_RETRY_DOWNLOAD so the re-add happens on the handler's
                            // looper after the delay.
                            DownloadTask nTask = task.copy();
                            Message msg = handler.obtainMessage(MSG_RETRY_DOWNLOAD, nTask);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                    if (task.getFileName().startsWith("B")) {
                        if (rearDownloadCount >= 3) {
                            onVideoPathsReady(this.frontVideoPath, "no_mapping_key", this.insideVideoPath);
                        } else {
                            DownloadTask nTask = task.copy();
                            Message msg = handler.obtainMessage(MSG_RETRY_DOWNLOAD, nTask);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                    if (task.getFileName().startsWith("I")) {
                        if (insideDownloadCount >= 3) {
                            onVideoPathsReady(this.frontVideoPath, this.rearVideoPath, "no_mapping_key");
                        } else {
                            DownloadTask nTask = task.copy();
                            Message msg = handler.obtainMessage(MSG_RETRY_DOWNLOAD, nTask);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                } else if (task.getFilePath().endsWith(".jpg")) {
                    if (task.getFileName().startsWith("F")) {
                        if (frontDownloadCount >= 3) {
                            onPhotoPathsReady("no_mapping_key", this.rearPhotoPath, this.insidePhotoPath);
                        } else {
                            DownloadTask nTask = task.copy();
                            Message msg = handler.obtainMessage(MSG_RETRY_DOWNLOAD, nTask);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                    if (task.getFileName().startsWith("B")) {
                        if (rearDownloadCount >= 3) {
                            onPhotoPathsReady(this.frontPhotoPath, "no_mapping_key", this.insidePhotoPath);
                        } else {
                            DownloadTask nTask = task.copy();
                            Message msg = handler.obtainMessage(MSG_RETRY_DOWNLOAD, nTask);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                    if (task.getFileName().startsWith("I")) {
                        if (insideDownloadCount >= 3) {
                            onPhotoPathsReady(this.frontPhotoPath, this.rearPhotoPath, "no_mapping_key");
                        } else {
                            DownloadTask nTask = task.copy();
                            Message msg = handler.obtainMessage(MSG_RETRY_DOWNLOAD, nTask);
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDownloadProgress(DownloadTask task, int progress) {
        Log.i("AlarmDetailActivity", "onDownloadProgress:" + task.getFileName() + " progress = " + progress);

        // Progress is not applied here. It is posted as a message so handleUiMessage updates the
        // tip text on the handler's looper, whichever thread reports it.
        if (task.getFileName().startsWith("F")) {
            Message msg = new Message();
            msg.what = MSG_FRONT_VIDEO_PROGRESS;
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
        if (task.getFileName().startsWith("B")) {
            Message msg = new Message();
            msg.what = MSG_REAR_VIDEO_PROGRESS;
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
        if (task.getFileName().startsWith("I")) {
            Message msg = new Message();
            msg.what = MSG_INSIDE_VIDEO_PROGRESS;
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onVideoPathsReady(String... videoPaths) {
        Log.i("AlarmDetailActivity", "filePathNotifyVideo");
        // Expects at least three entries in front, rear, inside order. The fields are assigned on
        // the calling thread before the UI work is posted.
        frontVideoPath = videoPaths[0];
        rearVideoPath = videoPaths[1];
        insideVideoPath = videoPaths[2];
        // runOnUiThread keeps all view changes on the UI thread, since download and capture
        // callbacks may arrive from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each camera is handled the same way. A null, empty or sentinel path hides the
                // camera with a no-capture tip. An http path is left showing the downloading tip.
                // A local path tries the cached thumbnail.
                if (frontVideoPath != null && frontVideoPath.length() != 0) {
                    if (frontVideoPath.equals("no_mapping_key")) {
                        frontTips.setText(R.string.alarm_capture_none);
                        frontWrapper.setVisibility(View.GONE);
                    } else {
                        if (!frontVideoPath.startsWith("http")) {
                            String key = frontVideoPath;
                            // The path is used as both parent and key with type 3, matching the
                            // filter in onThumbnailCacheDone. When null is returned here, a bitmap
                            // that arrives later is drawn there instead.
                            Bitmap map = BitmapLoader.getInstance().loadBitmap(key, key, 3);
                            // Only a bitmap that is already available switches the slot from tip
                            // to image and shows the video icon. Otherwise the downloading tip
                            // stays.
                            if (map != null) {
                                frontImage.setVisibility(View.VISIBLE);
                                frontImage.setImageBitmap(map);
                                frontTips.setVisibility(View.GONE);
                                frontVideoIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    frontTips.setText(R.string.alarm_capture_none);
                    frontWrapper.setVisibility(View.GONE);
                }

                if (rearVideoPath != null && rearVideoPath.length() != 0) {
                    if (rearVideoPath.equals("no_mapping_key")) {
                        rearTips.setText(R.string.alarm_capture_none);
                        rearWrapper.setVisibility(View.GONE);
                    } else {
                        if (!rearVideoPath.startsWith("http")) {
                            String key = rearVideoPath;
                            Bitmap map = BitmapLoader.getInstance().loadBitmap(key, key, 3);
                            if (map != null) {
                                rearImage.setVisibility(View.VISIBLE);
                                rearImage.setImageBitmap(map);
                                rearTips.setVisibility(View.GONE);
                                rearVideoIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    rearTips.setText(R.string.alarm_capture_none);
                    rearWrapper.setVisibility(View.GONE);
                }

                if (insideVideoPath != null && insideVideoPath.length() != 0) {
                    if (insideVideoPath.equals("no_mapping_key")) {
                        insideTips.setText(R.string.alarm_capture_none);
                        insideWrapper.setVisibility(View.GONE);
                    } else {
                        if (!insideVideoPath.startsWith("http")) {
                            String key = insideVideoPath;
                            Bitmap map = BitmapLoader.getInstance().loadBitmap(key, key, 3);
                            if (map != null) {
                                insideImage.setVisibility(View.VISIBLE);
                                insideImage.setImageBitmap(map);
                                insideTips.setVisibility(View.GONE);
                                insideVideoIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    insideTips.setText(R.string.alarm_capture_none);
                    insideWrapper.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onPhotoPathsReady(String... photoPaths) {
        Log.i("AlarmDetailActivity", "filePathNotifyPhoto");
        // Same slot rules as onVideoPathsReady, with three entries in front, rear, inside order,
        // except for the video icon. The options object built in the Runnable is not passed to any
        // call.
        frontPhotoPath = photoPaths[0];
        rearPhotoPath = photoPaths[1];
        insidePhotoPath = photoPaths[2];
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 4;

                if (frontPhotoPath != null && frontPhotoPath.length() != 0) {
                    if (frontPhotoPath.equals("no_mapping_key")) {
                        frontTips.setText(R.string.alarm_capture_none);
                        frontWrapper.setVisibility(View.GONE);
                    } else {
                        if (!frontPhotoPath.startsWith("http")) {
                            // For a local photo the camera's video icon is hidden first, so a
                            // photo thumbnail never shows the play overlay left from a video.
                            frontVideoIcon.setVisibility(View.GONE);
                            String key = frontPhotoPath;
                            // The type 3 key is the photo path itself, so a thumbnail delivered
                            // later for it passes the path filter in onThumbnailCacheDone.
                            Bitmap map = BitmapLoader.getInstance().loadBitmap(key, key, 3);
                            if (map != null) {
                                frontImage.setVisibility(View.VISIBLE);
                                frontImage.setImageBitmap(map);
                                frontTips.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    frontTips.setText(R.string.alarm_capture_none);
                    frontWrapper.setVisibility(View.GONE);
                }

                if (rearPhotoPath != null && rearPhotoPath.length() != 0) {
                    if (rearPhotoPath.equals("no_mapping_key")) {
                        rearTips.setText(R.string.alarm_capture_none);
                        rearWrapper.setVisibility(View.GONE);
                    } else {
                        if (!rearPhotoPath.startsWith("http")) {
                            rearVideoIcon.setVisibility(View.GONE);
                            String key = rearPhotoPath;
                            Bitmap map = BitmapLoader.getInstance().loadBitmap(key, key, 3);
                            if (map != null) {
                                rearImage.setVisibility(View.VISIBLE);
                                rearImage.setImageBitmap(map);
                                rearTips.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    rearTips.setText(R.string.alarm_capture_none);
                    rearWrapper.setVisibility(View.GONE);
                }

                if (insidePhotoPath != null && insidePhotoPath.length() != 0) {
                    if (insidePhotoPath.equals("no_mapping_key")) {
                        insideTips.setText(R.string.alarm_capture_none);
                        insideWrapper.setVisibility(View.GONE);
                    } else {
                        if (!insidePhotoPath.startsWith("http")) {
                            insideVideoIcon.setVisibility(View.GONE);
                            String key = insidePhotoPath;
                            Bitmap map = BitmapLoader.getInstance().loadBitmap(key, key, 3);
                            if (map != null) {
                                insideImage.setVisibility(View.VISIBLE);
                                insideImage.setImageBitmap(map);
                                insideTips.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    insideTips.setText(R.string.alarm_capture_none);
                    insideWrapper.setVisibility(View.GONE);
                }

            }
        });
    }
}
