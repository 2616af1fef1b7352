/*
 * Shows the user's bound cloud devices in a list, lets them pick the default device, and sends
 * bind requests for a typed or scanned serial through the web-socket helper. It also runs a
 * voice-assistant authorization flow. A button click first copies the default device's serial into
 * shared fields. Signed form POSTs then run on the HTTP client's background threads and post their
 * raw replies as Messages to a main-looper Handler. The handler parses each JSON reply and either
 * ends the flow with a toast or chains the next call (register, then query, then fetch a token and
 * open a deep link), while one shared progress dialog stays up until an ending branch dismisses
 * it.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.dvr.DvrManager;
import com.car.control.util.NetworkListener;
import com.car.control.util.SignUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each constructor ends in initView, which inflates the layout into this view, so every view field
 * and listener below exists only once construction finishes.
 */
public class DeviceView extends BaseCloudView {
	private ExpandListView deviceListView;
	private ProgressDialog progressDialog = null;
	/**
	 * Replaced as a whole by setDeviceItemList; isBonded and setVisibility scan it to decide
	 * whether a serial is already bound.
	 */
	private List<CloudDevice> deviceItems = new ArrayList<>();
	/**
	 * Null until setDeviceItemList runs, so refresh, notifyDataChanged, item clicks and becoming
	 * VISIBLE all rely on that call having happened first.
	 */
	private DeviceListAdapter adapter;
	/**
	 * Built in initView with a 5-second read timeout and shared by all four REST calls below.
	 */
	private OkHttpClient httpClient = null;
	
	/**
	 * Bound to the main looper so the HTTP callbacks, which run on OkHttp worker threads, can hand
	 * results to code that touches dialogs and toasts.
	 */
	private Handler handler;
	/**
	 * merchantUserId and serialNo are both filled from the default device's serial by
	 * getDefualtInfo and stay empty until that first succeeds; they are sent in the request
	 * bodies.
	 */
	private String merchantUserId = "";
	/**
	 * appKey, schemaKey and appSecret come from the manifest meta-data read in initView; they keep
	 * these empty values if the package lookup fails.
	 */
	private String appKey = "";
	private String schemaKey = "";
	String serialNo = "";
	private String appSecret = "";
	/**
	 * Two patterns for the same clock: the one with separators fills the timestamp parameter of
	 * every request, and the compact 14-digit one fills req_time, which only quickRegister sends;
	 * both use the default locale and time zone.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat compactTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Each REST method has an error/result pair, and the handler's if-chain dispatches on
	 * msg.what, so these values must stay distinct.
	 */
	private final int MSG_REGISTER_ERROR = 121;
	private final int MSG_REGISTER_RESULT = 122;
	private final int MSG_TOKEN_ERROR = 123;
	private final int MSG_TOKEN_RESULT = 124;
	private final int MSG_QUERY_ERROR = 125;
	private final int MSG_QUERY_RESULT = 126;
	private final int MSG_CANCEL_ERROR= 127;
	private final int MSG_CANCEL_RESULT= 128;
	/**
	 * Manual serial entry for binding; it is forced to upper case as the user types and may be
	 * prefilled from the connected server in setVisibility.
	 */
	private EditText serialEditText;
	private NetworkListener.ServerInfo currentServer;
	private View addDeviceView;
	private View scanView;
	private ImageView qrcodeSampleToggle;
	/**
	 * Shown only while the adapter is empty; tapping it opens the FAQ screen.
	 */
	private View noBondTip;
	
	/**
	 * Click targets that start the authorization flow and its cancellation, wired in initView.
	 */
	private View tianMaoDeviceView ;
	private View tianMaoCancelView ;


	public DeviceView(Context context) {
		super(context);
		initView();
	}

	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	/**
	 * Creates a fresh adapter over the given list, then refreshes so the empty-list tip and the
	 * selected highlight match the new data.
	 */
	public void setDeviceItemList(List<CloudDevice> devices){
		deviceItems = devices;
		adapter = new DeviceListAdapter(getContext(), deviceItems);
		deviceListView.setAdapter(adapter);
		refreshDeviceList();
	}
	
	public void refresh(){
		refreshDeviceList();
	}
	
