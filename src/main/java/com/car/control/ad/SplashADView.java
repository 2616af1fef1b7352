/*
 * Splash-screen ad made of a countdown ring, an ad image and a skip label inflated from ad_view.
 * setADItem keeps the ad and decodes its image file on a new thread. The decoded result is posted
 * back through a Handler so only the UI thread touches the ImageView. It then hands the same item
 * to the ring so taps there can honor skipping. startCountdown forwards straight to the ring,
 * while taps on the image with a link set clicked to 1, report the play and open the link.
 */
package com.car.control.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.ad.AdItem;
import com.car.ad.AdManager;
import com.car.control.R;

public class SplashADView extends RelativeLayout {

    private ADCountTimeView countTimeView;
    private ImageView adImage;
    private AdItem adItem;
    private TextView skipText;
    /**
     * Stays 0 until the image is tapped with a non-empty link; callers read it through getClicked.
     */
    private int clicked = 0;
    /**
     * Created with the view, so it posts to the looper of the thread that built the view.
     */
    private Handler handler = new Handler();

    public SplashADView(Context context) {
        super(context);
        initViews();
    }

    public SplashADView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SplashADView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void startCountdown(long duration, ADCountTimeView.CountdownListener listener) {
        countTimeView.start(duration, listener);
    }

    public void setADItem(AdItem adItem) {
        this.adItem = adItem;
        // File decoding runs off the UI thread so the splash does not stall while the image loads.
        new Thread() {
            @Override
            public void run() {
                // The color -1 is opaque white, used as the image's background behind the bitmap.
                loadImage(-1, SplashADView.this.adItem.adFile);
            }
        }.start();
        // The ring needs the item for its skip check when tapped.
        countTimeView.setADItem(this.adItem);
    }

    public int getClicked() {
        return this.clicked;
    }

    public void setSkipText(String strSkip) {
        skipText.setText(strSkip);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the layout's children to this RelativeLayout, so the
        // lookups below find them.
        inflater.inflate(R.layout.ad_view, this);

        countTimeView = (ADCountTimeView) findViewById(R.id.ad_count_time);
        adImage = (ImageView) findViewById(R.id.adview_image);
        skipText = (TextView) findViewById(R.id.skip_text);
        // A click is reported here as a clicked play (SplashActivity reports only unclicked ones)
        // and opens the ad's link.
        adImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a link the tap is ignored: clicked stays 0 and nothing is reported.
                if (adItem.linkUrl == null || adItem.linkUrl.isEmpty()) {
                    return;
                }
                clicked = 1;
                AdManager.getInstance().reportPlay(adItem.adId, clicked);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.linkUrl)));
            }
        });
    }

    private void loadImage(final int color, String imageFile) {
        // A null path falls back to the bundled splash drawable and leaves the background color
        // unchanged.
        if(imageFile == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adImage.setImageResource(R.drawable.splash02);
                }
            });
            return;
        }
        // decodeFile returns null when the file is missing or cannot be decoded.
        final Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adImage.setBackgroundColor(color);
                adImage.setImageBitmap(bitmap);
            }
        });
    }
}
