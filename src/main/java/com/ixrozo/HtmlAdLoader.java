/*
 * Declares the listener an HTML ad loader reports to: a loaded view, an MraidError failure, or
 * preload.
 */
package com.ixrozo;

import android.view.View;

public interface HtmlAdLoader {
    interface Listener {
        void onLoaded(View view);

        void onError(MraidError error);

        void preload();
    }
}
