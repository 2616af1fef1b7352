/*
 * Runs a test screen for a connected dash camera. It shows live preview, G-sensor, ACC, CPU,
 * mobile signal, Wi-Fi and GPS satellite state, and lets the tester start self-tests on the
 * device. A Handler loop on the main thread polls the device every second and reacts to a new
 * connection, a disconnect or a change of serial number. Device replies arrive through the
 * CloudListener2 callbacks, which post their UI updates to that Handler. GPS sentences from the
 * phone's NMEA listener or from the device feed the NmeaParser singleton, whose listener redraws
 * the satellite chart. Lifecycle methods pair each wake-lock and parser registration with its
 * release.
 */
package com.car.control.remotetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GpsStatus.NmeaListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.car.control.BaseActivity;
import com.car.control.CarControlApplication;
import com.car.control.CloudConnection;
import com.car.control.CloudConnection.CloudListener2;
import com.car.control.R;
import com.car.control.browser.BrowserEntry;
import com.car.control.cloud.CloudConfig;
import com.car.control.dvr.AboutFragment;
import com.car.control.dvr.CameraView;
import com.car.control.dvr.DvrManager;
import com.car.control.dvr.UserInfo;
import com.car.control.util.CommandSender;
import com.car.control.util.NetworkListener.ServerInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for the views it registers and as the cloud listener for device
 * replies; callbacks this screen has no use for are left with empty bodies.
 */
