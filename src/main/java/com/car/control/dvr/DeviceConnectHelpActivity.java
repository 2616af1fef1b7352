/*
 * Helps the user connect the phone to a dashcam and then bond with it through the cloud service. A
 * NetworkListener runs from onCreate until onDestroy and stores the serial number of the first
 * device it reports in deviceId. connectWIFI opens the system Wi-Fi settings. addDevice needs that
 * serial number: it sends a bond request over WebSocketUtil and turns the reply code into a toast
 * or a dialog.
 */
package com.car.control.dvr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.util.NetworkListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class DeviceConnectHelpActivity extends BaseActivity {

	NetworkListener networkListener;
	/**
	 * An empty string means no device has been found yet, and addDevice refuses to send a request
	 * in that state.
	 */
	String deviceId="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_connect);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.connect_tips));
		
		networkListener = new NetworkListener();
        networkListener.start(this, networkCallback);
	}
	
	@Override
    public void onBackPressed() {
    	finish();
    }
	
	private NetworkListener.NetworkCallback networkCallback=new 
			NetworkListener.NetworkCallback() {
		
		@Override
		public void onServerListChanged(ArrayList<NetworkListener.ServerInfo> list, boolean type) {
			// Only lists reported with type true count, and the first entry's serial number is
			// used. An empty or null list keeps the previous id.
			if(list!=null && type){
				Log.d("DeviceConnectHelp", "list = " + list);
				if(list.size()>0){
					deviceId = list.get(0).serialNo;
				}
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(networkListener!=null){
			networkListener.stop();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}
	}


	public void connectWIFI(View v){
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
	}
	
	public void addDevice(View v){
		// The check stops a bond request from being sent with no serial number.
		if(deviceId.equals("")){
			Toast.makeText(this, getString(R.string.no_connect), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, getString(R.string.setting_bond_device_request), Toast.LENGTH_SHORT).show();
		WebSocketUtil.getInstance().requestBond(deviceId, "", new WebSocketUtil.ReplyHandler() {
			
			@Override
			public void onReply(int id, JSONObject data, byte[] rawData) {
				// Replies with any id other than 100 are ignored.
				if (id == 100) {
					// ret stays -1 when data is null, so a missing payload shows the network error
					// toast. For example, {"ret":0} shows the sent toast and returns, 5 means no
					// device, 7 opens an offline dialog, 8 means already bonded, and any other
					// code such as 3 is appended to the error-code text.
					int ret = -1;
					if (data != null) {
						ret = data.optInt("ret", -1);
						if (ret == 0) {
							Toast.makeText(DeviceConnectHelpActivity.this, getString(R.string.setting_bond_device_sended), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					if (ret == 5) {
						Toast.makeText(DeviceConnectHelpActivity.this, getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
					} else if (ret == 7) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectHelpActivity.this);
						builder.setTitle(R.string.device_offline_title);
						builder.setMessage(R.string.device_offline);
						builder.setPositiveButton(R.string.ok, null);
						Dialog dlg = builder.create();
						dlg.show();
						// styleDialog is called after show(), once the dialog has been created and
						// displayed.
						ControlUtils.styleDialog((AlertDialog) dlg);
					} else if (ret == -1) {
						Toast.makeText(DeviceConnectHelpActivity.this, getString(R.string.setting_bond_device_neterror), Toast.LENGTH_SHORT).show();
					}else if (ret==8){
						Toast.makeText(DeviceConnectHelpActivity.this, getString(R.string.already_bond), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(DeviceConnectHelpActivity.this, getString(R.string.setting_bond_device_errcode) + ret, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}		
}
