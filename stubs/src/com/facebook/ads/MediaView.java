/* Stand-in for Facebook Audience Network's media view (outside code, not rebuilt): it takes the touches on its media. */
package com.facebook.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
