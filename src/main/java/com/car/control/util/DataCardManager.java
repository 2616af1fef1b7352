/*
 * Polls a data-card usage query for the cloud session's default device and shows a recharge prompt
 * when the reply asks for one. init must run before getInstance returns anything, and
 * scheduleCheck starts a message loop on the handler that queries, records the time and re-arms
 * itself hourly. The HTTP reply is posted back to that handler and parsed by UsageResponseHandler.
 * It may open a dialog whose recharge button calls the listener set through setRechargeListener.
 * release clears the singleton, context and listener and cancels pending checks.
 */
package com.car.control.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;

import org.json.JSONObject;

public class DataCardManager {
	private static final String TAG = "DataCardManager";
	
	public interface RechargeListener {
		void onRechargeClicked();
	};
	
	private Context context;
	private JSONObject lastResponse;
	private RechargeListener rechargeListener;
	private AlertDialog.Builder dialogBuilder;
	private Dialog dialog;
	private long lastUpdateTime = 0;
	/**
	 * Set by init and cleared by release; getInstance returns null before init and after release.
	 */
	private static DataCardManager instance;
	
	public static void init(Context context) {
		Log.d(TAG, "create");
		instance = new DataCardManager(context);
	}
	
	public static DataCardManager getInstance() {
		return instance;
	}
	
	private DataCardManager(Context context) {
		this.context = context;
	}

	/**
	 * Created with the no-argument Handler constructor during construction, so it is bound to the
	 * Looper of the thread calling init; replies and dialogs run there too.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 200:
				getInstance().queryUsage(false);
				// Records when the query was sent, not when the reply arrived; getElapsedTime
				// measures from here.
				lastUpdateTime = System.currentTimeMillis();
				// Removing pending messages first leaves a single pending check, even if
				// scheduleCheck queued several.
				handler.removeMessages(200);
				handler.sendEmptyMessageDelayed(200, 1*3600*1000); // every hour
				break;
			default:
				break;
			}
		}
	};
	
	public void release() {
		context = null;
		instance = null;
    	rechargeListener = null;
		handler.removeMessages(200);
	}
	
	/**
	 * Each call queues another message; the first one to fire collapses them into one hourly
	 * check.
	 */
	public void scheduleCheck(int delayMillis) {
		handler.sendEmptyMessageDelayed(200, delayMillis);
	}
	
	private DeviceInfo getDefaultDevice() {
		CloudSession cloud = CloudConfig.getCloudSession();
		if (cloud == null) {
			Log.d(TAG, "CloudStorage is null");
			return null;
		}
		DeviceInfo dev = cloud.getDefaultDevice();
		if (dev == null) {
			Log.d(TAG, "DefaultDevice is null");
			return null;
		}
		
		return dev;
	}
	
	private void queryUsage(boolean manual) {
		DeviceInfo dev = getDefaultDevice();
		// Without a cloud session or default device the query is skipped, but the handler still
		// re-arms the hourly check.
		if (dev == null) {
			return;
		}
		
        final String server = "https://api.service.example";
        String serverUrl = server + "/datacard/query?device_id=" + dev.serialNum;
        Log.d(TAG, "checkDataUsage: " + serverUrl);
        final UsageResponseHandler responseHandler = new UsageResponseHandler(manual);
        // The answer arrives on a worker thread; it is handled (and any dialog shown) on the
        // handler's thread.
        CommandSender.getInstance().httpGet(serverUrl, new CommandSender.HttpCallback() {
            @Override
            public void onHttpResponse(final String result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseHandler.onHttpResponse(result);
                    }
                });
            }
        });
	}
	
	private class UsageResponseHandler implements CommandSender.HttpCallback {
		private boolean manual;
		UsageResponseHandler(boolean manual) {
			this.manual = manual;
		}
		@Override
        public void onHttpResponse(final String result) {
            Log.i(TAG, "result = " + result);
            // Null or empty replies are ignored, and lastResponse keeps its previous value.
            if (result == null || result.length() == 0) {
            	return;
            }
            try {
                JSONObject json = new JSONObject(result);
                int error_code = json.getInt("ret");
                // A nonzero ret is logged with err, and the reply is not stored.
                if (error_code != 0) {
                    String error_message = json.getString("err");
                    Log.e(TAG, "error_code:" + error_code
                            + ", error_message:" + error_message);
                    return;
                }
                // Example: notify_usage_limit 2 selects data_usage_was_out, 3 selects
                // data_card_expired, any other nonzero value selects data_usage_will_out, and 0
                // shows no dialog. A missing key throws into the catch, so lastResponse is not
                // updated.
                int notify= json.getInt("notify_usage_limit");
                if (notify != 0) {
                    int id = R.string.data_usage_will_out;
                    if (notify == 2) {
                        id = R.string.data_usage_was_out;
                    } else if (notify == 3) {
                    	id = R.string.data_card_expired;
                    }
                    showUsageDialog(id);
                }
                lastResponse = json;
            } catch (Exception e) {
                e.fillInStackTrace();
                Log.e(TAG, "Exception:" + e);
            }
        }
	};
	
	private void showUsageDialog(int id) {
		// At most one prompt is open at a time: any showing dialog is dismissed before a new one
		// is built.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		DeviceInfo dev = getDefaultDevice();
		if (dev == null) {
			return;
		}
		String devName = dev.nickname;
		// Falls back to the serial number when the nickname is null or empty.
		if (devName == null || devName.length() == 0) {
			devName = dev.serialNum;
		}
		// The selected string is used as a format with the device name as its argument, and the
		// recharge question is appended.
		String message = String.format(context.getString(id), devName)
				+ context.getString(R.string.ask_to_recharge);
		// The builder is created once with the title and both buttons; later calls only swap the
		// message and then create a fresh dialog.
		if (dialogBuilder == null) {
    		dialogBuilder = new AlertDialog.Builder(context);
	    	dialogBuilder.setTitle(context.getString(R.string.tip_data_usage));
	    	dialogBuilder.setMessage(message);
	    	dialogBuilder.setPositiveButton(context.getString(R.string.recharge_now), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The listener runs in a posted runnable after the dismiss, and it is skipped
					// if release has cleared it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (rechargeListener != null) {
								rechargeListener.onRechargeClicked();
							}
						}
					});
				}
	    	});
	    	dialogBuilder.setNeutralButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	});
		} else {
			dialogBuilder.setMessage(message);
		}
		dialog = dialogBuilder.create();
		dialog.show();
		ControlUtils.styleDialog((AlertDialog) dialog);
	}
	
	public long getElapsedTime() {
		// Before the first check fires, lastUpdateTime is 0, so this returns the current epoch
		// time in milliseconds.
		return System.currentTimeMillis() - lastUpdateTime;
	}
    
    public void setRechargeListener(RechargeListener listener) {
    	rechargeListener = listener;
    }
}
