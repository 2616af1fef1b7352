/*
 * Reads Android system properties through reflection on android.os.SystemProperties; get resolves
 * the methods on first use and returns the caller's default when lookup or invocation fails.
 */
package com.car.control.util;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertyReader {
	private static Method getMethod;
	private static Method getIntMethod;
	private static Class<?> systemPropertiesClass;
	
	public static String get(String key, String defaultReturn) {
		init();
		// If init failed, getMethod is null and the invoke throws into the catch, so the default
		// is returned.
		String value = defaultReturn;
		try {
			value = (String) getMethod.invoke(systemPropertiesClass, key, defaultReturn);
		} catch (Exception e) {
			Log.e("AndroidSystemProperties", "SystemProperties get:", e);
		}
		return value;
	}
	
	private static void init() {
		try {
            // Lookup runs only while the class reference is still null, so the reflection cost is
            // paid on the first call.
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
                getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
                getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
            }
        } catch (Exception e) {
            Log.e("AndroidSystemProperties", "SystemProperties error:", e);
        }
	}
}
