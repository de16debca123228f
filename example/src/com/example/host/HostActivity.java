/*
 * Creates, in onCreate, one interstitial from each SDK and a banner, and sets the banner as the
 * whole content view. Each interstitial is shown from its receive callback, and every callback
 * prints one line to stdout. SDK initialisation comes first, followed by the loads. onDestroy
 * releases all three before the superclass call.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;

import com.galvotor.Interstitial;
import com.galvotor.InterstitialListener;
import com.galvotor.stump.PkxAudience;
import com.ixrozo.IxroZoInterstitial;
import com.ixrozo.IxroZoInterstitialListener;
import com.ixrozo.banner.IxroZoBannerListener;
import com.ixrozo.banner.IxroZoBannerView;

/** A host app's screen: starts the SDK, shows an interstitial of each SDK when it arrives, and a banner. */
public class HostActivity extends Activity {

    /**
     * These three fields are created in onCreate and released in onDestroy, so onDestroy relies on
     * onCreate having run.
     */
    private Interstitial interstitial;
    private IxroZoInterstitial ixroZoInterstitial;
    private IxroZoBannerView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any ad object is created or loaded, with a config that names slot 101, the
        // pid the first interstitial uses.
        PkxAudience.init(this, "{\"slots\":[{\"pid\":101}]}");

        interstitial = new Interstitial(this, 101);
        interstitial.setInterstitialListener(new InterstitialListener() {
            public void onReceive() {
                print("galvotor interstitial: received");
                // runOnUiThread runs the show at once on the main thread and posts it from any
                // other thread.
                runOnUiThread(() -> interstitial.show());
            }
            public void onFail(int errorCode) { print("galvotor interstitial: failed " + errorCode); }
            public void onPresent() { print("galvotor interstitial: presented"); }
            public void onClicked() { print("galvotor interstitial: clicked"); }
            public void onDismissed() { print("galvotor interstitial: dismissed"); }
        });
        interstitial.load();

        ixroZoInterstitial = new IxroZoInterstitial(this, 201);
        ixroZoInterstitial.setInterstitialListener(new IxroZoInterstitialListener() {
            public void onAdReceive() {
                print("ixrozo interstitial: received");
                // Calls show directly on whatever thread delivers this callback.
                ixroZoInterstitial.show();
            }
            public void onAdFail(int errorCode) { print("ixrozo interstitial: failed " + errorCode); }
            public void onAdPresent() { print("ixrozo interstitial: presented"); }
            public void onAdClicked() { print("ixrozo interstitial: clicked"); }
            public void onAdDismissed() { print("ixrozo interstitial: dismissed"); }
        });
        ixroZoInterstitial.load();

        banner = new IxroZoBannerView(this, 301, 1, new IxroZoBannerListener() {
            public void onAdLoaded() { print("ixrozo banner: loaded"); }
            public void onError(String message) { print("ixrozo banner: error " + message); }
        });
        // The banner becomes the activity's only content view, so its size is the screen's content
        // area.
        setContentView(banner);
        banner.load();
    }

    @Override
    protected void onDestroy() {
        // The banner is released first and the interstitials after it, all while the activity is
        // still alive, before super.onDestroy.
        banner.onDestroy();
        ixroZoInterstitial.destroy();
        interstitial.destroy();
        super.onDestroy();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
