/*
 * Builds the cloud tab: it shows whether the user is logged in, lists the bonded devices with an
 * online count, shows notification dots, and has entries that open detail pages. bindView wires
 * those entries and starts and binds CarCloudService; the service reports back through
 * CloudCallback. Bond-list and status changes all pass through one Handler, which rebuilds
 * deviceItems from bondedDevices and onlineStatusBySerial. Detail pages are created on their first
 * click, added full-size to the root's content_page frame and tracked through the parent's
 * current-page slot, which back presses clear. The data-card entry chooses an IMEI/ICCID, queries
 * a remote service in an AsyncTask and opens one of two pages from the reply; bindView must run
 * before refreshLoginState.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.bumptech.glide.Glide;
import com.car.cloud.CloudSession;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudFeedItem;
import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.CarControlApplication;
import com.car.control.ControlUtils;
import com.car.control.IPagerView;
import com.car.control.IPagerViewParent;
import com.car.control.LoginActivity;
import com.car.control.R;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.dvr.DvrManager;
import com.car.control.monitor.MonitorView;
import com.car.control.util.BackPressHandler;
import com.car.control.wxapi.WXLoginHepler;
import com.car.entity.ResponeXLEntity;
import com.media.tool.TrackPoint;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CarCloudView extends IPagerViewParent implements WXLoginHepler.WXLoginListener, Observer {

    /**
     * Log tag built from the runtime class name, used by the Log.e traces of the data-card flow.
     */
    private final String tag = getClass().getSimpleName();
    private View contentView;
    private DeviceView deviceView = null;
    private MonitorView monitorView = null;
    private SettingView settingView = null;
    private PickUpView pickUpView = null;
    private GoodsWebView goodsWebView = null;
    private ReChangeSRCardView simCardView = null;
    private DriverScoreView driverScoreView = null;
    private TrackView trackView = null;
    private MessageView messageView = null;
    private AppointmentView appointmentView;
    private CarCloudService cloudService;
    /**
     * Rows handed to DeviceView. The bond-list handler clears and refills this same list object
     * rather than assigning a new one, so DeviceView keeps holding the list that gets rebuilt.
     */
    private List<CloudDevice> deviceItems = new ArrayList<>();
    /**
     * Latest online value (0 or 1) per serial number, as reported by onDeviceStatus. It outlives
     * list rebuilds, so a rebuilt row gets its last known status back; refreshDeviceStatus clears
     * it when the WebSocket is not connected.
     */
    private HashMap<String, Integer> onlineStatusBySerial = new HashMap<>();
    /**
     * Last bond list received from the service or the session cache. The handler replaces it
     * wholesale on MSG_DEVICE_BONDLIST_CHANGE and appends to it on MSG_DEVICE_BOND.
     */
    private ArrayList<DeviceInfo> bondedDevices = new ArrayList<>();
    private ProgressDialog progressDialog;
    private final CloudCallback cloudListener = new CloudCallback();
    private View noLoginView;
    private View loginWeixinButton;
    private View loggedInView;
    private ImageView headImageView;
    private TextView userNameView;
    private TextView loginStatusView;
    private TextView deviceCountView;
    private View logoutButton;
    /**
     * IMEI/ICCID pushed by the AdItem notifier in update(); getSelectIMEI and getSelectICCID read
     * them only while the "selectConnectDevice" preference is true. Empty means nothing has been
     * selected.
     */
    private String selectedImei = "";
    private String selectedIccid = "";
    private WXLoginHepler wxLoginHelper;
    /**
     * Handler message codes. Senders call removeMessages before sendMessage, so at most one
     * pending message of each code is queued and only the newest payload is applied.
     */
    private final static int MSG_REFRESH_LOGIN_STATUS = 1;
    private final static int MSG_DEVICE_BONDLIST_CHANGE = 5;
    private final static int MSG_DEVICE_BOND = 4;
    private ImageView monitorDotView;
    private ImageView chatDotView;

    /**
     * Runs every change to deviceItems, bondedDevices and the count label on the thread that built
     * this view, since a no-arg Handler binds to the constructing thread's looper. Callbacks from
     * the service reach the shared lists only through messages or posted runnables on this
     * handler.
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LOGIN_STATUS:
                    Log.i("CarSvc_CarCloudView", "MSG_REFRESH_LOGIN_STATUS");
                    refreshLoginState();
                    break;
                case MSG_DEVICE_BONDLIST_CHANGE:
                    // A null list still clears deviceItems but returns before refreshing
                    // DeviceView or the count label, so both keep showing their previous state.
                    bondedDevices = (ArrayList<DeviceInfo>) msg.obj;
                    deviceItems.clear();
                    if (bondedDevices == null) {
                        return;
                    }
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    int onlineNum = 0;
                    for (DeviceInfo deviceInfo : bondedDevices) {
                        CloudDevice cloudDevice = new CloudDevice(null, deviceInfo.serialNum);
                        // A device name the user saved is stored in the default preferences under
                        // the serial number. An empty string means no saved name, so CloudDevice
                        // keeps its own default.
                        String sName = sp.getString(deviceInfo.serialNum, "");
                        if (!sName.equals("")) {
                            cloudDevice.setName(sName);
                        }
                        Integer nStatus = onlineStatusBySerial.get(deviceInfo.serialNum);
                        // A serial with no reported status counts as offline. Example: bonded A, B
                        // and C with statuses {A:1, B:0} gives A online, B and C at 0, so the
                        // label shows 1 online.
                        int status = nStatus != null ? nStatus : 0;
                        if (status == 1) {
                            /* Status: 0: offline, 1: online. */
                            onlineNum += 1;
                        }
                        cloudDevice.setStatus(status);
                        deviceItems.add(cloudDevice);
                    }

                    if (deviceView != null) {
                        deviceView.refresh();
                    }
                    deviceCountView.setText(String.format(
                            getContext().getString(R.string.setting_cloud_number_online), onlineNum));
                    break;
                // Appends one newly bonded device without a status entry, so its row starts at the
                // CloudDevice default and the online-count label is left as it was.
                case MSG_DEVICE_BOND:
                    DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                    bondedDevices.add(deviceInfo);
                    SharedPreferences sBonded = PreferenceManager.getDefaultSharedPreferences(getContext());
                    CloudDevice cloudDev = new CloudDevice(null, deviceInfo.serialNum);
                    String bname = sBonded.getString(deviceInfo.serialNum, "");
                    if (!bname.equals("")) {
                        cloudDev.setName(bname);
                    }
                    deviceItems.add(cloudDev);
                    if (deviceView != null) {
                        deviceView.refresh();
                    }
                    break;
            }
        }
    };

    /**
     * Listener registered with CarCloudService once it is bound. Only the no-op methods this view
     * cares about are overridden; work on shared fields is moved onto the handler.
     */
    private final class CloudCallback extends NoOpCloudListener {
        @Override
        public void onWebSocketStatus(int newStatus) {
            Log.i("CarSvc_CarCloudView", "onWebSocketStatus:status = " + newStatus);
            refreshDeviceStatus();
        }

        @Override
        public void onDeviceBondList(ArrayList<DeviceInfo> bondedDevices) {
            Log.i("CarSvc_CarCloudView", "onDeviceBondlist,list = " + bondedDevices);
            // Drops any bond-list message not yet handled, so a burst of list updates collapses
            // into the last one.
            handler.removeMessages(MSG_DEVICE_BONDLIST_CHANGE);
            Message msg = handler.obtainMessage(MSG_DEVICE_BONDLIST_CHANGE, bondedDevices);
            handler.sendMessage(msg);
        }

        @Override
        public void onMessage(CloudMessage mi) {
            Log.i("CarSvc_CarCloudView", "onReceiveMsg: mi = " + mi);
            // Only "text" messages go to the chat page, and only once that page has been opened;
            // other types and messages arriving earlier are ignored here.
            if (mi.type.equals("text") && messageView != null) {
                messageView.showIncomingMessage(mi);
            }
        }

        @Override
        public void onDeviceStatus(final String serialNum, final int onLine) {
            Log.i("CarSvc_CarCloudView", "serialNum = " + serialNum + ", onLine = " + onLine);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Recorded before the loop so a later bond-list rebuild keeps this status. The
                    // loop then updates the matching row and recounts all rows. Example: rows
                    // A(1), B(0) and an event "B online" set B to 1, so the count is 2.
                    onlineStatusBySerial.put(serialNum, onLine);
                    int onlineNum = 0;
                    for (CloudDevice device : deviceItems) {
                        String serial = device.getSerial();
                        if (serial.equals(serialNum)) {
                            device.setStatus(onLine);
                        }
                        if (device.getStatus() == 1) {
                            onlineNum += 1;
                        }
                    }
                    if (deviceView != null) {
                        deviceView.notifyDataChanged();
                    }
                    deviceCountView.setText(String.format(
                            getContext().getString(R.string.setting_cloud_number_online), onlineNum));
                }
            });
        }

        @Override
        public void onTrackPoint(String from, TrackPoint p) {
            if (trackView != null) {
                trackView.setCurrentGPSPos(from, p);
            }
        }

        /**
         * Shown when the account logged in elsewhere. Both buttons clear the cached nickname and
         * head-image URL, log out and refresh the account views before opening LoginActivity.
         * Relogin adds auto_login=true; the logout button opens the plain login screen.
         */
        @Override
        public void onDuplicateLogin() {
            Log.i("CarSvc_CarCloudView", "onLogout for duplicated Login");
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
            aBuilder.setTitle(R.string.quit_title);
            aBuilder.setMessage(R.string.msg_cloud_duplicate_login);
            aBuilder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CloudSession session = CloudConfig.getCloudSession();
                    if (session != null) {
                        session.putMisc("login_nickname", "");
                        session.putMisc("login_headimgurl", "");
                    }
                    CloudConfig.getAccountSettings().logout();
                    refreshLoginState();

                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    intent.putExtra("auto_login", true);
                    getContext().startActivity(intent);
                }
            });

            aBuilder.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CloudSession session = CloudConfig.getCloudSession();
                    if (session != null) {
                        session.putMisc("login_nickname", "");
                        session.putMisc("login_headimgurl", "");
                    }
                    CloudConfig.getAccountSettings().logout();
                    refreshLoginState();
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(intent);
                }
            });

            Dialog dialog = aBuilder.create();
            dialog.show();
            // Styling is applied after show().
            ControlUtils.styleDialog((AlertDialog) dialog);
        }
    }

    private BackPressHandler backPressHandler;

    /**
     * Once bound, registers cloudListener, tells the service the current WeChat login state and
     * refreshes the status labels. Losing the service only drops the reference; the listener is
     * unregistered in dispatchDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cloudService = ((CarCloudService.LocalBinder) service).getService();
            if (cloudService != null) {
                cloudService.registerListener(cloudListener);
            }
            boolean isLogined = CloudConfig.getAccountSettings().isLoggedIn();
            cloudService.setWeixinLogin(isLogined);
            refreshDeviceStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudService = null;
        }
    };
    /**
     * Feed events from DeviceBindingManager. Each is posted to the handler before touching views:
     * alarms update the monitor dot, text updates the chat dot, and system events rebuild the
     * options menu so dispatchCreateOptionsMenu can re-check the system-message badge.
     */
    private DeviceBindingManager.DeviceListener eventListener = new DeviceBindingManager.DeviceListener() {
        @Override
        public void onAlarm() {
            super.onAlarm();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateMonitorDot();
                }
            });
        }

        @Override
        public void onText() {
            super.onText();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateChatDot();
                }
            });
        }

        @Override
        public void onSystem() {
            super.onSystem();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) getContext()).invalidateOptionsMenu();
                }
            });
        }
    };

    public CarCloudView(Context context) {
        super(context);
        initView();
    }

    public CarCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CarCloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflates the tab layout into this view, finds the two notification dots and registers as an
     * Observer of three notifiers. These registrations are made only here and removed in
     * onDetachedFromWindow, so after a detach this view gets no further update() calls even if it
     * is attached again.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.car_cloud_view, this);
        monitorDotView = (ImageView) contentView.findViewById(R.id.monitor_notify_red);
        chatDotView = (ImageView) contentView.findViewById(R.id.chat_notify_red);
        com.car.devicestate.PlayStateNotifier.getInstance().addObserver(this);
        com.car.devicestate.AdItem.getInstance().addObserver(this);
        com.car.devicestate.CarStateNotifier.getInstance().addObserver(this);
    }

    @Override
    public void bindView(View rootView) {
        // Called once by the parent after inflation. It finds the account views, gives each entry
        // a click handler that creates its page on first use through addCloudPage and then shows
        // it, starts and binds the service, and seeds the device list from the session cache.
        wxLoginHelper = new WXLoginHepler(getContext(), this);
        noLoginView = findViewById(R.id.no_login);
        loginWeixinButton = findViewById(R.id.login_weixi);
        // Delegates to the logout button's handler, which assumes logoutButton has been assigned
        // further down before any click can arrive.
        loginWeixinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the login page, let user select login method.
                logoutButton.performClick();
            }
        });

        loggedInView = findViewById(R.id.logined);
        headImageView = (ImageView) findViewById(R.id.head_img);
        userNameView = (TextView) findViewById(R.id.user_name);
        loginStatusView = (TextView) findViewById(R.id.login_status);
        if (ControlUtils.isMonitorEnabled()) {
            findViewById(R.id.monitor).setVisibility(View.GONE);
        }
        deviceCountView = (TextView) findViewById(R.id.device_count);
        findViewById(R.id.device).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.device_fragment);
                if (deviceView == null) {
                    deviceView = new DeviceView(getContext());
                    addCloudPage(deviceView);
                    deviceView.setDeviceItemList(deviceItems);
                }
                showPagerView(deviceView);
            }
        });

        findViewById(R.id.monitor).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.monitor_fragment);
                if (monitorView == null) {
                    monitorView = new MonitorView(getContext());
                    addCloudPage(monitorView);
                }
                showPagerView(monitorView);
            }
        });

        findViewById(R.id.track).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.track_fragment);
                if (trackView == null) {
                    trackView = new TrackView(getContext());
                    addCloudPage(trackView);
                    trackView.setClickable(false);
                }
                showPagerView(trackView);
            }
        });

        // Pick-up and appointment both need a default device; for a missing device or one with
        // flag bit 2 set they show a toast and open nothing. A missing session returns silently.
        findViewById(R.id.pickup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudSession cSession = CloudConfig.getCloudSession();
                if (cSession == null) {
                    return;
                }
                DeviceInfo device = cSession.getDefaultDevice();
                // Headless devices (flag bit 2) do not support this page.
                if (device == null
                        || (device.flags & 2) > 0) {
                    Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.pickup_fragment);
                if (pickUpView == null) {
                    pickUpView = new PickUpView(getContext());
                    addCloudPage(pickUpView);
                    pickUpView.setCarCloudView(CarCloudView.this);
                }
                showPagerView(pickUpView);
            }
        });

        findViewById(R.id.drive_score).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.driver_score_fragment);
                if (driverScoreView == null) {
                    driverScoreView = new DriverScoreView(getContext());
                    addCloudPage(driverScoreView);
                }
                showPagerView(driverScoreView);
            }
        });
        // Sets "selectConnectDevice" to false when the session has at least one device, so the
        // default device's IMEI/ICCID are used, and to true otherwise, so the observer-selected
        // values are used. Both values must be non-empty to continue.
        findViewById(R.id.datacard_manager).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDefaultDevice();
                CloudSession cs = CloudConfig.getCloudSession();
                if (cs != null && cs.getDevices() != null && cs.getDevices().size() > 0) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("selectConnectDevice", false);
                    editor.commit();
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("selectConnectDevice", true);
                    editor.commit();
                }
                if (!TextUtils.isEmpty(getSelectIMEI()) && !TextUtils.isEmpty(getSelectICCID())) {
                    BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.datacard_fragment);
                    // Both data-card pages are created here but neither is shown yet;
                    // getSimCardInfoByICCID chooses which one to show when the reply arrives. Both
                    // must exist before that reply, since its callback shows them without null
                    // checks.
                    if (goodsWebView == null) {
                        goodsWebView = new GoodsWebView(getContext());
                        addCloudPage(goodsWebView);
                    }
                    if (simCardView == null) {
                        simCardView = new ReChangeSRCardView(getContext());
                        addCloudPage(simCardView);
                    }
                    com.car.devicestate.AdItem.getInstance().notifyChanged();
                    getSimCardInfoByICCID();
                } else {
                    Toast.makeText(getContext(), R.string.no_bind_device, Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.navi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.setting_fragment);
                if (settingView == null) {
                    settingView = new SettingView(getContext());
                    addCloudPage(settingView);
                }
                showPagerView(settingView);
            }
        });

        findViewById(R.id.message).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.message_fragment);
                if (messageView == null) {
                    messageView = new MessageView(getContext());
                    addCloudPage(messageView);
                }
                showPagerView(messageView);
            }
        });

        findViewById(R.id.navi_appointment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudSession cSession = CloudConfig.getCloudSession();
                if (cSession == null) {
                    return;
                }
                DeviceInfo device = cSession.getDefaultDevice();
                if (device == null
                        || (device.flags & 2) > 0) {
                    Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaseActivity.setActionBarMidtitleAndUpIndicator(v, R.string.appointment_fragment);
                if (appointmentView == null) {
                    appointmentView = new AppointmentView(getContext());
                    addCloudPage(appointmentView);
                    appointmentView.setClickable(false);
                }
                showPagerView(appointmentView);
            }
        });

        // The logout handler clears the cached nickname and head-image URL, logs out, updates the
        // views, opens LoginActivity and broadcasts "action_finish_carcontrol".
        logoutButton = findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudSession cSession = CloudConfig.getCloudSession();
                if (cSession != null) {
                    cSession.putMisc("login_nickname", "");
                    cSession.putMisc("login_headimgurl", "");
                }
                CloudConfig.getAccountSettings().logout();
                refreshLoginState();

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getContext().sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        });

        // Must come after all the findViewById calls above, because refreshLoginState writes to
        // those views.
        refreshLoginState();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));

        // Started as well as bound, so the service is not tied only to this binding; unbindService
        // in dispatchDestroy releases just the binding.
        Intent service = new Intent(getContext(), CarCloudService.class);
        getContext().startService(service);
        getContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        DeviceBindingManager.getInstance().addListener(this.eventListener);

        // Posts the session's cached device list as if it came from the service, so the device
        // rows appear before the service reports. For a default device whose ICCID is empty, it
        // asks CloudSession to fetch the IMEI/ICCID.
        CloudSession cSession = CloudConfig.getCloudSession();
        if (cSession != null) {
            ArrayList<DeviceInfo> ldevices = cSession.getDevices();
            handler.removeMessages(MSG_DEVICE_BONDLIST_CHANGE);
            Message msg = handler.obtainMessage(MSG_DEVICE_BONDLIST_CHANGE, ldevices);
            handler.sendMessage(msg);

            if (!"http://iot.simcard.example/cardhz/cardDetails?inApp=1&card_no=%s&imei=%s".isEmpty()) {
                DeviceInfo device = cSession.getDefaultDevice();
                if (device != null && device.iccid.isEmpty()) {
                    CloudSession.fetchImeiIccid(device.serialNum);
                }
            }
        }
    }


    /**
     * Returns the session's default device, or null when there is no session or no default device.
     */
    private DeviceInfo getDefaultDevice() {
        Log.e(tag, "getDefaultDevice=1");
        CloudSession mSession = CloudConfig.getCloudSession();
        if (mSession != null) {
            return mSession.getDefaultDevice();
        }
        return null;
    }

    /**
     * With "selectConnectDevice" true this returns selectedImei, which may still be empty.
     * Otherwise it returns the default device's imei, or "" when there is no device.
     */
    private String getSelectIMEI() {
        String imei = "";
        if (isSelectConnectDevice()) {
            imei = selectedImei;
        } else {
            DeviceInfo deviceInfo = getDefaultDevice();
            if (deviceInfo != null) {
                imei = deviceInfo.imei;
            }
        }
        return imei;
    }

    /**
     * Same selection rule as getSelectIMEI, for the ICCID.
     */
    private String getSelectICCID() {
        String iccid = "";
        Log.e(tag, "getSelectICCID=1");
        if (isSelectConnectDevice()) {
            Log.e(tag, "getSelectICCID=2");
            iccid = selectedIccid;
        } else {
            DeviceInfo deviceInfo = getDefaultDevice();
            Log.e(tag, "getSelectICCID=3");
            if (deviceInfo != null) {
                Log.e(tag, "getSelectICCID=4");
                iccid = deviceInfo.iccid;
                Log.e(tag, "getSelectICCID=4  iccid=" + iccid);
            }
        }
        return iccid;
    }


    /**
     * Reads the flag from the application-wide default preferences, defaulting to false, so the
     * default device is used until a click or notifier sets it.
     */
    public boolean isSelectConnectDevice() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
        boolean selectDevice = sp.getBoolean("selectConnectDevice", false);
        return selectDevice;
    }

    /**
     * Runs only when an ICCID is selected. A background GET with 5 s connect and read timeouts
     * puts the ICCID in the deviceName parameter and joins the reply lines. A non-200 code or any
     * exception yields "". The result then chooses which data-card page to show on the UI thread.
     */
    private void getSimCardInfoByICCID() {
        Log.e(tag, "getSimCardInfoByICCID=1");
        if (!TextUtils.isEmpty(getSelectICCID())) {
            Log.e(tag, "getSimCardInfoByICCID=2");
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    int TIMEOUT_IN_MILLIONS = 5000;
                    String url_1 = "http://iov.carbox.example/anon/carbox/select_detail_by_devicename.dev?deviceName=" + params[0] + "&productKey=4g-box";
                    Log.e(tag, url_1);

                    URL urlObj = null;
                    HttpURLConnection conn = null;
                    BufferedReader reader = null;
                    InputStreamReader isr = null;
                    StringBuffer resBuffer = null;
                    InputStream inputStream = null;
                    String result = "";
                    try {
                        urlObj = new URL(url_1);
                        conn = (HttpURLConnection) urlObj.openConnection();
                        conn.setConnectTimeout(TIMEOUT_IN_MILLIONS);
                        conn.setReadTimeout(TIMEOUT_IN_MILLIONS);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        int code = conn.getResponseCode();
                        Log.e(tag, "code=" + code);
                        if (code != 200) {
                            return result;
                        }
                        inputStream = conn.getInputStream();
                        isr = new InputStreamReader(inputStream, "utf-8");
                        reader = new BufferedReader(isr);
                        String tempLine = null;
                        resBuffer = new StringBuffer();
                        // readLine strips line breaks, so a reply spread over several lines is
                        // concatenated without separators before JSON parsing.
                        while ((tempLine = reader.readLine()) != null) {
                            resBuffer.append(tempLine);
                        }
                        result = resBuffer.toString();
                        Log.e(tag, result);
                    } catch (Exception e) {
                        if (e != null && e.getMessage() != null) {
                            Log.e(tag, e.getMessage());
                        }
                    } finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                            if (isr != null) {
                                isr.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (Exception e) {
                            // Failures while closing are ignored.
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Empty means a non-200 reply, no body or a network failure (failed1 toast). A
                    // body that parses to null or throws gives the failed2 toast.
                    if (!TextUtils.isEmpty(s)) {
                        Log.e(tag, "1=" + s);
                        TypeReference<ResponeXLEntity<HashMap<String, String>>> type = new TypeReference<ResponeXLEntity<HashMap<String, String>>>() {
                        };
                        try {
                            Log.e(tag, "e=1");
                            ResponeXLEntity<HashMap<String, String>> rs = JSON.parseObject(s, type);
                            Log.e(tag, "e=2");
                            if (rs != null) {
                                if (rs.getData() != null) {
                                    // When the data map has both keys, boxImei is non-empty and
                                    // equals boxIccid ignoring case, the goods web page is shown
                                    // and reloaded. Every other map, including a null map, opens
                                    // the recharge page. Each path first calls onBackPressed to
                                    // close whatever page is open.
                                    if (rs.getData().containsKey("boxImei")
                                            && rs.getData().containsKey("boxIccid")
                                            && !TextUtils.isEmpty(rs.getData().get("boxImei"))
                                            && !TextUtils.isEmpty(rs.getData().get("boxImei"))
                                            && rs.getData().get("boxImei").equalsIgnoreCase(rs.getData().get("boxIccid"))) {
                                        Log.e(tag, "e=6");
                                        onBackPressed();
                                        BaseActivity.setActionBarMidtitleAndUpIndicator(findViewById(R.id.datacard_manager), R.string.datacard_fragment);
                                        showPagerView(goodsWebView);
                                        goodsWebView.reload();
                                    } else {
                                        Log.e(tag, "e=7");
                                        onBackPressed();
                                        BaseActivity.setActionBarMidtitleAndUpIndicator(findViewById(R.id.datacard_manager), R.string.datacard_fragment);
                                        showPagerView(simCardView);
                                        simCardView.refresh();
                                    }
                                } else {
                                    Log.e(tag, "e=8");
                                    onBackPressed();
                                    BaseActivity.setActionBarMidtitleAndUpIndicator(findViewById(R.id.datacard_manager), R.string.datacard_fragment);
                                    showPagerView(simCardView);
                                    simCardView.refresh();
                                }
                            } else {
                                Log.e(tag, "e=5");
                                Toast.makeText(getContext(), R.string.get_sim_card_failed2, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(tag, "e=3");
                            Toast.makeText(getContext(), R.string.get_sim_card_failed2, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e(tag, "e=4");
                        Toast.makeText(getContext(), R.string.get_sim_card_failed1, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(getSelectICCID());
        }
    }

    /**
     * Marks the page as current in the parent so back presses and menu dispatch go to it, makes it
     * visible and rebuilds the options menu. It does not hide a page shown earlier.
     */
    private void showPagerView(IPagerView pagerView) {
        super.setCurPagerView(pagerView);
        pagerView.setVisibility(View.VISIBLE);
        BaseActivity.invalidateOptionsMenu(this);
    }

    /* A cloud fragment is considered as "detail page" of this fragment. */
    private void addCloudPage(BaseCloudView pagerView) {
        // Pages start hidden with an opaque white background. setClickable(true) makes the page
        // consume touches, so taps do not fall through to the tab underneath in the same frame.
        pagerView.setBackgroundResource(R.color.white);
        pagerView.setClickable(true);
        pagerView.setVisibility(View.GONE);

        // The page is added to the root view's content_page frame, which must exist in the
        // activity layout, then registered with the parent and created with no saved state.
        FrameLayout contentPage = (FrameLayout) getRootView().findViewById(R.id.content_page);
        contentPage.addView(pagerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        super.addPagerView(pagerView);
        pagerView.onCreate((Bundle) null);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_cloud);
    }

    /**
     * An open detail page may build its own menu first; only when it does not does the tab inflate
     * car_cloud. The badge is posted so it is applied after this method returns, and only when the
     * feed list for key 4 is non-empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean dispatchCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        boolean handled = super.dispatchCreateOptionsMenu(inflater, menu);
        if (handled) {
            return true;
        }

        inflater.inflate(R.menu.car_cloud, menu);
        List<CloudFeedItem> systemMessages = DeviceBindingManager.getInstance()
                .getItemsByType().get(4);
        if (systemMessages != null && systemMessages.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceDialogs.addUnreadBadge(CarCloudView.this.getContext(), R.id.car_cloud_notification);
                }
            });
        }
        return true;
    }

    /**
     * Order: the open page first, then Up (handled as a back press), then the notification item,
     * which opens SystemMessageActivity; anything else returns false.
     */
    @Override
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        boolean handled = super.dispatchOptionsItemSelected(item);
        if (handled) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.car_cloud_notification) {
            Intent intent = new Intent(getContext(), SystemMessageActivity.class);
            getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Each time the tab becomes active it refreshes the account views, shows the intro cling while
     * "key_cloud_cling" is true (the default), dismisses the progress dialog and refreshes both
     * data-card pages if they exist.
     */
    @Override
    public void activate() {
        Log.i("CarSvc_CarCloudView", "onActivate()");
        super.activate();
        refreshLoginState();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean showCling = sp.getBoolean("key_cloud_cling", true);
        if (showCling) {
            CarControlActivity activity = (CarControlActivity) getContext();
            activity.showCling(R.id.cloud_cling, null, false, 0);
        }
        progressDialog.dismiss();

        if (goodsWebView != null) {
            goodsWebView.reload();
        }

        if (simCardView != null) {
            simCardView.refresh();
        }
    }

    /**
     * Pauses the goods web page and resets the recharge page; activate reloads and refreshes them.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        Log.i("CarSvc_CarCloudView", "onActivityPause()");
        if (goodsWebView != null) {
            goodsWebView.pause();
        }

        if (simCardView != null) {
            simCardView.reset();
        }
    }

    /**
     * Unregisters the listener while cloudService is still held, then unbinds and detaches from
     * DeviceBindingManager. Observer removal is done separately in onDetachedFromWindow.
     */
    @Override
    public void dispatchDestroy() {
        if (cloudService != null) {
            cloudService.unregisterListener(cloudListener);
        }
        getContext().unbindService(serviceConnection);
        DeviceBindingManager.getInstance().removeListener(eventListener);
        super.dispatchDestroy();
    }

    /**
     * The open page gets the first chance at the back press; if it declines, it is hidden, the
     * current-page slot is cleared and the title reset, and true is returned. With no page open it
     * returns false so the activity handles back.
     */
    @Override
    public boolean onBackPressed() {
        Log.i("CarSvc_CarCloudView", "onBackPressed");
        refreshLoginState();
        if (backPressHandler != null) {
            backPressHandler.onBackPressed();
        }
        IPagerView pagerView = super.getCurPagerView();
        if (pagerView != null) {
            if (pagerView.onBackPressed()) {
                return true;
            }
            pagerView.setVisibility(View.INVISIBLE);
            super.setCurPagerView(null);
            super.setActionBarTitle(R.string.tab_cloud);
            return true;
        }
        return false;
    }

    /**
     * Only request code 1 with RESULT_OK (-1) is handled. The result string is a scanned code: a
     * value not starting with "http" is passed to DeviceView unchanged, and an http value is
     * parsed as described below.
     */
    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == -1) {
            Bundle bundle = data.getExtras();
            Log.i("CarSvc_CarCloudView", bundle.getString("result"));
            String scanResult = bundle.getString("result");
            // Example query parts: "?sn=AB12&online=0" shows the offline dialog;
            // "?sn=AB12&online=1" passes "AB12", cut between "?sn=" and the first "&"; "?sn=AB12"
            // passes everything after "?sn="; no "?sn=" shows a toast. Scans are dropped if
            // DeviceView has not been opened.
            if (scanResult.startsWith("http")) {
                if (scanResult.indexOf("online=") != -1
                        && scanResult.substring(scanResult.indexOf("online=")
                        + "online=".length()).equals("0")) {
                    Log.w("CarSvc_CarCloudView", "please check your device network !!!");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.device_offline_title);
                    builder.setMessage(R.string.device_offline);
                    builder.setPositiveButton(R.string.ok, null);
                    Dialog dialog = builder.create();
                    dialog.show();
                    ControlUtils.styleDialog((AlertDialog) dialog);
                } else if (scanResult.indexOf("?sn=") != -1
                        && scanResult.indexOf("&online") != -1) {
                    String sn = scanResult.substring(
                            scanResult.indexOf("?sn=") + "?sn=".length(),
                            scanResult.indexOf("&"));
                    if (deviceView != null) {
                        deviceView.setScanResult(sn);
                    }
                } else if (scanResult.indexOf("?sn=") != -1 && scanResult.indexOf("&online") == -1) {
                    String sn = scanResult.substring(scanResult.indexOf("?sn=")
                            + "?sn=".length());
                    if (deviceView != null) {
                        deviceView.setScanResult(sn);
                    }
                } else {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.setting_bond_device_nodevice),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (deviceView != null) {
                    deviceView.setScanResult(scanResult);
                }
            }
        }
    }

    /**
     * Syncs the account views, the cached headless flag and the data-card entry with the current
     * login state. It touches views found in bindView(), so it must not run before that.
     */
    private void refreshLoginState() {
        // Logged in: the service is told, the account views are shown with the nickname and an
        // online/offline label from the WebSocket state, and the head image is reset before
        // loading the remote one. Logged out: the service is told, the chat page's unionid is
        // cleared and the guest view is shown.
        CloudConfig.AccountSettings uSvr = CloudConfig.getAccountSettings();
        boolean isLogined = uSvr.isLoggedIn();
        if (isLogined) {
            if (cloudService != null) {
                cloudService.setWeixinLogin(true);
            }
            noLoginView.setVisibility(View.GONE);
            loggedInView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            // WebSocket status 2 means connected.
            if (WebSocketUtil.getConnState() == 2) {

                userNameView.setText(uSvr.nickname);
                loginStatusView.setText(getContext().getString(R.string.login_online));
            } else {
                userNameView.setText(uSvr.nickname);
                loginStatusView.setText(getContext().getString(R.string.login_offline));
            }

            headImageView.setImageResource(R.drawable.head_img);
            if (messageView != null) {
                messageView.setUnionid(uSvr.unionId);
            }
            // https image URLs load through Picasso and others through Glide, both sized 200x200
            // with head_img as placeholder and error image.
            if (uSvr.imageUrl.startsWith("https:")) {
                Picasso.with(getContext()).load(uSvr.imageUrl)
                        .resize(200, 200)
                        .error(R.drawable.head_img)
                        .placeholder(R.drawable.head_img).into(headImageView);
            } else {
                Glide.with(getContext())
                        .load(uSvr.imageUrl)
                        .placeholder(R.drawable.head_img)
                        .error(R.drawable.head_img)
                        .override(200, 200)
                        .into(headImageView);
            }
        } else {
            if (cloudService != null) {
                cloudService.setWeixinLogin(false);
            }
            if (messageView != null) {
                messageView.setUnionid("");
            }
            noLoginView.setVisibility(View.VISIBLE);
            loggedInView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        }

        // True when the account has cloud access or the map in use is Google's; in either case the
        // data-card entry is hidden below.
        boolean isLogin = CloudConfig.getAccountSettings().hasCloudAccess()
                || MapTrackView.isGoogleMap(getContext());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean isHeadlessDevice = false;
        DeviceInfo device = null;
        CloudSession cSession = CloudConfig.getCloudSession();
        if (cSession != null) {
            device = cSession.getDefaultDevice();
        }
        // The headless bit (flag 2) of the default device is cached in "last_is_headless", so the
        // same value is used when no device is available. Example: a device with flags 3 stores
        // true.
        if (device != null) {
            isHeadlessDevice = (device.flags & 2) > 0;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("last_is_headless", isHeadlessDevice);
            editor.commit();
        } else {
            isHeadlessDevice = sharedPreferences.getBoolean("last_is_headless", false);
        }

        // Only the first time a headless device is seen, "newtab" is stored in the "newsetting"
        // preferences and the camera preview, if one exists, is told to show its new tab; later
        // calls find the key and skip this.
        if (isHeadlessDevice) {
            SharedPreferences perf = getContext().getSharedPreferences("newsetting", Context.MODE_PRIVATE);
            if (!perf.contains("newtab")) {
                perf.edit().putBoolean("newtab", true).commit();
                CameraPreviewView preview = DvrManager.getPreviewView();
                if (preview != null) {
                    preview.setShowNewTab(true);
                }
            }
        }

        findViewById(R.id.pickup).setVisibility(View.GONE);
        findViewById(R.id.navi_appointment).setVisibility(View.GONE);
        boolean isOurSimCard = sharedPreferences.getBoolean("last_is_our_sim_card",
                !"http://iot.simcard.example/cardhz/cardDetails?inApp=1&card_no=%s&imei=%s".isEmpty());
        // The data-card entry is visible only when the cached SIM flag is true, the device has no
        // cloud-access flag and the map is not Google's.
        findViewById(R.id.datacard_manager).setVisibility(isOurSimCard && !isLogin ? View.VISIBLE : View.GONE);
        final SharedPreferences prefs = sharedPreferences;
        // The serials are joined with commas, and the last character is cut off to drop the
        // trailing comma: "A1," then "A1,B2," becomes "A1,B2". An empty device list returns early.
        // A reply with ret 0 shows the data-card entry and caches true; any other ret hides it and
        // caches false; unparsable JSON changes neither.
        if (!isLogin && cSession != null && !"".isEmpty()) {
            String devId = "";
            ArrayList<DeviceInfo> deviceList = cSession.getDevices();
            if (deviceList == null || deviceList.size() == 0) {
                return;
            }
            for (DeviceInfo d : deviceList) {
                devId += d.serialNum + ",";
            }
            devId = devId.substring(0, devId.length() - 1);
            Log.i("CarSvc_CarCloudView", "url = " + devId);
            com.car.control.util.CommandSender.getInstance().httpGet(devId, new com.car.control.util.CommandSender.HttpCallback() {
                @Override
                public void onHttpResponse(final String result) {
                    Log.i("CarSvc_CarCloudView", "result = " + result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int ret = -1;
                                JSONObject json = new JSONObject(result);
                                ret = json.optInt("ret", -1);
                                if (ret == 0) {
                                    findViewById(R.id.datacard_manager).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.datacard_manager).setVisibility(View.GONE);
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("last_is_our_sim_card", ret == 0);
                                editor.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Posted so it can be called from service callbacks. When connected, only the labels change.
     * Otherwise every cached online status is dropped and the current bondedDevices are re-posted,
     * so every row is rebuilt as offline and the count label shows 0.
     */
    private void refreshDeviceStatus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String userName = CloudConfig.getAccountSettings().nickname;
                if (WebSocketUtil.getConnState() == 2) {

                    userNameView.setText(userName);
                    loginStatusView.setText(getContext().getString(R.string.login_online));
                } else {
                    userNameView.setText(userName);
                    loginStatusView.setText(getContext().getString(R.string.login_offline));
                    onlineStatusBySerial.clear();
                    handler.removeMessages(MSG_DEVICE_BONDLIST_CHANGE);
                    Message msg = handler.obtainMessage(MSG_DEVICE_BONDLIST_CHANGE,
                            bondedDevices);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Reacts to the three notifiers registered in initView. A PlayStateNotifier event counts only
     * while both data-card pages exist and one is active; it switches to the default device and
     * re-queries. AdItem copies its selected ICCID/IMEI into the fields. CarStateNotifier switches
     * to the selected device and queries when an ICCID was selected.
     */
    @Override
    public void update(Observable observable, Object obj) {
        Log.e(tag, "update=1");
        if (observable instanceof com.car.devicestate.PlayStateNotifier) {
            if (null == goodsWebView || null == simCardView) {
                return;
            }
            if (!goodsWebView.isActive() && !simCardView.isActive()) {
                return;
            }
            Log.e(tag, "update=2");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("selectConnectDevice", false);
            editor.commit();

            DeviceInfo deviceInfo = getDefaultDevice();
            if (deviceInfo != null) {
                Log.e(tag, "update=3");
                BaseActivity.setActionBarMidtitleAndUpIndicator(findViewById(R.id.datacard_manager), R.string.datacard_fragment);
                getSimCardInfoByICCID();
            } else {
                Toast.makeText(getContext(), R.string.no_bind_device, Toast.LENGTH_LONG).show();
            }
        } else if (observable instanceof com.car.devicestate.AdItem) {
            selectedIccid = com.car.devicestate.AdItem.getInstance().getIccid();
            selectedImei = com.car.devicestate.AdItem.getInstance().getImei();
        } else if (observable instanceof com.car.devicestate.CarStateNotifier) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("selectConnectDevice", true);
            editor.commit();
            Log.e(tag, "update=4  SelectCrtOberable");
            if (!TextUtils.isEmpty(selectedIccid)) {
                getSimCardInfoByICCID();
            } else {
                Toast.makeText(getContext(), R.string.no_bind_device1, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        com.car.devicestate.PlayStateNotifier.getInstance().deleteObserver(this);
        com.car.devicestate.AdItem.getInstance().deleteObserver(this);
        com.car.devicestate.CarStateNotifier.getInstance().deleteObserver(this);
    }

    /**
     * The dot is visible while the feed list under key 1 has items and hidden when it is empty or
     * absent; updateChatDot does the same with key 2.
     */
    @SuppressWarnings("unchecked")
    private void updateMonitorDot() {
        List<CloudFeedItem> notifyItems = DeviceBindingManager.getInstance()
                .getItemsByType().get(1);
        if (notifyItems != null && notifyItems.size() > 0) {
            monitorDotView.setVisibility(View.VISIBLE);
        } else {
            monitorDotView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateChatDot() {
        List<CloudFeedItem> notifyItems = DeviceBindingManager.getInstance()
                .getItemsByType().get(2);
        if (notifyItems != null && notifyItems.size() > 0) {
            chatDotView.setVisibility(View.VISIBLE);
        } else {
            chatDotView.setVisibility(View.GONE);
        }
    }


    /**
     * Goes through the handler so the refresh runs on the view's thread; removing a pending
     * message first collapses repeated successes into one refresh.
     */
    @Override
    public void onWXLoginSuccess() {
        handler.removeMessages(MSG_REFRESH_LOGIN_STATUS);
        handler.sendEmptyMessage(MSG_REFRESH_LOGIN_STATUS);
    }

    /**
     * Closes any open page without honouring its back-press result, then runs the data-card
     * entry's click handler, including the preference switch and the remote query.
     */
    public void showDatacardManager() {
        IPagerView pagerView = super.getCurPagerView();
        if (pagerView != null) {
            pagerView.onBackPressed();
            pagerView.setVisibility(View.INVISIBLE);
            super.setCurPagerView(null);
        }
        findViewById(R.id.datacard_manager).performClick();
    }
}
