/*
 * Shows the ad held by NativeCache for the "pid" extra, using a fixed layout with title, call to
 * action, icon and cover image. When no ad is cached, it finishes immediately. The "CTAArea" extra
 * decides whether the image also takes clicks. Images are downloaded off the main thread and set
 * on it. Dismissal goes to either the ad itself or the static listener, depending on the "type"
 * extra.
 */
package com.galvotor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.NativeAdData;
import com.galvotor.proguard.NativeCache;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the ad NativeCache holds for the "pid" extra full screen. Interstitial starts it with type
 * SCREEN and tells its listener of the show itself; then closing tells the static listener. An ad
 * that shows itself (no "type") tells its PkxNative's listener.
 */
public class InterstitialAlmondActivity extends Activity {
    /**
     * Shared across all instances and set by code outside this class; it is consulted only for
     * SCREEN launches.
     */
    public static InterstitialListener listener;
    private NativeAdData ad;
    private boolean screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NativeCache's map is read under the class lock, the same lock other code must hold to
        // change it.
        synchronized (NativeCache.class) {
            // A missing "pid" extra reads as 0. A slot with no cached ad gives null.
            ad = (NativeAdData) NativeCache.getInstance().ads.get(getIntent().getIntExtra("pid", 0));
        }
        if (ad == null) {
            // Leaves ad null, so onDestroy reports nothing for this launch.
            finish();
            return;
        }
        // An identity comparison with the enum constant. A missing extra, or any other value,
        // makes screen false.
        screen = getIntent().getSerializableExtra("type") == Interstitial.ShowType.SCREEN;
        setContentView(R.layout.galvotor_interstitial);
        ad.prepare();
        ((TextView) findViewById(R.id.galvotor_is_title)).setText(ad.getAdTitle());
        TextView cta = findViewById(R.id.galvotor_is_cta);
        // An empty call to action keeps the text the layout already gives the button.
        if (!TextUtils.isEmpty(ad.getAdCallToAction())) {
            cta.setText(ad.getAdCallToAction());
        }
        View.OnClickListener click = v -> ad.click();
        cta.setOnClickListener(click);
        // STRICT takes clicks on the call to action only.
        if (getIntent().getSerializableExtra("CTAArea") != Interstitial.CtaAreaMode.STRICT) {
            findViewById(R.id.galvotor_is_image).setOnClickListener(click);
        }
        // Closing only finishes the activity; dismissal is reported from onDestroy.
        findViewById(R.id.galvotor_is_close).setOnClickListener(v -> finish());
        showImage(findViewById(R.id.galvotor_is_icon), ad.getAdIconUrl());
        showImage(findViewById(R.id.galvotor_is_image), ad.getAdCoverImageUrl());
        ad.reportShow();
    }

    /**
     * An empty or null url loads nothing and leaves the view's layout image in place.
     */
    private void showImage(final ImageView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // One new thread per image. Any failure, such as a bad url, a network error or an
        // undecodable stream, is swallowed and leaves the view unchanged.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Views may only be touched on the UI thread, so the bitmap is handed back there.
                // A stream that does not decode gives a null bitmap.
                runOnUiThread(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad == null) {
            return;
        }
        // Exactly one of the two paths runs. With a SCREEN launch and no listener set, nothing is
        // reported.
        if (!screen) {
            ad.dismissed();
        } else if (listener != null) {
            listener.onDismissed();
        }
    }
}
