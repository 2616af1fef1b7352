/*
 * Dialog shown to a non-VIP user. Tapping the close button dismisses it. Tapping the background
 * looks up the default device's ICCID and IMEI, then opens a card recharge page for them in an
 * external viewer. If either value is missing, the dialog shows a toast and asks the cloud session
 * to fetch them instead.
 */
package com.car.control.ecarrescue.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.control.CarControlApplication;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;

public class NotVIPDialog extends Dialog implements android.view.View.OnClickListener {

	private Context  context;  
	private ImageView backgroundView;
	private ImageButton  closeButton;


	private RechargeListener listener;  
	/**
	 * Touches outside the dialog do not close it, so only the two buttons end it.
	 */
	public NotVIPDialog (Context context,int theme){
		super(context, theme);
		this.context = context;
		setCanceledOnTouchOutside(false);
	}

	/**
	 * RechargeListener declares no methods, so the stored listener is never called back.
	 */
	public void setListener(RechargeListener listener) {
		this.listener = listener;
	}
	

	public interface RechargeListener{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_not_vip);

		backgroundView =  (ImageView)findViewById(R.id.push_background_iv);
		backgroundView.setOnClickListener(this);
		
		closeButton = (ImageButton)findViewById(R.id.push_dialog_close_ibtn);
		closeButton.setOnClickListener(this);
	}  

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	protected void onStart() {  
		super.onStart();  
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.push_dialog_close_ibtn:
			dismiss();
			break;
		// The dialog is dismissed first, so it closes even when a toast and an early return
		// follow.
		case R.id.push_background_iv :
			dismiss();
			
			try {
				String url = null;
				String deviceCardNum = "";
				String deviceImei = "";
				
				//获取当前绑定设备的信息
				DeviceInfo deviceInfo = CloudConfig
						.getCloudSession().getDefaultDevice();
				if (deviceInfo == null) {
					Toast.makeText(getContext(), "请先绑定设备", Toast.LENGTH_SHORT).show();
					return;
				}
				// The device's own values are used only when both are non-empty. For example, with
				// an IMEI but an empty ICCID, both values come from the preferences instead.
				if (!deviceInfo.imei.isEmpty()  && !deviceInfo.iccid.isEmpty()) {
					//设备信息中自带卡号和imei，直接使用值
					deviceCardNum = deviceInfo.iccid;
					deviceImei = deviceInfo.imei;
				} else {
					
					// 如果是当前设备，取出保存的iccid和imei
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(CarControlApplication.getAppContext());
					String currentDeviceSn = sp.getString("currentDeviceSn", "");
					// Saved values apply only when the default device's serial matches the saved
					// current serial. Otherwise both stay empty and the fetch branch below runs.
					if (deviceInfo.serialNum.equals(currentDeviceSn)) {
						deviceCardNum = sp.
								getString("currentDeviceIccid", "");
						deviceImei = sp.
								getString("currentDeviceImei", "");
					}
				}
				
				// With either value empty, no page is opened. fetchImeiIccid asks for the values,
				// so a later tap can succeed.
				if (deviceImei.isEmpty()  || deviceCardNum.isEmpty()) {
					Toast.makeText(getContext(), "获取设备信息失败，请稍后再试", Toast.LENGTH_SHORT).show();
					
					// 请求设备信息
					CloudSession.fetchImeiIccid(deviceInfo.serialNum);
					return;
				}else{
					// 拼接url
					url = String.format("http://iot.cardservice.example/cardhz/cardDetails?inApp=1" +
							"&card_no=%s&imei=%s",deviceCardNum,deviceImei);
					Log.d("NotVIPDialog", "recharge_url: "+url);
					// 跳转
				       if (url != null) {
				            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				            getContext().startActivity(intent);
				       }

				}
			} catch (Exception e) {
				Log.e("NotVIPDialog", "jumpToMapgooRechargeUI error");
			}
			      


			// This is reached after the page opens or after an exception. The early returns above
			// skip it.
			dismiss();
			break;
		default:
			break;
		}
	}
}
