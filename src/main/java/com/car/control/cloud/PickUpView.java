/*
 * Custom view that shares pickup access to the cloud session's default device through WeChat, QQ,
 * SMS or the system share chooser. initView inflates the layout and wires four share buttons that
 * repeat one sequence: take the default device's serial number, reject a device whose flags have
 * bit 0x02 set or that has no serial, ask WebSocketUtil.pickupDevice for a token, and on ret 0
 * pass a token URL to the matching share helper. The cancel button hides the view and calls back
 * into the CarCloudView given through setCarCloudView. The options menu adds a device-picker
 * entry.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.wxapi.WXManager;

import org.json.JSONObject;

public class PickUpView extends BaseCloudView {

    /**
     * Owner view told about cancel; it must be set before the cancel button is pressed, since the
     * handler calls it without a null check.
     */
    private CarCloudView carCloudView;

    /**
     * Every constructor inflates the layout and wires the buttons, whether the view is built in
     * code or from XML.
     */
    public PickUpView(Context context) {
        super(context);
        initView();
    }

    public PickUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PickUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setCarCloudView(CarCloudView cloudView) {
        carCloudView = cloudView;
    }

    @Override
    public void setVisibility(int visibility) {
        // Skips the super call when the visibility is unchanged.
        if (getVisibility() == visibility)
            return;

        super.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {

        // Adds the pickup menu; returning true lets it be shown.
        inflater.inflate(R.menu.pickup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.pickup_device) {
            // The device item opens the device selection dialog; any other item returns false so
            // the caller can handle it.
            DeviceDialogs.showDeviceSelectDialog(getContext(), 0, null);
            return true;
        }

        return false;
    }

    /**
     * Inflates pickup_fragment with this view as parent, so the findViewById calls below find the
     * buttons inside it.
     */
    private void initView() {
        ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.pickup_fragment, this);

        findViewById(R.id.weixin_send).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // deviceId stays empty when there is no session or no default device, and
                        // the check below turns that into the no-device toast.
                        String deviceId = "";
                        CloudSession cloudSession = CloudConfig
                                .getCloudSession();
                        if (cloudSession != null) {
                            DeviceInfo deviceInfo = cloudSession
                                    .getDefaultDevice();
                            if (deviceInfo != null)
                                deviceId = deviceInfo.serialNum;

                            // A set 0x02 bit in flags ends the click with the notsupported toast
                            // before any server request; flags 3 is rejected, flags 1 passes.
                            if (deviceInfo != null && (deviceInfo.flags & 0x02) == 2) {
                                Toast.makeText(getContext(),
                                        R.string.notsupported, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // Also reached with no session at all; a device whose serial number is
                        // empty gets the same toast.
                        if (deviceId.equals("")) {
                            Toast.makeText(getContext(),
                                    R.string.tip_pickup_nodevice_found,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The connecting toast is shown before the request, since the reply
                        // arrives later through the ReplyHandler.
                        Toast.makeText(getContext(),
                                R.string.tip_pickup_connecting,
                                Toast.LENGTH_SHORT).show();
                        WebSocketUtil.getInstance().pickupDevice(deviceId,
                                new WebSocketUtil.ReplyHandler() {
                                    @Override
                                    public void onReply(int code, JSONObject json,
                                                        byte[] packet) {
                                        // A null json is dropped silently, so the user sees only
                                        // the connecting toast; code and packet are not read.
                                        if (json == null)
                                            return;

                                        // A missing ret reads as -1, so only an explicit ret 0
                                        // leads to sharing.
                                        int ret = json.optInt("ret", -1);
                                        String token = json.optString("token");
                                        Log.i("CarSvc_PickUpView",
                                                "onPickupToken:token = "
                                                        + token + ",ret=" + ret);

                                        if (ret == 0) {
                                            // The token is appended to the share page address as a
                                            // query parameter without encoding, so token abc gives
                                            // an address ending in ?token=abc.
                                            shareWeChat("http://share.example/pickup.html?token="
                                                    + token);
                                        }
                                    }
                                });

                    }
                });

        // Same flow as the WeChat button, but a successful token is sent through shareQq.
        findViewById(R.id.qq_friend_send).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String deviceId = "";
                        CloudSession cloudSession = CloudConfig
                                .getCloudSession();
                        if (cloudSession != null) {
                            DeviceInfo deviceInfo = cloudSession
                                    .getDefaultDevice();
                            if (deviceInfo != null)
                                deviceId = deviceInfo.serialNum;

                            // Same flag check as above: bit 0x02 set means the notsupported toast
                            // and no request.
                            if (deviceInfo != null && (deviceInfo.flags & 0x02) == 2) {
                                Toast.makeText(getContext(),
                                        R.string.notsupported, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        if (deviceId.equals("")) {
                            Toast.makeText(getContext(),
                                    R.string.tip_pickup_nodevice_found,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getContext(),
                                R.string.tip_pickup_connecting,
                                Toast.LENGTH_SHORT).show();
                        WebSocketUtil.getInstance().pickupDevice(deviceId,
                                new WebSocketUtil.ReplyHandler() {
                                    @Override
                                    public void onReply(int code, JSONObject json,
                                                        byte[] packet) {
                                        // As above, a null reply is ignored without feedback.
                                        if (json == null)
                                            return;

                                        int ret = json.optInt("ret", -1);
                                        String token = json.optString("token");
                                        Log.i("CarSvc_PickUpView",
                                                "onPickupToken:token = "
                                                        + token + ",ret=" + ret);

                                        if (ret == 0) {
                                            // Only ret 0 shares; any other ret is only logged.
                                            shareQq("http://share.example/pickup.html?token="
                                                    + token);
                                        }
                                    }
                                });
                    }

                });

        // Same flow as the buttons above, ending in shareSms.
        findViewById(R.id.short_msg_send).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String deviceId = "";
                        CloudSession cloudSession = CloudConfig
                                .getCloudSession();
                        if (cloudSession != null) {
                            DeviceInfo deviceInfo = cloudSession
                                    .getDefaultDevice();
                            if (deviceInfo != null)
                                deviceId = deviceInfo.serialNum;

                            // Same device checks: bit 0x02 blocks the request, and an empty serial
                            // shows the no-device toast below.
                            if (deviceInfo != null && (deviceInfo.flags & 0x02) == 2) {
                                Toast.makeText(getContext(),
                                        R.string.notsupported, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        if (deviceId.equals("")) {
                            Toast.makeText(getContext(),
                                    R.string.tip_pickup_nodevice_found,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getContext(),
                                R.string.tip_pickup_connecting,
                                Toast.LENGTH_SHORT).show();
                        WebSocketUtil.getInstance().pickupDevice(deviceId,
                                new WebSocketUtil.ReplyHandler() {
                                    @Override
                                    public void onReply(int code, JSONObject json,
                                                        byte[] packet) {
                                        if (json == null)
                                            return;

                                        int ret = json.optInt("ret", -1);
                                        String token = json.optString("token");
                                        Log.i("CarSvc_PickUpView",
                                                "onPickupToken:token = "
                                                        + token + ",ret=" + ret);

                                        if (ret == 0) {
                                            // The token address becomes the tail of the SMS body
                                            // built in shareSms.
                                            shareSms("http://share.example/pickup.html?token="
                                                    + token);
                                        }
                                    }
                                });
                    }
                });

        // Same flow again, ending in the system share chooser.
        findViewById(R.id.other_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String deviceId = "";
                CloudSession cloudSession = CloudConfig.getCloudSession();
                if (cloudSession != null) {
                    DeviceInfo deviceInfo = cloudSession.getDefaultDevice();
                    if (deviceInfo != null)
                        deviceId = deviceInfo.serialNum;

                    if (deviceInfo != null && (deviceInfo.flags & 0x02) == 2) {
                        Toast.makeText(getContext(), R.string.notsupported,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                }

                if (deviceId.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(getContext(), R.string.tip_pickup_connecting,
                        Toast.LENGTH_SHORT).show();
                WebSocketUtil.getInstance().pickupDevice(deviceId,
                        new WebSocketUtil.ReplyHandler() {
                            @Override
                            public void onReply(int code, JSONObject json,
                                                byte[] packet) {
                                if (json == null)
                                    return;

                                int ret = json.optInt("ret", -1);
                                String token = json.optString("token");
                                Log.i("CarSvc_PickUpView",
                                        "onPickupToken:token = " + token
                                                + ",ret=" + ret);

                                if (ret == 0) {
                                    // Here the URL is shared bare, with the title as subject,
                                    // rather than after the description text.
                                    shareSystem("http://share.example/pickup.html?token="
                                            + token);
                                }
                            }
                        });
            }

        });

        // Hides this view first, then lets the CarCloudView run its back handling.
        findViewById(R.id.cancel_send).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setVisibility(View.GONE);
                        carCloudView.onBackPressed();
                    }
                });
    }

    /**
     * Shares a web page card titled and described from string resources, with the launcher icon
     * decoded as its thumbnail, through WXManager.
     */
    private void shareWeChat(String urlStr) {
        String title = getContext().getString(R.string.tip_pickup_title);
        String desc = getContext().getString(R.string.tip_pickup_wechat_description);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_launcher);
        WXManager.getInstance().shareWebPage(false, urlStr, title, desc, bitmap);
    }

    /**
     * Opens an SMS composer prefilled with the description followed by the URL; if no activity
     * handles the intent, the exception is caught and logged instead of crashing.
     */
    private void shareSms(String urlStr) {
        String smsBody = getContext().getString(R.string.tip_pickup_qq_sms_description);
        smsBody += urlStr;
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
        intent.putExtra("sms_body", smsBody);
        intent.setType("vnd.android-dir/mms-sms");
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends plain text straight to a fixed activity of the QQ app rather than through a chooser;
     * if that app is missing, startActivity throws and the exception is caught and logged.
     */
    private void shareQq(String text) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // The description string is put in front, so the message reads as the description
        // immediately followed by the URL.
        text = getContext().getString(R.string.tip_pickup_qq_sms_description) + text;
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain"); // 纯文本
        try {
            intent.setClassName("com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.JumpActivity");
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick any app that accepts text/plain; the chooser title and the subject both
     * come from tip_pickup_title.
     */
    private void shareSystem(String urlStr) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String title = getContext().getString(R.string.tip_pickup_title);
        intent.putExtra(Intent.EXTRA_TEXT, urlStr);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
            getContext().startActivity(
                    Intent.createChooser(intent,
                            getContext().getString(R.string.tip_pickup_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
