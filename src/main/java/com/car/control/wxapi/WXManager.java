/*
 * Holds one IWXAPI registered with WeChat for the app's lifetime and uses it to send web page
 * shares. shareWebPage builds the page object, the message and the request, attaches a JPEG
 * thumbnail from toThumbData, and sends it to Moments or to a chat. toThumbData shrinks the image,
 * then lowers the JPEG quality step by step until it fits WeChat's size limit, or gives up and
 * returns null.
 */
package com.car.control.wxapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.car.control.CarControlApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares web pages to WeChat, to a chat or to Moments, through the app's registered IWXAPI.
 */
public class WXManager {
    private static final String TAG = "CarSvc_WXManager";

    /** The WeChat app id used for sign-in and sharing. */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /** The app's secret on WeChat's open platform, sent with an auth code to get the user's token. */
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /** WeChat takes thumbnails up to 32 KB; they are scaled to fit this many pixels a side. */
    private static final int THUMB_SIZE = 150;
    private static final int THUMB_MAX_BYTES = 32 * 1024;

    private static WXManager instance;

    private final IWXAPI api;

    private WXManager() {
        // Uses the application context, so the shared instance holds no activity.
        api = WXAPIFactory.createWXAPI(CarControlApplication.getAppContext(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * This is synchronized so two threads cannot build two instances and register the app twice.
     */
    public static synchronized WXManager getInstance() {
        if (instance == null) {
            instance = new WXManager();
        }
        return instance;
    }

    /**
     * Sends a link to WeChat: to Moments when timeline is true, else to a chat the user picks.
     * thumb may be null; it is copied, never recycled. Returns whether WeChat took the request.
     */
    public boolean shareWebPage(boolean timeline, String url, String title, String description, Bitmap thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        message.thumbData = toThumbData(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time makes the transaction tags differ between shares sent in different
        // milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        boolean sent = api.sendReq(req);
        if (!sent) {
            Log.w(TAG, "shareWebPage not sent (WeChat installed: " + api.isWXAppInstalled() + "): " + url);
        }
        return sent;
    }

    private static byte[] toThumbData(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        try {
            // Scales down only: the longer side is fitted to THUMB_SIZE and never enlarged.
            // Example: 600x400 gives scale 0.25 and a 150x100 thumbnail, while 100x80 keeps its
            // size.
            float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // Math.max with 1 keeps a very thin image from rounding to 0 pixels, which
            // createScaledBitmap would reject.
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            byte[] data = null;
            // Tries quality 90, 70, 50, 30 and 10, and keeps the first encoding within
            // THUMB_MAX_BYTES.
            for (int quality = 90; quality >= 10; quality -= 20) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
                data = out.toByteArray();
                if (data.length <= THUMB_MAX_BYTES) {
                    break;
                }
            }
            // createScaledBitmap can return the source itself when the size does not change, and
            // the caller's bitmap must not be recycled.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            // If even quality 10 is too large, the share goes without a thumbnail.
            return data != null && data.length <= THUMB_MAX_BYTES ? data : null;
        } catch (RuntimeException e) {
            // A failed encode also only drops the thumbnail; the share is still sent.
            Log.w(TAG, "thumbnail not encoded", e);
            return null;
        }
    }
}
