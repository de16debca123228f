/*
 * Stand-in for the optional video-ad SDK (outside code, not rebuilt; no ad service behind it).
 * load makes the video playable; playCarp plays it through and closes it. Events arrive on the main thread.
 */
package com.pkxapps.carp.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PkxVideo {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile PkxVideoListener listener;
    private volatile boolean playable;

    public void setListener(PkxVideoListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public void load() {
        handler.post(() -> {
            playable = true;
            if (listener != null) {
                listener.onPlayable();
            }
        });
    }

    public boolean isCarpPlayable() {
        return playable;
    }

    public void playCarp(Context context, String tag) {
        playable = false;
        handler.post(() -> {
            if (PkxVideoSDK.callback != null) {
                PkxVideoSDK.callback.onStartShow();
            }
            PkxVideoListener l = listener;
            if (l != null) {
                l.onStart();
                l.onCompleted();
                l.onEnd(new CarpResult(true));
                l.onClose();
            }
        });
    }
}
