/*
 * A thin wrapper over Android's Base64 using NO_WRAP, so the output never contains line breaks.
 */
package com.synedex.ecarvideocall.call.data.http.secret;

import android.util.Base64;

public class BASE64Encoder {

    /** Standard Base64 on one line. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
