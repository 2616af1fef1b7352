/*
 * Lists the devices known to the current cloud session in a DeviceView and keeps that list current
 * from WebSocket callbacks. onCreate fills deviceItems and hands the list to the view. The
 * listener, registered at the end of onCreate and removed in onDestroy, rebuilds or updates that
 * same list and asks the view to redraw. Saved device names come from default SharedPreferences,
 * keyed by serial number. A scanned text returned to onActivityResult is parsed for a serial
 * number, which is passed to the view.
 */
package com.car.control;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudDevice;
import com.car.control.cloud.DeviceView;

import java.util.ArrayList;
import java.util.List;

public class BondActivity extends BaseActivity {
	/**
	 * onCreate, both listener callbacks and the DeviceView all share this list, so it is only ever
	 * changed in place.
	 */
	private List<CloudDevice> deviceItems = new ArrayList<>();
	private DeviceView deviceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bond);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.device_fragment));
		}
		deviceView = (DeviceView) findViewById(R.id.bond_device);
		// With no cloud session, the view still receives the empty list, which a later bond-list
		// callback can fill.
		CloudSession cloud = CloudConfig.getCloudSession();
		if (cloud != null) {
			List<DeviceInfo> deviceInfos = cloud.getDevices();
			deviceItems.clear();
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(BondActivity.this);
			for (DeviceInfo deviceInfo : deviceInfos) {
				CloudDevice item = new CloudDevice(null, deviceInfo.serialNum);
				// An empty string means no name was saved for this serial, so the CloudDevice
				// keeps its default name.
				final String name = prefs.getString(deviceInfo.serialNum, "");
				if (!name.equals("")) {
					item.setName(name);
				}
				item.setStatus(deviceInfo.status);
				deviceItems.add(item);
			}
		}
		// Later updates change deviceItems in place and only call refresh or
		// notifyDataChanged, so the view must keep this same list, even while it is empty.
		deviceView.setDeviceItemList(deviceItems);
		// The WebSocketUtil singleton keeps this listener until onDestroy removes it. Without that
		// removal, callbacks would keep reaching a finished activity.
		WebSocketUtil.getInstance().addListener(cloudListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebSocketUtil.getInstance().removeListener(cloudListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_bond, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the skip item and the up arrow close the activity. True is returned for every item,
		// so none falls through to default handling.
		if (item.getItemId() == R.id.bond_skip || item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results for request code 1 are parsed, and the scanned text arrives in the "result"
		// extra.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			Log.i("CarSvc_BondActivity", bundle.getString("result"));
			String text = bundle.getString("result");
			// Text not starting with "http" is taken as a bare serial number. For text ending in
			// "?sn=ABC&online=1", the offline test fails because "1" is not "0". The second branch
			// then takes the text between "?sn=" and the first "&", giving "ABC". Text ending in
			// "?sn=ABC" gives "ABC" through the third branch. Text whose part after "online=" is
			// exactly "0" shows the offline dialog instead.
			if (text.startsWith("http")) {
				if (text.indexOf("online=") != -1 &&
						text.substring(text.indexOf("online=") + "online=".length()).equals("0")){
					Log.w("CarSvc_BondActivity", "please check your device network !!!");
					AlertDialog.Builder builder = new AlertDialog.Builder(BondActivity.this);
					builder.setTitle(R.string.device_offline_title);
					builder.setMessage(R.string.device_offline);
					builder.setPositiveButton(R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.show();
					ControlUtils.styleDialog(dialog);
				} else if (text.indexOf("?sn=") != -1 && text.indexOf("&online") != -1) {
					// Serial number is followed by further parameters.
					deviceView.setScanResult(text.substring(text.indexOf("?sn=") +
							"?sn=".length(), text.indexOf("&")));
				} else if (text.indexOf("?sn=") != -1 && text.indexOf("&online") == -1) {
					// Serial number is the last part of the url.
					deviceView.setScanResult(
							text.substring(text.indexOf("?sn=") + "?sn=".length()));
				} else {
					// Reached for http text that has no "?sn=" and is not marked offline.
					Toast.makeText(BondActivity.this,
							getString(R.string.setting_bond_device_nodevice),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				deviceView.setScanResult(text);
			}
		}
	}

	private NoOpCloudListener cloudListener = new NoOpCloudListener() {
		@Override
		public void onDeviceBondList(ArrayList<DeviceInfo> list) {
			Log.i("CarSvc_BondActivity", "onDeviceBondlist,list = " + list);
			deviceItems.clear();
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(BondActivity.this);
			for (DeviceInfo deviceInfo : list) {
				CloudDevice item = new CloudDevice(null, deviceInfo.serialNum);
				final String name = prefs.getString(deviceInfo.serialNum, "");
				if (!name.equals("")) {
					item.setName(name);
				}
				item.setStatus(deviceInfo.status);
				deviceItems.add(item);
			}
			deviceView.refresh();
		}

		@Override
		public void onDeviceStatus(String serialNum, int status) {
			Log.i("CarSvc_BondActivity", "serialNum = " + serialNum + ", onLine = " + status);
			// The loop does not stop at the first match, so every entry with this serial gets the
			// new status. The view is notified even when nothing matched.
			for (CloudDevice items : deviceItems) {
				if (items.getSerial().equals(serialNum)) {
					items.setStatus(status);
				}
			}
			deviceView.notifyDataChanged();
		}
	};
}
