/*
 * Stores and reads single values in a private preferences file named "share_data", choosing the
 * typed editor method or getter from the runtime class of the value or of the default. put writes
 * through the nested ApplyCompat helper. That helper uses the editor's asynchronous apply when it
 * can be found and called, and otherwise a synchronous commit. get returns the stored value typed
 * like its default.
 */
package com.car.control.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * sharedPreferences save
 */
public class SharedPrefsUtil {

    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences("share_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Other types are stored as their toString text and can only be read back with a
            // String default; a null object also lands here and throws on toString.
            editor.putString(key, object.toString());
        }

        ApplyCompat.applyEditor(editor);
    }


    /**
     * The default picks the getter, so get(ctx, "k", 0) reads an int, and reading a key stored
     * under another type makes the platform getter throw ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences("share_data",
                Context.MODE_PRIVATE);

        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }

        // Reached when the default is null or of an unsupported type such as Double, even if the
        // key exists.
        return null;
    }

    private static class ApplyCompat {
        /**
         * Looked up once when ApplyCompat is first used; it is null if Editor has no public apply
         * method.
         */
        private final static Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Method m = SharedPreferences.Editor.class.getMethod("apply");
                return m;
            } catch (NoSuchMethodException ex) {
            }

            return null;
        }

        public static void applyEditor(SharedPreferences.Editor editor) {
            if (applyMethod != null) {
                try {
                    applyMethod.invoke(editor);
                    return;
                } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                }
            }
            // Also the path taken when the reflective call fails, so the edit is still written.
            editor.commit();
        }
    }
}
