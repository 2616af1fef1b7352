/*
 * Lets the user publish one or more shared image files through UploadManager, with a caption and a
 * place name, and optionally share the result to WeChat. handleIntent turns the incoming file URIs
 * into BrowserEntry items in photoFiles, and addPhotoFile reads each file's EXIF GPS tags and
 * starts a reverse-geocode whose reply fills the place list. Two panels take turns on screen: a
 * grid with the caption box, and a full-screen viewer in which showPhoto and loadThumbnail place
 * the current, previous and next images. The viewer shows a micro thumbnail until DecodeTask on
 * decodeThread caches a screen-sized bitmap and the handler swaps it in. The send button leads to
 * submitPost, which builds an UploadManager task; onUpdate then drives the progress dialog, saves
 * a preference flag, shares and closes the screen.
 */
package com.car.control.share;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.car.common.BitmapLoader;
import com.car.common.util.Cancelable;
import com.car.common.util.FileTypes;
import com.car.common.util.Task;
import com.car.common.util.TaskThread;
import com.car.control.BaseActivity;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.browser.BitmapUtil;
import com.car.control.browser.BrowserEntry;
import com.car.control.browser.FileGridView;
import com.car.control.browser.ImageViewTouchBase;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.TieredCache;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for three sources at once: geocode replies, BitmapLoader thumbnail
 * completions and UploadManager progress, all of which update the same photo list, viewer and
 * progress dialog.
 */
