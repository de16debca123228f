/*
 * Reads the ChannelNative from InterstitialCache by the pid extra, fills the title, description
 * and call-to-action views, and picks click targets from the CTAArea extra. Through
 * BroadcastAction, keyed by pid, it sends present once per fresh launch, clicked on every click,
 * and dismissed when the activity finishes for good.
 */
package com.ixrozo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the native ad that IxroZoInterstitial put in InterstitialCache for the placement "pid", and
 * broadcasts present, click and dismiss for it.
 */
public class IxroZoInterstitialActivity extends Activity implements View.OnClickListener {
    private int pid;
    private ChannelNative ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pid = getIntent().getIntExtra("pid", 0);
        // The cast means the cached source for this pid must be a ChannelNative.
        ad = (ChannelNative) InterstitialCache.getInstance().get(pid);
        if (ad == null) {
            // An empty cache slot closes the activity at once; onDestroy then sends no dismiss,
            // because ad is null.
            finish();
            return;
        }
        // Without an orientation extra, the requested orientation is left as it is.
        Object orientation = getIntent().getSerializableExtra("orientation");
        if (orientation == IxroZoInterstitial.Orientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == IxroZoInterstitial.Orientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.ixrozo_interstitial);
        TextView title = findViewById(R.id.ixrozo_is_title);
        title.setText(ad.info.title);
        ((TextView) findViewById(R.id.ixrozo_is_desc)).setText(ad.info.shortDesc);
        TextView cta = findViewById(R.id.ixrozo_is_cta);
        if (!TextUtils.isEmpty(ad.info.callToAction)) {
            // An empty call to action keeps the layout's own button text.
            cta.setText(ad.info.callToAction);
        }
        // STRICT: only the button opens the ad; SELECTED: the button and the title; else the whole ad
        Object area = getIntent().getSerializableExtra("CTAArea");
        cta.setOnClickListener(this);
        // With no CTAArea extra, area is null, which is neither STRICT nor SELECTED, so the whole
        // root becomes clickable.
        if (area != IxroZoInterstitial.CTAArea.STRICT) {
            (area == IxroZoInterstitial.CTAArea.SELECTED ? title : findViewById(R.id.ixrozo_is_root)).setOnClickListener(this);
        }
        findViewById(R.id.ixrozo_is_close).setOnClickListener(v -> finish());
        // Marks the source, so its hasShown reports true.
        ad.shown = true;
        // A recreated activity has a saved state, so present is not sent a second time after a
        // configuration change.
        if (savedInstanceState == null) {
            BroadcastAction.INTERSTITIAL_AD_PRESENT.send(this, pid, ad);
        }
    }

    @Override
    public void onClick(View v) {
        // The URL is opened before the clicked broadcast, so AdLoader's listener hears about the
        // click after the browser launch.
        ad.click(this);
        BroadcastAction.INTERSTITIAL_AD_CLICKED.send(this, pid, ad);
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed for recreation, so dismissed is sent
        // only when it closes for good.
        if (ad != null && isFinishing()) {
            BroadcastAction.INTERSTITIAL_AD_DISMISSED.send(this, pid, ad);
        }
        super.onDestroy();
    }
}
