/*
 * Shows the alarm messages of the current cloud device in a list and a live GPS track of that
 * device on a map, with two radio tabs switching between them, and lets the user ask the device
 * for a photo, a short video or a live preview. Device changes flow through reloadDevice, which
 * reloads the alarm list only when the serial changes, clears the track, refreshes the title and
 * keeps exactly one GPS subscription through setSubscribed. Cloud and binding callbacks feed new
 * alarms, device status and track points into the same shared state: adapter, currentSn,
 * subscribedSn and liveTrackPoints. The host must call onCreate before onResume, pair onResume
 * with onPause, and finish with onDestroy, which removes the listeners registered in construction
 * and in onCreate. Background work such as paging and capture progress is passed to the UI through
 * a weakly referenced Handler.
 */
package com.car.control.monitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudFeedItem;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.ControlUtils;
import com.car.control.NotifyRadioButton;
import com.car.control.R;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudDevice;
import com.car.control.cloud.DeviceBindingManager;
import com.car.control.cloud.DeviceDialogs;
import com.car.control.cloud.MapTrackView;
import com.car.control.cloud.TrackView;
import com.media.tool.TrackPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorView extends BaseCloudView implements
        MapTrackView.MapListener {
    private static final String LOG_TAG = "Car_MonitorView";

    // Keys for bundle data passing.
    private static final String KEY_MSG_ID = "key_msg_id";

    /**
     * Preference key storing System.currentTimeMillis() from the last time alarms were marked
     * read; reloadDevice compares the newest alarm against it to decide whether the unread dot is
     * shown.
     */
    private static final String TAB_MONITOR_LAST_CLICKED_TIME = "tab_monitor_last_clicked_time";

    /**
     * Paging request; every sender removes pending copies first and delays it by 500 ms, so a
     * burst of scroll callbacks results in a single load.
     */
    private static final int MSG_MORE = 100;
    /**
     * Capture failure, shared by the photo and the video flows; it dismisses the progress dialog
     * and shows one error toast.
     */
    private static final int MSG_IMAGE_ERROR = 101;
    /**
     * Capture progress update: arg1 carries the percentage and obj carries the text prefix.
     */
    private static final int MSG_PROGRESS = 103;

    private TextView titleView;
    private ListView itemList;
    private RadioGroup tabGroup;
    private NotifyRadioButton messageButton;
    private TrackView trackView = null;
    /**
     * Serial that currently holds a GPS subscription; empty means none. setSubscribed is the only
     * place that changes it apart from the reset in onWebSocketStatus.
     */
    private String subscribedSn = "";
    /**
     * Serial whose alarms and track are currently loaded; reloadDevice compares against it to
     * detect a device change.
     */
    private String currentSn = "";
    private AlarmAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Track points received live for the current device since the last device change; reloadDevice
     * clears them when the serial changes.
     */
    private List<TrackPoint> liveTrackPoints = new ArrayList<TrackPoint>();
    private SharedPreferences prefs;
    /**
     * One editor kept for the view's lifetime and reused by markAlarmsRead.
     */
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout trackContainer;
    private MapTrackView mapView;

    /**
     * Construct the view in code.
     * @param context the calling context
     */
    public MonitorView(Context context) {
        // Every constructor calls initViews after super, because initViews inflates the layout
        // into this view and looks up child views, which needs the base view fully constructed.
        super(context);
        initViews();
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context the calling activity
     * @param attrs the attributes defined from the MonitorView XML view file
     */
    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Constructor with a default style.
     *
     * @param context the context
     * @param attrs the attributes defined from the MonitorView view XML view file
     * @param defStyle the default style for this type of view (an integer reference)
     */
    public MonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Holds the view only through a WeakReference so delayed messages, such as the 500 ms
     * MSG_MORE, do not keep a discarded view alive; messages that arrive after the view is
     * collected are ignored.
     */
    static class MonitorHandler extends Handler {
        private final WeakReference<MonitorView> viewRef;

        MonitorHandler(MonitorView obj) {
            this.viewRef = new WeakReference<MonitorView>(obj);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorView monitorView = viewRef.get();
            if (monitorView != null) {
                monitorView.processMessage(msg);
            }
        }
    }

    /**
     * Created in a field initializer with the no-argument Handler constructor, so it binds to the
     * looper of the thread that constructs the view.
     */
    final private Handler handler = new MonitorHandler(this);

    /**
     * Runs on the handler's thread for queued messages. The capture reply handlers also call it
     * directly through handleMessage for MSG_PROGRESS, in which case it runs on the thread that
     * delivered the reply.
     */
    void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_IMAGE_ERROR:
                // Drops any further queued error messages so several failing replies produce only
                // one toast.
                handler.removeMessages(MSG_IMAGE_ERROR);
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getContext(),
                        getContext().getResources().getString(R.string.image_capture_error),
                        Toast.LENGTH_LONG).show();
                break;
            case MSG_PROGRESS:
                String prefix = (String) msg.obj;
                int percent = msg.arg1;
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.setMessage(prefix + String.valueOf(percent) + "%...");
                break;
            case MSG_MORE: {
                Log.d(LOG_TAG, "Trigger more msg");
                if (adapter == null) {
                    break;
                }
                List<CloudMessage> alarms = adapter.getMessages();
                if (alarms == null)
                    break;
                // The time of the last loaded message is the paging cursor; -1 for an empty list
                // matches the cursor that reloadDevice uses for the first page.
                long from = alarms.size() > 0 ? alarms.get(alarms.size() - 1).time : -1;
                ArrayList<CloudMessage> msgs;
                CloudSession cm = CloudConfig.getCloudSession();
                if (cm != null) {
                    String serial = CloudConfig.getCurrentDeviceId();
                    // Without a current device id there is nothing to page, so nothing is loaded.
                    if (serial.equals(""))
                        break;
                    // Pages of 50 match the first load in reloadDevice and the 50-item threshold
                    // in the scroll listener.
                    msgs = cm.loadMessages(serial, from, 50, "alarm");
                    adapter.getMessages().addAll(msgs);
                    adapter.notifyDataSetChanged();
                }
                // If the list held nothing, selection mode is left and the menu is rebuilt, so the
                // delete menu does not stay up over an empty list.
                if (alarms.size() == 0) {
                    adapter.selectAll(false);
                    adapter.setSelectMode(false);
                    refreshOptionsMenu();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Update current device name in the title and the action bar.
     */
    void refreshTitle() {
        // Title updates are skipped while the view is not active; reloadDevice calls this again on
        // resume.
        if (!isActive())
            return;
        DeviceInfo info = null;
        CloudSession cm = CloudConfig.getCloudSession();
        if (cm != null)
            info = cm.getDefaultDevice();
        // The title uses the session's default device, while other methods use CloudConfig's
        // current device; no device gives an empty serial.
        String serial = info != null ? info.serialNum : "";
        if (serial.equals("")) {
            titleView.setText(getContext().getString(R.string.monitor_title) + "("
                    + getContext().getString(R.string.tip_pickup_nodevice_found) + ")");
            String title = getResources().getString(R.string.monitor_fragment);
            // With monitoring disabled, the action bar gets a mid-title with an up indicator;
            // otherwise it gets a plain title. This branch does not check visibility, unlike the
            // branch further down.
            if (!ControlUtils.isMonitorEnabled())
                BaseActivity.setActionBarMidtitleAndUpIndicator(MonitorView.this, title);
            else
                BaseActivity.setActionBarTitle(MonitorView.this, title);
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default preferences may store a user-chosen name under the serial as key; when it is
        // present, it replaces the serial in the title. Example: serial "ABC" with stored name
        // "Car1" and status 1 gives monitor_title + "-Car1" + the online string.
        String currentTitle = prefs.getString(serial, "");
        if (!currentTitle.equals("")) {
            serial = currentTitle;
        }
        // Status 0 maps to offline, 1 to online, and any other value to standby.
        String status = info.status == 0 ? getResources().getString(R.string.setting_cloud_offline)
                : (info.status == 1 ? getResources().getString(R.string.setting_cloud_online) :
                getResources().getString(R.string.setting_cloud_standby));
        titleView.setText(getContext().getString(R.string.monitor_title) + "-" + serial + status);
        String title = getResources().getString(R.string.monitor_fragment) + status;
        // A hidden view or an enabled monitor feature gets the plain title; a visible view with
        // monitoring disabled gets the mid-title with up indicator.
        if (getVisibility() != VISIBLE || ControlUtils.isMonitorEnabled())
            BaseActivity.setActionBarTitle(MonitorView.this, title);
        else
            BaseActivity.setActionBarMidtitleAndUpIndicator(MonitorView.this, title);
    }

    /**
     * Indicate that the host activity is being created.
     *
     * @param savedInstanceState the save instance state container which could hold a null value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map must receive onCreate before its resume and drawing calls. cloudListener is
        // registered here and removed in onDestroy, so each create is paired with one destroy.
        mapView.onCreate(savedInstanceState);
        WebSocketUtil.getInstance().addListener(cloudListener);
    }

    /**
     * Indicate that the host activity is being destroyed and that the
     * activity-specific state should be cleaned up.
     */
    @Override
    public void onDestroy() {
        // stateListener is added in initViews during construction, not in onCreate, so it
        // is removed here alongside cloudListener.
        DeviceBindingManager.getInstance().removeListener(stateListener);
        WebSocketUtil.getInstance().removeListener(cloudListener);
        mapView.onDestroy();
        Log.d(LOG_TAG, "onActivityDestroy:" + this);
    }

    /**
     * Notify the view that it has resumed and that the view should refresh any resumed
     * data which may have changed since the view was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Location updates on the map run only between onResume and onPause.
        mapView.onResume();
        mapView.setLocationEnabled(true);

        if (ControlUtils.isMonitorEnabled()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The cling shows on each resume while the preference is true or unset. The cast
            // requires the hosting context to be a CarControlActivity.
            if (prefs.getBoolean("key_monitor_cling", true)) {
                ((CarControlActivity) getContext()).showCling(R.id.monitor_cling, null, false, 0);
            }
        }

        // Picks up a device change made while paused, reloads the list if needed and subscribes to
        // GPS again.
        reloadDevice();
        // Cancels notification 100, the same id that handleAlarm cancels before opening alarm
        // details.
        NotificationManager mgr = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
            mgr.cancel(100);
    }

    /**
     * Inform the view that the activity is no longer in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        mapView.setLocationEnabled(false);
        // GPS points stop while paused. onResume subscribes again through reloadDevice.
        setSubscribed(false);
    }

    @Override
    public void onTrackLoaded(List<TrackPoint> cloudTrackPoints) {
        // Cloud track points are not used here; when live points exist, the map is refitted around
        // the newest live point.
        if (liveTrackPoints.size() > 0)
            mapView.showTrackWithFit(liveTrackPoints.get(liveTrackPoints.size() - 1), true);
    }

    @Override
    public void onLoadStart() {

    }

    /**
     * WebSocket callbacks; each one acts only for events that belong to the current device or to
     * the connection itself.
     */
    final NoOpCloudListener cloudListener = new NoOpCloudListener() {
        @Override
        public void onDeviceStatus(String serial, int flag) {
            if (serial.equals(CloudConfig.getCurrentDeviceId())) {
                refreshTitle();
            }
        }

        @Override
        public void onTrackPoint(String serial, TrackPoint point) {
            String sn = CloudConfig.getCurrentDeviceId();
            // Points from other devices are dropped. Points for the current device are stored even
            // while the view is hidden, so the list stays complete, but they are drawn only while
            // the view is visible.
            if (sn.equals(serial)) {
                liveTrackPoints.add(point);
                if (MonitorView.this.getVisibility() == VISIBLE)
                    mapView.showTrack(point, true, true);
            }
        }

        @Override
        public void onWebSocketStatus(int state) {
            // On state 2 while active, the cached serial is cleared first so setSubscribed sends a
            // fresh subscribe, even though the device has not changed.
            if (state == 2 && isActive()) {
                subscribedSn = "";
                setSubscribed(true);
            }
        }

        @Override
        public void onMessage(CloudMessage msg) {
            // Only messages of type "alarm" reach the list.
            if (msg.type.equals("alarm")) {
                handleAlarm(msg);
            }
        }
    };

    /**
     * Binding-manager alarm notifications; the UI work is posted through the handler so it runs on
     * the handler's thread rather than the caller's.
     */
    private DeviceBindingManager.DeviceListener stateListener = new DeviceBindingManager.DeviceListener() {
        @Override
        public void onAlarm() {
            super.onAlarm();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    // Refresh the menu unless the list is in selection mode
                    if ((adapter == null || !adapter.isSelectMode()) && getVisibility() == VISIBLE) {
                        refreshOptionsMenu();
                    }
                }
            });
        }
    };

    /** Show new alarm in the list. */
    private void handleAlarm(CloudMessage msg) {
        // Alarms from devices other than the current one are ignored, and so are alarms that
        // arrive before any list has been loaded.
        if (!CloudConfig.getCurrentDeviceId().equals(msg.from)) {
            return;
        }
        if (adapter == null) {
            return;
        }
        // Inserted at position 0 so the newest alarm appears at the top.
        adapter.addMessage(0, msg);
        adapter.notifyDataSetChanged();

        // The rest only matters while a capture progress dialog is up, where an incoming alarm may
        // be the result of that capture.
        if (progressDialog != null && progressDialog.isShowing()) {
            String alarmTitle = "";
            try {
                JSONObject json = new JSONObject(msg.content);
                if (json.has("alarmType")) {
                    int alarmType = json.getInt("alarmType");
                    // alarmType 0, 1, 4 and 5 map to fixed strings; any other value, or a missing
                    // key, falls back to the "text" field. Example: {"alarmType":4} gives the
                    // image_alarm string, while {"alarmType":2,"text":"x"} gives "x".
                    if (alarmType == 0)
                        alarmTitle = getResources().getString(R.string.start_alarm);
                    else if (alarmType == 1)
                        alarmTitle = getResources().getString(R.string.shake_alarm);
                    else if (alarmType == 4)
                        alarmTitle = getResources().getString(R.string.image_alarm);
                    else if (alarmType == 5)
                        alarmTitle = getResources().getString(R.string.video_alarm);
                }
                if (alarmTitle.length() == 0)
                    alarmTitle = json.optString("text");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // Only titles containing one of these fixed substrings close the dialog. In that case
            // the notification is cancelled, the new alarm's detail screen opens and alarms are
            // marked read.
            if (alarmTitle.contains("拍照") || alarmTitle.contains("录制")
                    || alarmTitle.contains("Detail")) {
                progressDialog.dismiss();
                NotificationManager mgr = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancel(100);
                Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                intent.putExtra(KEY_MSG_ID, msg.id);
                getContext().startActivity(intent);
                markAlarmsRead();
            }
        }
    }

    /**
     * Keeps at most one GPS subscription, recorded in subscribedSn; flag 1 subscribes and 0
     * unsubscribes. Example: with subscribedSn "A" and current device "B", it sends ("A",0) then
     * ("B",1) and stores "B". If "B" is already subscribed, nothing is sent. An empty current id
     * only drops the old subscription.
     */
    void setSubscribed(boolean subscribed) {
        if (subscribed) {
            String sn = CloudConfig.getCurrentDeviceId();
            if (sn.isEmpty()) {
                if (!subscribedSn.isEmpty()) {
                    WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
                    subscribedSn = "";
                }
            } else if (!sn.equals(subscribedSn)) {
                if (!subscribedSn.isEmpty())
                    WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
                subscribedSn = sn;
                WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 1);
            }
        } else {
            // Unsubscribing with nothing subscribed sends nothing, so repeated onPause calls are
            // harmless.
            if (!subscribedSn.equals("")) {
                WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
                subscribedSn = "";
            }
        }
    }

    @Override
    public String getTitle() {
        DeviceInfo item = CloudConfig.getCurrentDeviceInfo();
        String status = "";
        if (item != null) {
            status = item.status == 0 ? getResources().getString(R.string.setting_cloud_offline)
                    : (item.status == 1 ? getResources().getString(R.string.setting_cloud_online) :
                            getResources().getString(R.string.setting_cloud_standby));
        }
        String title = getContext().getString(R.string.monitor_fragment) + status;
        return title;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        if (adapter != null && adapter.isSelectMode()) {
            if (adapter != null && adapter.isSelectMode()) {
                inflater.inflate(R.menu.message_delete, menu);
                MenuItem checkable = menu.findItem(R.id.message_select);
                // The icon shows what the next tap does: when everything is selected, it offers
                // unselect.
                if (adapter.isAllSelected())
                    checkable.setIcon(R.drawable.unselect_all);
                else
                    checkable.setIcon(R.drawable.select_all);
            }
        } else {
            inflater.inflate(R.menu.monitor_menu, menu);
            // The device button gets an unread badge only when there are binding items of type 1
            // and more than one device. The badge is posted so it is added after the menu has been
            // built.
            List<CloudFeedItem> items = (List) DeviceBindingManager.getInstance().
                    getItemsByType().get(1);
            ArrayList<DeviceInfo> devices = null;
            CloudSession cm = CloudConfig.getCloudSession();
            if (cm != null)
                devices = cm.getDevices();
            if (items != null && items.size() > 0 && devices != null && devices.size() > 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceDialogs.addUnreadBadge(getContext(), R.id.monitor_device);
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.monitor_device) {
            // Opens device selection for type 1 devices; a selection reloads the list, track and
            // subscription through reloadDevice.
            DeviceDialogs.showDeviceSelectDialog(getContext(), 1, new DeviceDialogs.OnDeviceSelectedListener() {
                @Override
                public void onDeviceSelected(CloudDevice device) {
                    reloadDevice();
                }
            });
        } else if (item.getItemId() == R.id.message_delete) {
            // The adapter is non-null here because the delete and select items are only inflated
            // in selection mode, which requires an adapter.
            adapter.deleteSelected();
            /** If only few left in list, fetch more alarms */
            if (adapter.getMessages().size() <= 49) {
                handler.removeMessages(MSG_MORE);
                handler.sendEmptyMessageDelayed(MSG_MORE, 500);
            }
        } else if (item.getItemId() == R.id.message_select) {
            if (adapter.isAllSelected())
                adapter.selectAll(false);
            else
                adapter.selectAll(true);
            refreshOptionsMenu();
        } else {
            // Unknown items return false so other handlers can process them.
            return false;
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed()");
        // Back is consumed only to leave selection mode; otherwise it passes to the host.
        if (adapter != null && adapter.isSelectMode()) {
            adapter.selectAll(false);
            adapter.setSelectMode(false);
            refreshOptionsMenu();
            return true;
        }
        return false;
    }

    private void refreshOptionsMenu() {
        // Every selection-mode change goes through here so the host rebuilds the menu, and
        // onCreateOptionsMenu then chooses the menu from the adapter state.
        BaseActivity.invalidateOptionsMenu(MonitorView.this);
    }

    /**
     * Brings the view in line with CloudConfig's current device. Both serial checks here compare
     * against the previous currentSn, which is updated only after the track has been cleared. With
     * no device, the serial is empty: the track is cleared if a device was loaded before, but the
     * old adapter is kept.
     */
    private void reloadDevice() {
        CloudSession cm = CloudConfig.getCloudSession();
        DeviceInfo info = CloudConfig.getCurrentDeviceInfo();
        String serial = info == null ? "" : info.serialNum;

        if (info != null) {
            if (!currentSn.equals(serial)) {
                // A new adapter with the first 50 alarms (cursor -1) is built only when the serial
                // changes, so returning to the same device keeps the list and its selection.
                ArrayList<CloudMessage> msgs = cm.loadMessages(info.serialNum, -1, 50, "alarm");
                adapter = new AlarmAdapter(getContext(), msgs);
                itemList.setAdapter(adapter);
            }

            long clickTime = prefs.getLong(TAB_MONITOR_LAST_CLICKED_TIME, 0);
            CloudMessage lastMsg = null;
            if (adapter.getCount() > 0) {
                lastMsg = (CloudMessage) adapter.getItem(0);
            }
            // Message time is treated as seconds and scaled to milliseconds before it is compared
            // with the stored click time. Example: time 1000 gives 1,000,000, which is newer than
            // a click time of 999,000, so the dot is shown if the binding manager also holds that
            // message. The default of 0 marks any such message as new.
            if (lastMsg != null && DeviceBindingManager.getInstance().hasItem(lastMsg) 
                && lastMsg.time * 1000L > clickTime) {
                messageButton.setShowNotify(true);
            } else {
                messageButton.setShowNotify(false);
            }
        }

        View preview = findViewById(R.id.monitor_live_preview);
        // The lowest bit of flags controls the live-preview button. Example: flags 3 shows it and
        // flags 2 hides it; with no device, it is hidden.
        if (info != null && (info.flags & 1) == 1) {
            preview.setVisibility(VISIBLE);
        } else {
            preview.setVisibility(GONE);
        }
        Log.d(LOG_TAG, "device flag=" + (info == null ? -1 : info.flags));

        refreshTitle();
        // A device change discards the live points and the drawn track so points from two devices
        // never mix.
        if (!currentSn.equals(serial)) {
            liveTrackPoints.clear();
            mapView.clearTrack();

            currentSn = serial;
        }
        // Subscribes to the current device; if it is already subscribed, nothing is sent.
        setSubscribed(true);
    }

    /**
     * Returns the serial of the current device, or "" after telling the user why: a toast when no
     * device is set, an offline dialog when status is 0. Callers treat "" as a signal to stop.
     */
    private String resolveSerial(final View.OnClickListener listener, final View view) {
        DeviceInfo info = CloudConfig.getCurrentDeviceInfo();
        if (info == null) {
            Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found,
                    Toast.LENGTH_SHORT).show();
            return "";
        }
        if (info.status == 0) {
            // The offline dialog is posted through the handler rather than shown inside the click
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.device_offline_title);
                    builder.setMessage(R.string.device_offline);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    ControlUtils.styleDialog(dialog);
                }
            });
            return "";
        } else {
            return info.serialNum;
        }
    }

    /**
     * The layout must be inflated before any findViewById call. The map is created here, not in
     * onCreate, because onCreate only forwards lifecycle calls to it, and stateListener registered
     * here is removed in onDestroy.
     */
    private void initViews() {
        Log.i(LOG_TAG, "initView with obj:" + this);
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.monitor_fragment, this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefsEditor = prefs.edit();

        messageButton = (NotifyRadioButton)findViewById(R.id.monitor_message);
        titleView = (TextView) findViewById(R.id.textView2);
        itemList = (ListView) findViewById(R.id.monitor_itemlist);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                List<CloudMessage> alarms = adapter.getMessages();
                // The position is checked against the list because a click can land on a row of a
                // list that has just changed. In selection mode, a tap toggles the row; otherwise
                // it opens that alarm's details and marks alarms read.
                if (alarms != null && alarms.size() > 0 && position < alarms.size()) {
                    if (adapter.isSelectMode()) {
                        adapter.toggleSelected(position);
                        refreshOptionsMenu();
                    } else {
                        CloudMessage msg = alarms.get(position);
                        Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                        intent.putExtra(KEY_MSG_ID, msg.id);
                        getContext().startActivity(intent);
                        markAlarmsRead();
                    }
                }
            }
        });
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles selection mode and always starts from an empty selection;
                // entering the mode preselects the pressed row.
                adapter.selectAll(false);
                if (adapter.isSelectMode()) {
                    adapter.setSelectMode(false);
                } else {
                    adapter.setSelectMode(true);
                    adapter.setSelected(position, true);
                }

                refreshOptionsMenu();
                return true;
            }
        });
        itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Paging starts only when the list holds at least one full page and its last row
                // is visible. Example: 50 items with first 42 and 8 visible gives 50 >= 50, so a
                // load is queued. A list under 50 never triggers paging.
                if (totalItemCount >= 50 && firstVisibleItem + visibleItemCount >=
                        totalItemCount) {
                    handler.removeMessages(MSG_MORE);
                    handler.sendEmptyMessageDelayed(MSG_MORE, 500);
                }
            }
        });
        // The empty listener makes the wrapper clickable, so touches that reach it are consumed
        // there instead of passing through.
        findViewById(R.id.monitor_itemlist_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Photo capture. The progress dialog is shared with the video flow and created by
        // whichever runs first; its message is reset on each show. Its cancel button only
        // dismisses, and it cannot be dismissed with back.
        findViewById(R.id.monitor_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String serial = resolveSerial(this, v);
                if (serial.equals(""))
                    return;
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getContext().getString(R.string.fetching_image));
                    progressDialog.setTitle(R.string.capturing);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getContext().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    ControlUtils.styleDialog(progressDialog);
                    progressDialog.setMessage(getContext().getResources()
                            .getString(R.string.fetching_image));
                }

                // Reply handling: no JSON means an error; ret 7 shows the same offline dialog as
                // resolveSerial; a "prog" field is a progress step named by "cmd"; anything else
                // is final, and only a final "tping" counts as success.
                final long id = WebSocketUtil.getInstance().takePhoto(serial,
                    new WebSocketUtil.ReplyHandler() {
                        @Override
                        public void onReply(int ret, JSONObject jso, byte[] data) {
                            Log.d(LOG_TAG, "jso =" + jso);
                            if (null == jso) {
                                handler.sendEmptyMessage(MSG_IMAGE_ERROR);
                            } else if (jso.optInt("ret") == 7) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(R.string.device_offline_title);
                                        builder.setMessage(R.string.device_offline);
                                        builder.setPositiveButton(R.string.ok, null);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        ControlUtils.styleDialog(dialog);
                                    }
                                });
                            } else if (jso.has("prog")) {
                                String cmd = jso.optString("cmd");
                                if (cmd.equals("tping")) {
                                    // Example: {"cmd":"tping","prog":60} produces the dvr_tping
                                    // text followed by "60%...". An unknown cmd with progress is
                                    // treated as a failure.
                                    Message message = handler.obtainMessage(MSG_PROGRESS,
                                            jso.optInt("prog"), 0,
                                            getContext().getResources()
                                                    .getString(R.string.dvr_tping));
                                    handler.handleMessage(message);
                                } else if (cmd.equals("upl")) {
                                    Message message = handler.obtainMessage(MSG_PROGRESS,
                                            jso.optInt("prog"), 0,
                                            getContext().getResources()
                                                    .getString(R.string.dvr_upl_photo));
                                    handler.handleMessage(message);
                                } else if (cmd.equals("capd")) {
                                    Message message = handler.obtainMessage(MSG_PROGRESS,
                                            jso.optInt("prog"), 0,
                                            getContext().getResources()
                                                    .getString(R.string.wait_tpmsg));
                                    handler.handleMessage(message);
                                } else {
                                    handler.sendEmptyMessage(MSG_IMAGE_ERROR);
                                }
                            } else {
                                progressDialog.dismiss();
                                handler.removeMessages(MSG_IMAGE_ERROR);
                                if (jso.optString("cmd").equals("tping")) {
                                    Toast.makeText(getContext(),
                                            getContext().getResources()
                                                    .getString(R.string.image_capture_done),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    handler.sendEmptyMessage(MSG_IMAGE_ERROR);
                                }
                            }
                        }
                    }
                );
                Log.i(LOG_TAG, "id = " + id);
                // Set again on every tap. On dismissal, whether by cancel or by completion, the
                // reply handler is removed through WebSocketUtil using the returned id plus one.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        WebSocketUtil.getInstance().removeHandlerById(id + 1);
                    }
                });
            }
        });
        // Video capture follows the same flow as the photo capture, with "vring" as the recording
        // step and success command, and with the video strings.
        findViewById(R.id.monitor_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String serial = resolveSerial(this, v);
                if (serial.equals(""))
                    return;
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(R.string.capturing);
                    progressDialog.setMessage(getContext().getString(R.string.fetching_video));
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getContext().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    progressDialog.setCancelable(false);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    ControlUtils.styleDialog(progressDialog);
                    progressDialog.setMessage(getContext().getResources()
                            .getString(R.string.fetching_video));
                }

                // Same reply rules as the photo flow: no JSON is an error, ret 7 means offline,
                // "prog" means progress, and any other reply is final, where only "vring" counts
                // as success.
                final long id = WebSocketUtil.getInstance().requestRecording(serial,
                        new WebSocketUtil.ReplyHandler() {
                            @Override
                            public void onReply(int ret, JSONObject jso, byte[] data) {
                                Log.d(LOG_TAG, "jso =" + jso);
                                if (null == jso) {
                                    handler.sendEmptyMessage(MSG_IMAGE_ERROR);
                                } else if (jso.optInt("ret") == 7) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle(R.string.device_offline_title);
                                            builder.setMessage(R.string.device_offline);
                                            builder.setPositiveButton(R.string.ok, null);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                            ControlUtils.styleDialog(dialog);
                                        }
                                    });
                                } else if (jso.has("prog")) {
                                    String cmd = jso.optString("cmd");
                                    if (cmd.equals("vring")) {
                                        Message message = handler.obtainMessage(MSG_PROGRESS,
                                                jso.optInt("prog"), 0,
                                                getContext().getResources()
                                                        .getString(R.string.dvr_vring));
                                        handler.handleMessage(message);
                                    } else if (cmd.equals("upl")) {
                                        Message message = handler.obtainMessage(MSG_PROGRESS,
                                                jso.optInt("prog"), 0,
                                                getContext().getResources()
                                                        .getString(R.string.dvr_upl_video));
                                        handler.handleMessage(message);
                                    } else if (cmd.equals("capd")) {
                                        Message message = handler.obtainMessage(MSG_PROGRESS,
                                                jso.optInt("prog"), 0,
                                                getContext().getResources()
                                                        .getString(R.string.wait_vrmsg));
                                        handler.handleMessage(message);
                                    } else {
                                        handler.sendEmptyMessage(MSG_IMAGE_ERROR);
                                    }
                                } else {
                                    progressDialog.dismiss();
                                    handler.removeMessages(MSG_IMAGE_ERROR);
                                    if (jso.optString("cmd").equals("vring")) {
                                        Toast.makeText(getContext(),
                                                getContext().getResources()
                                                        .getString(R.string.video_capture_done),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        handler.sendEmptyMessage(MSG_IMAGE_ERROR);
                                    }
                                }
                            }
                        });
                Log.i(LOG_TAG, "id = " + id);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        WebSocketUtil.getInstance().removeHandlerById(id + 1);
                    }
                });
            }
        });

        findViewById(R.id.monitor_live_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String serial = resolveSerial(this, v);
                if (serial.equals(""))
                    return;
                // Opens VideoActivity on the p2p live URI with the serial as an extra. Any
                // exception from starting it is printed instead of crashing the view.
                Intent intent = new Intent(getContext(), VideoActivity.class);
                try {
                    intent.setDataAndType(Uri.parse("p2p://living"), "video/*");
                    intent.putExtra("key_living", true);
                    intent.putExtra("key_living_sn", serial);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        trackContainer = (RelativeLayout) findViewById(R.id.monitor_track_container);
        // The map is built in code and placed in its container. The container starts invisible
        // because the message list is the initial tab.
        mapView = MapTrackView.create(getContext());
        mapView.setMapListener(this);
        trackContainer.addView(mapView);
        trackContainer.setVisibility(View.INVISIBLE);
        itemList.setVisibility(VISIBLE);

        tabGroup = (RadioGroup) findViewById(R.id.monitor_radio_group);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The message tab shows the list and marks alarms read. The track tab shows the
                // map and leaves selection mode, since the delete menu makes no sense there.
                if (checkedId == R.id.monitor_message) {
                    trackContainer
                            .setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_right));
                    itemList.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_right));
                    trackContainer.setVisibility(View.INVISIBLE);
                    itemList.setVisibility(View.VISIBLE);
                    markAlarmsRead();
                } else if (checkedId == R.id.monitor_track) {
                    trackContainer
                            .setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_left));
                    itemList.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_left));
                    trackContainer.setVisibility(View.VISIBLE);
                    itemList.setVisibility(View.INVISIBLE);
                    if (adapter != null && adapter.isSelectMode()) {
                        adapter.selectAll(false);
                        adapter.setSelectMode(false);
                        refreshOptionsMenu();
                    }
                }
            }
        });

        // Registered while the view is constructed; onDestroy removes it.
        DeviceBindingManager.getInstance().addListener(stateListener);
    }

    /**
     * Records the current time as the last-read mark and clears the dot. commit writes
     * synchronously, so a following reloadDevice reads the new value.
     */
    private void markAlarmsRead() {
        long currTime = System.currentTimeMillis();
        prefsEditor.putLong(TAB_MONITOR_LAST_CLICKED_TIME, currTime);
        prefsEditor.commit();
        messageButton.setShowNotify(false);
    }
}
