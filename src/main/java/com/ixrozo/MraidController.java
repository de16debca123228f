/*
 * Wires an MRAID banner's view and load events to the ad listener. ClickHandler turns a link the
 * ad opens into a click report and a browser launch. LoadHandler reports the load result. Both
 * handlers read the controller's public fields when an event arrives, not when they are built. So
 * listener, adData and mraidView must be set before the view loads or a link opens.
 */
package com.ixrozo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Holds one MRAID banner load: the view, its ad and the listener that ClickHandler (view events)
 * and LoadHandler (load result) report to.
 */
public class MraidController {
    public HtmlAdLoader.Listener listener;
    public AdData adData;
    public boolean impressionPixelCountEnabled;
    public MraidView mraidView;

    /** View listener of an MRAID banner: a link the ad opens is tracked as a click and shown in the browser. */
    public static class ClickHandler implements MraidView.ViewListener {
        private final MraidController controller;
        private final Context context;

        public ClickHandler(MraidController controller, Context context) {
            this.controller = controller;
            this.context = context;
        }

        @Override
        public void onOpen(String url) {
            // The click is tracked before the browser launch, so it counts even when no app can
            // open the url.
            AdTracker.trackClick(context, controller.adData);
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start work when context is not an Activity; a
                // missing handler app is silently ignored.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** Load callback of an MRAID banner: hands the loaded view, or the load error, to the controller's listener. */
    public static class LoadHandler implements MraidView.LoadCallback {
        private final MraidController controller;

        public LoadHandler(MraidController controller, Context context) {
            this.controller = controller;
        }

        @Override
        public void onLoaded() {
            // The listener gets preload before it receives the view; listener must be non-null
            // here, or the callback throws a NullPointerException.
            controller.listener.preload();
            controller.listener.onLoaded(controller.mraidView);
        }

        @Override
        public void onFailed() {
            controller.listener.onError(MraidError.MRAID_LOAD_ERROR);
        }
    }
}
