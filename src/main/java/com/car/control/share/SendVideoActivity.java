/*
 * Holds the clip bounds, audio options, cover frame and place name from the time onCreate reads
 * the intent until the send button is pressed. The cover is picked by dragging ConverSelectView.
 * The place name comes from reverse-geocoding the first GPS point in the file, or from the user's
 * pick in the list. Send starts startVideoProcessing on a worker thread, which then calls
 * publishVideo to build an UploadTask, and UploadManager's onUpdate callbacks drive the dialog
 * until the post completes. The publishing flag blocks a second start and is cleared on cancel,
 * failure or success. A non-null uploader makes a later send retry only the upload.
 */
package com.car.control.share;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.AppDirectories;
import com.car.control.BaseActivity;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.GpsParser;
import com.car.control.wxapi.WXManager;
import com.media.tool.MediaProcess;
import com.media.tool.TrackPoint;
import com.media.tool.callback.MediaProcessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Posts a trimmed clip with a description, cover frame and place name. MediaProcess first writes
 * the clip and a cover JPEG into the edit directory, then UploadManager sends both. Progress from
 * either stage is shown in one progress dialog.
 */
public class SendVideoActivity extends BaseActivity implements OnGetGeoCoderResultListener,
        ConverSelectView.ConverSelectListener, UploadManager.UploadListener, MediaProcessListener {
    private static final String TAG = "CarSvc_SendVideoAct";
    /**
     * Only used for the remaining-character label: MAX_DESC_LEN minus the current text length.
     */
    private static final int MAX_DESC_LEN = 120;
    /**
     * Preference key that saveUploadFlag sets to true after a post completes.
     */
    private static final String KEY_CAR_FILE_POST = "key_car_file_post";

    /**
     * Source clip; only a "file" scheme is processed or geolocated, other schemes just get a toast
     * on send.
     */
    private Uri mediaUri;
    /**
     * Clip start in milliseconds; extractFrame multiplies times by 1000 for the microsecond frame
     * API.
     */
    private long startTime;
    /**
     * Clip end in milliseconds, Integer.MAX_VALUE when the intent has no end extra; cast to int
     * for MediaProcess.setOutClip.
     */
    private long endTime;
    private ConverSelectView converSelectView;
    private ProgressDialog progressDialog;
    private TextView countText;
    private EditText descriptionEdit;
    private CheckBox momentsCheck;
    private TextView momentsText;
    /**
     * Latest extracted cover frame; stays null if every extraction fails, and then processing
     * deletes its output and reports failure.
     */
    private Bitmap coverBitmap = null;
    private ImageView coverImage;
    private LinearLayout coverContainer;
    /**
     * Created with the activity on the UI thread, so runnables posted from the worker thread or
     * from upload callbacks touch views there.
     */
    private Handler handler = new Handler();
    /**
     * Offset in milliseconds from startTime of the chosen cover frame, set by onProgressChanged.
     */
    private long converTime = 0;
    /**
     * Non-null only while the worker thread runs processing, so the Cancel button can stop it.
     */
    private MediaProcess mediaProcess;
    private boolean keepAudio = true;
    /**
     * Mix track path and its start and end, passed unchanged to MediaProcess.setOutAudio.
     */
    private String mixAudio = null;
    private long mixAudioStart = 0;
    private long mixAudioEnd = 0;
    /**
     * Created by publishVideo once the clip and cover are on disk; while non-null, send restarts
     * the upload instead of reprocessing.
     */
    private UploadManager uploader = null;

    /**
     * True from the start of processing until cancel, failure or completion; guards the send
     * button against a second run.
     */
    private boolean publishing = false;

    private List<PoiInfo> pois;
    private GeoCoder geoCoder;
    private ListView poiListView;
    private TextView poiCurrent;
    private PoiAdapter poiAdapter;
    /**
     * Place name sent as UploadTask.location; empty until the geocoder answers or the user picks
     * an entry.
     */
    private String poiName = "";

    @Override
    @TargetApi(18)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_video);

        mediaUri = getIntent().getData();
        // Without a data Uri there is nothing to trim or post, so the activity closes at once.
        if (mediaUri == null) {
            Log.e(TAG, "mIntentUri is null, finish");
            finish();
            return;
        }

        converSelectView = (ConverSelectView) findViewById(R.id.send_video_seekbar);
        converSelectView.setOnConverSelectListener(this);

        startTime = getIntent().getLongExtra("start_time", 0);
        // With no end extra the end is Integer.MAX_VALUE.
        endTime = getIntent().getLongExtra("end_time", Integer.MAX_VALUE);

        mixAudioStart = getIntent().getLongExtra("mix_audio_start", 0);
        mixAudioEnd = getIntent().getLongExtra("mix_audio_end", 0);
        keepAudio = getIntent().getBooleanExtra("keep_audio", true);
        mixAudio = getIntent().getStringExtra("mix_audio");

        // First cover load uses offset 0, i.e. the frame at startTime.
        new ThumbnailLoadTask().execute(converTime);

        // 加载进度对话框
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so only the Cancel button or the code closes it while work is running.
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Upload stage: cancel it and drop the uploader, so the next send
                        // processes the clip again from scratch.
                        if (uploader != null) {
                            uploader.cancel();
                            uploader = null;
                            publishing = false;
                            dialog.dismiss();
                        } else if (mediaProcess != null) {
                            // Processing stage: clearing publishing before stop() makes the
                            // worker, once start() returns, delete the output clip and skip the
                            // failure toast.
                            publishing = false;
                            mediaProcess.stop();
                        }
                    }
                });

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator needs API 18, hence the TargetApi annotation on onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            // A centered custom view carries the screen title, while the standard title shows the
            // back label.
            TextView titleText = new TextView(this);
            titleText.setText(R.string.send_video_title);
            titleText.setTextColor(Color.WHITE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(titleText, layout);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        countText = (TextView) findViewById(R.id.send_video_text_num);
        descriptionEdit = (EditText) findViewById(R.id.send_video_edittext);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (("").equals(s.toString())) {
                    descriptionEdit.setHint(R.string.hint_send_video);
                } else {
                    descriptionEdit.setHint("");
                }
                // Remaining count, e.g. 20 typed characters gives "100" followed by the hint text;
                // it goes negative past 120.
                countText.setText(MAX_DESC_LEN - s.length() + getString(R.string.msg_input_character_hint));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.send_video_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A send while work is running only brings the dialog back instead of starting
                // again.
                if (publishing) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        ControlUtils.styleDialog(progressDialog);
                    }
                    return;
                }

                // A blank or whitespace-only description is rejected and the stray spaces are
                // cleared.
                if (descriptionEdit.getText().toString().trim().equals("")) {
                    descriptionEdit.setText("");
                    Toast.makeText(SendVideoActivity.this,
                            getString(R.string.msg_input_say_something), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A previous upload failed but the processed clip and cover exist, so only the
                // upload is retried.
                if (uploader != null) {
                    progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        ControlUtils.styleDialog(progressDialog);
                    }
                    uploader.startUpload(SendVideoActivity.this);
                } else {
                    startVideoProcessing();
                }
            }
        });

        coverImage = (ImageView) findViewById(R.id.send_video_cover_image);
        coverContainer = (LinearLayout) findViewById(R.id.send_video_cover_container);

        momentsCheck = (CheckBox) findViewById(R.id.check_pengyouquan);
        momentsText = (TextView) findViewById(R.id.check_text_pengyouquan);
        momentsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    momentsText.setTextColor(Color.BLACK);
                } else {
                    momentsText.setTextColor(Color.GRAY);
                }
            }
        });

        // poi信息
        poiCurrent = (TextView) findViewById(R.id.send_video_poi_current);
        poiListView = (ListView) findViewById(R.id.share_video_poi_list);
        pois = new ArrayList<>();
        poiAdapter = new PoiAdapter(pois, this);
        poiListView.setAdapter(poiAdapter);
        findViewById(R.id.send_video_poi_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                poiListView.startAnimation(AnimationUtils.loadAnimation(SendVideoActivity.this,
                        R.anim.root_cloudview_enter));
                // The list slides in over the form; onBackPressed or picking an item hides it.
                poiListView.setVisibility(View.VISIBLE);
            }
        });
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PoiInfo info = (PoiInfo) poiAdapter.getItem(i);
                // A user pick overrides the geocoded name for both the label and the uploaded
                // location.
                poiAdapter.setSelectedName(info.name);
                poiName = info.name;
                poiCurrent.setText(info.name);
                poiListView.setVisibility(View.GONE);
            }
        });

        // Created before parseLocation because that call may issue a reverse-geocode request right
        // away.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        // 从媒体中解析出经纬度并得到地址
        parseLocation(mediaUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up uses the same path as Back, so an open place list closes first.
            onBackPressed();
        }
        return true;
    }

    /**
     * Called by MediaProcess while it works on the worker thread, so the dialog update is posted
     * to the UI thread; value is shown as a percent, msgType and thumbnail are not used.
     */
    @Override
    public void onMediaProgress(final int msgType, final int value, Bitmap thumbnail) {
        Log.i(TAG, "msgType = " + msgType);
        Log.i(TAG, "value = " + value);
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setMessage(value + "%  " + getString(R.string.msg_handle_video_hint));
            }
        });
    }

    @Override
    public void onUpdate(UploadManager.UploadItem item, final int action, final int code, final int postId) {
        Log.i(TAG, "status = " + action);
        Log.i(TAG, "value = " + code);
        if (code == -1) {
            handler.post(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(SendVideoActivity.this, getString(R.string.msg_upload_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });
            // The uploader is kept, so the next send retries the upload with the same files.
            publishing = false;
            return;
        }
        if (action == 0) {
            // 连接中
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        ControlUtils.styleDialog(progressDialog);
                    }
                }
            });
        } else if (action == 1) {
            // 上传进度
            progressDialog.setMessage(code + "%  " + getString(R.string.msg_upload_processing));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                ControlUtils.styleDialog(progressDialog);
            }
        } else if (action == 2) {
            // 发布中，100表示发布完成
            progressDialog.setMessage(getString(R.string.msg_publish_processing));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                ControlUtils.styleDialog(progressDialog);
            }
            // On completion the flag is saved, RESULT_OK is set and the activity finishes; the
            // toast and WeChat share are posted and run after finish() has been called.
            if (code == 100) {
                publishing = false;
                progressDialog.dismiss();
                saveUploadFlag(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = getString(R.string.msg_publish_success);
                        if (momentsCheck.isChecked()) {
                            message = getString(R.string.msg_publish_success_wechat);
                            // The WeChat title is the account nickname, a colon and the trimmed
                            // description, and coverBitmap is the share image.
                            String title = CloudConfig.getAccountSettings().nickname + ": " + descriptionEdit.getText().toString().trim();
                            shareToWeChat(postId, title, coverBitmap);
                        }
                        Toast.makeText(SendVideoActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void shareToWeChat(int postId, String title, Bitmap image) {
        // The share page takes the post id as its postid query parameter; the title gets a
        // string-resource prefix, and the plain title is the description.
        String url = "http://video-share.example/share.html?postid=" + postId;
        String shareTitle = getString(R.string.post_share_user_title) + title;
        WXManager.getInstance()
                .shareWebPage(true, url, shareTitle, title, image);
    }

    private void saveUploadFlag(boolean result) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_CAR_FILE_POST, result);
        // commit() writes synchronously before returning.
        editor.commit();
    }

    /**
     * Extracts a 600x400 cover frame off the UI thread and shows it when done; each drag end
     * starts a new task.
     */
    class ThumbnailLoadTask extends AsyncTask<Long, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Long... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            showThumbnail(thumbnail);
        }

        protected Bitmap loadThumbnail(Long... params) {
            long loadTime = params[0];
            Bitmap thumbnail = null;
            // The path is the Uri's decoded path. extractFrame returns null if that path is not
            // an existing file.
            String inFilename = mediaUri.getPath();
            // Frame time is clip start plus offset, e.g. startTime 5000 and offset 2000 give the
            // frame at 7000 ms.
            thumbnail = extractFrame(inFilename, 600, 400, startTime + loadTime);
            return thumbnail;
        }

        protected void showThumbnail(Bitmap thumbnail) {
            super.onPostExecute(thumbnail);
            // A failed extraction keeps the previous cover rather than clearing it.
            if (thumbnail != null) {
                coverBitmap = thumbnail;
                coverImage.setImageBitmap(thumbnail);
            }
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // Maps the selector percent onto the clip, e.g. start 2000, end 12000 and progress 30 give
        // an offset of 3000 ms.
        converTime = (endTime - startTime) * progress / 100;
        Log.i(TAG, "mConverTime = " + converTime);
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDragEnd() {
        // Frames are extracted only when the drag ends, not at each progress step.
        new ThumbnailLoadTask().execute(converTime);
    }

    private void startVideoProcessing() {
        // MediaProcess.start() returns only with its result code, so the whole pipeline runs on
        // its own thread and reaches the UI through the handler.
        new Thread() {
            public void run() {
                if (mediaUri.getScheme().compareTo("file") == 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("0%  " + getString(R.string.msg_handle_video_hint));
                            progressDialog.show();
                            ControlUtils.styleDialog(progressDialog);
                        }
                    });
                    // Set before processing so that the send button and the Cancel button see the
                    // running job.
                    publishing = true;
                    String inFilename = mediaUri.getPath();
                    Log.i(TAG, "inFileName = " + inFilename);
                    mediaProcess = new MediaProcess(1);
                    mediaProcess.setInputFile(inFilename);
                    mediaProcess.setOutClip((int) startTime, (int) endTime);
                    mediaProcess.setListener(SendVideoActivity.this);
                    // Output is always scaled to 960x540.
                    mediaProcess.setOutResolution(960, 540);
                    mediaProcess.setOutAudio(keepAudio, mixAudio, (int) mixAudioStart, (int) mixAudioEnd);
                    // Name is "E" plus a yyyyMMddHHmmss timestamp, shared by the clip and its
                    // "_thumb" JPEG; two sends in the same second reuse the same names.
                    String fileName = new StringBuilder().append("E")
                            .append(DateFormat.format("yyyyMMddHHmmss", new Date()).toString()).toString();
                    String outFileName = AppDirectories.editDir + "/" + fileName + ".mp4";
                    String thumbFilename = AppDirectories.editDir + "/" + fileName + "_thumb" + ".jpg";
                    File outFileFile = new File(outFileName);
                    // Creates the edit directory if needed so that MediaProcess can write into it.
                    if (!outFileFile.getParentFile().exists()) {
                        outFileFile.getParentFile().mkdirs();
                    }
                    Log.i(TAG, "outFilename = " + outFileName + ", thumbFilename is " + thumbFilename);
                    mediaProcess.setOutFile(outFileName);
                    // A result of -1 means processing failed; mediaProcess is released and cleared
                    // right after, whatever the result.
                    int ret = mediaProcess.start();
                    mediaProcess.destroy();
                    mediaProcess = null;
                    // A JPEG left under the same name is removed so that a failed write can't
                    // leave a stale cover.
                    File thumbnailFile = new File(thumbFilename);
                    if (thumbnailFile.exists()) {
                        thumbnailFile.delete();
                    }
                    boolean thumbExist = true;
                    // The cover is written only if processing succeeded, was not cancelled and a
                    // frame exists, as a JPEG at quality 80.
                    if (ret != -1 && publishing && coverBitmap != null) {
                        try {
                            FileOutputStream out = new FileOutputStream(thumbnailFile);
                            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            thumbExist = false;
                        }
                    } else {
                        thumbExist = false;
                    }

                    // Any failure or a cancel deletes the output clip; the failure toast is
                    // skipped when the user cancelled, since publishing is already false then.
                    if (ret == -1 || !publishing || !thumbExist) {
                        if (outFileFile.exists()) {
                            outFileFile.delete();
                        }
                        if (publishing) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(SendVideoActivity.this,
                                            getString(R.string.msg_handle_video_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        publishing = false;
                        handler.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    } else {
                        // The trimmed description becomes the post subject.
                        String title = descriptionEdit.getText().toString().trim();
                        publishVideo(outFileName, thumbFilename, title);
                    }
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(SendVideoActivity.this,
                                    getString(R.string.msg_input_unsupport_type), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Needs an authorized account; otherwise it shows a toast and clears publishing. It builds the
     * task on the UI thread with the video and a cover flagged isCover, both at order 1.
     */
    private void publishVideo(final String videoPath, final String thumbPath, final String title) {
        CloudConfig.AccountSettings settings = CloudConfig.getAccountSettings();
        if (!settings.isAuthorized()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SendVideoActivity.this,
                            getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
                }
            });
            publishing = false;
            return;
        }
        final String uid = settings.unionId;
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    ControlUtils.styleDialog(progressDialog);
                }

                UploadManager.UploadTask request = new UploadManager.UploadTask();
                request.forumId = 1;
                request.uid = uid;
                request.subject = title;
                request.location = poiName;

                // 添加一个视频文件
                UploadManager.UploadItem videoItem = new UploadManager.UploadItem();
                videoItem.path = videoPath;
                videoItem.order = 1;
                request.items.add(videoItem);

                // 添加一个封面文件
                UploadManager.UploadItem coverItem = new UploadManager.UploadItem();
                coverItem.path = thumbPath;
                coverItem.isCover = true;
                coverItem.order = 1;
                request.items.add(coverItem);

                // From here the Cancel button targets the upload, not processing.
                uploader = new UploadManager(request);
                uploader.startUpload(SendVideoActivity.this);
            }
        });

    }

    // 截取缩略图
    private Bitmap extractFrame(String inputFile, int width, int height, long timeMs) {
        Log.i(TAG, "time = " + timeMs);
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        if (TextUtils.isEmpty(inputFile)) {
            return null;
        }

        File inputFileFile = new File(inputFile);
        if (!inputFileFile.exists()) {
            return null;
        }

        try {
            retriever.setDataSource(inputFile);
            // The time is converted to microseconds; the default option returns a sync frame near
            // that time, not always the exact frame.
            bitmap = retriever.getFrameAtTime(timeMs * 1000);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }

        if (bitmap == null) {
            return null;
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Uses only the first track point parsed from a file Uri. It converts GPS or COMMON
     * coordinates to Baidu's coordinate system and passes other types unchanged. The answer
     * arrives in onGetReverseGeoCodeResult.
     */
    private void parseLocation(Uri uri) {
        if (uri.getScheme().compareTo("file") == 0) {
            String fileName = uri.getPath();
            Log.d(TAG, "fileName = " + fileName);
            List<TrackPoint> gpsDataList = GpsParser.parseGpsList(TrackPoint.parseFile(fileName), false, true, false);
            if (gpsDataList != null && gpsDataList.get(0) != null) {
                // 按坐标系类型转换为百度坐标
                LatLng latLng = new LatLng(gpsDataList.get(0).latitude, gpsDataList.get(0).longitude);
                if (gpsDataList.get(0).coordType == TrackPoint.COORD_TYPE_GPS) {
                    CoordinateConverter converter = new CoordinateConverter();
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(latLng);
                    latLng = converter.convert();
                } else if (gpsDataList.get(0).coordType == TrackPoint.COORD_TYPE_COMMON) {
                    CoordinateConverter converter = new CoordinateConverter();
                    converter.from(CoordinateConverter.CoordType.COMMON);
                    converter.coord(latLng);
                    latLng = converter.convert();
                }
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
            } else {
                Log.e(TAG, "GPSData.parseGPSList return null");
            }
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
    }

    /**
     * 获取地址后的回调
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On a failed lookup poiName keeps its current value, empty or the user's pick.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.d(TAG, "Can not get the detail of this address from video");
            return;
        }

        pois = result.getPoiList();
        ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();// 利用逆地理编码获取的地址组件添加城市
        if (addressComponent != null) {
            // A city entry, with the province as its address, is put at the front of the place
            // list.
            PoiInfo reverseCode = new PoiInfo();
            reverseCode.name = addressComponent.city;
            reverseCode.address = addressComponent.province;
            if (pois != null) {
                pois.add(0, reverseCode);
            }
        }

        if (pois != null) {
            poiAdapter.setPois(pois);
            poiAdapter.setSelectedName(result.getPoiList().get(0).name);
        }

        // Label and upload location default to the first entry of the result's POI list, or to the
        // formatted address when that list is null.
        String title = (result.getPoiList() != null && result.getPoiList().get(0) != null) ? result.getPoiList().get(0).name
                : result.getAddress();

        Log.d(TAG, "address:" + result.getAddress() + " title:" + title);
        poiName = title;
        poiCurrent.setText(title);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open place list and only leaves the screen when the list is hidden.
        if (poiListView.getVisibility() == View.VISIBLE) {
            poiListView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
