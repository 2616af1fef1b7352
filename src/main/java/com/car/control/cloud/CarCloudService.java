/*
 * Keeps a websocket session with the cloud server open while the account is logged in, and
 * forwards its events. Login changes, reconnects and login requests all pass through a static
 * Handler as MSG_* messages that dispatchMessage runs on the live service. On connect,
 * WebSocketCallback sends the login; after a disconnect it schedules a reconnect in 5 s. It
 * retries failed logins according to the reply code and caches bonded devices and per-device
 * status for listeners that register later. Alarm and forum messages become notifications.
 */
package com.car.control.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.car.ad.AdManager;
import com.car.cloud.CloudSession;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.LoginReply;
import com.car.control.R;
import com.car.control.carlife.CarLifeMessageActivity;
import com.car.control.cloud.CloudConfig.AccountSettings;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.util.SystemPropertyReader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudService extends Service {
    /**
     * Server address comes from a system property, with a built-in default when the property is
     * unset.
     */
    private static final String SERVER_URL = SystemPropertyReader.get("sys.carcloud.server", "ws://carcloud.example:8000");

    private static final int MSG_WEIXIN_LOGIN = 1;
    private static final int MSG_OPEN_WEBSOCKET = 2;
    private static final int MSG_REGISTER = 3;

    /**
     * It is static and reaches the service only through a WeakReference, so a queued message does
     * not keep a destroyed service alive; messages handled while detached are dropped.
     */
    private static final ServiceHandler handler = new ServiceHandler();
    private final WebSocketCallback webSocketCallback = new WebSocketCallback();
    private final IBinder binder = new LocalBinder();

    /**
     * Mirrors the last login flag handled by MSG_WEIXIN_LOGIN; while it is false, reconnect
     * messages do nothing.
     */
    private boolean loggedIn = false;
    /**
     * Set when the server reports a duplicate login. While it is true, a disconnect schedules no
     * reconnect. It is cleared on the next successful connect or login-flag change.
     */
    private boolean duplicateLogin = false;
    private ArrayList<DeviceInfo> bondedDevices = new ArrayList<DeviceInfo>();
    /**
     * Online status per device id, cleared on disconnect and on every failed login, and replayed
     * to each newly registered listener.
     */
    private HashMap<String, Integer> deviceStatus = new HashMap<String, Integer>();

    public class LocalBinder extends Binder {
        public CarCloudService getService() {
            return CarCloudService.this;
        }
    }

    private static final class ServiceHandler extends Handler {
        private WeakReference<CarCloudService> serviceRef;

        void attach(CarCloudService service) {
            serviceRef = new WeakReference<CarCloudService>(service);
        }

        /**
         * Clears the reference only if it still points to this instance or is already gone, so
         * destroying an old instance cannot detach a newer one.
         */
        void detach(CarCloudService service) {
            if (serviceRef != null) {
                CarCloudService cs = serviceRef.get();
                if ((cs == null) || (cs == service)) {
                    serviceRef = null;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef != null) {
                CarCloudService cs = serviceRef.get();
                if (cs != null) {
                    cs.dispatchMessage(msg);
                }
            }
        }
    }

    final class WebSocketCallback extends NoOpCloudListener {
        @Override
        public void onWebSocketStatus(int status) {
            //status = 0 断开，status = 1 连接
            Log.i("CarSvc_CarCloudService", "onWebSocketStatus:status = " + status);
            // Pending register and reconnect messages are removed first, so each status change
            // leaves at most one of them queued.
            handler.removeMessages(MSG_REGISTER);
            handler.removeMessages(MSG_OPEN_WEBSOCKET);
            
            if(status == 1) {
                duplicateLogin = false;
                handler.sendEmptyMessage(MSG_REGISTER);
            } else if(status == 0) {
                deviceStatus.clear();
                if(!duplicateLogin) {
                    handler.sendEmptyMessageDelayed(MSG_OPEN_WEBSOCKET, 5000);	
                }
            }
        }

        @Override
        public void onLoginResult(LoginReply mi) {
            //mi.code == 0:登陆成功
            //mi.code == 2:无网络
            //mi.code == 17:频繁登录
            //mi.code == 1:登陆异常
            handler.removeMessages(MSG_REGISTER);
            // On success, a changed authorId is saved and the ad module refreshed, and then the
            // nickname and avatar URL are stored in the session.
            if(mi.code == 0) {
	            AccountSettings account = CloudConfig.getAccountSettings();
	            if(account.authorId != mi.authorId) {
		            account.authorId = mi.authorId;
		            Log.i("CarSvc_CarCloudService", "Save authorid:" + mi.authorId);
		            account.save();
		            //登录流水号变化 AD模块应该刷新登录流水号
		            AdManager.getInstance().refresh();	
	            }
	            
	            CloudSession cs = CloudConfig.getCloudSession();
	            if (cs != null) {
	            	cs.putMisc("login_nickname", account.nickname);
	            	cs.putMisc("login_headimgurl", account.imageUrl);
	            }
            } else {
		        if(mi.code == 2) {
		        	deviceStatus.clear();
		        	CloudSession cs = CloudConfig.getCloudSession();
		            if (cs != null) {
		            	cs.putMisc("login_nickname", "");
		            	cs.putMisc("login_headimgurl", "");
		            }
		            // Even with delay 0 the login is queued on the handler rather than sent
		            // inline.
		            handler.sendEmptyMessageDelayed(MSG_REGISTER, 0);
		        } else if(mi.code == 17) {
		        	deviceStatus.clear();
		            // A server-supplied retryDelay takes precedence; 0 falls back to 60 seconds.
		            long delayTime = (mi.retryDelay != 0) ? mi.retryDelay : 60*1000 ;
		            handler.sendEmptyMessageDelayed(MSG_REGISTER, delayTime);
		        } else if(mi.code == 1) {
		            // 连服务器异常
		        	deviceStatus.clear();
		        } else {
		        	// Any other failure code retries at once; only success and code 1 leave no
		        	// retry queued.
		        	deviceStatus.clear();
		            handler.sendEmptyMessageDelayed(MSG_REGISTER, 0);
		        }
            }
        }

        @Override
        public void onDeviceStatus(String cid, int status) {
            Log.i("CarSvc_CarCloudService", "onDeviceStatus = " + cid + ", onLine = " + status);
            // The latest status for a device id replaces the earlier one.
            deviceStatus.put(cid, status);
        }

        @Override
        public void onDeviceBondList(ArrayList<DeviceInfo> deviceList) {
            Log.i("CarSvc_CarCloudService", "onDeviceBondlist:deviceList = " + deviceList);
            // The cached list is replaced by the one the server delivered.
            bondedDevices = deviceList;
        }

        @Override
        public void onMessage(CloudMessage mi) {
            Log.i("CarSvc_CarCloudService", "onReceiveMsg: mi = " + mi);
            // Only "alarm" and "forum" types produce notifications; other types are just logged.
            if (mi.type.equals("alarm")) {
                showAlarmNotification(mi);	
            } else if (mi.type.equals("forum")) {
                showForumNotification(mi);
            }
        }
        
        @Override
        public void onDuplicateLogin() {
            Log.i("CarSvc_CarCloudService", "onLogout for duplicated Login");   
            // Marking the session logged out lets a later login flag of true start a fresh
            // connect.
            duplicateLogin = true;
            loggedIn = false;
        }
    }
    
    /**
     * Posts the change to the handler rather than acting directly, so it runs in order with
     * reconnect and login messages.
     */
    public void setWeixinLogin(boolean flag) { //与服务连接 是否登陆
        Log.i("CarSvc_CarCloudService", "setLoginWeixin = " + flag);
        Message msg = handler.obtainMessage(MSG_WEIXIN_LOGIN, Boolean.valueOf(flag));
        handler.sendMessage(msg);
    }

    public void registerListener(NoOpCloudListener listener) {
        WebSocketUtil.getInstance().addListener(listener);
        // Replays the cached bond list and each device's status so the new listener starts from
        // the current state.
        listener.onDeviceBondList(bondedDevices);
        Iterator<String> it = deviceStatus.keySet().iterator();
        for(;it.hasNext();) {
            String cid = it.next();
            listener.onDeviceStatus(cid, deviceStatus.get(cid));
        }
    }
    
    public void unregisterListener(NoOpCloudListener listener) {
        WebSocketUtil.getInstance().removeListener(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CarSvc_CarCloudService", "onCreate" + this);
        handler.attach(this);

        if (WebSocketUtil.getInstance() != null) {
            WebSocketUtil.getInstance().addListener(webSocketCallback);
        }

        // loggedIn starts false, so stored credentials trigger a connect through MSG_WEIXIN_LOGIN,
        // and missing credentials leave the service disconnected.
        boolean hasRegister = CloudConfig.getAccountSettings().hasCredentials();
        Message msg = handler.obtainMessage(MSG_WEIXIN_LOGIN, Boolean.valueOf(hasRegister));
        handler.sendMessage(msg);

        CloudSession cs = CloudConfig.getCloudSession();
        if (cs != null) {
            // Seeds the bonded list from the saved session until the server sends a new one.
            bondedDevices = cs.getDevices();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches first so queued messages no longer reach this instance, then drops the callback
        // and closes the socket.
        handler.detach(this);
        if (WebSocketUtil.getInstance() != null) {
            WebSocketUtil.getInstance().removeListener(webSocketCallback);
        }
        WebSocketUtil.getInstance().disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Converts seconds to milliseconds and formats in the default time zone; a missing time of 0
     * yields the epoch.
     */
    String formatTime(long sec) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return formatter.format(new Date(sec * 1000));
    }

    private void showAlarmNotification(CloudMessage mi) {
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        try {
            Intent intent = new Intent(this, AlarmDetailActivity.class);
            intent.putExtra("key_msg_id", mi.id);
            // Request code 0 with FLAG_UPDATE_CURRENT makes alarm notifications share one
            // PendingIntent, and its extras are replaced by the latest local row id.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // alarmType values 0, 1, 4 and 5 select a localized title. Any other value, or a
            // missing field, falls back to the message's "text" field.
            String ticker = "";
            JSONObject json = new JSONObject(mi.content);
            if (json.has("alarmType")) {
                int alarmType = json.getInt("alarmType");
                if (alarmType == 0) {// 开机图像
                    ticker = getResources().getString(R.string.start_alarm);
                } else if (alarmType == 1) {// 移动报警
                    ticker = getResources().getString(R.string.shake_alarm);
                } else if (alarmType == 4) {// 主动抓拍
                    ticker = getResources().getString(R.string.image_alarm);
                } else if (alarmType == 5) {// 录制视频
                    ticker = getResources().getString(R.string.video_alarm);
                }
            }
            if (ticker.length() == 0) {
                ticker = json.optString("text");
            }
            
            String time = formatTime(json.optLong("time"));
            Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(ticker).setContentTitle(ticker).setContentText(time).setContentIntent(pi)
                    .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
            // The fixed id 100 makes each new alarm replace the previous alarm notification.
            // Content that is not valid JSON throws earlier, and no notification is shown.
            nm.notify(100, notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showForumNotification(CloudMessage mi) {
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        Intent intent = new Intent(this, CarLifeMessageActivity.class);
        intent.putExtra("key_msg_id", mi.id);
        // Using the post id as request code gives each post its own PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, (int) mi.postId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(mi.msg).setContentTitle(mi.subject).setContentText(mi.msg).setContentIntent(pi)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
        // The post id is the notification id, so opening the post (PostDetailActivity) cancels it.
        // The long id is narrowed to int.
        nm.notify((int) mi.postId, notification);
    }

    /**
     * Sends the stored account's union id, nickname and avatar URL along with the app's version
     * name.
     */
    private void sendLogin() {
        AccountSettings account = CloudConfig.getAccountSettings();
        WebSocketUtil.getInstance().login(account.unionId, account.nickname, account.imageUrl, getAppVersion());
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
        case MSG_WEIXIN_LOGIN:
            boolean flag = ((Boolean) msg.obj).booleanValue();
            // A flag equal to the current state is ignored. A change also clears duplicateLogin,
            // so reconnects are allowed again.
            if (loggedIn == flag) {
                break;
            }
            loggedIn = flag;
            duplicateLogin = false;
            if (loggedIn) {
                WebSocketUtil.getInstance().connect(SERVER_URL);
            } else {
                WebSocketUtil.getInstance().disconnect();
            }
            break;
        case MSG_OPEN_WEBSOCKET:
            Log.i("CarSvc_CarCloudService", "MSG_OPEN_WEBSOCKET");
            // Removes any other queued reconnect, and connects only while still logged in.
            handler.removeMessages(MSG_OPEN_WEBSOCKET);
            if (loggedIn) {
                WebSocketUtil.getInstance().connect(SERVER_URL);
            }
            break;
        case MSG_REGISTER:
            // Removes queued duplicates so a single login request goes out.
            handler.removeMessages(MSG_REGISTER);
            sendLogin();
            break;
        }
    }

    /**
     * Returns an empty string when the package info can't be read.
     */
    private String getAppVersion() {
        try {
            String pkName = getPackageName();
            String versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;  
            return versionName;  
         } catch (Exception e) {
             e.printStackTrace();
         }
        return "";
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
