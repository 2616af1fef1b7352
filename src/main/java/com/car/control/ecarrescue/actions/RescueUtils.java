/*
 * Two static helpers for the rescue screens: one reports whether any network is connected, the
 * other opens the live rescue activity that matches an SOS type. The rescue activity is started
 * with its call parameters as intent extras.
 */
package com.car.control.ecarrescue.actions;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.car.control.ecarrescue.RescueLiveActivity;
import com.car.control.ecarrescue.RoadRescueLiveActivity;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

public class RescueUtils {
	/**
	 * Walks every network the ConnectivityManager reports and returns true as soon as one is
	 * CONNECTED. It returns false when the service or the network array is null, or when no
	 * network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {  
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isConnect = false;
	    if (cm != null) {  
	        NetworkInfo[] ni = cm.getAllNetworkInfo();  
	        if (ni != null) {  
	            for (int i=0; i<ni.length; i++) {  
	                if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
	                	isConnect = true;
	                    break;  
	                }  
	            }  
	        }  
	    }
	    
	    LogUtil.i("EcarRescueUtils", "isNetworkConnected:"+isConnect);
	    
	    return isConnect;  
	 }
	
	public static void startEcarCallActivity(Context context, String form, int sosType, String sosReqType) {
		
		LogUtil.i("EcarRescueUtils", "startEcarCallActivity sosType="+sosType+" form ="+form+" sosReqType="+sosReqType);
		VideoSettingsManager.getInstance().setContext(context);
		
		Intent intent = new Intent();
		// A sosType of 2 opens RescueLiveActivity and 3 opens RoadRescueLiveActivity.
		if (sosType == 2) {
			intent.setClass(context, RescueLiveActivity.class);
		} else if (sosType ==3) {
			intent.setClass(context, RoadRescueLiveActivity.class);
		}
		
		// The target activity reads these three extras back under the same keys.
		intent.putExtra("ECARCALL_FORM", form);
		intent.putExtra("ECARCALL_SOS_TYPE", sosType);
		intent.putExtra("ECARCALL_SOS_REQTYPE", sosReqType);
		// NEW_TASK lets this start from a non-Activity context. CLEAR_TOP reuses a rescue activity
		// already in the task and closes the screens above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
