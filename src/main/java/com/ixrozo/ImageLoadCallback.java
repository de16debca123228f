/*
 * The result of one ImageLoader request, delivered on the main thread.
 */
package com.ixrozo;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
    void onLoaded(Bitmap resource);

    void onFailed();
}
