/*
 * Shows the login screen and starts and binds the cloud service. Login can happen through the
 * WeChat helper or through a hidden guest entry reached by tapping the logo. The Facebook button
 * and its callback are present, but the button is hidden. Every success path runs onWXLoginSuccess
 * and then enterMainScreen, which marks the service as logged in, opens CarControlActivity,
 * finishes this screen and may show a notice. Back opens a quit dialog, and an "auto_login" extra
 * triggers one delayed tap of the WeChat button on the first resume.
 */
package com.car.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.SharedPrefsUtil;
import com.car.control.wxapi.WXLoginHepler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Login screen offering WeChat and Facebook login.
 */
public class LoginActivity extends BaseActivity implements WXLoginHepler.WXLoginListener {
    private static final String TAG = "Car_LoginActivity";

    private WXLoginHepler wxLoginHelper;
    private View wxButton;
    private View fbButton;
    private View logoView;
    private CallbackManager callbackManager;

    private ProgressDialog wxProgressDialog;
    private ProgressDialog fbProgressDialog;
    private Dialog quitDialog;

    /**
     * Read from the intent in onCreate and cleared on the first onResume, so the automatic click
     * happens once per activity instance.
     */
    private boolean autoLogin = false;
    private Handler handler = new Handler();
    /**
     * Null until the binding completes and again after a disconnect, so enterMainScreen checks it
     * before use.
     */
    private CarCloudService cloudService;
    boolean playServicesAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        logoView = findViewById(R.id.login_ca_logo);
        logoView.setClickable(true);
        //点击logo五次进入游客模式
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third and fourth taps show the count, such as "3". The fifth tap enters
                // guest mode and resets the count to 0.
                logoClickCount++;
                if (logoClickCount >= 3 && logoClickCount < 5)
                    Toast.makeText(LoginActivity.this, "" + logoClickCount, Toast.LENGTH_SHORT).show();
                if (logoClickCount >= 5) {
                    // Guest entry uses the same success path as WeChat, and the guestMode flag is
                    // set right after that path starts its thread.
                    onWXLoginSuccess();
                    logoClickCount = 0;
                    CloudConfig.guestMode = true;
                    Toast.makeText(LoginActivity.this, "Guest mode", Toast.LENGTH_SHORT).show();
                }
            }
        });

        fbButton = findViewById(R.id.login_fb_button);
        fbButton.setClickable(true);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored account settings are logged out before Facebook's read-permission
                // login is requested.
                fbProgressDialog.show();
                ControlUtils.styleDialog(fbProgressDialog);
                CloudConfig.getAccountSettings().logout();
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
            }
        });

        // Set only from the Play Services availability check.
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;

        //不显示Facebook的内容
        fbButton.setVisibility(View.GONE);
        findViewById(R.id.area_div).setVisibility(View.GONE);
        findViewById(R.id.login_fb_title).setVisibility(View.GONE);

        // The dialogs are created after the click listeners are attached. This works because the
        // listeners only run on a click, after onCreate has returned.
        fbProgressDialog = new ProgressDialog(this);
        fbProgressDialog.setMessage(getString(R.string.msg_cloud_login_facebook));
        wxProgressDialog = new ProgressDialog(this);
        wxProgressDialog.setMessage(getString(R.string.msg_cloud_open_wechat));

        wxButton = findViewById(R.id.login_wx_button);
        // The button is hidden when the app id literal is empty. Otherwise this activity, which
        // implements WXLoginListener, is handed to the helper.
        if ("YOUR_WECHAT_APP_ID".isEmpty()) {
            wxButton.setVisibility(View.GONE);
        } else {
            wxLoginHelper = new WXLoginHepler(this, this);
            wxButton.setClickable(true);
            wxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is shown before loginWX, and onResume dismisses it when the user
                    // comes back to this screen.
                    wxProgressDialog.show();
                    ControlUtils.styleDialog(wxProgressDialog);
                    wxLoginHelper.loginWX();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // After finishing this screen, the finish action is broadcast to every receiver
                // listening for it.
                finish();
                //当从登录界面点击ok时，发送广播完全关闭整个进程
                sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        quitDialog = builder.create();

        Intent intent = new Intent(this, CarCloudService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        startService(intent);
        bindService(intent, cloudConnection, Context.BIND_AUTO_CREATE);

        autoLogin = getIntent().getBooleanExtra("auto_login", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any WeChat progress left showing when the user returns from the login flow.
        wxProgressDialog.dismiss();
        if (autoLogin) {
            autoLogin = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // performClick runs the same listener as a real tap, so it shows the dialog
                    // and calls loginWX; if no listener was set, nothing happens.
                    wxButton.performClick();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fbProgressDialog.dismiss();
        // Pairs with the bindService call in onCreate.
        unbindService(cloudConnection);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only the dialog's OK button does.
        quitDialog.show();
        ControlUtils.styleDialog((AlertDialog) quitDialog);
    }

    public void enterMainScreen(ProgressDialog pDialog) {
        // The work runs on a new thread. FLAG_ACTIVITY_NEW_TASK is added to the main-screen intent
        // before it is started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cloudService != null) {
                    cloudService.setWeixinLogin(true);
                }
                Intent intent = new Intent(LoginActivity.this, CarControlActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                sendBroadcast(new Intent("action_request_permission"));
                LoginActivity.this.finish();

                // Starts as false, so a missing preference or a failed read (the catch) still
                // leads to the notice being shown. Only a stored true skips it.
                Boolean isGaodeShow = false;
                try {
                    isGaodeShow = (Boolean) SharedPrefsUtil.get(getBaseContext(), "isGaodeShow", false);
                    Log.d(TAG, "isGaodeShow = " + isGaodeShow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (! isGaodeShow) {
                    Intent popIntent = new Intent(LoginActivity.this, GaodeNoticeActiivty.class);
                    startActivity(popIntent);
                }

            }
        }).start();
    }

    @Override
    public void onWXLoginSuccess() {
        // Facebook and guest logins also arrive here, not only WeChat.
        enterMainScreen(wxProgressDialog);
    }

    private ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CarCloudService.LocalBinder, so this connection only works
            // with that service's in-process binder.
            cloudService = ((CarCloudService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudService = null;
        }
    };

    int logoClickCount = 0;

    /**
     * facebook api
     */
    FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult loginResult) {
            Log.d(TAG, "onSuccess");
            // The current profile can be null right after login; in that case it is fetched with a
            // Graph "me" request.
            Profile profile = Profile.getCurrentProfile();
            if (profile == null) {
                fbProgressDialog.show();
                ControlUtils.styleDialog(fbProgressDialog);
                AccessToken accessToken = loginResult.getAccessToken();

                Log.d(TAG, "no profile return, accessToken=" + accessToken);

                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (object != null) {
                                    Log.d(TAG, "FacebookCallback GraphRequest onCompleted: " + object.toString());
                                    // optString with a null default turns missing fields into
                                    // null. Only id and name are required to build a profile.
                                    String id = object.optString("id", null);
                                    String first_name = object.optString("first_name", null);
                                    String middle_name = object.optString("middle_name", null);
                                    String last_name = object.optString("last_name", null);
                                    String name = object.optString("name", null);
                                    String link = object.optString("link", null);

                                    if (id != null && name != null) {
                                        Profile profile = new Profile(
                                                id,
                                                first_name,
                                                middle_name,
                                                last_name,
                                                name,
                                                link != null ? Uri.parse(link) : null
                                        );
                                        Profile.setCurrentProfile(profile);
                                        CloudConfig.AccountSettings acctSettings = CloudConfig.getAccountSettings();
                                        acctSettings.logout();
                                        // openId is emptied, and unionId becomes the Facebook id
                                        // with an "FB:" prefix, for example "123" becomes
                                        // "FB:123". The picture URI is requested at 150×150.
                                        acctSettings.openId = "";
                                        acctSettings.nickname = profile.getName();
                                        acctSettings.unionId = "FB:" + profile.getId();
                                        acctSettings.imageUrl = profile.getProfilePictureUri(150, 150).toString();
                                        acctSettings.save();
                                        // Returning here skips the dismiss below. A response that
                                        // lacks id or name falls through to the dismiss without
                                        // logging out.
                                        onWXLoginSuccess();
                                        return;
                                    }
                                } else {
                                    Log.d(TAG, "still failed, response:" + response);
                                    // An empty Graph response logs out of Facebook before the
                                    // dialog is dismissed.
                                    LoginManager.getInstance().logOut();
                                }
                                fbProgressDialog.dismiss();
                            }
                        }
                );
                Bundle parameters = new Bundle();
                // The requested fields are the same ones read in onCompleted.
                parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
                request.setParameters(parameters);
                request.executeAsync();
            } else {
                // Stores the same account values as the Graph path, but without setting the
                // current profile.
                CloudConfig.AccountSettings acctSettings = CloudConfig.getAccountSettings();
                acctSettings.logout();
                acctSettings.openId = "";
                acctSettings.nickname = profile.getName();
                acctSettings.unionId = "FB:" + profile.getId();
                acctSettings.imageUrl = profile.getProfilePictureUri(150, 150).toString();
                Log.d(TAG, "uid: " + acctSettings.unionId);
                acctSettings.save();
                onWXLoginSuccess();
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            fbProgressDialog.dismiss();
        }

        @Override
        public void onError(FacebookException exception) {
            String exceptionErrorMsg = "";
            // The message is wrapped in parentheses only when it is non-empty; otherwise the log
            // shows an empty suffix.
            if (exception != null && exception.getMessage() != null && exception.getMessage().length() > 0)
                exceptionErrorMsg = "(" + exception.getMessage() + ")";
            Log.d(TAG, "onError: " + exceptionErrorMsg);
            fbProgressDialog.dismiss();
            LoginManager.getInstance().logOut();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        // Results are forwarded to the Facebook callback manager only when it is non-null.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
