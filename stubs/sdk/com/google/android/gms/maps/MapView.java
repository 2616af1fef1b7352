// Stand-in for the Google Maps Android API (not served by any registry): Play services are
// missing, so the view stays empty and never reports a map ready.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private OnMapReadyCallback pendingCallback;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * These lifecycle calls do nothing here; the real view forwards them to its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Kept, but never called back: without Play services no map becomes ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallback = callback;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        pendingCallback = null;
    }
}
