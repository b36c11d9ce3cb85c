package com.velvino.khachack.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvino.khachack.R;

/**
 * On/off switch: a knob on the left (off) or right (on) half of its base. A tap asks the
 * OnSwitchListener with the new state while getChecked still gives the old one. The listener may
 * set the state itself with setChecked; otherwise the switch turns when the listener returns true.
 */
public class Switcher extends View {

	public interface OnSwitchListener {
		public boolean onSwitchChanged(Switcher source, boolean onOff);
	}

	private boolean mChecked = false;
	private boolean mSetByListener;
	private OnSwitchListener mListener;
	private Drawable mBase;
	private Drawable mKnob;

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBase = context.getResources().getDrawable(R.drawable.switch_base);
		mKnob = context.getResources().getDrawable(R.drawable.switch_knob);
		setClickable(true);
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the state.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		mSetByListener = true;
		invalidate();
	}

	public boolean getChecked() {
		return mChecked;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.4f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			boolean onOff = !mChecked;
			mSetByListener = false;
			if ((mListener == null || mListener.onSwitchChanged(this, onOff)) && !mSetByListener)
				setChecked(onOff);
		}
		return isEnabled();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mBase.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(mBase.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		mBase.setBounds(0, 0, width, height);
		mBase.draw(canvas);
		mKnob.setBounds(mChecked ? width / 2 : 0, 0, mChecked ? width : width / 2, height);
		mKnob.draw(canvas);
	}
}
