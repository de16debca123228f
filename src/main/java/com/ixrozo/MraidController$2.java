package com.ixrozo;

import android.content.Context;

/** Load callback of an MRAID banner: hands the loaded view, or the load error, to the controller's listener. */
public class MraidController$2 implements MraidView.LoadCallback {
    private final MraidController controller;

    public MraidController$2(MraidController controller, Context context) {
        this.controller = controller;
    }

    @Override
    public void onLoaded() {
        controller.listener.preload();
        controller.listener.onLoaded(controller.mraidView);
    }

    @Override
    public void onFailed() {
        controller.listener.onError(MraidError.MRAID_LOAD_ERROR);
    }
}