	/**
	 * Redraws rows without re-reading the session's default device, unlike refresh.
	 */
	public void notifyDataChanged(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A scanned serial goes through the same checks as a typed one.
	 */
	public void setScanResult(String sn){
		bindDevice(sn);
	}
	
	/**
	 * Runs three local checks in order (empty serial, logged in, already in the list), and each
	 * shows a toast and returns before anything is sent; only then does a bond request go out with
	 * an empty second argument.
	 */
	void bindDevice(String serial) {
        if (serial.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_noserial), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CloudConfig.getAccountSettings().isLoggedIn()) {
            Toast.makeText(getContext(), getContext().getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
            return;
        }

        if(isBonded(serial)){
        	Toast.makeText(getContext(), getContext().getString(R.string.already_bond), Toast.LENGTH_SHORT).show();
        	return;
        }
        
        Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_request), Toast.LENGTH_SHORT).show();
        // The reply comes back through ReplyHandler; only replies whose command is 100 are acted
        // on, and any other command is ignored.
        WebSocketUtil.getInstance().requestBond(serial, "", new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int command, JSONObject js, byte[] data) {
                if (command == 100) {
                    // ret starts at -1, so a null reply object or one without "ret" falls through
                    // to the network-error toast below.
                    int ret = -1;
                    if (js != null) {
                        ret = js.optInt("ret", -1);
                        // Success clears the input so the next entry starts empty; the list is not
                        // changed here.
                        if (ret == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_sended), Toast.LENGTH_SHORT).show();
                            serialEditText.setText("");
                            return;
                        }
                    }
                    // Remaining codes map to messages: 5 means no such device, 7 opens the offline
                    // dialog, 8 means already bound, and anything else shows the error-code text
                    // with the number appended, e.g. ret 3 shows that text followed by 3.
                    if (ret == 5) {
                        Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
                    } else if (ret == 7) {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(R.string.device_offline_title);
						builder.setMessage(R.string.device_offline);
						builder.setPositiveButton(R.string.ok, null);
						final AlertDialog dialog = builder.create();
						dialog.show();
						ControlUtils.styleDialog(dialog);
					} else if (ret == -1) {
                        Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_neterror), Toast.LENGTH_SHORT).show();
                    } else if (ret == 8){
                    	Toast.makeText(getContext(), getContext().getString(R.string.already_bond), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_errcode) + ret, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
	}

	/**
	 * Returns early when visibility is unchanged, so the prefill and refresh below only run on an
	 * actual switch to VISIBLE.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(getVisibility() == visibility) return;
		
		super.setVisibility(visibility);
		if(visibility == VISIBLE){
			currentServer = DvrManager.getCurrentServer();
	        if(currentServer!=null){
		        Log.d("DeviceView", "Current server serialNo:"+currentServer.serialNo);
	        	boolean found = false;
	        	// Checks whether the connected server's serial is already among the bound devices;
	        	// the loop keeps going after a match but the result is the same.
	        	for (int i=0;i<deviceItems.size();i++) {
	        		if(currentServer.serialNo.equals(deviceItems.get(i).getSerial())){
	        			found = true;
	        		}
	        	}
        		// An unbound server serial is put into the input, so one tap on the bind menu item
        		// can bind it.
        		if(!found){//不在登录列表中显示
	        		serialEditText.setText(currentServer.serialNo);
        		}
	        }else{
		        Log.d("DeviceView", "no current server detected,return");
	        }
	        // The list is refreshed whether or not a current server was found.
	        refreshDeviceList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater mi, Menu menu) {
		mi.inflate(R.menu.device_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The bind item sends the typed serial; other items fall through to other handlers.
		if (menuItem.getItemId() == R.id.device_bond) {
			bindDevice(serialEditText.getText().toString());
			return true;
		}
		return false;
	}

	/**
	 * The serial of the session's default device decides which row is highlighted; it stays empty
	 * when there is no session or no default device.
	 */
	private void refreshDeviceList() {
		String sn = "";
		CloudSession session = CloudConfig.getCloudSession();
		if(session != null){
			DeviceInfo selectedDevice = session.getDefaultDevice();
			if(selectedDevice != null)
				sn = selectedDevice.serialNum;
		}
		
		// The no-device tip follows the adapter's count, not deviceItems directly.
		if(adapter.getCount() == 0){
			noBondTip.setVisibility(View.VISIBLE);
		}else{
			noBondTip.setVisibility(View.GONE);
		}
		adapter.setSelectedSerial(sn);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Linear scan with an exact, case-sensitive string match against each bound serial.
	 */
	private boolean isBonded(String serial
	){
		for(CloudDevice device : deviceItems){
			if(device.getSerial().equals(serial)) return true;
		}
		
		return false;
	}

	/**
	 * Order matters: the client and manifest keys are set first, the handler next, and
	 * findViewById only works after the layout is inflated into this view.
	 */
	private void initView() {

		httpClient = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
		
		
		ApplicationInfo appInfo = null;
		// Any lookup failure is swallowed and leaves the keys empty; Bundle.getInt returns 0 for a
		// missing key, so appKey would then read "0".
		try {
			appInfo = getContext().getPackageManager().getApplicationInfo(
					getContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
		}
		if (appInfo != null){
			appKey = String.valueOf((appInfo.metaData.getInt("appKey")));
			schemaKey = appInfo.metaData.getString("schemaKey");
			appSecret = appInfo.metaData.getString("appSecret");
		}
		
		
		
		// Every branch that ends the flow dismisses the progress dialog; the success paths of
		// register and query leave it showing while they start the next request.
		handler =
                new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {
                    	super.handleMessage(msg);
                       // msg.obj here is either the exception message, the text "sign failed", or
                       // the body of a non-200 response.
                       if(msg.what == MSG_REGISTER_ERROR)
                       {    
                    	   dismissProgress();
                            Log.e("android" ,"  " + (String)msg.obj);  
                            Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip5), Toast.LENGTH_SHORT).show();
                       }
                       else if(msg.what == MSG_REGISTER_RESULT)
                       {
                    	   String result = (String)msg.obj;
                    	   Log.e("android" ,"  " + result); 
                    	   try {
                    		   
                    		   JSONObject json = new JSONObject(result);
                    		   // Success needs the nested response object, a status_code, and that
                    		   // code equal to 200; each missing key or any other code gives the
                    		   // same tip5 failure toast.
                    		   if(!json.isNull("alibaba_ai_user_quick_register_response")){
                    			   JSONObject subJson = json.getJSONObject("alibaba_ai_user_quick_register_response");
                    			   if(!subJson.isNull("status_code")){
                    				   int status_code = subJson.getInt("status_code");
                    				   if(status_code == 200){
                    					   // A registered user moves on to the authorization
                    					   // query, with the dialog still up.
                    					   queryAuthorization();
                    				   }else{
                    					   dismissProgress();
                    					   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip5), Toast.LENGTH_SHORT).show();
                    				   }
                    			   }else{
                    				   dismissProgress();
                    				   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip5), Toast.LENGTH_SHORT).show();
                    			   }
                    			   
                    		   }else{
                    			   dismissProgress();
                    			   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip5), Toast.LENGTH_SHORT).show();
                    		   }
                    		   
                    	   } catch (Exception e) {
                    		   dismissProgress();
         					   e.printStackTrace();
         				}
                       }
                       else if(msg.what == MSG_TOKEN_ERROR)
                       {    
                    	   dismissProgress();
                            Log.e("android" ,"  " + (String)msg.obj);  
                            Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip6), Toast.LENGTH_SHORT).show();
                       }
                       else if(msg.what == MSG_TOKEN_RESULT)
                       {    
                    	   // The dialog is dismissed before parsing, so even the path that opens
                    	   // the deep link ends with it gone.
                    	   dismissProgress();
                    	   String result = (String)msg.obj; 
                    	   Log.e("android" ,"  token response received"); 
                    	   
                    	   try {
                    		   
                    		   JSONObject json = new JSONObject(result);
                    		   if(!json.isNull("alibaba_ailab_user_token_get_response")){
                    			   JSONObject subJson = json.getJSONObject("alibaba_ailab_user_token_get_response");
                    			   if(!subJson.isNull("status_code")){
                    				   int status_code = subJson.getInt("status_code");
                    				   if(status_code == 200){
                    					   // The token is put into a deep-link URI and opened with
                    					   // a VIEW intent; if no app resolves it, startActivity
                    					   // throws and the catch below only logs the message.
                    					   if(!subJson.isNull("token")){
                    						   String token = subJson.getString("token");
                                               Intent intent = new Intent("android.intent.action.VIEW");
                                               String content_url = "assistant://authinside?token=" + token+"&bizType=examplebiz&bizGroup=YOUR_BIZ_GROUP";
                                               Log.e("android" ,"uri=  assistant://authinside"); 
                                               Uri content_uri = Uri.parse(content_url);
                                               intent.setData(content_uri);  
                                               getContext().startActivity(intent);
                    					   }else{
                    						   dismissProgress();
                    						   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip6), Toast.LENGTH_SHORT).show();
                    					   }
                    					   
                    				   }else{
                    					   dismissProgress();
                    					   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip6), Toast.LENGTH_SHORT).show();
                    				   }
                    			   }else{
                    				   dismissProgress();
                    				   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip6), Toast.LENGTH_SHORT).show();
                    			   }
                    			   
                    		   }else{
                    			   dismissProgress();
                    			   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip6), Toast.LENGTH_SHORT).show();
                    		   }
                    		   
                    	   } catch (Exception e) {
                    		   dismissProgress();
         					   Log.e("android", e.getMessage());
         				}
                       }
                       else if(msg.what == MSG_QUERY_ERROR)
                       {    
                    	   dismissProgress();
                            Log.e("android" ,"  " + (String)msg.obj);  
                            Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip7), Toast.LENGTH_SHORT).show();
                       }
                       else if(msg.what == MSG_QUERY_RESULT)
                       {    
                    	   String result = (String)msg.obj; 
                    	   Log.e("android" ,"  " + result); 
                    	   
                    	   try {
                    		   
                    		   JSONObject json = new JSONObject(result);
                    		   if(!json.isNull("alibaba_ailab_user_authorized_query_response")){
                    			   JSONObject subJson = json.getJSONObject("alibaba_ailab_user_authorized_query_response");
                    			   if(!subJson.isNull("status_code")){
                    				   int status_code = subJson.getInt("status_code");
                    				   if(status_code == 200){
                    					   if(!subJson.isNull("result")){
                    						   // true means the user already authorized, so the
                    						   // flow stops with tip8; false chains to fetchToken,
                    						   // which ends in the deep link.
                    						   boolean isAuthorization = subJson.getBoolean("result");
                    						   if(isAuthorization){
                    							   //已经授权
                    							   dismissProgress();
                    							   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip8), Toast.LENGTH_SHORT).show();
                    						   }else{
                    							   //没有授权
                    							   fetchToken();
                    						   }
                    					   }else{
                    						   dismissProgress();
                    						   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip7), Toast.LENGTH_SHORT).show();
                    					   }
                    					   
                    				   }else{
                    					   dismissProgress();
                    					   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip7), Toast.LENGTH_SHORT).show();
                    				   }
                    			   }else{
                    				   dismissProgress();
                    				   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip7), Toast.LENGTH_SHORT).show();
                    			   }
                    			   
                    		   }else{
                    			   dismissProgress();
                    			   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip7), Toast.LENGTH_SHORT).show();
                    		   }
                    		   
                    	   } catch (Exception e) {
                    		   dismissProgress();
         				}
                       }else if(msg.what == MSG_CANCEL_ERROR)
                       {    
                    	   dismissProgress();
                            Log.e("android" ,"  " + (String)msg.obj);  
                            Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip9), Toast.LENGTH_SHORT).show();
                            
                       }
                       else if(msg.what == MSG_CANCEL_RESULT)
                       {
                    	   // The dialog is dismissed first; then status 200 shows tip10, 603 shows
                    	   // tip11 and any other code tip9. A wrapper without status_code shows
                    	   // nothing, and a parse failure is silent.
                    	   dismissProgress();
                    	   String result = (String)msg.obj;
                           
                    	   Log.e("android" ,"  " + result); 
                           
                    	   try {
		                    		   
		                    		   JSONObject json = new JSONObject(result);
		                    		   if(!json.isNull("alibaba_ailab_user_authorized_cancel_response")){
		                    			   JSONObject subJson = json.getJSONObject("alibaba_ailab_user_authorized_cancel_response");
		                    			   if(!subJson.isNull("status_code")){
		                    				   int status_code = subJson.getInt("status_code");
		                    				   if(status_code == 200){
		                    					   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip10), Toast.LENGTH_SHORT).show();
		                    					  
		                    					  
		                    				   }else if(status_code == 603){
		                    					   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip11), Toast.LENGTH_SHORT).show();
		                    					   
		                    				   }else{
		                    					   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip9), Toast.LENGTH_SHORT).show();
		                    				   }
		                    			   }
		                    			   
		                    		   }else{
		                    			   Toast.makeText(getContext(), getContext().getString(R.string.taobao_author_tip9), Toast.LENGTH_SHORT).show();
		                    		   }
		                    		   
		                    	   } catch (Exception e) {
		                    		   
		         				}
                       }
                    }
                };
		
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.device_fragment, this);

		// Makes the tapped device the session default by matching serials; the highlight still
		// moves even when there is no session or no matching DeviceInfo.
		deviceListView = (ExpandListView) findViewById(R.id.device_list);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				CloudDevice item = (CloudDevice) adapter.getItem(position);
				CloudSession session = CloudConfig.getCloudSession();
				if(session != null){
					for(DeviceInfo dev : session.getDevices()) {
						if(dev.serialNum.equals(item.getSerial())) {
							session.setDefaultDevice(dev);
							break;
						}
					}
				}

				adapter.setSelectedSerial(item.getSerial());
				adapter.notifyDataSetChanged();
			}
		});
		
		serialEditText = (EditText)findViewById(R.id.device_adit);
		// Forces upper case while the user types, e.g. typing "ab" shows "AB" with the cursor
		// still after the second letter; an empty field gets its hint back.
		serialEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ("".equals(s.toString())) {
					serialEditText.setHint(R.string.hint_serial);
				} else {
					serialEditText.setHint("");
					// setText fires onTextChanged again, so the watcher is detached around it to
					// avoid endless recursion, and the saved cursor position is restored
					// afterwards.
					serialEditText.removeTextChangedListener(this);
					int selectionPosition = serialEditText.getSelectionStart();
					// Locale.US keeps the case mapping the same whatever the device language is.
					serialEditText.setText(s.toString().toUpperCase(Locale.US));
					serialEditText.setSelection(selectionPosition);
					serialEditText.addTextChangedListener(this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		addDeviceView = findViewById(R.id.add_device);
		addDeviceView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adding a device is handed off to DvrManager; this view does nothing more here.
				DvrManager.getInstance().requestAddDevice(true);
			}
		});
		scanView = findViewById(R.id.scan);
		scanView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the scanner with request code 1; the cast means this view's context must
				// be an Activity, which receives the result.
				Intent openCameraIntent = new Intent(getContext(),MipcaActivityCapture.class);
				((Activity)getContext()).startActivityForResult(openCameraIntent, 1);
			}
		});
		qrcodeSampleToggle = (ImageView) findViewById(R.id.more_show_qrcode_sample);
		qrcodeSampleToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the sample QR code and swaps the arrow icon to match its state.
				if(findViewById(R.id.qrcode_sample).getVisibility() == View.GONE){
					qrcodeSampleToggle.setImageResource(R.drawable.calendar_month_top);
					findViewById(R.id.qrcode_sample).setVisibility(View.VISIBLE);
				} else {
					qrcodeSampleToggle.setImageResource(R.drawable.calendar_month_bottom);
					findViewById(R.id.qrcode_sample).setVisibility(View.GONE);
				}
			}
		});
		noBondTip = findViewById(R.id.no_bond_device_tip);
		noBondTip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FAQsActivity.class);
				getContext().startActivity(intent);
			}
		});
		
		
		// Created once and reused by both flows, with its message set per click; back can cancel
		// it but a touch outside cannot.
		progressDialog = new ProgressDialog(getContext(), 3);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);//点击是否消失
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.requestWindowFeature(1);
		
		
		//取消授权
		tianMaoCancelView = (View)findViewById(R.id.tianMaoDevice_cancel);
		tianMaoCancelView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The message is set before getDefualtInfo runs, and getDefualtInfo must
						// come before the request because it fills merchantUserId.
						if(progressDialog!=null)
							progressDialog.setMessage(getContext().getString(R.string.taobao_author_tip4));
						
			            if(!getDefualtInfo())
			           	{
			           		return ;
			           	}
			           	showProgress();
			           	
			            cancelAuthorization();
						
					}
				});
		
		//绑定天猫精灵
		tianMaoDeviceView = (View)findViewById(R.id.tianMaoDevice);
		tianMaoDeviceView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//判断天猫精灵app是否存在,不存在跳转到下载
						List<PackageInfo> packages = getContext().getPackageManager().getInstalledPackages(0);
						boolean bFlag = false;
						if (packages != null) {  
					        for (PackageInfo packageInfo : packages) {  
					            String strTemp = packageInfo.packageName;  
					            if(strTemp.toLowerCase().equals("com.alibaba.ailabs.tg"))  
					            {  
					                bFlag=true;
					                break;
					            }  
					        }  
					    }  

						
				        if(bFlag)
			            {
			            	if(progressDialog!=null)
								progressDialog.setMessage(getContext().getString(R.string.taobao_author_tip3));
			            	// Without a default device the flow stops here with a toast and no
			            	// dialog.
			            	if(!getDefualtInfo())
				           	{
				           		return ;
				           	}
				           	showProgress();
			                quickRegister();
			            }else
			            {
			            	// Duration 0 is Toast.LENGTH_SHORT.
			            	Toast.makeText(getContext(),R.string.taobao_author_error1,0).show();
			                Intent intent_two = new Intent();
			                intent_two.setAction(Intent.ACTION_VIEW);
			                Uri uri=Uri.parse( "http://app.xiaomi.com/details?id=com.alibaba.ailabs.tg&from=singlemessage");
			                intent_two.setData(uri);
			            	getContext().startActivity(intent_two);
			            }
						
					}
				});
		
	}
	
	/**
	 * Builds the parameter map, signs it with appSecret through SignUtil, then posts the same
	 * fields plus the sign as a form. The sign is computed over the map, so the form body must
	 * carry exactly the same fields and values.
	 */
	private void quickRegister()
	{   
		// Both times come from separate Date objects; req_time uses the compact pattern.
		final String strtimestamp = timeFormat.format(new Date());
		final String strTaobaoReqTime = compactTimeFormat.format(new Date());
		
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("method", "alibaba.ai.user.quick.register");
        map.put("format", "json");
        map.put("v", "2.0");
        map.put("sign_method", "hmac");
        map.put("app_key", appKey);
        map.put("timestamp", strtimestamp);
        map.put("merchant_user_id", merchantUserId);
        map.put("schema_key", schemaKey);
        map.put("serial_no", serialNo);
        map.put("req_time", strTaobaoReqTime);
        
        String strSign ="";
        try {
        	SignUtil signUtil = new SignUtil();
        	strSign = SignUtil.sign(map, appSecret, "hmac");
        	map.put("sign", strSign);
        } catch (final Exception executeException) {
        	
        }
		
        // If signing threw, the map has no "sign" key and the failure goes through the handler
        // like any other register error.
        if (map.get("sign") == null) {
        	handler.obtainMessage(MSG_REGISTER_ERROR, "sign failed").sendToTarget();
        	return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("method", "alibaba.ai.user.quick.register")
                .add("format", "json")
                .add("v", "2.0")
                .add("sign_method", "hmac")
                .add("app_key", appKey)
                .add("timestamp", strtimestamp)
                .add("sign", map.get("sign"))
                .add("serial_no", serialNo)
                .add("merchant_user_id", merchantUserId)
                .add("schema_key", schemaKey)
                .add("req_time", strTaobaoReqTime)
                .build();
        Request request = new Request.Builder()
                .url("https://eco.taobao.com/router/rest")
                .post(formBody)
                .header("Accept", "text/xml,text/javascript")
                .header("User-Agent", "top-sdk-java")
                .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .build();
        // enqueue returns at once; onFailure covers connection errors and the 5-second read
        // timeout, and both callbacks run off the main thread and only post Messages.
        httpClient.newCall(request).enqueue(new Callback() {
        	
        	 @Override
             public void onFailure(Call arg0, IOException arg1) {  
                 Message message = new Message();      
                 message.what = MSG_REGISTER_ERROR;      
                 message.obj = arg1.getMessage();      
                 handler.sendMessage(message);
        	 }

			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				// string() reads the whole body in the callback thread; non-200 bodies are routed
				// to the error code with the body as the log text.
				String body = response.body().string();
				
				Message message = new Message(); 
				if(response.code() == 200){
					message.what = MSG_REGISTER_RESULT;  
				}else{
					message.what = MSG_REGISTER_ERROR;  
				}
		        message.obj = body;
		        handler.sendMessage(message);
		       
			}

		});
	
	}
	
	/**
	 * Same signed-POST pattern as quickRegister, without serial_no and req_time; only called after
	 * the query reports the user is not authorized.
	 */
	private void fetchToken()
	{   
		final String strtimestamp = timeFormat.format(new Date());
		
  
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("method", "alibaba.ailab.user.token.get");
        map.put("format", "json");
        map.put("v", "2.0");
        map.put("sign_method", "hmac");
        map.put("app_key", appKey);
        map.put("timestamp", strtimestamp);
        map.put("merchant_user_id", merchantUserId);
        map.put("schema_key", schemaKey);
        
        String strSign ="";
        try {
        	SignUtil signUtil = new SignUtil();
        	strSign = SignUtil.sign(map, appSecret, "hmac");
        	map.put("sign", strSign);
        } catch (final Exception executeException) {
        	
        }
		
        if (map.get("sign") == null) {
        	handler.obtainMessage(MSG_TOKEN_ERROR, "sign failed").sendToTarget();
        	return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("method", "alibaba.ailab.user.token.get")
                .add("format", "json")
                .add("v", "2.0")
                .add("sign_method", "hmac")
                .add("app_key", appKey)
                .add("timestamp", strtimestamp)
                .add("sign", map.get("sign"))
                .add("merchant_user_id", merchantUserId)
                .add("schema_key", schemaKey)
                .build();
        Request request = new Request.Builder()
                .url("https://eco.taobao.com/router/rest")
                .post(formBody)
                .header("Accept", "text/xml,text/javascript")
                .header("User-Agent", "top-sdk-java")
                .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
        	
        	 @Override
             public void onFailure(Call arg0, IOException arg1) {  
                 Message message = new Message();      
                 message.what = MSG_TOKEN_ERROR;      
                 message.obj = arg1.getMessage();      
                 handler.sendMessage(message); 
        	 }

			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				String body = response.body().string();
				
				Message message = new Message(); 
				if(response.code() == 200){
					message.what = MSG_TOKEN_RESULT;  
				}else{
					message.what = MSG_TOKEN_ERROR;  
				}
		        message.obj = body;
		        handler.sendMessage(message);
		        
			}

		});
	}
	
	/**
	 * Unlike register and token, every HTTP status is posted as MSG_CANCEL_RESULT, so the handler
	 * parses error bodies too.
	 */
	private void cancelAuthorization()
	{   
		final String strtimestamp = timeFormat.format(new Date());
		
  
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("method", "alibaba.ailab.user.authorized.cancel");
        map.put("format", "json");
        map.put("v", "2.0");
        map.put("sign_method", "hmac");
        map.put("app_key", appKey);
        map.put("timestamp", strtimestamp);
        map.put("merchant_user_id", merchantUserId);
        map.put("schema_key", schemaKey);
        
        String strSign ="";
        try {
        	SignUtil signUtil = new SignUtil();
        	strSign = SignUtil.sign(map, appSecret, "hmac");
        	map.put("sign", strSign);
        } catch (final Exception executeException) {
        	
        }
		
        if (map.get("sign") == null) {
        	handler.obtainMessage(MSG_CANCEL_ERROR, "sign failed").sendToTarget();
        	return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("method", "alibaba.ailab.user.authorized.cancel")
                .add("format", "json")
                .add("v", "2.0")
                .add("sign_method", "hmac")
                .add("app_key", appKey)
                .add("timestamp", strtimestamp)
                .add("sign", map.get("sign"))
                .add("merchant_user_id", merchantUserId)
                .add("schema_key", schemaKey)
                .build();
        Request request = new Request.Builder()
                .url("https://eco.taobao.com/router/rest")
                .post(formBody)
                .header("Accept", "text/xml,text/javascript")
                .header("User-Agent", "top-sdk-java")
                .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
        	
        	 @Override
             public void onFailure(Call arg0, IOException arg1) {  
                 Message message = new Message();      
                 message.what = MSG_CANCEL_ERROR;      
                 message.obj = arg1.getMessage();      
                 handler.sendMessage(message); 
        	 }

			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				String body = response.body().string();
				
				Message message = new Message();
    	       		message.what = MSG_CANCEL_RESULT;  
    	       			
		        message.obj = body;
		        handler.sendMessage(message);
		        
			}

		});
	}
	
	
	/**
	 * Called after a successful register; like the cancel call, it posts MSG_QUERY_RESULT for any
	 * HTTP status and leaves the outcome to the handler's JSON checks.
	 */
	private void queryAuthorization()
	{   
		final String strtimestamp = timeFormat.format(new Date());
		
  
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("method", "alibaba.ailab.user.authorized.query");
        map.put("format", "json");
        map.put("v", "2.0");
        map.put("sign_method", "hmac");
        map.put("app_key", appKey);
        map.put("timestamp", strtimestamp);
        map.put("merchant_user_id", merchantUserId);
        map.put("schema_key", schemaKey);
        
        String strSign ="";
        try {
        	SignUtil signUtil = new SignUtil();
        	strSign = SignUtil.sign(map, appSecret, "hmac");
        	map.put("sign", strSign);
        	
        } catch (final Exception executeException) {
        	
        }
		
        
        if (map.get("sign") == null) {
        	handler.obtainMessage(MSG_QUERY_ERROR, "sign failed").sendToTarget();
        	return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("method", "alibaba.ailab.user.authorized.query")
                .add("format", "json")
                .add("v", "2.0")
                .add("sign_method", "hmac")
                .add("app_key", appKey)
                .add("timestamp", strtimestamp)
                .add("sign", map.get("sign"))
                .add("merchant_user_id", merchantUserId)
                .add("schema_key", schemaKey)
                .build();
        Request request = new Request.Builder()
                .url("https://eco.taobao.com/router/rest")
                .post(formBody)
                .header("Accept", "text/xml,text/javascript")
                .header("User-Agent", "top-sdk-java")
                .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
        	
        	 @Override
             public void onFailure(Call arg0, IOException arg1) {  
                 Message message = new Message();      
                 message.what = MSG_QUERY_ERROR;      
                 message.obj = arg1.getMessage();      
                 handler.sendMessage(message);
        	 }

			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				String body = response.body().string();
				
				Message message = new Message(); 
				message.what = MSG_QUERY_RESULT;  
				
		        message.obj = body;
		        handler.sendMessage(message);
		       
			}

		});
			
		
	}
	
	/**
	 * The isShowing guard makes repeated calls harmless.
	 */
	private void showProgress() {
        if (!progressDialog.isShowing()) {
        	progressDialog.show();
        }
    }
    
    /**
     * The isShowing guard means the several dismiss calls in one handler branch do no harm.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
        	progressDialog.cancel();
        	progressDialog.dismiss();
        }
    }
    
    /**
     * Copies the default device's serial into both merchantUserId and serialNo; with no session,
     * no default device or a null serial it shows tip1 and returns false, leaving any earlier
     * values in place.
     */
    private boolean getDefualtInfo(){
		CloudSession session = CloudConfig.getCloudSession();
		if(session != null){
			DeviceInfo selectedDevice = session.getDefaultDevice();
			if(selectedDevice != null && selectedDevice.serialNum != null){
				merchantUserId = selectedDevice.serialNum;
	            serialNo	= selectedDevice.serialNum;
			}else
			{
				Toast.makeText(getContext(),R.string.taobao_author_tip1, 0).show();
				return false;
			}
		}else{
			Toast.makeText(getContext(),R.string.taobao_author_tip1, 0).show();
			return false;
		}
		return true;
	}
}
