/*
 * Draws a translucent white band over the children that sweeps left to right while the animator
 * runs. Each animation frame stores the animator's value, from 0 to 1, in progress, and invalidate
 * makes dispatchDraw paint the band there. setDuration and setRepeatMode should be called before
 * startShimmer. Detaching from the window cancels the sweep.
 */
package com.ixrozo.banner.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Frame that sweeps a light band across its children while it shimmers. */
public class ShimmerLJYFrameLayout extends FrameLayout {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private final Paint paint = new Paint();
    private float progress;

    public ShimmerLJYFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // 0x50FFFFFF is ARGB white with alpha 0x50 (80 of 255), about 31% opaque.
        paint.setColor(0x50FFFFFF);
        // The animator repeats until cancelled, so once started the sweep ends only in
        // onDetachedFromWindow.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setDuration(int durationMs) {
        animator.setDuration(durationMs);
    }

    /** ValueAnimator's modes: 1 restarts each sweep, 2 reverses it. */
    public void setRepeatMode(int repeatMode) {
        animator.setRepeatMode(repeatMode);
    }

    public void startShimmer() {
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (animator.isRunning()) {
            // x runs from 0 to 1.25 times the width, so the band, a quarter of the width wide,
            // enters from off the left edge and fully leaves on the right. For example, with width
            // 400 the band goes from -100..0 at the start to 400..500 at the end.
            float x = progress * getWidth() * 1.25f;
            canvas.drawRect(x - getWidth() / 4f, 0, x, getHeight(), paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }
}
