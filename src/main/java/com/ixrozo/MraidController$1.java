package com.ixrozo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** View listener of an MRAID banner: a link the ad opens is tracked as a click and shown in the browser. */
public class MraidController$1 implements MraidView.ViewListener {
    private final MraidController controller;
    private final Context context;

    public MraidController$1(MraidController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void onOpen(String url) {
        AdTracker.trackClick(context, controller.adData);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
