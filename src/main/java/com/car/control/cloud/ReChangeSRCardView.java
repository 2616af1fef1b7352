/*
 * Shows the SIM card details for the selected vehicle device and lists recharge packages that can
 * be claimed for free or bought. The card's ICCID and serial come either from fields fed by the
 * AdItem observer, when the "selectConnectDevice" preference is true, or from the cloud session's
 * default device. Construction and refresh run the same sequence: fill the identity texts, fetch
 * card info, then fetch packages. Each fetch runs an AsyncTask that does blocking HTTP in
 * doInBackground and touches views only in onPostExecute on the main thread. The observer is
 * registered in initView and removed when the view is detached.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.car.control.CarControlApplication;
import com.car.control.R;
import com.car.control.adapter.OnItemClickListener;
import com.car.control.adapter.RechargePackageAdapter;
import com.car.entity.BaseResponePageEntity;
import com.car.entity.PackageEntity;
import com.car.entity.ResponeEntity;
import com.car.entity.UserPackageBean;
import com.car.devicestate.AdItem;
import com.car.devicestate.PlayStateNotifier;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer only to receive AdItem notifications, which update the cached device
 * identity fields.
 */
public class ReChangeSRCardView extends BaseCloudView implements Observer{
  /**
   * Log tag derived at runtime, so it matches this class's simple name.
   */
  private final String tag = getClass().getSimpleName();
  private TextView serialText = null;
  private TextView cardStatusText = null;
  private TextView validityText = null;
  private TextView iccidText = null;
  private TextView currentPackageText = null;
  private RecyclerView packageList = null;
  private RechargePackageAdapter packageAdapter = null;
  private SimpleDateFormat dateFormat = null;
  /**
   * Rebuilt on every paid-package click, so it only ever holds the most recent selection.
   */
  private Intent buyIntent = null;

  /**
   * Copies of the AdItem identity, read only when the connected device is selected. They start
   * empty, so the getters return "" until the first notification arrives.
   */
  private String imei = "";
  private String iccid = "";
  private String serial = "";

  public ReChangeSRCardView(Context context) {
    super(context);
    initView();
  }

  public ReChangeSRCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public ReChangeSRCardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * Shared by all three constructors. The views must be looked up before updateSelectedTexts and
   * getCardInfo run, because both write to them immediately.
   */
  private void initView(){
    AdItem.getInstance().addObserver(this);
    dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    packageAdapter = new RechargePackageAdapter(getContext());
    packageAdapter.setItemClickListener(new OnItemClickListener<PackageEntity>() {
      @Override
      public void onItemClick(int position, PackageEntity data) {
        super.onItemClick(position, data);
        // Type 1 is claimed as a free order, with the account unionId as the trader and no payment
        // screen. Any other type opens BuyHZProductActivity, passing the package and the current
        // ICCID as extras.
        if(data.getGoodsBagType() == 1) { //通信流量免费
          String username = CloudConfig.getAccountSettings().unionId;
          submitFreeGoodsOrder(username, data.getId(), getSelectICCID());
        } else {
          buyIntent = new Intent(context, BuyHZProductActivity.class);
          buyIntent.putExtra("buyservicepack", data);
          buyIntent.putExtra("iccid", getSelectICCID());
          context.startActivity(buyIntent);
        }
      }
    });

    // Passing this as the root attaches the layout to this view, and inflate then returns the
    // root, so the lookups below search this view.
    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.recharge_srcard_detail, this);
    serialText = (TextView) contentView.findViewById(R.id.tv_sim_card);
    cardStatusText = (TextView) contentView.findViewById(R.id.tv_card_status);
    validityText = (TextView) contentView.findViewById(R.id.tv_package_validity_period);
    iccidText = (TextView) contentView.findViewById(R.id.tv_card_info_iccid);
    currentPackageText = (TextView) contentView.findViewById(R.id.tv_current_package);
    packageList = (RecyclerView) contentView.findViewById(R.id.rv_recharge_package_list);
    packageList.setLayoutManager(new LinearLayoutManager(getContext()));
    packageList.setAdapter(packageAdapter);