public class SendPhotoActivity extends BaseActivity implements OnGetGeoCoderResultListener,
        BitmapLoader.ThumbnailListener, UploadManager.UploadListener {

    private static final String TAG = "Car_SendPhotoActivity";

    /**
     * Photos to post, in display order; the grid adapter and the viewer both index into this list,
     * so each change is followed by notifyDataSetChanged or showPhoto.
     */
    private List<BrowserEntry> photoFiles = new ArrayList<BrowserEntry>();

    private ProgressDialog progressDialog;
    private TextView countText;
    private EditText captionEdit;
    /**
     * Maps each pending upload item to the file it came from, so onUpdate can weight an item's
     * percentage by that file's size; an item is removed once it reaches 100.
     */
    private Map<UploadManager.UploadItem, BrowserEntry> uploadItems = new HashMap<UploadManager.UploadItem, BrowserEntry>();
    /**
     * Sum of the sizes of all files in the current post, reset in submitPost; the progress
     * percentage is computed against it.
     */
    private long totalSize = 0;
    /**
     * Bytes of files already fully uploaded; onUpdate adds a file's size when that file reports
     * 100.
     */
    private long uploadedSize = 0;
    private PhotoAdapter photoAdapter;

    private TaskThread decodeThread = null;
    /**
     * Full decoded bitmaps keyed by file path, written by DecodeTask on the decode thread and read
     * by loadThumbnail on the main thread, so both sides lock on this object. Evicted bitmaps are
     * recycled by BitmapRecycler.
     */
    private TieredCache<String, Bitmap> bitmapCache = new TieredCache<String, Bitmap>(5);
    private FileGridView gridView;
    private ImageViewTouchBase imageView;
    /**
     * Pixel budget passed to the decoder; onCreate replaces it with the screen area, e.g. 1080 x
     * 1920 gives 2,073,600.
     */
    private int maxPixels = 800 * 480;
    private GestureDetector gestureDetector;
    /**
     * Index into photoFiles of the image shown in the viewer; showPhoto and the swipe and delete
     * handlers keep it in range.
     */
    private int currentIndex = 0;

    private int screenWidth;
    private int screenHeight;

    /**
     * Set by submitPost and kept after a failed upload so the send button can restart it; the
     * dialog's Cancel button clears it, so the next send builds a new task.
     */
    private UploadManager uploadTask = null;
    /**
     * True from the moment submitPost's runnable starts the upload until it fails, finishes or is
     * cancelled; while true, the send button only re-shows the progress dialog.
     */
    private boolean uploading = false;

    private View imageContainer;
    private View sendContainer;

    private CheckBox wechatCheckBox;
    private TextView wechatText;

    /**
     * Place name sent as the post's location; empty until a geocode reply or a pick from the list
     * sets it.
     */
    private String poiName = "";
    private TextView currentPoiText;
    private GeoCoder geoCoder;
    private ListView poiListView;
    private PoiAdapter poiAdapter;
    /**
     * Holds whatever list the latest reverse-geocode reply returned.
     */
    private List<PoiInfo> poiList;
    /**
     * 微信SDK接口
     */
    public IWXAPI wxApi;

    @TargetApi(18)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator exists only from API 18, hence the version check and the
            // TargetApi annotation.
            if (Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            // The centred custom title view is shown alongside the back label set as the regular
            // title.
            TextView customTitle = new TextView(this);
            customTitle.setText(R.string.send_video_title);
            customTitle.setTextColor(Color.WHITE);
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(customTitle,lp);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        // Not cancelable by back or an outside touch, so an upload can be stopped only through the
        // Cancel button below.
        progressDialog.setCancelable(false);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing when no upload task exists; otherwise cancels it and drops it, so
                // the next send starts a fresh submitPost.
                if (uploadTask != null) {
                    uploadTask.cancel();
                    uploadTask = null;
                    uploading = false;
                    dialog.dismiss();
                }
            }
        });

        imageContainer = findViewById(R.id.send_photo_image_container);
        sendContainer = findViewById(R.id.send_photo_container);
        gridView = (FileGridView) findViewById(R.id.send_photo_gridview);
        photoAdapter = new PhotoAdapter(this, photoFiles);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new PhotoItemClickListener());
        // Registers for BitmapLoader thumbnail completions; onDestroy removes the registration.
        BitmapLoader.getInstance().addListener((BitmapLoader.ThumbnailListener) this);
        countText = (TextView) findViewById(R.id.send_photo_text_num);
        captionEdit = (EditText) findViewById(R.id.send_photo_edittext);
        captionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from 120, e.g. five typed characters display 115 followed by the
                // hint text.
                int maxLength = 120;
                // The hint shows only while the box is empty.
                if ("".equals(s.toString())) {
                    captionEdit.setHint(R.string.hint_send_video);
                } else {
                    captionEdit.setHint("");
                }
                countText.setText(maxLength - s.length() + getString(R.string.msg_input_character_hint));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.send_photo_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A press during an upload only brings the progress dialog back rather than
                // starting a second upload.
                if (uploading) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        ControlUtils.styleDialog(progressDialog);
                    }
                    return;
                }

                // A caption that is blank after trimming is rejected, and the box is cleared of
                // its whitespace.
                if (captionEdit.getText().toString().trim().equals("")) {
                    captionEdit.setText("");
                    Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_input_say_something),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // An upload task left over from a failed attempt is restarted as it is;
                    // otherwise a new post is built.
                    if (uploadTask != null) {
                        progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                            ControlUtils.styleDialog(progressDialog);
                        }
                        uploadTask.startUpload(SendPhotoActivity.this);
                    } else {
                        submitPost();
                    }
                }
            }
        });
        gestureDetector = new GestureDetector(this, new DoubleTapListener());
        imageView = (ImageViewTouchBase) findViewById(R.id.send_photo_image_view);
        imageView.setOnBitmapMoveListener(mImageMove);
        // Feeds touches to the double-tap detector but returns false, so the image view still
        // receives the event for its own drag and swipe handling.
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        imageView.initialize();

        wechatCheckBox = (CheckBox) findViewById(R.id.check_pengyouquan);
        wechatText = (TextView) findViewById(R.id.check_text_pengyouquan);
        wechatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Black versus grey text shows whether the post will also be shared to WeChat.
                if (isChecked) {
                    wechatText.setTextColor(Color.BLACK);
                } else {
                    wechatText.setTextColor(Color.GRAY);
                }
            }
        });

        bitmapCache.setRemovalListener(new BitmapRecycler());

        // Single background thread for DecodeTask; onDestroy quits it.
        decodeThread = new TaskThread("CacheDecode");
        decodeThread.start();

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Decoded bitmaps are capped at the screen's pixel count.
        maxPixels = screenWidth * screenHeight;
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        // The geocoder must exist before this call because addPhotoFile sends reverse-geocode
        // requests through it; photoAdapter and imageView are set up above for the same reason,
        // since handleIntent calls showPhoto and notifyDataSetChanged.
        handleIntent(getIntent());
        wxApi = WXAPIFactory.createWXAPI(this, null, true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        currentPoiText = (TextView) findViewById(R.id.send_photo_poi_current);
        poiListView = (ListView) findViewById(R.id.share_photo_poi_list);
        poiList = new ArrayList<PoiInfo>();
        poiAdapter = new PoiAdapter(poiList, this);
        poiListView.setAdapter(poiAdapter);

        // Tapping the current place slides the place list in; onBackPressed or a pick hides it
        // again.
        findViewById(R.id.send_photo_poi_wrapper).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                poiListView.startAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this,
                        R.anim.root_cloudview_enter));
                poiListView.setVisibility(View.VISIBLE);
            }
        });

        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen place becomes both the post's location and the highlighted row.
                PoiInfo info = (PoiInfo) poiAdapter.getItem(position);
                poiAdapter.setSelectedName(info.name);
                poiName = info.name;
                currentPoiText.setText(info.name);
                poiListView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from BitmapLoader and stops the decode thread.
        BitmapLoader.getInstance().removeListener(this);
        decodeThread.quit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        // The grid panel and the viewer panel use different menus; each panel switch calls
        // invalidateOptionsMenu, so this runs again.
        if (sendContainer.getVisibility() == View.VISIBLE) {
            getMenuInflater().inflate(R.menu.send_photo, menu);
        } else {
            getMenuInflater().inflate(R.menu.send_photo_detail, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.send_photo_delete) {
            // At least one photo must remain, so deleting the only photo is refused with a toast.
            if (photoFiles.size() == 1) {
                Log.i(TAG, "mFileList.size() == 1");
                Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_input_photo_limit),
                        Toast.LENGTH_SHORT).show();
            } else {
                // After removing a photo, the viewer steps back one image, clamped at 0: deleting
                // index 2 of three shows the new index 1, while deleting index 0 shows what was
                // index 1, now index 0.
                photoFiles.remove(currentIndex);
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
                showPhoto(currentIndex);
                photoAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * A new share into the running activity replaces the photo list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back closes the place list first, then leaves the viewer for the grid, and finishes the
        // activity only from the grid.
        if (poiListView.getVisibility() == View.VISIBLE) {
            poiListView.setVisibility(View.GONE);
        } else if (sendContainer.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            imageContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_exit_right));
            sendContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_enter_right));
            imageContainer.setVisibility(View.GONE);
            sendContainer.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }
    }

    /**
     * Cache removal hook that frees an evicted bitmap's pixel memory; any error during recycling
     * is ignored.
     */
    class BitmapRecycler implements TieredCache.RemovalListener {

        @Override
        public void onRemoved(Object value) {
            try {
                if ((value != null) && (value instanceof Bitmap)) {
                    ((Bitmap) value).recycle();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Called by BitmapLoader when a thumbnail is cached; only micro thumbnails are used. When the
     * viewer is visible, the first of the current, previous or next photo whose folder matches has
     * its image reloaded, and the grid is refreshed in every case.
     */
    @Override
    public void onThumbnailCacheDone(String folder, String id, int type, Bitmap bitmap) {

        if (type != MediaStore.Video.Thumbnails.MICRO_KIND) {
            return;
        }
        if (imageContainer.getVisibility() == View.VISIBLE) {
            int totalSize = 0;
            if (photoFiles != null) {
                totalSize = photoFiles.size();
            }

            if (currentIndex >= 0 && currentIndex < totalSize && photoFiles.get(currentIndex).getFolder().equals(folder)) {
                imageView.setImageBitmapResetBase(loadThumbnail(this, photoFiles.get(currentIndex), handler), true);
            } else if (currentIndex > 0 && currentIndex - 1 < totalSize && photoFiles.get(currentIndex - 1).getFolder().equals(folder)) {
                imageView.setPrevImageBitmap(loadThumbnail(this, photoFiles.get(currentIndex - 1), handler));
            } else if (currentIndex + 1 < totalSize && currentIndex + 1 >= 0 && photoFiles.get(currentIndex + 1).getFolder().equals(folder)) {
                imageView.setNextImageBitmap(loadThumbnail(this, photoFiles.get(currentIndex + 1), handler));
            }
            imageView.invalidate();
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    /**
     * Handles the reply to a request sent by addPhotoFile. A failed or missing reply leaves the
     * place unchanged. Otherwise the reply's POI list is shown with a city entry (province as its
     * address) inserted at the top. The name of the first entry of result.getPoiList(), or the
     * plain address when there is no POI list, becomes the current place and poiName.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.d(TAG, "Can not get the detail of this address from exif");
            return;
        }
        // Each reply replaces the list, so with several geotagged photos the last reply to arrive
        // wins.
        poiList = result.getPoiList();

        ReverseGeoCodeResult.AddressComponent addressDetail = result.getAddressDetail();
        if (addressDetail != null) {
            PoiInfo info = new PoiInfo();
            info.name = addressDetail.city;
            info.address = addressDetail.province;
            if (poiList != null) {
                poiList.add(0, info);
            }
        }

        if (poiList != null) {
            poiAdapter.setPois(poiList);
            poiAdapter.setSelectedName(result.getPoiList().get(0).name);
        }
        String title = "";
        if (result.getPoiList() == null || result.getPoiList().get(0) == null) {
            title = result.getAddress();
        } else {
            title = result.getPoiList().get(0).name;
        }
        Log.d(TAG, "address:" + result.getAddress() + " title:" + title);
        poiName = title;
        currentPoiText.setText(title);
    }

    /**
     * A double tap toggles between scale 1 and a 2x zoom, animated over 500 ms.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i(TAG, "mImageView.getScale() = " + imageView.getScale());
            if (imageView.getScale() == 1) {
                imageView.zoomIn(2.0f, 500);
            } else {
                imageView.zoomOut(1.0f, 500);
            }
            return super.onDoubleTap(e);
        }
    }

    /**
     * Called when the viewer is dragged past an edge; moves one photo unless the viewer is already
     * at the first or last.
     */
    private ImageViewTouchBase.OnBitmapMoveListener mImageMove = new ImageViewTouchBase.OnBitmapMoveListener() {

        @Override
        public void onMoveToPrevious(ImageViewTouchBase view) {
            if (currentIndex > 0) {
                currentIndex--;
                showPhoto(currentIndex);
            }
        }

        @Override
        public void onMoveToNext(ImageViewTouchBase view) {
            if (currentIndex + 1 < photoFiles.size()) {
                currentIndex++;
                showPhoto(currentIndex);
            }
        }
    };

    /**
     * Tapping a grid cell slides the grid out and the viewer in, showing that photo.
     */
    private class PhotoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sendContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this,
                    R.anim.fragment_exit_left));
            imageContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this,
                    R.anim.fragment_enter_left));
            imageContainer.setVisibility(View.VISIBLE);
            sendContainer.setVisibility(View.GONE);
            showPhoto(position);
            invalidateOptionsMenu();
        }
    }

    /**
     * Progress callback from UploadManager. A percentage of -1 is handled as failure whatever the
     * status: the dialog closes, a toast shows, and uploading is cleared while uploadTask is kept
     * for a retry. Status 0 shows the connecting message, 1 reports per-file transfer progress,
     * and 2 reports publishing, where 100 ends the post.
     */
    @Override
    public void onUpdate(final UploadManager.UploadItem item, int status, int percentage, final int id) {
        Log.i(TAG, "status = " + status);
        Log.i(TAG, "value = " + percentage);
        if (percentage == -1) {
            // The dismiss and the toast are posted to the handler, which was created on the main
            // thread, so they run there.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_upload_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });

            uploading = false;
            return;
        }

        if (status == 0) {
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
            
        } else if (status == 1) {
            // The overall percent weights the item's own percentage by its file size: with
            // 3,000,000 bytes in total, 1,000,000 already done and a 2,000,000-byte file at 50,
            // current is 2,000,000 and the dialog shows 66%.
            BrowserEntry entry = uploadItems.get(item);
            if (entry != null) {
                float current = uploadedSize + entry.size * percentage / 100.0f;
                float percent = current * 100 / totalSize;
                // At 100 the file's bytes move into uploadedSize and the item is dropped, so any
                // later update for that item finds no entry and is ignored.
                if (percentage == 100) {
                    uploadedSize += entry.size;
                    uploadItems.remove(item);
                }
                progressDialog.setMessage((int) percent + "%  " + getString(R.string.msg_upload_processing));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    ControlUtils.styleDialog(progressDialog);
                }
            }
        } else if (status == 2) {
            progressDialog.setMessage(getString(R.string.msg_publish_processing));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                ControlUtils.styleDialog(progressDialog);
            }
            // On completion this clears the upload state, records the post flag, optionally queues
            // the WeChat share and closes the screen.
            if (percentage == 100) {
                uploading = false;
                progressDialog.dismiss();
                savePostFlag(true);
                String msg = getString(R.string.msg_publish_success);
                if (wechatCheckBox.isChecked()) {
                    msg = getString(R.string.msg_publish_success_wechat);
                    // The share is posted, so it runs after the finish() below; it uses the first
                    // photo's micro thumbnail and the caption prefixed with the account nickname.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            CloudConfig.AccountSettings settings = CloudConfig.getAccountSettings();
                            if (photoFiles != null && photoFiles.size() > 0) {
                                String content = settings.nickname + ": "
                                        + captionEdit.getText().toString().trim();
                                String path = photoFiles.get(0).getFolder();
                                String fileName = photoFiles.get(0).getFilePath();
                                Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(path, fileName,
                                        MediaStore.Images.Thumbnails.MICRO_KIND);
                                shareToWechat(id, content, bitmap);
                            }

                        }
                    });
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Builds the share page link from the published post id and titles it with a fixed string
     * followed by the description.
     */
    private void shareToWechat(int id, String description, Bitmap thumbnail) {
        String url = "http://photos.example/share.html?postid=" + id;
        String title = getString(R.string.post_share_user_title) + description;
        WXManager manager = WXManager.getInstance();
        manager.shareWebPage(true, url, title, description, thumbnail);
    }

    /**
     * Stores the flag under key_car_file_post in the default preferences; commit writes
     * synchronously.
     */
    private void savePostFlag(boolean flag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("key_car_file_post", flag);
        editor.commit();
    }

    /**
     * Loads photos from a share intent. Both send actions clear the previous list, finish when no
     * stream extra is present, and show the first photo. ACTION_SEND_MULTIPLE stops adding once
     * nine photos are in the list and shows a toast, even when exactly nine were offered. Any
     * other action is only logged, and the list is left as it is.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SEND)) {
            photoFiles.clear();
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, "uri = " + uri);
            if (uri == null) {
                Log.e(TAG, "can not get uri");
                finish();
                return;
            }
            addPhotoFile(uri);
            // addPhotoFile may add nothing (a non-file URI, a missing file or a non-image type),
            // hence the size check.
            if (photoFiles.size() > 0) {
                showPhoto(0);
            }
            photoAdapter.notifyDataSetChanged();
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            photoFiles.clear();
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list == null) {
                Log.e(TAG, "can not get uris");
                finish();
                return;
            }
            for (Uri uri : list) {
                addPhotoFile(uri);
                // The count is checked after each add, and skipped URIs do not count toward it.
                if (photoFiles.size() == 9) {
                    Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_input_photo_limit_count9),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            if (photoFiles.size() > 0) {
                showPhoto(0);
            }
            photoAdapter.notifyDataSetChanged();
        } else {
            Log.e(TAG, "wrong action, finish");
        }
    }

    /**
     * Only file-scheme URIs are handled; others are ignored. The file becomes a BrowserEntry only
     * if it exists and FileTypes gives type 1, which is also the type DecodeTask decodes. The EXIF
     * block runs regardless, and each geotagged file sends its own reverse-geocode request; any
     * parse or I/O error is printed and ignored.
     */
    private void addPhotoFile(Uri uri) {
        if (uri.getScheme().compareTo("file") == 0) {
            String fileName = uri.getPath();
            Log.i(TAG, "fileName = " + fileName);

            File file = new File(fileName);
            if (file.exists()) {
                BrowserEntry fi = new BrowserEntry(file.getName(), false);
                fi.sizeText = formatSize(file.getPath());
                fi.size = file.length();
                fi.lastModified = file.lastModified();
                fi.isDirectory = false;
                // The folder keeps a trailing slash.
                fi.folder = file.getParent() + "/";
                fi.type = FileTypes.getType(file.getName());
                Log.i(TAG, "fi = " + fi.toString());

                if (fi.type == 1) {
                    photoFiles.add(fi);
                }
            }

            try {
                ExifInterface exifInterface = new ExifInterface(fileName);
                String latString = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String lngString = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String gpsType = exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
                Log.d(TAG, "latitude:" + latString + " longitude:" + lngString + " coordType:" + gpsType);
                if (latString == null || lngString == null) {
                    return;
                }
                // EXIF keeps degrees, minutes and seconds as rationals: "d/1,m/1,s/10000"
                double latCount = Double.parseDouble(latString.substring(0, latString.indexOf("/")))
                        * 3600 * 10000
                        + Double.parseDouble(latString.substring(latString.indexOf(",") + 1,
                                latString.indexOf("/", latString.indexOf(","))))
                        * 60 * 10000
                        + Double.parseDouble(latString.substring(latString.lastIndexOf(",") + 1,
                                latString.lastIndexOf("/")));
                // Minutes are read from the first comma up to the next slash. Seconds
                // are read from the last comma up to the last slash. "31/1,12/1,345678/10000"
                // gives 31*36e6 + 12*6e5 + 345678 = 1,123,545,678, and dividing by 10000 and then
                // by 3600 gives 31.209602 degrees.
                double lngCount = Double.parseDouble(lngString.substring(0, lngString.indexOf("/")))
                        * 3600 * 10000
                        + Double.parseDouble(lngString.substring(lngString.indexOf(",") + 1,
                                lngString.indexOf("/", lngString.indexOf(","))))
                        * 60 * 10000
                        + Double.parseDouble(lngString.substring(lngString.lastIndexOf(",") + 1,
                                lngString.lastIndexOf("/")));
                double latitude = latCount / 10000 / 3600;
                double longitude = lngCount / 10000 / 3600;

                LatLng point = new LatLng(latitude, longitude);
                // Coordinates whose processing method is GPS are converted into the map SDK's
                // coordinate system before geocoding; other coordinates are used unchanged.
                if ("GPS".equals(gpsType)) {
                    CoordinateConverter converter = new CoordinateConverter();
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(point);
                    point = converter.convert();
                }
                ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
                reverseGeoCodeOption.location(point);
                geoCoder.reverseGeoCode(reverseGeoCodeOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives a readable size in binary units with one decimal, truncated rather than rounded. 1536
     * bytes gives 1.5, so "1.5KB", and padding with "000" leaves a digit after the dot, so 5 MiB
     * gives "5.0MB". Sizes under 1024 print as whole bytes, and a path that is not a regular file
     * gives the empty string.
     */
    private String formatSize(String filePath) {
        File file = new File(filePath);
        String formatedSize = "";
        if (file != null && file.isFile()) {
            long size = file.length();
            float sizeF;
            int dot;
            if (size >= (1L << 30)) {
                sizeF = size / ((float) (1L << 30));
                dot = String.valueOf(sizeF).indexOf(".");
                formatedSize = ((sizeF + "000").subSequence(0, dot + 2)).toString() + "GB";
            } else if (size >= (1L << 20)) {
                sizeF = size / ((float) (1L << 20));
                dot = String.valueOf(sizeF).indexOf(".");
                formatedSize = ((sizeF + "000").subSequence(0, dot + 2)).toString() + "MB";
            } else if (size >= (1L << 10)) {
                sizeF = size / ((float) (1L << 10));
                dot = String.valueOf(sizeF).indexOf(".");
                formatedSize = ((sizeF + "000").subSequence(0, dot + 2)).toString() + "KB";
            } else if (size < (1L << 10)) {
                formatedSize = String.valueOf(size) + "B";
            }
        }
        return formatedSize;
    }

    /**
     * Sets the current, previous and next images in the viewer, and clears a neighbour to null at
     * either end. An out-of-range index is ignored without changing currentIndex. Each image may
     * be a thumbnail until its decode finishes and the handler reloads it.
     */
    private void showPhoto(int index) {
        Log.i(TAG, "setImageBitmap: index = " + index);
        if (index < 0 || index >= photoFiles.size()) {
            Log.w(TAG, "setImageBitmap indxe out of arrayindex");
            return;
        }
        currentIndex = index;
        int count = photoFiles.size();
        imageView.setImageBitmapResetBase(loadThumbnail(this, photoFiles.get(currentIndex), handler), true);
        if (currentIndex - 1 >= 0) {
            imageView.setPrevImageBitmap(loadThumbnail(this, photoFiles.get(currentIndex - 1), handler));
        } else {
            imageView.setPrevImageBitmap(null);
        }
        if (currentIndex + 1 < count) {
            imageView.setNextImageBitmap(loadThumbnail(this, photoFiles.get(currentIndex + 1), handler));
        } else {
            imageView.setNextImageBitmap(null);
        }

        imageView.invalidate();
    }

    /**
     * Background decode of one photo into a cache bitmap. Two tasks are duplicates when they share
     * a key, the file path, so loadThumbnail queues a file only when no task for it is already
     * pending.
     */
    private class DecodeTask implements Task, Cancelable {

        public String path;
        public String key;
        public Context context;
        public BrowserEntry photoFile;
        public Handler handler;
        public boolean cancelled = false;

        public DecodeTask(Context context, BrowserEntry photoFile, Handler handler) {
            this.photoFile = photoFile;
            this.handler = handler;
            this.context = context;
            this.path = photoFile.getFilePath();
            this.key = photoFile.getFilePath();
        }

        @Override
        public boolean isDuplicate(Cancelable cancelable) {
            if (!(cancelable instanceof DecodeTask)) {
                return false;
            }
            DecodeTask task = (DecodeTask) cancelable;
            return key.equals(task.key);
        }

        /**
         * Sends 1002 before and 1003 after; the handler acts only on 1003. A failed decode or a
         * file that is not type 1 caches the default bitmap, so loadThumbnail then finds an entry
         * and stops re-queueing that file.
         */
        @Override
        public void execute() {
            sendResult(1002);

            Bitmap bitmap = null;
            if (photoFile.type == 1) {
                bitmap = BitmapUtil.makeBitmap(-1, maxPixels, path);
            }

            if (bitmap == null) {
                bitmap = BitmapUtil.defaultBitmap;
            }
            synchronized (bitmapCache) {
                bitmapCache.put(key, bitmap);
            }

            sendResult(1003);
        }

        /**
         * The message carries the key so the handler can tell which of the three viewer slots to
         * refresh.
         */
        private void sendResult(int what) {
            if (handler != null) {
                Message m = new Message();
                m.what = what;
                m.obj = key;
                handler.sendMessage(m);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

    }

    /**
     * Returns the full bitmap from the cache when present. Otherwise it queues a DecodeTask unless
     * one for the same file is pending, and returns BitmapLoader's micro thumbnail for type-1
     * files or null for others. Holding the cache lock also covers the duplicate check.
     */
    private Bitmap loadThumbnail(Context context, BrowserEntry photoFile, Handler handler) {
        synchronized (bitmapCache) {
            Bitmap bitmap = bitmapCache.get(photoFile.getFilePath());
            int type = photoFile.type;
            if (bitmap == null) {
                DecodeTask task = new DecodeTask(context, photoFile, handler);
                if ((decodeThread != null) && (!decodeThread.hasDuplicate(task))) {
                    decodeThread.addTask((Cancelable) task);
                }
                if (type == 1) {
                    String path = photoFile.getFolder();
                    String file = photoFile.getFilePath();
                    return BitmapLoader.getInstance().loadBitmap(path, file,
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                } else
                    return null;
            } else {
                return bitmap;
            }
        }
    }

    /**
     * Created with the activity on the main thread, so its messages run there. On 1003 it reloads
     * the slot whose photo path matches the key, checking the current, previous and then next
     * photo; a decode for a photo no longer next to currentIndex only causes a redraw.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 1003: {
                    String key = (String) inputMessage.obj;
                    int totalSize = 0;
                    if (photoFiles != null) {
                        totalSize = photoFiles.size();
                    }
                    Log.i(TAG, "path : " + key);
                    if (currentIndex >= 0 && currentIndex < totalSize
                            && photoFiles.get(currentIndex).getFilePath().equals(key)) {
                        imageView.setImageBitmapResetBase(loadThumbnail(SendPhotoActivity.this, photoFiles.get(currentIndex), handler),
                                true);
                    } else if (currentIndex > 0 && currentIndex - 1 < totalSize
                            && photoFiles.get(currentIndex - 1).getFilePath().equals(key)) {
                        imageView.setPrevImageBitmap(loadThumbnail(SendPhotoActivity.this, photoFiles.get(currentIndex - 1), handler));
                    } else if (currentIndex + 1 < totalSize && currentIndex + 1 >= 0
                            && photoFiles.get(currentIndex + 1).getFilePath().equals(key)) {
                        imageView.setNextImageBitmap(loadThumbnail(SendPhotoActivity.this, photoFiles.get(currentIndex + 1), handler));
                    }
                    imageView.invalidate();
                }
                    break;
            }
        }
    };

    /**
     * Requires an authorised account; otherwise it shows a toast and uploads nothing. The upload
     * is built in a posted runnable that sets uploading, shows the dialog, resets the progress
     * totals, and makes one item per photo, each with order 1 and mapped back to its entry for
     * size weighting.
     */
    private void submitPost() {
        CloudConfig.AccountSettings settings = CloudConfig.getAccountSettings();
        if (!settings.isAuthorized()) {
            Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_operation_need_login),
                    Toast.LENGTH_SHORT).show();
            uploading = false;
            return;
        }

        final String uid = settings.unionId;
        handler.post(new Runnable() {

            @Override
            public void run() {
                uploading = true;
                progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    ControlUtils.styleDialog(progressDialog);
                }

                UploadManager.UploadTask task = new UploadManager.UploadTask();
                task.forumId = 1;
                task.uid = uid;
                task.subject = captionEdit.getText().toString().trim();
                task.location = poiName;
                uploadItems.clear();
                totalSize = 0;
                uploadedSize = 0;
                for (BrowserEntry entry : photoFiles) {
                    UploadManager.UploadItem item = new UploadManager.UploadItem();
                    item.path = entry.getFilePath();
                    item.order = 1;
                    task.items.add(item);
                    uploadItems.put(item, entry);
                    totalSize += entry.size;
                }
                uploadTask = new UploadManager(task);
                uploadTask.startUpload(SendPhotoActivity.this);
            }
        });
    }
}
