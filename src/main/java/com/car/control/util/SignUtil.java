/*
 * Builds request signatures from a parameter map. Keys are sorted and each pair with a non-empty
 * key and value is appended as key followed by value. For "hmac" that string is HMAC-MD5 keyed by
 * the secret; for any other type it is MD5 over the string with the secret appended, and for "md5"
 * also prepended. The digest is returned as uppercase hex.
 */
package com.car.control.util;

import android.text.TextUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {

    /**
     * sign, hmacmd5 or md5
     *
     * @param params   { key, val }
     * @param secret   key
     * @param signType {md5, hmac}
     */
    public static String sign(Map<String, String> params, String secret,
                              String signType) throws IOException {
        String[] keys = params.keySet().toArray(new String[0]);
        // Natural String order makes the signature independent of the map's iteration order.
        Arrays.sort(keys);
        StringBuilder authStringPrepared = new StringBuilder();
        // Prepare the string to sign; md5 puts the secret first
        if ("md5".equals(signType)) {
            authStringPrepared.append(secret);
        }
        for (String key : keys) {
            String value = params.get(key);
            // A pair with a null or empty key or value is dropped entirely, so {a:"1", b:""} signs
            // like {a:"1"}.
            if (!allNotEmpty(key, value)) {
                continue;
            }

            authStringPrepared.append(key).append(value);
        }
        byte[] bytes;
        // Example with params {b:"2", a:"1"} and secret "s": "hmac" digests "a1b2" keyed by "s",
        // "md5" digests "sa1b2s", and any other type digests "a1b2s".
        if ("hmac".equals(signType)) {
            bytes = hmacMd5(authStringPrepared.toString(), secret);
        } else {
            authStringPrepared.append(secret);
            bytes = md5Bytes(authStringPrepared.toString());
        }

        return toHex(bytes);
    }

    public static byte[] hmacMd5(String data, String secret) throws IOException {
        byte[] bytes;
        try {
            SecretKey secretKey = new SecretKeySpec(secret.getBytes("utf-8"),
                    "HmacMD5");
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            bytes = mac.doFinal(data.getBytes("utf-8"));
        } catch (GeneralSecurityException gse) {
            // Only the exception's text is kept in the IOException; its cause is not attached.
            throw new IOException(gse.toString());
        }
        return bytes;
    }


    public static byte[] md5Bytes(String data) throws IOException {
        return md5(data.getBytes("utf-8"));
    }

    private static byte[] md5(byte[] data) throws IOException {
        byte[] bytes;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            bytes = messageDigest.digest(data);
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse.toString());
        }
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder authString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a signed byte into 0..255, so byte -1 gives "ff" and byte 10 gives
            // "a", padded below to "0A"; an MD5 digest yields 32 characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                authString.append("0");
            }
            authString.append(hex.toUpperCase());
        }
        return authString.toString();
    }

    /**
     * Returns false for a null or empty array, and true only when every element is non-null and
     * non-empty.
     */
    public static boolean allNotEmpty(String... arr) {
        if (arr == null || arr.length == 0) {
            return false;
        }
        boolean result = true;
        for (String str : arr) {
            result &= !TextUtils.isEmpty(str);
        }
        return result;
    }
}
