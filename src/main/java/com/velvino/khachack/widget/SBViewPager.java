/*
 * Extends ViewPager so that drags made with more than one finger do not turn pages, and so that a
 * TouchImageView under the finger can keep a horizontal drag for its own panning. All other touch
 * handling is the standard pager behaviour.
 */
package com.velvino.khachack.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SBViewPager extends ViewPager {

    public SBViewPager(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }
    public SBViewPager(Context context){
        super(context);
    }
    @Override
    protected void onPageScrolled(int position, float offset,
                                  int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_MOVE is filtered; every other action falls through to the pager unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Number of active pointers is the number of 'fingers' currently placed
                // on the touch screen; multi-finger moves are not consumed by the pager
                if (event.getPointerCount() != 1) {
                    return false;
                }
                break;

        }
        return super.onTouchEvent(event);
    }


    @SuppressLint("NewApi")
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager asks canScroll whether a child can scroll by dx; returning the image's own
        // answer lets a TouchImageView that can still pan claim the drag instead of the pager
        // turning the page.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontally(dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
