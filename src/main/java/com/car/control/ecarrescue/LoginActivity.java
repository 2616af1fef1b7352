/*
 * Lets the user enter a device IMEI and ICCID, then chains two HTTP requests that bind the device
 * for push notifications. A click checks both fields and asks for registration info. The shared
 * listener gets the reply under action code 3009, stores it, and sends a bind request carrying the
 * push registration id. When the bind succeeds under 3011, the IMEI and ICCID are saved and
 * EcarrescueActivity starts.
 */
package com.car.control.ecarrescue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.ecarrescue.actions.PushKeys;
import com.synedex.ecarvideocall.call.Bean.BindPushRelaitonBean;
import com.synedex.ecarvideocall.call.Bean.RegisterInfoBean;
import com.synedex.ecarvideocall.call.base.BaseAcitivity;
import com.synedex.ecarvideocall.call.handlecall.HttpListener;
import com.synedex.ecarvideocall.call.utils.HttpUtils;
import com.synedex.ecarvideocall.call.utils.PreferenceUtil;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseAcitivity implements View.OnClickListener {
	private EditText imeiEdittext,iccidEdittext;
	private Context context;
	private Button loginButton;
	private IntentFilter actionFilter;
	/**
	 * Set on each click and read later by the success callbacks, so the bind request and the saved
	 * values use the input from the most recent click.
	 */
	private String imei,iccid;
	private RegisterInfoBean registerInfo;
	private BindPushRelaitonBean bindPushRelation;//推送绑定关系
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {


			}
		}

	};
	// http请求返回监听
	HttpListener httpListener = new HttpListener() {
		@Override
		public void onSuccess(String actionCode, String body) {
			// Each HttpUtils request reports back with its own action code, and this switch routes
			// the reply to the next step; codes other than 3009 and 3011 are ignored.
			switch (actionCode) {
				case "3009"://获取注册信息
					registerInfo = JSONObject.parseObject(body, RegisterInfoBean.class);
					if (registerInfo != null) {
						// Only a success flag equal to the string "true" moves on to the bind
						// step; any other value shows a "device not registered" toast, and a null
						// parse result does nothing.
						if (registerInfo.getSuccess().equals("true")) {
							//把注册信息存本地
							PreferenceUtil.getInstance().setObjectToString("com.synedex.rescue.register.info.bean", registerInfo);
							// The bean goes to VideoSettingsManager before the bind request, which
							// reads the push registration id from that same manager.
							VideoSettingsManager.getInstance();
							VideoSettingsManager.setNewRegisterInfoBean(registerInfo);
							//绑定推送与IMEI的关系
							HttpUtils.bindPushRelation("YOUR_JPUSH_APP_KEY",imei,VideoSettingsManager.getRegistrationId(), httpListener);
						} else {
							Toast.makeText(context, "设备未注册", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case "3011"://绑定推送关联
					bindPushRelation = JSONObject.parseObject(body, BindPushRelaitonBean.class);
					if (bindPushRelation != null) {
						// IMEI and ICCID are persisted only after a successful bind, so a failed
						// bind leaves any previously saved values unchanged.
						if (bindPushRelation.getSuccess().equals("true")) {
							PreferenceUtil.getInstance().setStringValue("com.synedex.rescue.imei",imei);
							PreferenceUtil.getInstance().setStringValue("com.synedex.rescue.iccid",iccid);
							Toast.makeText(context, "绑定推送关系成功", Toast.LENGTH_SHORT).show();
							final Intent intent = new Intent();
							intent.setClass(context, EcarrescueActivity.class);
							startActivity(intent);
						}
					}
					break;

			}
		}

		@Override
		public void onFailer(String actionCode, String errorCode,String errorMessage) {
			// Failures arrive under codes 3010 and 3012, and both show the server's error code and
			// message in a toast.
			switch (actionCode) {
				case "3010"://获取注册信息
					Toast.makeText(context, "错误码：" + errorCode + ",错误信息：" + errorMessage, Toast.LENGTH_SHORT).show();
					break;
				case "3012"://绑定推送关联
					Toast.makeText(context, "错误码：" + errorCode + ",错误信息：" + errorMessage, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	@Override
	public void init() {

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecarlogin);
		// The callbacks use this for toasts and for building the intent.
		context = this;
		loginButton = ((Button) findViewById(R.id.login_btn));
		imeiEdittext = ((EditText) findViewById(R.id.et_imei));
		iccidEdittext = ((EditText) findViewById(R.id.et_iccid));
		loginButton.setOnClickListener(this);
		// 动作过滤器包含连接状态，与下线通知
		actionFilter = new IntentFilter();
		actionFilter.addAction(PushKeys.websocketConnectAction);
		actionFilter.addAction(PushKeys.loginNotAction);
		loginButton.setOnClickListener(this);
		JPushInterface.clearAllNotifications(this);//清除本app所有通知（极光推送）
		BaseActivity.setActionBarMidtitleAndUpIndicator(this,getString(R.string.ecarrescue));//设置actionbar的样式
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//actionbar返回事件
		int id = item.getItemId();
		if(id == android.R.id.home){onBackPressed();}
		// Returns true for every item, so no selection reaches the default menu handling.
		return true;
	}

	/**
	 * 返回按钮
	 */
	@Override
	public void onBackPressed() {
		// Ends this screen directly instead of calling the inherited back handling.
		finish();//退出activity
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn:  //登录
				imei=imeiEdittext.getText().toString();
				iccid=iccidEdittext.getText().toString();
				// StringUtils.isEmpty rejects only null or "", so input made of spaces passes this
				// check.
				if (StringUtils.isEmpty(imei)) {
					Toast.makeText(LoginActivity.this, "IMEI不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringUtils.isEmpty(iccid)) {
					Toast.makeText(LoginActivity.this, "ICCID不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The request is asynchronous, and its result arrives in httpListener under code
				// 3009 or 3010.
				HttpUtils.getRegisterInfo(iccid, imei, httpListener);//获取注册的信息
				break;
			}
	}
}
