/*
 * Loads a shop page whose URL is formatted from a card number and IMEI. The details come from
 * CloudConfig's current device, or from the last values AdItem reported while the preference flag
 * is set. update keeps those reported values in the two fields as AdItem notifies. reload must be
 * called to load or refresh the page, and pause and onResume pass the lifecycle on to the WebView.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.car.cloud.DeviceInfo;
import com.car.control.R;
import com.car.devicestate.AdItem;

import java.util.Observable;
import java.util.Observer;

/**
 * The data-card shop of the cloud tab: a web page for the selected device's SIM card (card number
 * = ICCID, and IMEI). CarCloudView shows it instead of ReChangeSRCardView when the box lookup says
 * the card belongs to the box itself. The device is the session's default device, or the directly
 * connected one (as AdItem reports it) while the "selectConnectDevice" flag is set.
 */
public class GoodsWebView extends BaseCloudView implements Observer {
	private static final String GOODS_URL = "http://iot.simcard.example/cardhz/cardDetails?inApp=1&card_no=%s&imei=%s";

	private WebView webView;
	/**
	 * Empty until the first AdItem notification arrives.
	 */
	private String connectedIccid = "";
	private String connectedImei = "";

	public GoodsWebView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.goods_web_view, this);
		webView = (WebView) findViewById(R.id.goods_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links of the shop open inside this page rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// java.util.Observable keeps each observer once, so the repeat in onAttachedToWindow does
		// not register it twice. Detaching removes it and reattaching adds it back.
		AdItem.getInstance().addObserver(this);
	}

	/**
	 * Loads the shop page for the device selected now.
	 */
	public void reload() {
		String iccid = connectedIccid;
		String imei = connectedImei;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (!sp.getBoolean("selectConnectDevice", false)) {
			// With no current device, both places in the URL get empty values.
			DeviceInfo device = CloudConfig.getCurrentDeviceInfo();
			iccid = device != null ? device.iccid : "";
			imei = device != null ? device.imei : "";
		}
		webView.loadUrl(String.format(GOODS_URL, iccid, imei));
	}

	/**
	 * Stops the page's work while the tab is not shown.
	 */
	public void pause() {
		webView.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The notification's arguments are ignored; the values are read fresh from the singleton.
		connectedIccid = AdItem.getInstance().getIccid();
		connectedImei = AdItem.getInstance().getImei();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AdItem.getInstance().addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AdItem.getInstance().deleteObserver(this);
	}
}
