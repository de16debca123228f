/*
 * Hosts a full-size Facebook MediaView for native ads of channel type 2 or 10, and reports touch
 * releases and cancels to a callback. The view starts hidden. setFiData() shows it and swaps in a
 * new media view for those channel types, and hides it for null data. Flags let the owner make it
 * consume every touch and choose whether cancels count as clicks.
 */
package com.galvotor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.MediaView;
import com.galvotor.entity.strategy.Native;

public class PkxMediaView extends RelativeLayout {
    private View mediaView;
    /**
     * True once setFiData() has attached a media view, so the next call removes it before adding
     * another.
     */
    private boolean isMediaViewAdded;
    private boolean isAutoPlay;
    /**
     * Reflects only the shape of the last child of the newly built MediaView, not any real user
     * click.
     */
    private boolean isClicked = false;
    /**
     * When true, this view intercepts and consumes touches instead of passing them to its
     * children.
     */
    private boolean mInterceptTouchEvent = false;
    private boolean isSkipTouchCancel = false;
    private PkxMediaCallBack mPkxMediaCallBack;

    public PkxMediaView(Context context) {
        super(context);
        initView();
    }


    public PkxMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public PkxMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PkxMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setVisibility(GONE);
    }

    public MediaView getFBMediaView(Native nativeData) {
        // Returns the held view only for channel types 2 and 10, and it is null until setFiData()
        // has created one.
        if (nativeData.getAdChannelType() == 2 || nativeData.getAdChannelType() == 10) {
            return (MediaView) mediaView;
        }
        return null;
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    public boolean isClicked() {
        return isClicked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_UP always fires the callback, and ACTION_CANCEL fires it too unless
        // isSkipTouchCancel is set. Other actions only pass through.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP: {
                if (mPkxMediaCallBack != null) {
                    mPkxMediaCallBack.onClick();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (!isSkipTouchCancel) {
                    if (mPkxMediaCallBack != null) {
                        mPkxMediaCallBack.onClick();
                    }
                }
                break;
            }
        }

        return mInterceptTouchEvent || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mInterceptTouchEvent || super.onTouchEvent(event);
    }

    public void setAutoplay(boolean autoPlay) {
        this.isAutoPlay = autoPlay;
    }

    public void setFiData(Native nativeData) {
        // Null data hides the view. Data without a real ad object, or with another channel type,
        // leaves the view as it was.
        if (nativeData == null) {
            setVisibility(GONE);
            return;
        }

        Object realData = nativeData.getRealData();
        if (realData != null) {
            int nativeType = nativeData.getAdChannelType();
            if (nativeType == 2 || nativeType == 10) {
                // Removes the previous media view so at most one added by this method stays
                // attached.
                if (isMediaViewAdded && mediaView != null) {
                    try {
                        removeView(mediaView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setVisibility(VISIBLE);
                Context context = getContext();
                mediaView = new MediaView(context);
                // With no children, the index is -1 and getChildAt() returns null, which leaves
                // isClicked false.
                int childCount = ((MediaView) mediaView).getChildCount();
                View childAt = ((MediaView) mediaView).getChildAt(childCount - 1);
                if (childAt instanceof LinearLayout
                        || childAt instanceof RelativeLayout
                        || childAt instanceof RecyclerView
                ) {
                    isClicked = true;
                } else {
                    isClicked = false;
                }

                // Keeps the media view itself from taking focus or clicks.
                mediaView.setFocusable(false);
                mediaView.setClickable(false);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                this.addView(mediaView, layoutParams);
                isMediaViewAdded = true;
            }
        }
    }

    public void setFiMediaCallBack(PkxMediaCallBack mPkxMediaCallBack) {
        this.mPkxMediaCallBack = mPkxMediaCallBack;
    }

    public void setInterceptTouchEvent(boolean interceptTouchEvent) {
        mInterceptTouchEvent = interceptTouchEvent;
    }

    public void setIsSkipTouchCancel(boolean isSkipTouchCancel) {
        this.isSkipTouchCancel = isSkipTouchCancel;
    }
}
