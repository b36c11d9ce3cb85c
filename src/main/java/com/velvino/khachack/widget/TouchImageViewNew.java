package com.velvino.khachack.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * TouchImageView that also hands its touches to the pager's GestureDetector, when one is set.
 */
public class TouchImageViewNew extends TouchImageView {

	private GestureDetector mGestureDetector;

	public TouchImageViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null)
			mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