public class RemoteTestActivity extends BaseActivity implements 
		OnClickListener, CloudListener2 {

	private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
	
	private CameraView cameraView;
	private Switch gpsSwitch;
	private TextView recordTimeView;
	private TextView signalText;
	private TextView softwareVersion;
	
	private TextView gsensorView;
	private TextView accView;
	private Button resetButton;
	private Button simLockButton;
	/**
	 * Read from the RunInBG preferences file in onCreate; when true, onStop keeps the CPU wake
	 * lock and the NMEA parser running.
	 */
	private boolean runInBackground = false;
	/**
	 * Saved under AllowSimLock; once true, the SIM lock button sends the self-test directly
	 * instead of asking for the password.
	 */
	private boolean allowSimLock = false;
	
	private SatelSignalChartView satelliteChart= null;
	private NmeaForwarder nmeaListener = null;
	private LocationManager locationManager = null;
	private String gpsStatusText = "";
	private WakeLockHolder wakeLocks = null;
	private Toast infoToast = null;
	private Toast warningToast = null;
	/**
	 * Becomes true only after ACC was shown OFF and then ON in this session, so green marks a seen
	 * transition; onResume and a disconnect reset it.
	 */
	private boolean accOn = false;
	private SatelliteInfoManager satelliteTracker =	null;
	private NmeaParser nmeaParser = null;
	private NmeaParser.ParserListener parserListener = null; 
	
	
	private boolean gpsAvailable = false;
	private long lastUpdate = 0;
	/**
	 * Server seen on the previous refresh tick; compared with the current one to detect a fresh
	 * connection or a different device.
	 */
	private ServerInfo serverInfo;
	/**
	 * Last Wi-Fi RSSI in dBm, refreshed by getWifiSummary; starts at -100 so it counts as weak
	 * until a reading arrives.
	 */
	private int rssi = -100;
	WifiManager wifiManager;
	private List<SatelliteInfo> satellites = new ArrayList<SatelliteInfo>();

	/**
	 * These three values feed the barcode dialog; an empty string means unknown, and that row of
	 * the dialog stays blank.
	 */
	private String imei = "";
	private String deviceId = "";
	private String iccid = "";
	
	/**
	 * Message code of the one-second refresh loop.
	 */
	private final int refreshWhat = 100;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case refreshWhat:
    				// Dropping any queued tick before scheduling the next keeps a single loop
    				// running even when onResume and this re-post both schedule one.
    				removeMessages(refreshWhat);
    				sendEmptyMessageDelayed(refreshWhat, 1000);
    				try {
    					// Requests CPU info, mobile status and the bond list; replies come back
    					// later through callbacks such as onCpuInfo and onMobileStatus.
    					JSONObject jsonCmd = new JSONObject();
    					jsonCmd.put("f", "get");
    					JSONArray what = new JSONArray();
    					what.put("cpuinfo");
    					what.put("mobile");
    					what.put("bondlist");
    					jsonCmd.put("what", what);
						CommandSender.getInstance().send(jsonCmd.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
    				String version = DvrManager.getInstance().getSoftwareVersion();
    				showVersion(version);
    				
    				ServerInfo currentServerInfo = DvrManager.getCurrentServer();
    				if(currentServerInfo != null){//device connected
    					// First tick after connecting: restart preview, request the G-sensor test,
    					// refresh the user count and register for cloud events; removing first
    					// stops the listener from being added twice.
    					if(serverInfo == null){
        					cameraView.restartPreview();
        					sendSelfTest("gsensor");
        					updateResetButton();
        					CloudConnection.getInstance().removeListener(RemoteTestActivity.this);
        					CloudConnection.getInstance().addListener(RemoteTestActivity.this);
    					}else if(!serverInfo.serialNo.equals(currentServerInfo.serialNo)){
        					cameraView.restartPreview();
        					sendSelfTest("gsensor");
        					updateResetButton();
    					}
    					
    					serverInfo = currentServerInfo;
    					
    					// Green means Wi-Fi RSSI of -50 dBm or stronger, e.g. -45 is green and -60
    					// is red; showVersion refreshed rssi above only if a version was known.
    					if(rssi >= -50){
    						softwareVersion.setBackgroundColor(Color.GREEN);
    					}else{
    						softwareVersion.setBackgroundColor(Color.RED);
    					}
    				}else{
    					// Disconnected: stop preview and reset every indicator to grey so readings
    					// from the last device are not left on screen.
    					cameraView.stopPreview();
    					gsensorView.setBackgroundColor(Color.GRAY);
    					gsensorView.setText("重力感应");
    					accView.setBackgroundColor(Color.GRAY);
    					accView.setText("ACC");
    					accOn = false;
    					recordTimeView.setText(R.string.no_connect);
    					serverInfo = null;
    					softwareVersion.setBackgroundColor(Color.GRAY);
    				}
    				break;
    		}
    	}
    };
    
	/**
	 * Shows the device version with the phone's Wi-Fi SSID and RSSI on a second line; nothing
	 * happens when no version is known, and rssi then stays unrefreshed.
	 */
	private void showVersion(String s){
		if(softwareVersion!=null && s != null){
			StringBuilder builder = new StringBuilder();
			builder.append(s);
			builder.append("\n");
			builder.append(getWifiSummary());
			softwareVersion.setText(builder.toString());
		}
	}
	
	/**
	 * Called from the parser listener with a snapshot; null clears the tracker. Counts satellites
	 * by PRN: at most 32 go into the first count, 201 and above into the second, others are
	 * skipped; e.g. PRNs 5, 12, 65 and 203 give counts 2 and 1.
	 */
	public void updateSatelliteStatus(SatelliteData d) {

		Log.v("RemoteTestActivity", "Enter setSatelliteStatus function");

		if (d == null) {
			satelliteTracker.clear();
		}else{
			satelliteTracker.update(d);
		}
		Log.v("RemoteTestActivity",satelliteTracker.toString());

		gpsAvailable = satelliteTracker.isFixAvailable(-1);
		if (gpsAvailable == false)
			gpsStatusText = getString(R.string.gps_status_unavailable);
		else
			gpsStatusText = getString(R.string.gps_status_available);
		
		
		Log.d("RemoteTestActivity","SatelliteStatus: "+gpsStatusText);
	

		satellites = satelliteTracker.getSatellites();
		int signalNumber = 0,noSignalNumber=0;
		for (int index = 0; index < satellites.size(); index++) {
			if (satellites.get(index).prn <= 32)
				signalNumber++;
			else if(satellites.get(index).prn >= 201)
				noSignalNumber++;
		}
		satelliteChart.setSatelliteInfoManager(satelliteTracker);
		satelliteChart.setSatCount(signalNumber,noSignalNumber, gpsAvailable);
	}
	
	/**
	 * The time label restarts a stopped preview or else switches preview; the four info views open
	 * the barcode dialog; the SIM button asks for the password until it has been accepted once;
	 * the mic test needs an open cloud connection and first raises the device volume to 100;
	 * tapping the chart reveals the hidden GPS switch.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.record_time:
				if(cameraView.isPreviewStopped()){
					cameraView.restartPreview();
				}else{
					cameraView.switchPreview();
				}
				break;
			case R.id.reset:
				cameraView.restartPreview();
				break;
			case R.id.signal_strength:
			case R.id.signal_title:
			case R.id.cpu_info:
			case R.id.acc:
				showBarcodeDialog();
				break;
			case R.id.sim_lock:
				if(allowSimLock){
					sendSelfTest("sim_lock");
				}else{
					showSimLockDialog();
				}
				break;
			case R.id.test_mic:
				if(CloudConnection.getInstance() != null && CloudConnection.getInstance().isConnected()){
					Toast.makeText(this, "录音5秒后自动播放", Toast.LENGTH_LONG).show();
					setVolume(100);
					sendSelfTest("mic");
				}else{
					Toast.makeText(this, "请先在局域网连接设备再开始测试", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.signal_view:
				Log.d("RemoteTestActivity","set mGpsSwitch visible");
				gpsSwitch.setVisibility(View.VISIBLE);
				break;
		}
		
	}
	
    /**
     * Binds views, takes both wake locks, registers the NMEA listener with the LocationManager and
     * the parser listener with NmeaParser, and makes the connected device the cloud session's
     * default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	Log.v("RemoteTestActivity", "Enter onCreate  function of Main Activity");
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_remote_test);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);    	
        // Restores the SIM lock permission saved by the password dialog.
        allowSimLock = prefs.getBoolean("AllowSimLock", false);
        
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
    	satelliteChart = (SatelSignalChartView) findViewById(R.id.signal_view);
    	satelliteChart.setOnClickListener(this);
    	cameraView = (CameraView)this.findViewById(R.id.camera_view);
    	gsensorView = (TextView)findViewById(R.id.gsensor);
    	accView = (TextView)findViewById(R.id.acc);
    	softwareVersion = (TextView)findViewById(R.id.software_version);
		gsensorView.setBackgroundColor(Color.GRAY);
		accView.setBackgroundColor(Color.GRAY);
		softwareVersion.setBackgroundColor(Color.GRAY);
		recordTimeView = (TextView)this.findViewById(R.id.record_time);
		recordTimeView.setOnClickListener(this);
		recordTimeView.setClickable(true);
		findViewById(R.id.test_mic).setOnClickListener(this);
		

        resetButton = (Button)findViewById(R.id.reset);
        resetButton.setOnClickListener(this);
        
        simLockButton = (Button)findViewById(R.id.sim_lock);
        simLockButton.setOnClickListener(this);
        

        gpsSwitch = (Switch)findViewById(R.id.gps_switch);
        // Sends gps_enable to the device; onGpsStatus also calls setChecked, which re-enters this
        // listener whenever the reported state differs from the switch and sends that state back.
        gpsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				setGpsEnabled(isChecked);
			}});
    
        // Initialize our locks
        wakeLocks = new WakeLockHolder();

        wakeLocks.acquireScreenWakeLock(this);
        wakeLocks.acquireCpuWakeLock(this);

        // Get an instance of the listener we'll use to route NMEA sentences
        nmeaListener = new NmeaForwarder();
        
		// Get an instance of the LocationManager
		try {
			// If the phone denies location access, a toast is shown and the screen keeps running
			// without phone NMEA data.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				gpsStatusText = getString(R.string.gps_status_unknown);
				locationManager.addNmeaListener(nmeaListener);
			} else
				Log.w("RemoteTestActivity", "new mLocationManager failed");
		} catch (final SecurityException ex) {
			Toast.makeText(this, "security exception", Toast.LENGTH_LONG)
					.show();
			Log.w("RemoteTestActivity", "Exception: " + ex.getMessage());
		} catch (final IllegalArgumentException ex) {
			Log.w("RemoteTestActivity", "Exception: " + ex.getMessage());
		}

		// Load the run-in-background preference
		final SharedPreferences getPrefs = getSharedPreferences(
				"RunInBG",
						Activity.MODE_PRIVATE);

		// Kept in its own preferences file named RunInBG, not in the default preferences.
		runInBackground = getPrefs.getBoolean("RunInBG", false);
		
		satelliteTracker = new SatelliteInfoManager();
		if (nmeaParser == null) {
			// Obtain the NMEA parser singleton
			nmeaParser = NmeaParser.getInstance();
		}

		// Create the parser listener (this receives and handles updates from
		// the parser)
		parserListener = new NmeaParser.ParserListener() {
			@Override
			public void onViewUpdateNotify() {
				Log.d("RemoteTestActivity", "NmeaParser onViewupdateNotify");
				// Copies the parser's current data into a snapshot before the UI reads it.
				final SatelliteData snapshot = new SatelliteSnapshot(
						nmeaParser.getSatelliteData());
				updateSatelliteStatus(snapshot);
			}
		};

		nmeaParser.addListener(parserListener);

		// Registers here only when already connected; otherwise the refresh loop registers on its
		// first connected tick.
		if (DvrManager.isConnected() && CloudConnection.getInstance() != null) {
			CloudConnection.getInstance().addListener(this);
		}

		findViewById(R.id.cpu_info).setOnClickListener(this);
		findViewById(R.id.signal_strength).setOnClickListener(this);
		findViewById(R.id.signal_title).setOnClickListener(this);
		findViewById(R.id.acc).setOnClickListener(this);
		
		ServerInfo currentServerInfo = DvrManager.getCurrentServer();
		CloudSession session = CloudConfig.getCloudSession();
		// Makes the cloud device whose serial matches the connected one the session default; if
		// several match, the last one wins.
		if(currentServerInfo != null && session != null){
			for (DeviceInfo d : session.getDevices())
				if (d.serialNum.equals(currentServerInfo.serialNo))
					session.setDefaultDevice(d);
		}

    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    }
    
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    }
    
    /**
     * Stops preview and the refresh loop; onResume restarts both.
     */
    @Override
    public void onPause() {
        super.onPause();
		Log.v("RemoteTestActivity", "Enter onPause function");
		
		cameraView.stopPreview();
		handler.removeMessages(refreshWhat);
    }
    
    /**
     * Starts the refresh loop after one second and, if already connected, runs the same setup the
     * loop runs on connect; serverInfo is untouched, so when it is still null the first tick
     * repeats that setup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v("RemoteTestActivity", "Enter onResume function");
        cameraView.resumePreview();
        handler.sendEmptyMessageDelayed(refreshWhat, 1000);
        
        ServerInfo currentServerInfo = DvrManager.getCurrentServer();
		if(currentServerInfo != null){
			cameraView.restartPreview();
			sendSelfTest("gsensor");
			updateResetButton();
		}
		accOn = false;
    }
    
	/**
	 * Removes the NMEA parser listener and stops the parser.
	 */
	private void removeNmeaParser() {
		Log.d("RemoteTestActivity", "removeNmeaParser()");
		nmeaParser.removeListener(parserListener);
		nmeaParser.stop();

	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    /**
     * The screen lock is always released; the CPU lock and the parser are released only when
     * background running is off.
     */
    @Override
    protected void onStop() {
        super.onStop();
		Log.v("RemoteTestActivity", "mbRunInBG " + runInBackground);

		// Cleanup our locks
		if (!runInBackground) {
			wakeLocks.releaseCpuWakeLock();
			removeNmeaParser();
		}
		
        wakeLocks.releaseScreenWakeLock();

		// Destroy the toasts
		if (infoToast != null)
			infoToast.cancel();
		if (warningToast != null)
			warningToast.cancel();
    }
    
    /**
     * Mirrors onStop: re-adds the parser listener when it was removed and re-acquires both locks;
     * the holder skips any lock it already holds.
     */
    @Override
    protected void onRestart() {

		Log.v("RemoteTestActivity", "mbRunInBG " + runInBackground);

		// Re-initialize settings and locks as necessary
		if (!runInBackground) {
			gpsStatusText = getString(R.string.gps_status_unknown);
			nmeaParser.addListener(parserListener);
		}
		
        if(null != wakeLocks){
         	wakeLocks.acquireScreenWakeLock(this);
         	wakeLocks.acquireCpuWakeLock(this);
        }
        else
			Log.d("RemoteTestActivity", "mYGPSWakeLock is null");

		super.onRestart();
    }
    
    /**
     * Unregisters the NMEA, cloud and parser listeners and drops all pending handler messages so
     * no queued tick or posted update runs after destruction; then releases the CPU lock.
     */
    @Override
    protected void onDestroy() {
		Log.v("RemoteTestActivity", "enter onDestroy function");
		locationManager.removeNmeaListener(nmeaListener);
    	
        if (CloudConnection.getInstance() != null) {
			CloudConnection.getInstance().removeListener(this);
		}
        
        removeNmeaParser();
        
    	handler.removeCallbacksAndMessages(null);
        
    	// Cleanup our locks
        wakeLocks.releaseCpuWakeLock();
    	
    	super.onDestroy();
    }
    
	@Override
	public void onOpen(ServerHandshake arg0) {
		Log.i("RemoteTestActivity", "WebSocket onOpen");
	}

	@Override
	public void onClose(int arg0, String arg1, boolean arg2) {
		Log.i("RemoteTestActivity", "WebSocket onClose");
	}

	@Override
	public void onError(Exception arg0) {
		Log.i("RemoteTestActivity", "WebSocket onError: " + arg0);
	}

	/**
	 * Stores a non-empty status as the ICCID, then on the UI thread shows the IMEI and signal
	 * level and colours the SIM button by simReady.
	 */
	@Override
	public void onMobileStatus(String imei,
			String status,
			boolean isQuality,
			int level,
			boolean register,
			boolean requesting,
			int subFrequency,
			long connectSeq,
			boolean simReady,
			String name) {
		
		if(status != null && status.length() > 0) iccid = status;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView txtSignal = (TextView) findViewById(R.id.signal_strength);
				if(txtSignal != null){
					String str = " ";
					if (imei != null && imei.length() > 0){
						str += imei + ",  ";
						RemoteTestActivity.this.imei = imei;
						// Keeps only the text before '(' for the barcode, e.g. '1234(x)' becomes
						// '1234', while the label shows the full string.
						if(imei.contains("(")){
							RemoteTestActivity.this.imei = imei.substring(0, imei.indexOf("("));
						}
					}
					str += level + " dBm";
					txtSignal.setText(str);
				}
				
				if(simReady){
					simLockButton.setBackgroundResource(R.drawable.btn_green);
				}else{
					simLockButton.setBackgroundResource(R.drawable.btn_red);
				}
				
				if(name != null && name.length() > 0){
					// Keeps the label's first word and appends name, so repeated calls replace the
					// suffix instead of growing it.
					String[] token = simLockButton.getText().toString().split(" ");
					String text = token[0] + " " + name;
					simLockButton.setText(text);
				}
			}
		});
		
	}

	/**
	 * Mirrors the device's GPS state in the switch; nmea is parsed only when time is non-zero,
	 * feeding the same parser as the phone's listener.
	 */
	@Override
	public void onGpsStatus(final boolean enabled, int status, long time, String nmea) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(enabled){
					gpsSwitch.setChecked(true);
				}else{
					gpsSwitch.setChecked(false);
				}
			}
		});
		if(time != 0){
			NmeaParser.getInstance().parse(nmea);
		}
	}

	/**
	 * A new user list can change the user count shown on the reset button.
	 */
	@Override
	public void onUserList(String accountName, int cloudID, ArrayList<UserInfo> users) {
		Log.d("RemoteTestActivity","onUserList, cloudID:" + cloudID);
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateResetButton();
			}
		});
		
	}
	
	/**
	 * Channel 1 picks record_rear, 2 picks record_both and any other value record_front; elapsed
	 * seconds are formatted by AboutFragment.formatTime.
	 */
	@Override
	public void onRecordStatus(final boolean isRecording, final int channel, final int sec) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(isRecording){
					int resID = R.string.record_front;
					if(channel == 1){
						resID = R.string.record_rear;
					}else if(channel == 2){
						resID = R.string.record_both;
					}
					String strRecord = getResources().getString(resID);
					recordTimeView.setText(strRecord + AboutFragment.formatTime(sec));
				}else{
					recordTimeView.setText(R.string.record_stop);
				}
			}
		});
		
	}

	/**
	 * Empty callbacks from here on ignore events this screen does not display.
	 */
	@Override
	public void onLivePort(int port) {
		
	}

	@Override
	public void onVolume(int vol) {
		
	}


	@Override
	public void onShowAdas(boolean show) {
		
	}

	@Override
	public void onCaptureFile(String fileName) {
		
	}

	@Override
	public void onShareUrl(String url) {
		
	}

	@Override
	public void onShowSpeed(boolean show) {
		
	}

	@Override
	public void onShowTrack(boolean show) {
		
	}

	@Override
	public void onPlaybackPort(int port) {
		
	}

	/**
	 * Shows the three axes; the background is green when on is true, red otherwise.
	 */
	@Override
	public void onGSensor(float accelX, float accelY, float accelZ, final boolean on) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(gsensorView != null){
					gsensorView.setText("X="+accelX+"\nY="+accelY+"\nZ="+accelZ);
					if(on){
						gsensorView.setBackgroundColor(Color.GREEN);
					}else{
						gsensorView.setBackgroundColor(Color.RED);
					}
				}
			}
		});
	}
	/**
	 * carStart is cast to float for the text, e.g. 12.0 and 45.5 give "12.0:45.5, core=…". ACC
	 * turns green only when an ON arrives while "ACC OFF" is shown, and stays green for later ONs;
	 * the first ON after start or resume shows grey.
	 */
	@Override
	public void onCpuInfo(final double carStart, final double cpuTemp,
			final int core, final int freq, final boolean isFull, final boolean acc) {
		final String str = (float) carStart + ":" 
			+ cpuTemp + ", core=" + core + ", freq=" + freq + ", isFull=" + (isFull ? 1 : 0);
		Log.d("RemoteTestActivity", "onCpuInfo: " + str);
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView txtCpuInfo = (TextView) findViewById(R.id.cpu_info);
				if(txtCpuInfo != null){
					txtCpuInfo.setText(str);
				}
				if(accView != null){
					if(acc){
						if(accView.getText().toString().equals("ACC OFF")){
							accOn = true;
						}
						if(accOn){
							accView.setBackgroundColor(Color.GREEN);
						}else{
							accView.setBackgroundColor(Color.GRAY);
						}
						accView.setText("ACC ON");
					}else{
						accView.setBackgroundColor(Color.RED);
						accView.setText("ACC OFF");
					}
				}
			}
		});
	}
	
	/**
	 * A version reply refreshes the same view the refresh loop writes.
	 */
	@Override
	public void onSoftwareVersion(int status, String value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showVersion(value);
			}});
		
	}
	

	@Override
	public void onIntercomPort(int port) {
		
	}

	@Override
	public void onUploadPort(int port) {
		
	}


	@Override
	public void onVideoLock(boolean onOff) {
		
	}

	@Override
	public void onUpgradeStatus(int status) {
		
	}

	@Override
	public void onAutoSleep(boolean onOff) {
		
	}

	@Override
	public void onSyncStatus(int status) {
		
	}

	@Override
	public void onDownloadPort(int port) {
		
	}

	@Override
	public void onMute(boolean onOff) {
		
	}

	@Override
	public void onParking(boolean isParking) {
		
	}

	@Override
	public void onHotspot(boolean onOff) {
		
	}

	@Override
	public void onUserPort(int port, int id, int age) {
		
	}

	@Override
	public void onMessage(String message) {
		
	}

	@Override
	public void onCellLocation(long cell_id, long lac, long mcc) {
		
	}
	@Override
	public void onStorageState(int isInsert, int storage, int size) {
		
	}

	@Override
	public void onFileList(String id, String list, List<BrowserEntry> entryList) {
		
	}

	@Override
	public void onGenericString(String f, String value) {
	}

	@Override
	public void onGenericBoolean(String f, boolean value) {
	}

	@Override
	public void onGenericArray(String f, JSONArray array) {
		
	}

	@Override
	public void onBrightness(int level) {
		
	}

	@Override
	public void onPreviewChannel(int channel) {
		
	}


	/**
	 * Sends the self_test action with the given item only while connected; otherwise the request
	 * is dropped without notice.
	 */
	private void sendSelfTest(String item){
		if (DvrManager.isConnected()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "self_test");
				
				JSONObject args = new JSONObject();
				jso.put("item", item);
				
				String strRun = jso.toString();
				Log.i("RemoteTestActivity", "jso.toString() = " + jso.toString());
				CommandSender.getInstance().send(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Also refreshes rssi, which the refresh loop uses to colour the version view.
	 */
	private String getWifiSummary() {
		WifiInfo wi = wifiManager.getConnectionInfo();
		rssi = wi.getRssi();
		String info = wi.getSSID() + " " + rssi + "dBm";
		Log.d("RemoteTestActivity", info);
		return info;
	}
	
	/**
	 * Sends a set command for Setting.Status.Volume; the mic test calls it with 100.
	 */
	private void setVolume(int volume){
		try {
			JSONObject jsonCmd = new JSONObject();
			jsonCmd.put("action", "set");
			JSONObject jsonList = new JSONObject();
			jsonList.put("Setting.Status.Volume", volume);
			jsonCmd.put("list", jsonList);
			Log.i("RemoteTestActivity", "jso.toString() = " + jsonCmd.toString());
			CommandSender.getInstance().send(jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends gps_enable as 1 or 0 inside a generic set command.
	 */
	private void setGpsEnabled(boolean isEnabled){
		try {
			JSONObject jsonCmd = new JSONObject();
			jsonCmd.put("f", "set");
			JSONObject jsonList = new JSONObject();
			jsonList.put("gps_enable", isEnabled ? 1 : 0);
			jsonCmd.put("generic", jsonList);
			Log.i("RemoteTestActivity", "jso.toString() = " + jsonCmd.toString());
			CommandSender.getInstance().send(jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the first word of the button label and appends the current server's user count when
	 * above zero, e.g. a count of 3 gives the first word followed by " 3".
	 */
	private void updateResetButton(){
		String[] token = resetButton.getText().toString().split(" ");
		String text = token[0];
		if(DvrManager.getCurrentServer().userCount > 0){
			text += " " + DvrManager.getCurrentServer().userCount;
		}
		resetButton.setText(text);
	}
	/**
	 * Holds at most one screen and one CPU wake lock; acquiring does nothing while the lock is
	 * held and releasing clears the reference, so the pairs can repeat across onStop and
	 * onRestart.
	 */
	class WakeLockHolder {

        private WakeLock screenWakeLock;
        private WakeLock cpuWakeLock;
        
        WakeLockHolder() {
        	screenWakeLock = null;
        	cpuWakeLock = null;
        }

        
        void acquireScreenWakeLock(Context context) {
			Log.v("RemoteTestActivity", "Acquiring screen wake lock");
            if (screenWakeLock != null) {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen on and ACQUIRE_CAUSES_WAKEUP turns it on when the
            // lock is taken.
            screenWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"RemoteTestActivity");
            screenWakeLock.acquire();
    	}
    	
    	void acquireCpuWakeLock(Context context) {
			Log.v("RemoteTestActivity", "Acquiring cpu wake lock");
            if (cpuWakeLock != null) {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"RemoteTestActivity");
            cpuWakeLock.acquire();
    	}
    	
        void releaseScreenWakeLock() {
			Log.v("RemoteTestActivity", "Releasing wake lock");
            if (screenWakeLock != null) {
            	screenWakeLock.release();
            	screenWakeLock = null;
            }
    	}
    	
    	void releaseCpuWakeLock() {
			Log.v("RemoteTestActivity", "Releasing cpu wake lock");
		    if (cpuWakeLock != null) {
		    	cpuWakeLock.release();
		    	cpuWakeLock = null;
		    }
    	}
    }
	
	/**
	 * Passes each NMEA sentence from the phone to the shared parser; the timestamp is ignored.
	 */
	public class NmeaForwarder implements NmeaListener {
		@Override
		public void onNmeaReceived(long timestamp, String s) {
			NmeaParser.getInstance().parse(s);
		}
	}
	/**
	 * When the entered text matches the fixed password, saves AllowSimLock, sets the flag and
	 * clicks the button again so the self-test goes out at once; otherwise only the error toast
	 * shows.
	 */
	private void showSimLockDialog() {
		final EditText editText = new EditText(this);
		new AlertDialog.Builder(this).setTitle("请输入锁卡密码")
				.setIcon(android.R.drawable.ic_dialog_info).setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tip = "密码错误";
						if(editText.getText().toString().equals("lock")){
							tip = "密码校验成功";
							SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RemoteTestActivity.this).edit();
							edit.putBoolean("AllowSimLock", true);
							edit.commit();
							allowSimLock = true;
							simLockButton.performClick();
						}
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton("取消", null).show();
	}
	
	
	
	/**
	 * Returns UTF-8 when any character is above 0xFF, else null so the encoder keeps its default;
	 * e.g. a string of plain digits gives null.
	 */
	private static String detectCharset(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
	
	/**
	 * Encodes a CODE_128 barcode, painting set modules black and the rest white; returns null for
	 * null input or any encoder failure.
	 */
	private static Bitmap createBarcodeBitmap(String contents, int width, int height) {
		if (contents == null) {
			return null;
		}

		String encoding = detectCharset(contents);
		Map<EncodeHintType,Object> hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
		if (encoding != null) {
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		hints.put(EncodeHintType.ERROR_CORRECTION,	ErrorCorrectionLevel.H);
		
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = writer.encode(contents, BarcodeFormat.CODE_128, width, height, hints);
		} catch (Exception iae) {
			// Unsupported format
			Log.w("RemoteTestActivity", "createQREncodeBitmap", iae);
			return null;
		}
		int width1 = result.getWidth();
		int height1 = result.getHeight();
		// Row-major ARGB buffer: pixel (x, y) sits at y * width1 + x, using the matrix size, which
		// may differ from the size requested.
		int[] pixels = new int[width1 * height1];
		for (int y = 0; y < height1; y++) {
			int offset = y * width1;
			for (int x = 0; x < width1; x++) {
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width1, 0, 0, width1, height1);
		return bitmap;
	}
	
	/**
	 * Builds a dialog with IMEI, device ID and ICCID barcodes of 720x180; a row with no value
	 * stays empty. The device ID is refreshed from the current server, and tapping the content
	 * dismisses the dialog.
	 */
	private void showBarcodeDialog(){
		View barcode = LayoutInflater.from(this).inflate(R.layout.barcode_dialog, null);
		ImageView imeiImage = (ImageView) barcode.findViewById(R.id.imei_image);
		TextView imeiText = (TextView) barcode.findViewById(R.id.imei_text);
		if(imei.length() > 0){
			Bitmap bitmap = createBarcodeBitmap(imei, 720, 180);
			if(bitmap != null) imeiImage.setImageBitmap(bitmap);
			imeiText.setText("IMEI: " + imei);
		}
		
		ServerInfo cur = DvrManager.getCurrentServer();
		if(cur != null){
			deviceId = cur.serialNo;
		}
		ImageView idImage = (ImageView) barcode.findViewById(R.id.device_id_image);
		TextView idText = (TextView) barcode.findViewById(R.id.device_id_text);
		if(deviceId.length() > 0){
			Bitmap bitmap = createBarcodeBitmap(deviceId, 720, 180);
			if(bitmap != null) idImage.setImageBitmap(bitmap);
			idText.setText("设备ID: " + deviceId);
		}
		
		// With no ICCID from the device yet, falls back to the one saved in preferences, but only
		// when the saved serial matches this device.
		if(iccid.length() == 0){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
			String currentDeviceSn = prefs.getString("currentDeviceSn", "");
			if(deviceId.equals(currentDeviceSn)){
				iccid = prefs.getString("currentDeviceIccid", "");
			}
		}
		ImageView iccidImage = (ImageView) barcode.findViewById(R.id.iccid_image);
		TextView iccidText = (TextView) barcode.findViewById(R.id.iccid_text);
		if(iccid.length() > 0){
			Bitmap bitmap = createBarcodeBitmap(iccid, 720, 180);
			if(bitmap != null) iccidImage.setImageBitmap(bitmap);
			iccidText.setText("ICCID: " + iccid);
		}
		
		
		final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(barcode).create();
		barcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	

}
