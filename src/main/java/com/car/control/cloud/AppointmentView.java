/*
 * Shows a map on which the user picks a destination point and sends it as an "appointment" message
 * to the current cloud device. A point comes from the first location fix, a long press on the map,
 * or a chosen search suggestion. Each of these moves the single marker and starts a reverse
 * geocode, whose callback fills the address and name labels. Typed search text goes to the
 * suggestion service; its listener refills the shared suggestion list and posts to a Handler that
 * shows or hides the list. Chosen suggestions are kept in a history list that is persisted to
 * default shared preferences on background threads.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.control.R;
import com.car.control.carlife.EditTextWithDel;
import com.car.control.dvr.SuggestionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentView extends BaseCloudView implements BaiduMap.OnMapLongClickListener,
		BaiduMap.OnMapStatusChangeListener, OnGetGeoCoderResultListener {
	private TextureMapView mapView;
	private BaiduMap baiduMap;

	private TextView addressView;
	private TextView nameView;

	private GeoCoder geoCoder;
	private LocationClient locationClient;

	/**
	 * Receives the periodic location fixes requested in initView; only the first fix moves the
	 * marker.
	 */
	private MyLocationListener locationListener = new MyLocationListener();

	/**
	 * Cleared by the first usable location fix so later fixes update the blue dot without
	 * recentering the map.
	 */
	private boolean firstLocation = true;

	private EditTextWithDel searchEditText;
	private ListView suggestionList;
	private TextView emptyView;
	private SuggestionAdapter suggestionAdapter;

	private SuggestionSearch suggestionSearch = null;
	private SuggestionSearchOption suggestionOption = null;
	/**
	 * Shared backing list of suggestionAdapter; both search results and history rows are copied
	 * into it, so any change needs notifyDataSetChanged.
	 */
	private List<SuggestionResult.SuggestionInfo> suggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
	private SuggestionHandler handler = new SuggestionHandler();

	/**
	 * When true, the next reverse-geocode result keeps suggestionName as the point name instead of
	 * the geocoder's first POI; the callback resets it.
	 */
	private boolean useSuggestionName = false;
	private String suggestionName = "";

	private Marker marker = null;
	private BitmapDescriptor markerIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_openmap_focuse_mark);

	/**
	 * Most recent entries first; addHistory moves repeats to the front and saveHistory writes it
	 * by index.
	 */
	private List<SuggestionResult.SuggestionInfo> history = new ArrayList<SuggestionResult.SuggestionInfo>();
	private final int maxHistory = 20;
	private final String historyKeyPrefix = "key_history_suggestion";

	/**
	 * Default sender, replaceable through setPointSelectListener; it ignores its title and
	 * coordinate arguments and reads the marker position and nameView text directly.
	 */
	private PointSelectListener pointSelectListener = new PointSelectListener() {

		@Override
		public void onPointSelected(String title, double lat, double lng) {
			String serial = "";
			CloudSession conn = CloudConfig.getCloudSession();
		    if(conn != null){
		    	DeviceInfo currentDevice = conn.getDefaultDevice();
		    	if (currentDevice != null)
		    		serial = currentDevice.serialNum;
		    	if (currentDevice != null) {
		    		 // When bit 0x2 of the default device's flags is set, a not-supported toast is
		    		 // shown and nothing is sent.
		    		 if ((currentDevice.flags & 0x2) != 0) {
		 		    	Toast.makeText(getContext(), R.string.notsupported,
								Toast.LENGTH_SHORT).show();
		 		    	return;
		 		    }
		    	} 
		    }
		    // The serial stays empty when there is no session or no default device, so the send is
		    // refused.
		    if (serial.equals("")) {
		    	Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found,
						Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    
		    // The marker exists only after a first location fix, a long press or a suggestion
		    // pick.
		    if (marker == null){
		    	Toast.makeText(getContext(), R.string.no_location_tip,
						Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    CloudMessage msgbody = new CloudMessage();
			LatLng mkpoint = marker.getPosition();
			JSONObject jsonObj = new JSONObject(); 
			
			try {
				jsonObj.put("lat", mkpoint.latitude);
				jsonObj.put("lng", mkpoint.longitude);
				// The address field carries the point name label, not the full address from
				// addressView.
				jsonObj.put("addr", nameView.getText().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				
			msgbody.to = serial;
			// The message carries -1 as refId and the timestamp in whole seconds.
			msgbody.refId = -1;
			msgbody.content = jsonObj.toString();
			msgbody.type = "appointment";
			  msgbody.time = System.currentTimeMillis() / 1000;
			Log.d("CarSvc_AppointmentView", "MsgInfo:  " + msgbody.toString());
			// A null reply or a reply without "ret" counts as -1 and shows the failure toast; only
			// ret 0 counts as success.
			msgbody.requestId = WebSocketUtil.getInstance().sendAppointMessage(msgbody,  new WebSocketUtil.ReplyHandler() {
				@Override
				public void onReply(int status, JSONObject reply, byte[] body) {
					int ret = -1;
					if (reply != null)
						ret = reply.optInt("ret", -1);
					Log.d("CarSvc_AppointmentView", "SendMsg ret :" + ret);
					if (ret == 0) {
						Toast.makeText(getContext(),		
								getContext().getString(R.string.tip_appointment_ok), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(),
								getContext().getString(R.string.tip_appointment_fail), Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
			
		}

	};

	public AppointmentView(Context context) {
		super(context);
		initView();
	}

	public AppointmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public AppointmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The search box click handler below uses emptyView and suggestionList, which are assigned a
	 * few lines later; this works because a click can only arrive after initView returns.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.appoint_fragment, this);

		mapView = (TextureMapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setOnMapLongClickListener(this);
		baiduMap.setOnMapStatusChangeListener(this);
		mapView.showZoomControls(false);

		findViewById(R.id.follow_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						BDLocation location = locationClient.getLastKnownLocation();
						if (location == null) {
							return;
						}

						MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
								.newLatLng(new LatLng(location.getLatitude(), location
										.getLongitude()));
						baiduMap.animateMapStatus(mapStatusUpdate);
					}
				});

		findViewById(R.id.zoom_in).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomIn();
						baiduMap.animateMapStatus(mapStatusUpdate);
					}
				});

		findViewById(R.id.zoom_out).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomOut();
						baiduMap.animateMapStatus(mapStatusUpdate);
					}
				});

		findViewById(R.id.appointment_send).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LatLng p;
						if (marker != null)
							p = marker.getPosition();
						else {
							// Without a marker a zero coordinate is passed, and the default
							// listener then rejects the send on its own marker check.
							p = new LatLng(0, 0);
						}
						pointSelectListener.onPointSelected(nameView.getText()
								.toString(), p.latitude, p.longitude);
						
					}
				});

		addressView = (TextView) findViewById(R.id.point_address);
		nameView = (TextView) findViewById(R.id.point_name);

		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);

		// 定位初始化
		locationClient = new LocationClient(getContext().getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 1000 ms; the client only runs while the view is visible.
		option.setScanSpan(1000);
		locationClient.setLocOption(option);

		// Geocodes the initial map center so the labels show an address before any location fix
		// arrives.
		LatLng mapCenter = baiduMap.getMapStatus().target;
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(mapCenter));
		addressView.setText(R.string.query_message);
		nameView.setText("");

		suggestionSearch = SuggestionSearch.newInstance();
		suggestionSearch
				.setOnGetSuggestionResultListener(new SuggestionResultListener());

		searchEditText = (EditTextWithDel) findViewById(R.id.mapsearch_edittext_address);
		searchEditText.addTextChangedListener(new SearchTextWatcher());
		searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an empty search box shows the saved history, plus one trailing
				// MySuggestionInfo row that ItemClickListener treats as the clear-history entry.
				if (searchEditText.getEditableText().toString().isEmpty()) {
					suggestions.clear();
					if (history.size() != 0) {
						suggestions.addAll(history);
						suggestions.add(new MySuggestionInfo());
						emptyView.setVisibility(View.GONE);
						suggestionList.setVisibility(View.VISIBLE);
						suggestionAdapter.notifyDataSetChanged();
					} else {
						emptyView.setVisibility(View.GONE);
						suggestionList.setVisibility(View.GONE);
					}
				}
			}
		});
		searchEditText.requestFocus();
		emptyView = (TextView) findViewById(R.id.mapsearch_txtview_no_data);
		suggestionList = (ListView) findViewById(R.id.mapsearch_listview_list);
		suggestionAdapter = new SuggestionAdapter(getContext()
				.getApplicationContext(), suggestions);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setOnItemClickListener(new ItemClickListener());
		// Runs on a background thread, so history may still be empty for a short time after
		// construction.
		loadHistory();
	}

	/**
	 * Entries with the same city and key count as duplicates: for example, with history [A, B, C],
	 * picking B again gives [B, A, C], with the new info object replacing the old one. When the
	 * list already holds maxHistory entries, the entry at index 19 is dropped before the new one
	 * is prepended, so a full list of 20 stays at 20.
	 */
	private void addHistory(SuggestionInfo info) {
		for (int i = 0; i < history.size(); i++) {
			SuggestionInfo curr = history.get(i);
			if (curr.city.equals(info.city) && curr.key.equals(info.key)) {
				history.remove(i);
				history.add(0, info);
				return;
			}
		}
		if (history.size() >= maxHistory) {
			for (int i = maxHistory - 1; i < history.size(); i++) {
				history.remove(i);
			}
		}
		history.add(0, info);
	}

	/**
	 * Writes city, key, latitude and longitude as four strings per index (prefix + "_city_" + i,
	 * and so on), so loadHistory can rebuild each entry. The write happens off the UI thread
	 * through commit.
	 */
	private void saveHistory() {
		new Thread() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getContext()).edit();
				for (int i = 0; i < history.size(); i++) {
					SuggestionInfo curr = history.get(i);
					editor.putString(historyKeyPrefix + "_city_" + i, curr.city);
					editor.putString(historyKeyPrefix + "_key_" + i, curr.key);
					editor.putString(historyKeyPrefix + "_latitude_" + i, ""
							+ curr.pt.latitude);
					editor.putString(historyKeyPrefix + "_longitude_" + i, ""
							+ curr.pt.longitude);
				}
				editor.commit();
			}
		}.start();
	}

	/**
	 * Reads slots 0 to maxHistory - 1 and stops at the first slot whose four strings are all
	 * empty, which is what clearHistory writes. Each coordinate is parsed back from its string
	 * form, and every restored entry is a MySuggestionInfo.
	 */
	private void loadHistory() {
		new Thread() {
			@Override
			public void run() {
				history.clear();
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getContext());
				for (int i = 0; i < maxHistory; i++) {
					String city = sp
							.getString(historyKeyPrefix + "_city_" + i, "");
					String key = sp.getString(historyKeyPrefix + "_key_" + i, "");
					String lat = sp.getString(historyKeyPrefix + "_latitude_" + i,
							"");
					String lng = sp.getString(historyKeyPrefix + "_longitude_" + i,
							"");
					if (city.isEmpty() && key.isEmpty() && lat.isEmpty()
							&& lng.isEmpty())
						break;
					SuggestionInfo info = new MySuggestionInfo();
					info.city = city;
					info.key = key;
					info.pt = new LatLng(Double.parseDouble(lat), Double
							.parseDouble(lng));
					history.add(info);
				}
			}
		}.start();

	}

	/**
	 * Empties the in-memory list and blanks the persisted slots that were in use, so a later
	 * loadHistory stops at slot 0 and restores nothing.
	 */
	private void clearHistory() {
		new Thread() {
			@Override
			public void run() {
				int size = history.size();
				history.clear();
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getContext()).edit();
				for (int i = 0; i < size; i++) {
					editor.putString(historyKeyPrefix + "_city_" + i, "");
					editor.putString(historyKeyPrefix + "_key_" + i, "");
					editor.putString(historyKeyPrefix + "_latitude_" + i, "");
					editor.putString(historyKeyPrefix + "_longitude_" + i, "");
				}
				editor.commit();
			}
		}.start();
	}

	/**
	 * The option object and its city, taken from a string resource, are built once; later calls
	 * only swap the keyword. Results arrive later in SuggestionResultListener.
	 */
	private void requestSuggestion(String keyword) {
		Log.i("CarSvc_AppointmentView", "asyncRequestLocation " + keyword);
		if (suggestionOption == null) {
			suggestionOption = new SuggestionSearchOption();
			suggestionOption.city(getContext().getString(
					R.string.msg_mapsearch_location_country));
		}
		suggestionOption.keyword(keyword);
		suggestionSearch.requestSuggestion(suggestionOption);
	}

	/**
	 * Check if string is null, 0-length, or whitespace.
	 */
	private boolean isBlank(String str) {
		return str == null || str.length() == 0 || str.trim().length() == 0;
	}

	/**
	 * Location tracking starts only if the view is visible; setVisibility handles later changes.
	 * Clearing the search text also fires onTextChanged with empty text, which hides the list
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		if (getVisibility() == VISIBLE) {
			baiduMap.setMyLocationEnabled(true);
			locationClient.start();
		}
		suggestionList.setVisibility(View.GONE);
		searchEditText.setText("");
		useSuggestionName = false;
	}

	/**
	 * Location updates stop before mapView is nulled; MyLocationListener also checks for a null
	 * mapView, so a fix that still arrives is ignored.
	 */
	@Override
	public void onDestroy() {
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
		baiduMap.setOnMapLongClickListener(null);
		baiduMap.setOnMapStatusChangeListener(null);
		baiduMap.clear();

		mapView.onDestroy();
		mapView = null;
		geoCoder.destroy();
		suggestionSearch.destroy();
		this.context = null;
	}

	/**
	 * The early return keeps a repeated call with the same visibility from restarting or stopping
	 * the location client again. Showing the view also reloads history from preferences.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() == visibility) {
			return;
		}
		super.setVisibility(visibility);
		if (visibility == VISIBLE) {
			loadHistory();
			baiduMap.setMyLocationEnabled(true);
			locationClient.start();
		} else {
			baiduMap.setMyLocationEnabled(false);
			locationClient.stop();
		}
	}

	/**
	 * Creates the draggable marker on first use and only moves it afterwards. When move is true,
	 * the map camera animates to the new position.
	 */
	private void showMarker(LatLng pos, boolean move) {
		if (marker == null) {
			MarkerOptions ooA = new MarkerOptions().position(pos).icon(markerIcon)
					.zIndex(9).draggable(true);
			if (baiduMap != null) {
				marker = (Marker) (baiduMap.addOverlay(ooA));
			}
		}
		marker.setPosition(pos);
		if (move) {
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
					.newLatLng(pos);
			baiduMap.animateMapStatus(mapStatusUpdate);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.track_menu, menu);
		return true;
	}

	/**
	 * Home first closes an open suggestion list and hides the keyboard, consuming the event;
	 * otherwise false lets the host handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.track_device) {
			DeviceDialogs.showDeviceSelectDialog(getContext(), 0, null);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			if (suggestionList.getVisibility() == View.VISIBLE) {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
	                    Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				suggestionList.setVisibility(View.GONE);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	/**
	 * The name is the first POI's name, or the plain address when there are no POIs. For example,
	 * after picking suggestion "X", useSuggestionName is true, so the label keeps "X" even if the
	 * first POI has another name; the next result then uses the POI again.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(getContext(), R.string.address_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		String name = "";
		List<PoiInfo> poiList = result.getPoiList();
		if (poiList == null || poiList.isEmpty()) {
			name = result.getAddress();
		} else {
			name = result.getPoiList().get(0).name;
		}
		String addr = result.getAddress();
		addressView.setText(addr);
		if (useSuggestionName) {
			nameView.setText(suggestionName);
			useSuggestionName = false;
		} else {
			nameView.setText(name);
		}

	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status, int reason) {
	}

	@Override
	public void onMapStatusChange(MapStatus status) {

	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
	}

	/**
	 * A long press re-targets the marker and geocodes the pressed point. The name is cleared only
	 * when no suggestion name is pending, so the pending name survives until the geocode reply.
	 */
	@Override
	public void onMapLongClick(LatLng pos) {
		  geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(pos));
		  addressView.setText(R.string.query_message); 
		  if (!useSuggestionName) 
			  nameView.setText("");
		  showMarker(pos, true);
	}

	/**
	 * The keyboard is hidden on every back press, but the event is consumed only when the
	 * suggestion list was open.
	 */
	@Override
	public boolean onBackPressed() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
		if (suggestionList.getVisibility() == View.VISIBLE) {
			suggestionList.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Replaces the default sender, so the send button then only reports the title and coordinates
	 * to this listener.
	 */
	public void setPointSelectListener(PointSelectListener listener) {
		this.pointSelectListener = listener;
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		/**
		 * Empty text hides both the list and the no-data view without a request; any other text
		 * sends the whole current text as the keyword.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() <= 0) {
				emptyView.setVisibility(View.GONE);
				suggestionList.setVisibility(View.GONE);
				return;
			}
			emptyView.setVisibility(View.GONE);
			requestSuggestion(s.toString());
		}

	}

	private class SuggestionResultListener implements
			OnGetSuggestionResultListener {

		/**
		 * The shared list is cleared first, even on failure, so stale rows never mix with new
		 * ones. Entries missing a city, a key or a point are skipped, because history and the
		 * marker need all three. Message 1 is posted after filtering no matter how many entries
		 * remain.
		 */
		@Override
		public void onGetSuggestionResult(SuggestionResult result) {
			suggestions.clear();
			if (result == null) {
				handler.sendEmptyMessage(0);
				return;
			}
			List<SuggestionInfo> all = result.getAllSuggestions();
			if (all == null || all.size() <= 0) {
				handler.sendEmptyMessage(0);
				return;
			}
			for (SuggestionInfo info : all) {
				Log.i("CarSvc_AppointmentView", "key: " + info.key);
				if (isBlank(info.city) || isBlank(info.key) || info.pt == null)
					continue;
				suggestions.add(info);
			}
			handler.sendEmptyMessage(1);
		}

	}

	/**
	 * Does the view changes for the suggestion listener through messages: what 0 means no data and
	 * shows the empty view, and what 1 shows the refreshed list.
	 */
	private class SuggestionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.i("CarSvc_AppointmentView", "none suggestion data");
				suggestionList.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				break;
			case 1:
				Log.i("CarSvc_AppointmentView", "suggestion data "
						+ suggestionAdapter.getCount());
				emptyView.setVisibility(View.GONE);
				suggestionList.setVisibility(View.VISIBLE);
				suggestionAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			SuggestionInfo info = suggestions.get(pos);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
	                    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			suggestionList.setVisibility(View.GONE);
			// Only a MySuggestionInfo in the last row is the clear-history entry; clicking it does
			// not move the marker.
			if (pos == suggestions.size() - 1
					&& info instanceof MySuggestionInfo) {
				clearHistory();
				return;
			}
			addHistory(info);
			saveHistory();
			searchEditText.setText("");
			Log.d("CarSvc_AppointmentView", "click info.key:" + info.key);
			Log.d("CarSvc_AppointmentView", "click info.pt.longitude:" + info.pt.longitude);
			Log.d("CarSvc_AppointmentView", "click info.pt.latitude:" + info.pt.latitude);
			LatLng pos1 = new LatLng(info.pt.latitude, info.pt.longitude);
			// Setting the flag before the geocode request makes the reply keep the suggestion key
			// as the name instead of a POI name.
			useSuggestionName = true;
			suggestionName = info.key;
			geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(pos1));
			addressView.setText(R.string.query_message);
			nameView.setText(suggestionName);
			showMarker(pos1, true);
		}

	};

	/**
	 * Fixes without an address are dropped. The blue dot gets the reported accuracy radius and a
	 * fixed direction of 100. Only the first accepted fix centers the map, geocodes and places the
	 * marker.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mapView == null || !location.hasAddr())
				return;

			MyLocationData locationData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			baiduMap.setMyLocationData(locationData);
			if (firstLocation) {
				firstLocation = false;
				LatLng pos = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
						.newLatLng(pos);
				baiduMap.animateMapStatus(mapStatusUpdate);
				geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(pos));
				addressView.setText(R.string.query_message);
				nameView.setText("");
				showMarker(pos, true);
			}
		}
	}

	/**
	 * Called by the send button with the current name label and the marker coordinates, or 0,0
	 * when there is no marker.
	 */
	public interface PointSelectListener {
		public void onPointSelected(String title, double lat, double lng);
	}

}
