/*
 * Wraps one private SharedPreferences file for strings, booleans and serialised objects.
 * getInstance keeps a single instance bound to the application context it takes from
 * VideoSettingsManager. Every accessor reopens the named file through that context.
 */
package com.synedex.ecarvideocall.call.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.synedex.ecarvideocall.call.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The rescue SDK's preferences. It works on the context VideoSettingsManager was given (initSDK
 * sets it before the first preference is written); objects are stored as Base64 of their Java
 * serialised form.
 */
public class PreferenceUtil {

    private static final String TAG = "PreferenceUtil";
    private static final String FILE = "ecarvideocall";

    private static PreferenceUtil instance;

    private final Context context;

    private PreferenceUtil(Context context) {
        this.context = context;
    }

    public static synchronized PreferenceUtil getInstance() {
        Context context = VideoSettingsManager.getInstance().getContext();
        // A new instance is made when none exists or when the manager's application context has
        // changed. While the manager has no context, the old instance is returned, which is null
        // before any context was set.
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new PreferenceUtil(context.getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void setStringValue(String key, String value) {
        // apply makes the value visible to readers at once but writes it to disk asynchronously.
        preferences().edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void setBooleanValue(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /** Stores a Serializable object under key; null removes the key. */
    public void setObjectToString(String key, Object object) {
        if (object == null) {
            preferences().edit().remove(key).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the Base64 on one line, and getObjectFromString decodes it with the
            // same flag.
            setStringValue(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // An object that cannot be serialised fails in writeObject and is only logged, so any
            // earlier value under key stays in place.
            LogUtil.e(TAG, "setObjectToString " + key + ": " + e);
        }
    }

    /** The object stored under key, or null when there is none or it cannot be read back. */
    public Object getObjectFromString(String key) {
        String text = getStringValue(key, "");
        // Because the default is empty, a missing key and a stored empty string both give null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getObjectFromString " + key + ": " + e);
            return null;
        }
    }
}
