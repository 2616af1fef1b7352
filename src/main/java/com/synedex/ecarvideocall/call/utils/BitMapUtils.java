/*
 * Turns images into bitmaps in two ways. One downloads an image over HTTP and decodes it with
 * BitmapFactory, blocking for up to the two 5-second timeouts. The other draws a circular crop of
 * an existing bitmap through a shader. Neither keeps any state.
 */
package com.synedex.ecarvideocall.call.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.synedex.ecarvideocall.call.log.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitMapUtils {

    /** Downloads and decodes an image (blocking); null when it cannot be fetched or decoded. */
    public static Bitmap getHttpBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream itself returns null for bytes that are not an image, so the caller
                // sees null for that case too.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.e("BitMapUtils", "getHttpBitmap " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The largest centred circle of source, on a transparent square. */
    public static Bitmap createCircleImage(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix shift = new android.graphics.Matrix();
        // Moves the source so its centre sits at the square's centre: a 200x100 source gives size
        // 100 and an offset of -50 horizontally and 0 vertically.
        shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        // The circle of radius size/2 stays inside the shifted source, so the CLAMP edge colours
        // are never drawn.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return target;
    }
}
