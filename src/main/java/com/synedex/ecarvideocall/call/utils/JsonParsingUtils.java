/*
 * Parses JSON text into an instance of the given class with fastjson, logging the error and
 * returning null on failure.
 */
package com.synedex.ecarvideocall.call.utils;

import com.alibaba.fastjson.JSON;
import com.synedex.ecarvideocall.call.log.LogUtil;

/**
 * JSON to bean with fastjson; text that does not parse gives null.
 */
public class JsonParsingUtils {

    public static <T> T jsonToObjectForFastJson(String json, Class<T> clazz) {
        // Null or empty text returns null before fastjson is called.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            LogUtil.e("JsonParsingUtils", "jsonToObjectForFastJson: " + e);
            return null;
        }
    }
}
