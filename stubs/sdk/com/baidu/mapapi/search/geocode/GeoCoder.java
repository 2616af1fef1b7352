// Stand-in for the Baidu Map search SDK (not served by any registry): no geocoding service is
// reachable, so a reverse geocode answers (later, on the main thread, as the SDK does) with the
// point's own coordinates as its address, empty city and province, and no points of interest.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class GeoCoder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Starts a reverse geocode; false when the request has no location or this coder is destroyed. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        final LatLng point = option.location;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                ReverseGeoCodeResult.AddressComponent component =
                        new ReverseGeoCodeResult.AddressComponent();
                component.province = "";
                component.city = "";
                // The SDK fills the address, province and city from its geocoding service; here
                // the address is the point's coordinates with six decimals.
                String address = String.format(Locale.US, "%.6f, %.6f", point.latitude,
                        point.longitude);
                listener.onGetReverseGeoCodeResult(
                        new ReverseGeoCodeResult(address, component, null));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
