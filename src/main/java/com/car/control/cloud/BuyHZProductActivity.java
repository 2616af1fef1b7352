/*
 * Shows a service package passed in by intent, lets the user choose the zfb or wx payment option,
 * and places an order for it. onCreate binds the views, then initData reads the package and iccid
 * extras, fills in the name, price and validity, and wires the click listeners. Pressing buy sends
 * a JSON GoodsOrder request on an AsyncTask, and the reply is parsed on the UI thread into a
 * PayOrderEntity. That entity goes to PayWithBrandActivity along with the chosen pay style, and
 * this screen closes when that activity returns RESULT_OK. onResp reacts to WeChat pay responses
 * passed to this handler.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.car.common.Type;
import com.car.control.R;
import com.car.control.support.NaviView;
import com.car.control.support.NaviViewListener;
import com.car.control.util.PriceFormatter;
import com.car.entity.PackageEntity;
import com.car.entity.PayOrderEntity;
import com.car.entity.PayResult;
import com.car.entity.ResponeEntity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BuyHZProductActivity extends FragmentActivity implements View.OnClickListener,IWXAPIEventHandler
{
    
	/**
	 * Log tag taken from the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Reused for every navigation; it holds whichever intent was started last.
	 */
	private Intent intent = null;
	
	private PackageEntity packageEntity = null;
	
	private LinearLayout zfbLayout = null;
	
	private LinearLayout wxLayout = null;
	
	private CheckBox zfbCheckbox = null;
	
	private CheckBox wxCheckbox = null;
	
	private TextView buyTextView = null;
	
	private TextView packNameTextView = null;
	
	private TextView limitTimeTextView = null;
	
	private TextView totalPriceTextView = null;
	
	private Runnable payRunnable = null;
	
	private Handler payHandler = null;
	
	/**
	 * Set only after the order request succeeds; payRunnable reads its encrypt string, so it must
	 * be assigned before that runnable runs.
	 */
	private PayOrderEntity payOrderEntity = null;
	
	private NaviView naviView = null;
	
	/********微信支付********/
	
	/**
     * IWXAPI 是第三方app和微信通信的openapi接口
     */
    private IWXAPI api = null;
    
    /**
     * Stays empty in the code shown here, but is still sent with every order as promotionCode.
     */
    private String promotionCode = "";
    
    private String iccid = "";
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before bindViews, because findViewById looks views up in it.
		setContentView(R.layout.buy_service_pack_layout);
		
		bindViews();
		
		// Runs after bindViews, since it writes into the bound views and attaches listeners to
		// them.
		initData();
	}
	
	private void bindViews()
	{
		naviView = (NaviView)findViewById(R.id.nv_buy_service_pack_top);
		
		zfbLayout = (LinearLayout)findViewById(R.id.ll_pay_brand_zfb);
		
		wxLayout = (LinearLayout)findViewById(R.id.ll_pay_brand_wx);
		
		zfbCheckbox = (CheckBox)findViewById(R.id.cb_pay_brand_zfb);
		
		wxCheckbox = (CheckBox)findViewById(R.id.cb_pay_brand_wx);
		
		buyTextView = (TextView)findViewById(R.id.tv_buy_service_pack);
		
		packNameTextView = (TextView)findViewById(R.id.tv_buy_service_pack_name);
		
		totalPriceTextView = (TextView)findViewById(R.id.tv_buy_service_pack_total_price);
		
		limitTimeTextView = (TextView)findViewById(R.id.tv_buy_service_pack_limit_time);
	}
	
	private void initData()
	{
		promotionCode = "";
		
		iccid = getIntent().getStringExtra("iccid");
		// An absent extra becomes an empty string, so the order map gets "" for cardIccid rather
		// than null.
		if (iccid == null) iccid = "";
		
		limitTimeTextView.setVisibility(View.GONE);
		
		// Without a package there is nothing to buy, so the user sees a toast and the screen
		// closes. The return keeps the code below from dereferencing a null packageEntity.
		Serializable serializable = getIntent().getSerializableExtra("buyservicepack");
		if (serializable != null)
		{
			packageEntity = (PackageEntity)serializable;
		}
		else
		{
			Toast.makeText(this, R.string.pay_tip_2, Toast.LENGTH_SHORT).show();
			
			finish();
			return;
		}
		
		naviView.setCallback(new NaviViewListener()
		{
			
			@Override
			public void onRightClick(View view) 
			{
				
			}
			
			@Override
			public void onMiddleClick(View view) 
			{
				
			}
			
			@Override
			public void onLeftClick(View view)
			{
				finish();
			}
		});
		
		zfbLayout.setOnClickListener(this);
		
		wxLayout.setOnClickListener(this);
		
		buyTextView.setOnClickListener(this);
		
		// Only the exact pair unit 3 and period 3 shows the three-year text. Any other pair, for
		// example unit 3 with period 1, shows the none placeholder.
		if (packageEntity.getGoodsValidPeriodUnit() == 3 && packageEntity.getGoodsValidPeriod() == 3)
		{
			limitTimeTextView.setText(R.string.service_pack_three_years);
		}
		else
		{
			limitTimeTextView.setText(R.string.none);
		}
		
		// A price of 0 or below shows the none placeholder instead of a formatted zero.
		if (packageEntity.getGoodsPrice() > 0)
		{
			totalPriceTextView.setText(PriceFormatter.getInstance().format(packageEntity.getGoodsPrice()));
		}
		else
		{
			totalPriceTextView.setText(R.string.none);
		}
		
		if (!TextUtils.isEmpty(packageEntity.getGoodsName()))
		{
			packNameTextView.setText(packageEntity.getGoodsName());
		}
		else
		{
			packNameTextView.setText(R.string.none);
		}
		
		// payV2 blocks until the payment flow finishes, so this runnable has to run off the main
		// thread. Its result map is posted as message what 1 to payHandler, which is assigned
		// below before any run can happen.
		payRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				PayTask payTask = new PayTask(BuyHZProductActivity.this);
				Map<String, String> result = payTask.payV2(payOrderEntity.getEncryptStr(), true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};
		
		// Created on the main thread without a Looper argument, so handleMessage runs on the UI
		// thread, where toasts and startActivity are allowed. Both branches open PayResultActivity
		// and differ only in the payResult flag.
		payHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>)msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if ("9000".equalsIgnoreCase(resultStatus))
				{
					Toast.makeText(BuyHZProductActivity.this, R.string.pay_money_success, Toast.LENGTH_SHORT).show();
					
					// 支付成功之后跳转到支付结果页
					intent = new Intent(BuyHZProductActivity.this, PayResultActivity.class);
					intent.putExtra("payResult", true);
					
					startActivity(intent);
				}
				else
				{
					Toast.makeText(BuyHZProductActivity.this, R.string.pay_money_failed, Toast.LENGTH_SHORT).show();
					
					intent = new Intent(BuyHZProductActivity.this, PayResultActivity.class);
					intent.putExtra("payResult", false);
					
					startActivity(intent);
				}
			}
		};
		
		/**
		 * 将该app注册到微信
		 */
		WXAPIFactory.createWXAPI(BuyHZProductActivity.this, null).registerApp("YOUR_WECHAT_APP_ID");
	}


    @Override
	public void onClick(View view)
	{
		// The two layouts act as a radio pair: tapping one checks its box and clears the other.
		if (view.getId() == R.id.ll_pay_brand_zfb)
		{
			zfbCheckbox.setChecked(true);
			wxCheckbox.setChecked(false);
		}
		else if (view.getId() == R.id.ll_pay_brand_wx)
		{
			zfbCheckbox.setChecked(false);
			wxCheckbox.setChecked(true);
		}
		else if (view.getId() == R.id.tv_buy_service_pack)
		{
			// With neither option checked, no order is sent and pay_tip_1 is shown.
			if (zfbCheckbox.isChecked() || wxCheckbox.isChecked())
			{
				// Defaults to zfb, and zfb wins if both boxes are somehow checked.
				String payType = "zfb";
				
				if (zfbCheckbox.isChecked()) payType = "zfb";
				else if (wxCheckbox.isChecked()) payType = "wx";
				
				String productName = "";
				if (!TextUtils.isEmpty(packageEntity.getGoodsName())) productName = packageEntity.getGoodsName();
				
				// The account's unionId is sent as orderTrader.
				String account = CloudConfig.getAccountSettings().unionId;
				
				// The order body is always empty and goodsBagType is always 2 from this screen;
				// createOrder fixes orderCount at 1.
				createOrder(packageEntity.getId(), account, iccid, payType, "", productName, promotionCode, 2);
			}
			else Toast.makeText(BuyHZProductActivity.this, R.string.pay_tip_1, Toast.LENGTH_SHORT).show();
		}
	}

    // 创建订单
	private void createOrder(String goodsId, String orderTrader, String carIccid, String orderPaymentWay, String orderBody,
			String orderSubject, String promotionCode, int goodsBagType)
	{
		// The request body has the shape {"DetailApiType":"GoodsOrder","Data":{...}}, serialized
		// with fastjson.
		Map<String, Object> root = new HashMap<>();
		
		root.put("DetailApiType", "GoodsOrder");
		
		Map<String, Object> dataContain = new HashMap<>();
		dataContain.put("goodsId", goodsId);
		dataContain.put("orderTrader", orderTrader);
		dataContain.put("cardIccid", carIccid);
		dataContain.put("orderPaymentWay", orderPaymentWay);
		dataContain.put("orderCount", 1);
		dataContain.put("orderBody", orderBody);
		dataContain.put("orderSubject", orderSubject);
		dataContain.put("promotionCode", promotionCode);
		dataContain.put("goodsBagType", goodsBagType);
		
		root.put("Data", dataContain);
		
		final String params = JSON.toJSONString(root);
		
		// The network call runs in doInBackground, and the reply is handled in onPostExecute on
		// the UI thread, where the views and startActivityForResult can be used.
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
		{
			
			@Override
			protected String doInBackground(String... params)
			{
				String result = requestPost(params);
				return result;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				handleResponse(result);
			}
			
			protected String requestPost(String... params)
			{
				// Stays "" on any exception or non-200 status; handleResponse treats that as no
				// reply and does nothing.
				String result = "";
				InputStream is = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				HttpURLConnection conn = null;
				try
				{
					String urlStr = "http://server.example/api/postdata";
					Log.e(TAG, urlStr);
					URL url = new URL(urlStr);

					conn = (HttpURLConnection)url.openConnection();
					// Both the connect and read timeouts are 5 seconds, so a dead server fails
					// within about 10 seconds at most.
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.setDoOutput(true); //允许输出    
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
					
					Log.e(TAG, params[0]);
					String encodeParams = URLEncoder.encode(params[0], "utf-8");
					Log.e(TAG, encodeParams);
					OutputStream outstr = conn.getOutputStream();
					// The raw JSON string is the request body. The write has to happen before
					// getResponseCode, which sends the request and waits for the reply.
					outstr.write(params[0].getBytes());
					conn.connect();
					
					int code = conn.getResponseCode();
					
					Log.e(TAG, "code=" + code);
					
					if (code == 200)
					{
						is = conn.getInputStream();
						
						isr = new InputStreamReader(is, "utf-8");
						br = new BufferedReader(isr);
						String tmps = "";
						StringBuffer tmpb = new StringBuffer();
						// readLine strips line breaks, so a multi-line reply is joined into one
						// string before parsing.
						while ((tmps = br.readLine()) != null)
						{
							tmpb.append(tmps);
						}
						result = tmpb.toString();
						Log.e(TAG, result);
					}
				}
				catch (Exception e)
				{
					// Exceptions are only logged; the method still returns the current result,
					// which is "" unless reading had finished.
					if (e != null && e.getMessage() != null)
					{
						Log.e(TAG, e.getMessage());
					}
				}
				finally
				{
					// Readers are closed from the innermost outward, then the connection is
					// dropped; failures while closing are ignored.
					try
					{
						if (br != null)
							br.close();
						if (isr != null)
							isr.close();
						if (is != null)
							is.close();
						if (conn != null)
							conn.disconnect();
					}
					catch (Exception e)
					{}
				}
				return result;
			}
			
			protected void handleResponse(String response)
			{
				super.onPostExecute(response);
				
				// An empty reply, from a network failure or a non-200 status, leaves the screen
				// unchanged with no toast.
				if (!TextUtils.isEmpty(response))
				{
					Log.e(TAG, "result=" + response);
					
					ResponeEntity entity = null;
					PayOrderEntity order = null;
					
					try
					{
						// The envelope's Data holds the order as a JSON string and its Msg holds
						// the encrypted string copied onto the order. A parse failure leaves
						// entity or order null.
						entity = JSON.parseObject(response, ResponeEntity.class);
						if (entity != null && !TextUtils.isEmpty(entity.getData()))
						{
							order = JSON.parseObject(entity.getData(), PayOrderEntity.class);
							
							try
							{
								order.setEncryptStr(entity.getMsg());
							}
							catch (Exception e) {}
						}
					}
					catch (Exception e) {}
					
					// A missing envelope or a false result shows create_order_failed. A true
					// result with empty Data leaves order null, so nothing further happens.
					if(entity == null || !entity.isResult())
					{
						Toast.makeText(BuyHZProductActivity.this, R.string.create_order_failed, Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (order != null)
					{
						payOrderEntity = order;

						// The pay style is read from the checkboxes when the reply arrives, not
						// when buy was pressed.
						if(zfbCheckbox.isChecked())
						{
							intent = new Intent(BuyHZProductActivity.this, PayWithBrandActivity.class);
							intent.putExtra("orderInfo", payOrderEntity);
							intent.putExtra("payStyle", Type.PayStyle.ZFB.getValue());
							// 0x0102 is the request code that onActivityResult matches on.
							startActivityForResult(intent, 0x0102);
						}
						else if(wxCheckbox.isChecked())
						{
							intent = new Intent(BuyHZProductActivity.this, PayWithBrandActivity.class);
							intent.putExtra("orderInfo", payOrderEntity);
							intent.putExtra("payStyle", Type.PayStyle.WX.getValue());
							startActivityForResult(intent, 0x0102);
						}
					}
				}
			}
		};
		
		task.execute(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// PayWithBrandActivity answers RESULT_OK once the order is paid: the package is bought.
		if (requestCode == 0x0102 && resultCode == RESULT_OK)
		{
			// Any other request or result code keeps this screen open, so the user can pick an
			// option and try again.
			finish();
		}
	}

	@Override
	public void onReq(BaseReq baseReq)
	{
		// Every request type is accepted and ignored.
		switch (baseReq.getType())
		{
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				break;
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp baseResp)
	{
		if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			switch (baseResp.errCode)
			{
				// Cancel (-2) and failure (-1) close the screen with a toast. Success (0) only
				// shows a toast and keeps the screen open. Any other code is ignored.
				case -2:
					finish();
					Toast.makeText(this, R.string.pay_result_cancel, Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(this, R.string.pay_result_success, Toast.LENGTH_SHORT).show();
					break;
				case -1:
					finish();
					Toast.makeText(this, R.string.pay_result_failed, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	}
    
}
