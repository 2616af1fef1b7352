/*
 * Shows one order passed in by Intent extras and pays it through either the Alipay SDK or the
 * WeChat OpenSDK, chosen by the payStyle extra. onCreate rejects a missing order or an unknown
 * style, initViews binds the widgets, and initData builds the Alipay worker Runnable, the
 * main-thread Handler that reads its result, the order labels and the WeChat API. onClick on the
 * pay button starts the chosen flow. Alipay results come back through payHandler and open
 * PayResultActivity, while WeChat results reach onResp through handleIntent. The payResult flag is
 * returned to the caller when the navigation bar's left button closes the screen.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.car.common.Type;
import com.car.control.R;
import com.car.control.support.NaviView;
import com.car.control.support.NaviViewListener;
import com.car.entity.PayOrderEntity;
import com.car.entity.PayResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class PayWithBrandActivity extends FragmentActivity implements View.OnClickListener, IWXAPIEventHandler {
	
	String pageTag = getClass().getSimpleName();
	
	private TextView tvName, tvPrice, tvTime, tvCode;
	
	private DecimalFormat priceFormat = null;

	/**
	 * Order read from the orderInfo extra; its encrypted string is the Alipay order payload or,
	 * for WeChat, a JSON object holding the PayReq fields.
	 */
	private PayOrderEntity orderInfo = null;
	
	private Intent resultIntent = null;
	
	private Intent intent = null;
	
	private TextView payButton = null;
	
	private Runnable payTask = null;
	
	private Handler payHandler = null;
	
	private NaviView naviView = null;
	
	private Date currentDate = null;
	
	private SimpleDateFormat dateFormat = null;
	
	/**
	 * Set to true on Alipay status 9000 or WeChat errCode 0 and never reset; reported through
	 * setResult when the left navigation button is pressed.
	 */
	private boolean payResult = false;
	
	private int payStyle = Type.PayStyle.UNKNONW.getValue();

	private IWXAPI wxApi = null;
	
	private ApplicationInfo appInfo = null;
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_order_layout);
		
		intent = getIntent();
		// Both extras are required: without orderInfo, or with an unknown payStyle, the screen
		// finishes before any view is bound, so initData never runs with a null order.
		if (intent.getSerializableExtra("orderInfo") != null) {
			orderInfo = (PayOrderEntity) intent.getSerializableExtra("orderInfo");
			
			payStyle = intent.getIntExtra("payStyle", Type.PayStyle.UNKNONW.getValue());
			if (payStyle == Type.PayStyle.UNKNONW.getValue()) {
				finish();
				return;
			}
			
			initViews();
			initData();
		} else {
			finish();
		}
	}

	/**
	 * Must run before initData, which writes into these views and sets the navigation callback on
	 * naviView.
	 */
	private void initViews() {
		payButton = (TextView) findViewById(R.id.tv_pay_money_order);
		payButton.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tv_package_data_name);
		tvPrice = (TextView) findViewById(R.id.tv_package_data_price);
		tvTime = (TextView) findViewById(R.id.tv_package_data_time);
		tvCode = (TextView) findViewById(R.id.tv_package_data_code);
		
		naviView = (NaviView) findViewById(R.id.nv_package_order_top);
	}

	private void initData() {
		try {
			appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
		}
		currentDate = new Date();
		// The time shown is when the screen opened, not a value from the order; the pattern uses
		// hyphens, so 14:05:09 is shown as 14-05-09.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		// Always two decimals and at least one integer digit: 5 becomes 5.00 and 0.5 becomes 0.50.
		priceFormat = new DecimalFormat("#0.00");
		
		// payV2 blocks until the Alipay flow ends, so it runs on a worker thread started by
		// onClick and hands its result map to payHandler as message 1.
		payTask = new Runnable() {
		@Override
			public void run() {
				PayTask payTask = new PayTask(PayWithBrandActivity.this);
				Map<String, String> result = payTask.payV2(orderInfo.getEncryptStr() ,true);
				
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};
		
		// Created on the main thread, so handleMessage runs there and may show toasts and start
		// activities; msg.what is not checked.
		payHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// Only status 9000 counts as success; any other status opens PayResultActivity
				// with payResult false, and this screen stays open beneath it.
				if ("9000".equalsIgnoreCase(resultStatus)) {
					PayWithBrandActivity.this.payResult = true;
					Toast.makeText(PayWithBrandActivity.this, R.string.pay_money_success, Toast.LENGTH_SHORT).show();
					resultIntent = new Intent(PayWithBrandActivity.this, PayResultActivity.class);
					resultIntent.putExtra("payResult", true);
					startActivity(resultIntent);
				} else {
					Toast.makeText(PayWithBrandActivity.this, R.string.pay_money_failed, Toast.LENGTH_SHORT).show();
					resultIntent = new Intent(PayWithBrandActivity.this, PayResultActivity.class);
					resultIntent.putExtra("payResult", false);
					startActivity(resultIntent);
				}
			}
		};
		
		tvName.setText(orderInfo.getOrderSubject());
		tvPrice.setText(priceFormat.format(orderInfo.getOrderTotalAmount()));
		tvTime.setText(dateFormat.format(currentDate));
		tvCode.setText(orderInfo.getOrderId());
		
		naviView.setCallback(new NaviViewListener() {
			
			@Override
			public void onRightClick(View v) {
				
			}
			
			@Override
			public void onMiddleClick(View v) {
				
			}
			
			@Override
			public void onLeftClick(View v) {
				// Closing reports payResult both as an extra and as the result code, RESULT_OK or
				// RESULT_CANCELED.
				resultIntent = new Intent();
				resultIntent.putExtra("payResult", payResult);
				
				if (payResult) {
					setResult(RESULT_OK, resultIntent);
				} else {
					setResult(RESULT_CANCELED, resultIntent);
				}
				
				finish();
			}
		});
		
		// Registers the app so the WeChat API can deliver responses; the WeChat branch of onClick
		// creates a fresh instance before sending.
		wxApi = WXAPIFactory.createWXAPI(this, null);
		wxApi.registerApp("YOUR_WX_APP_ID");
	}
	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.tv_pay_money_order:
			// Neither branch breaks, so control falls through to default, which only breaks.
			if (payStyle == Type.PayStyle.ZFB.getValue()) {
				// 支付宝支付
					new Thread(payTask).start();
			} else if  (payStyle == Type.PayStyle.WX.getValue()){
				// 微信支付
				wxApi = WXAPIFactory.createWXAPI(PayWithBrandActivity.this, "YOUR_WX_APP_ID");
				wxApi.handleIntent(getIntent(), this);
				String appId="", partnerId="", prepayId="", packageValue="", nonceStr="", sign="";
				int	timeStamp=0;
				try {
					// A missing key or parse error stops reading at that key; fields not yet read
					// keep their initial values and the request is still sent.
					JSONObject jsonObject = new JSONObject(orderInfo.getEncryptStr());
					packageValue = jsonObject.getString("package");
					appId = jsonObject.getString("appid");
					sign = jsonObject.getString("sign");
					partnerId = jsonObject.getString("partnerid");
					prepayId = jsonObject.getString("prepayid");
					nonceStr = jsonObject.getString("noncestr");
					timeStamp = jsonObject.getInt("timestamp");
				} catch (Exception e) {
				}
				
				PayReq request = new PayReq();
				request.appId = appId;
				request.partnerId = partnerId;
				request.prepayId= prepayId;
				request.packageValue = packageValue;
				request.nonceStr= nonceStr;
				// PayReq carries the timestamp as a string, so the parsed int is converted back.
				request.timeStamp = String.valueOf(timeStamp);
				request.sign= sign;
				wxApi.sendReq(request);
			}
		default:
			break;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets the WeChat API dispatch a response delivered in a new intent to onReq or onResp.
		wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are accepted, but no case acts on them.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResp(BaseResp resp) {
		// Only payment responses are handled: errCode 0 marks success and keeps the screen open,
		// while -2 and -1 close it with the cancel or failed toast.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case 0:
				payResult = true;
				Toast.makeText(PayWithBrandActivity.this, R.string.pay_result_success, Toast.LENGTH_SHORT).show();
				break;

			case -2:
				finish();
				Toast.makeText(PayWithBrandActivity.this, R.string.pay_result_cancel, Toast.LENGTH_SHORT).show();
				break;
				
			case -1:
				finish();
				Toast.makeText(PayWithBrandActivity.this, R.string.pay_result_failed, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}
	
}