    // The two requests start in parallel. Each reads the ICCID again at the moment it is called.
    updateSelectedTexts();
    getCardInfo();
    loadCardPackages();
  }

  /**
   * 通信流量免费充值接口
   */
  private void submitFreeGoodsOrder(String orderTrader, String goodsId, String cardIccid) {
    // Builds the body
    // {"DetailApiType":"freeGoodsOrder","Data":{"goodsId","orderTrader","cardIccid"}}. Unlike the
    // two GET requests, this one is sent as a POST body.
    HashMap<String, Object> request = new HashMap<String, Object>();
    request.put("DetailApiType", "freeGoodsOrder");
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("goodsId", goodsId);
    data.put("orderTrader", orderTrader);
    data.put("cardIccid", cardIccid);
    request.put("Data", data);

    // The JSON reaches doInBackground as params[0] through execute.
    String json = JSON.toJSONString(request);
    new AsyncTask<String, String, String>() {

      @Override
      protected String doInBackground(String... params) {
        // Declared outside the try so that the finally block can close whatever was opened before
        // a failure.
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedReader reader = null;
        InputStreamReader reader2 = null;
        // Stays empty on a non-200 code or an exception. onPostExecute treats an empty result the
        // same as an unparsable one.
        String data = "";
        try {
          Log.e(tag, "http://carcloud.example/api/postdata");
          URL url = new URL("http://carcloud.example/api/postdata");
          connection = (HttpURLConnection) url.openConnection();
          // 5000 ms for connecting and another 5000 ms for each read, so a dead server fails
          // within a few seconds instead of hanging the task.
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          connection.setDoOutput(true);

          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
          // getBytes() uses the platform default charset, which is UTF-8 on Android and so matches
          // the declared content type. Opening the output stream already connects, so the
          // connect() call that follows has no further effect.
          connection.getOutputStream().write(params[0].getBytes());
          connection.connect();
          int code = connection.getResponseCode();

          Log.e(tag, "code="+code);
          // Only a 200 body is read. Lines are concatenated without separators, which is fine for
          // JSON.
          if(code == HttpURLConnection.HTTP_OK) {
            is = connection.getInputStream();
            reader2 = new InputStreamReader(is, "utf-8");
            reader = new BufferedReader(reader2);
            StringBuffer buffer = new StringBuffer();
            String line;
            while((line=reader.readLine())!= null) {
              buffer.append(line);
            }
            data = buffer.toString();
            Log.e(tag, data);
          }
        } catch (Exception e) {
          // Failures are swallowed and logged only when they carry a message, so the caller just
          // sees an empty result.
          if(e!=null && e.getMessage()!=null)
            Log.e(tag, e.getMessage());
        } finally {
          try {
            if(reader!=null) reader.close();
            if(reader2!=null) reader2.close();
            if(is!=null) is.close();
            if(connection!=null) connection.disconnect();
          } catch (Exception e){

          }
        }
        return data;
      }

      @Override
      protected void onPostExecute(String s) {
        // Runs on the main thread, which is why toasts and view updates are allowed here.
        super.onPostExecute(s);
        ResponeEntity responeEntity = null;
        // An empty body skips parsing, and a parse exception leaves responeEntity null.
        if(!TextUtils.isEmpty(s)) {
          try {
            responeEntity = JSON.parseObject(s, ResponeEntity.class);
          } catch (Exception e){

          }
        }

        // A successful result reloads the card info so the new package shows up. A failure whose
        // message is "999" shows receive_again, and any other failure shows operation_failed. A
        // null entity from a network error, a non-200 code or bad JSON also shows receive_again.
        if(responeEntity != null) {
          if(responeEntity.isResult()) {
            getCardInfo();
          } else {
            if("999".equalsIgnoreCase(responeEntity.getMsg())) {
              Toast.makeText(context, R.string.receive_again, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(context, R.string.receive_again, Toast.LENGTH_LONG).show();
        }
      }
    }.execute(json);
  }


  /**
   * Each getter is called twice, and each call reads preferences again. A missing value shows a
   * blank text instead of a stale one.
   */
  private void updateSelectedTexts() {

    if(!TextUtils.isEmpty(getSelectSerial())) {
      serialText.setText(getSelectSerial());
    } else {
      serialText.setText("");
    }

    if(!TextUtils.isEmpty(getSelectICCID())) {
      iccidText.setText(getSelectICCID());
    } else {
      iccidText.setText("");
    }
  }

  /**
   * 获取当前选中的设备
   *
   * @return DeviceInfo
   */
  private DeviceInfo getDefaultDevice() {
    // A missing session gives a null device, and the getters then fall back to "".
    CloudSession cs = CloudConfig.getCloudSession();

    return cs != null ? cs.getDefaultDevice() : null;
  }

  /**
   * Public entry point that repeats the startup sequence for the currently selected device.
   */
  public void refresh() {
    changeUI();
  }

  public void reset() {}

  private void changeUI() {
    int visibility = getVisibility();

    updateSelectedTexts();
    getCardInfo();
    loadCardPackages();
  }

  /**
   * Does nothing when no ICCID is known, so the adapter keeps whatever list it already shows.
   */
  private void loadCardPackages() {
    if(!TextUtils.isEmpty(getSelectICCID())){
      // Asks for the first page of 10 goods in category 0 with bag types 1, 2 and 3, restricted to
      // items that are not deleted and have recharge type 2. The ICCID is sent under the key
      // "imei".
      HashMap map = new HashMap();
      map.put("DetailApiType", "GetGoods");
      map.put("pageIndex", 1);
      map.put("pageSize", 10);

      HashMap<String, Object> data = new HashMap<String, Object>();
      data.put("goodsCategory", 0);
      data.put("goodsBagTypeStr", "1,2,3");
      data.put("isDeleted", 0);//未删除
      data.put("rechargeType", 2);
      data.put("imei", getSelectICCID());
      map.put("Condition", data);

      String json = JSON.toJSONString(map);
      new AsyncTask<String, String, String>() {

        @Override
        protected String doInBackground(String... params) {
          HttpURLConnection connection = null;
          InputStream is = null;
          BufferedReader reader = null;
          InputStreamReader reader2 = null;
          String data = "";
          try {
            // A GET whose whole JSON query is URL-encoded into the strData parameter, so
            // characters such as braces and quotes survive in the URL.
            String url = "http://carcloud.example/api/getdata?strData=" + URLEncoder.encode(params[0], "utf-8");
            Log.e(tag, url);
            URL iUrl = new URL(url);
            connection = (HttpURLConnection) iUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod("GET");
            connection.connect();
            int code = connection.getResponseCode();

            Log.e(tag, "code="+code);
            if(code == HttpURLConnection.HTTP_OK) {
              is = connection.getInputStream();
              reader2 = new InputStreamReader(is, "utf-8");
              reader = new BufferedReader(reader2);
              StringBuffer buffer = new StringBuffer();
              String line;
              while((line=reader.readLine())!= null) {
                buffer.append(line);
              }
              data = buffer.toString();
              Log.e(tag, data);
            }
          } catch (Exception e) {
            if(e!=null && e.getMessage()!=null)
              Log.e(tag, e.getMessage());
          } finally {
            try {
              if(reader!=null) reader.close();
              if(reader2!=null) reader2.close();
              if(is!=null) is.close();
              if(connection!=null) connection.disconnect();
            } catch (Exception e){

            }
          }
          return data;
        }

        @Override
        protected void onPostExecute(String s) {
          super.onPostExecute(s);
          List<PackageEntity> packages = null;
          if(!TextUtils.isEmpty(s)) {
            try {
              // Two-stage parse: the outer page entity carries its data as a JSON string, and that
              // string is parsed again as an array of PackageEntity.
              BaseResponePageEntity rsp = JSON.parseObject(s, BaseResponePageEntity.class);
              if(rsp != null && !TextUtils.isEmpty((CharSequence) rsp.getData())){
                packages = JSON.parseArray((String) rsp.getData(), PackageEntity.class);
              }
            } catch (Exception e){

            }
          }

          try {
            if(packages != null) Log.e(tag, "size="+packages.size());
          }catch (Exception e){

          }

          // Only a parsed list replaces the adapter contents, and an empty list clears it. When
          // the request fails, the previous list stays visible.
          if(packages != null) {
            packageAdapter.setPackages(packages);
          }
        }
      }.execute(json);
    }
  }

  /**
   * Clears the three fields first, so neither a pending request nor a failed one leaves the
   * previous device's values on screen.
   */
  public void getCardInfo() {
    cardStatusText.setText("");
    validityText.setText("");
    currentPackageText.setText("");

    if(!TextUtils.isEmpty(getSelectICCID())){
      HashMap map = new HashMap();
      map.put("DetailApiType", "GetCardInfo");
      // Unlike the package query, the Condition here is the bare ICCID string rather than a map.
      map.put("Condition", getSelectICCID());
      String json = JSON.toJSONString(map);
      new AsyncTask<String, String, String>() {
        @Override
        protected String doInBackground(String... params) {
          HttpURLConnection connection = null;
          InputStream is = null;
          BufferedReader reader = null;
          InputStreamReader reader2 = null;
          String data = "";

          try {
            String url = "http://carcloud.example/api/getdata?strData=" + URLEncoder.encode(params[0], "utf-8");
            Log.e(tag, url);
            URL iUrl = new URL(url);
            connection = (HttpURLConnection) iUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod("GET");
            connection.connect();
            int code = connection.getResponseCode();

            Log.e(tag, "code=" + code);
            if (code == HttpURLConnection.HTTP_OK) {
              is = connection.getInputStream();
              reader2 = new InputStreamReader(is, "utf-8");
              reader = new BufferedReader(reader2);
              StringBuffer buffer = new StringBuffer();
              String line;
              while ((line = reader.readLine()) != null) {
                buffer.append(line);
              }
              data = buffer.toString();
              Log.e(tag, data);
            }
          } catch (Exception e) {
            if (e != null && e.getMessage() != null)
              Log.e(tag, e.getMessage());
          } finally {
            try {
              if (reader != null) reader.close();
              if (reader2 != null) reader2.close();
              if (is != null) is.close();
              if (connection != null) connection.disconnect();
            } catch (Exception e) {

            }
          }
          return data;
        }

        @Override
        protected void onPostExecute(String s) {
          super.onPostExecute(s);

          UserPackageBean entity = null;
          if(!TextUtils.isEmpty(s)) {
            try {
              ResponeEntity responeEntity = JSON.parseObject(s, ResponeEntity.class);
              if(responeEntity != null && !TextUtils.isEmpty(responeEntity.getData())) {
                // Nested JSON again: the data string inside the response is itself parsed into a
                // UserPackageBean.
                entity = JSON.parseObject(responeEntity.getData(), UserPackageBean.class);
              }
            } catch (Exception e){

            }
          }

          if(entity != null) {
            // The end time is read as epoch milliseconds and formatted in the device time zone as
            // yyyy-MM-dd. For example, 86400000 formats as 1970-01-02 in UTC.
            Date date = new Date(entity.getEndUseTime());
            String validity = dateFormat.format(date);
            validityText.setText(validity);

            if (!TextUtils.isEmpty(entity.getCurrentGoods())) {
              currentPackageText.setText(entity.getCurrentGoods());
            } else {
              currentPackageText.setText("");
            }

            // Status 0 shows card_status_1 and status 1 shows card_status_2. Any other value
            // leaves the field blank.
            if (entity.getStatus() == 0) {
              cardStatusText.setText(R.string.card_status_1);
            } else if(entity.getStatus() == 1){
              cardStatusText.setText(R.string.card_status_2);
            } else {
              cardStatusText.setText("");
            }
          }
        }
      }.execute(json);
    }
  }

  /**
   * Initialize the contents of the Activity's standard options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
    inflater.inflate(R.menu.driver_score_menu, menu);
    return true;
  }

  /**
   * Called whenever an item in your options menu is selected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    Log.e(tag, "onOptionsItemSelected=1");
    // Only the driver_score_device item is handled. While the view is inactive, the method returns
    // false so that the menu event stays unhandled.
    if (menuItem.getItemId() == R.id.driver_score_device) {
      if(!isActive()) {
        Log.e(tag, "onOptionsItemSelected=1    VISIBLE=false");
        return false;
      }

      // Choosing a device only fires PlayStateNotifier. This view is not reloaded here, so new
      // data appears only when refresh is called.
      DeviceDialogs.showDeviceSelectList(getContext(), 0, new DeviceDialogs.OnDeviceSelectedListener() {
        @Override
        public void onDeviceSelected(CloudDevice device) {
          CloudConfig.getCloudSession();
          Log.e(tag, "onOptionsItemSelected=2");
          PlayStateNotifier.getInstance().notifyChanged();
        }
      });
      return true;
    }

    return false;
  }

  /**
   * Uses the same source selection as the ICCID and serial getters below.
   */
  private String getSelectIMEI() {
    String imei = "";
    if (isConnectDeviceSelected()) {
      imei = this.imei;
    } else {
      DeviceInfo deviceInfo = getDefaultDevice();
      if (deviceInfo != null) imei = deviceInfo.imei;
    }
    return imei;
  }

  /**
   * The preference picks the source. For example, when it is true but AdItem has not yet notified,
   * the result is "" and both requests are skipped.
   */
  private String getSelectICCID() {
    String iccid = "";
    if (isConnectDeviceSelected()) {
      iccid = this.iccid;
    } else {
      DeviceInfo deviceInfo = getDefaultDevice();
      if (deviceInfo != null) iccid = deviceInfo.iccid;
    }
    return iccid;
  }

  private String getSelectSerial() {
    String serial = "";
    if (isConnectDeviceSelected()) {
      serial = this.serial;
    } else {
      DeviceInfo deviceInfo = getDefaultDevice();
      if (deviceInfo != null) serial = deviceInfo.serialNum;
    }
    return serial;
  }

  @Override
  public void update(Observable observable, Object data) {
    // Only the cached identity is replaced, and the texts are not redrawn. The new values show on
    // the next refresh.
    if(observable instanceof AdItem) {
      this.iccid = AdItem.getInstance().getIccid();
      this.imei = AdItem.getInstance().getImei();
      this.serial = AdItem.getInstance().getSerial();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Undoes the registration made in initView, so AdItem stops referencing this view once it has
    // left the window.
    AdItem.getInstance().deleteObserver(this);
  }


  /**
   * Reads the preference on every call. Missing or false means the cloud session's default device
   * is used.
   */
  public boolean isConnectDeviceSelected(){
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
    boolean connect = sp.getBoolean("selectConnectDevice", false);
    return connect;
  }
}
