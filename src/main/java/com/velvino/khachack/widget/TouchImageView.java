package com.velvino.khachack.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture is fitted to the view, pinched between 1x and 3x and panned with one
 * finger inside its borders. It marks itself loaded when a bitmap is set.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private Matrix mMatrix = new Matrix();
	private float[] mValues = new float[9];
	private float mScale = 1f;
	private float mFitScale = 1f;
	private PointF mLast = new PointF();
	private ScaleGestureDetector mScaleDetector;
	private boolean isImageLoaded = false;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
				mScale *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public void setImageLoaded(boolean isLoaded) {
		isImageLoaded = isLoaded;
	}

	public boolean isImageLoaded() {
		return isImageLoaded;
	}

	/**
	 * ImageView.setImageBitmap comes here too, so a bitmap set either way marks the image loaded.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mMatrix != null) {
			fitImage();
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
				setImageLoaded(true);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the picture to fit the view, centred, at zoom 1.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		mMatrix.reset();
		mScale = 1f;
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& getWidth() > 0 && getHeight() > 0) {
			mFitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
					(float) getHeight() / drawable.getIntrinsicHeight());
			mMatrix.setScale(mFitScale, mFitScale);
			mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * mFitScale) / 2,
					(getHeight() - drawable.getIntrinsicHeight() * mFitScale) / 2);
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
				fixTranslation();
			}
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen goes on panning from where it is.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(index), event.getY(index));
			break;
		case MotionEvent.ACTION_UP:
			performClick();
			break;
		}
		return true;
	}

	/**
	 * A picture smaller than the view stays centred; a larger one cannot leave a gap at an edge.
	 */
	private void fixTranslation() {
		mMatrix.getValues(mValues);
		float width = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
		float height = getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight() * mValues[Matrix.MSCALE_Y];
		mMatrix.postTranslate(fix(mValues[Matrix.MTRANS_X], getWidth(), width),
				fix(mValues[Matrix.MTRANS_Y], getHeight(), height));
		setImageMatrix(mMatrix);
	}

	private float fix(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize)
			return (viewSize - contentSize) / 2 - trans;
		if (trans > 0)
			return -trans;
		if (trans + contentSize < viewSize)
			return viewSize - trans - contentSize;
		return 0;
	}

	/**
	 * True while the zoomed picture can still pan with a finger moved by dx, as SBViewPager asks:
	 * dx > 0 brings in more of the left side.
	 */
	@Override
	public boolean canScrollHorizontally(int dx) {
		mMatrix.getValues(mValues);
		float width = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
		if (width <= getWidth())
			return false;
		if (dx > 0)
			return mValues[Matrix.MTRANS_X] < -1;
		return mValues[Matrix.MTRANS_X] + width > getWidth() + 1;
	}
}
