/*
 * Draws a keyword tag as a white rounded pill holding the tag text and a close icon; touching the
 * icon reports the tag to a ViewCloseInterface. The constructor stores the context, tag and
 * handler, then initView sets up the paint, computes the width (capped at the screen width minus a
 * margin) and places the close control. onDraw draws the text, ellipsized when it is too wide, and
 * then every control in mViewCollection through its matrix, while onTouchEvent hit-tests the same
 * controls. Every size comes from ApplicationData.getDimension, so the context must be an Activity
 * whose application is ApplicationData.
 */
package com.velvino.khachack.utils.viewutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvino.khachack.ApplicationData;
import com.velvino.khachack.R;
import com.velvino.khachack.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ViewConstructor")
public class KeyWordsTagsView extends View implements View.OnTouchListener {

	private String tag;
	private PaintDrawable mDrawable;
	private TextPaint mPaint;
	private int corderRadius;
	private int viewWidth;
	private Bitmap graphics;
	/**
	 * Controls that are both drawn and hit-tested; only those created with closeControl true are
	 * added here.
	 */
	private ArrayList<TransformControl> mViewCollection;
	private TransformControl closeObject;
	/**
	 * Set true in initView; gates the control drawing loop in onDraw.
	 */
	private boolean mViewReady;
	private Point mtouchDownPoint;
	private ViewCloseInterface mViewCloseHandler;
	private Context mContext;
	private int currentIndex;

	/**
	 * Nulls the paint, drawable, controls, handler and context but keeps graphics and viewWidth.
	 * Call it only once the view will no longer be drawn or touched, because onDraw and
	 * onTouchEvent read the fields it nulls.
	 */
	public void clearData() {
		tag = null;
		mDrawable = null;
		mPaint = null;
		closeObject = null;
		if (mViewCollection != null) {
			mViewCollection.clear();
			mViewCollection = null;
		}
		mtouchDownPoint = null;
		mViewCloseHandler = null;
		mContext = null;

	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getCorderRadius() {
		return corderRadius;
	}

	public void setCorderRadius(int corderRadius) {
		this.corderRadius = corderRadius;
	}

	public int get_width() {
		return viewWidth;
	}

	public void set_width(int _width) {
		viewWidth = _width;
	}

	/**
	 * The fields must be stored before initView, which reads mContext and tag.
	 */
	public KeyWordsTagsView(Context context, String tagName,
			ViewCloseInterface closeParent) {
		super(context);
		mContext = context;
		tag = tagName;
		mViewCloseHandler = closeParent;
		initView();

	}

	/**
	 * setupPaint must run before measureText, and mViewCollection must exist before
	 * createTransformControl adds the close control to it.
	 */
	protected void initView() {
		setCorderRadius(((ApplicationData) ((Activity) mContext)
				.getApplication()).getDimension(15));
		setupPaint();
		int color = Color.WHITE;
		mViewReady = true;
		mViewCollection = new ArrayList<TransformControl>();
		mDrawable = new PaintDrawable();
		mDrawable.getPaint().setColor(color);
		mDrawable.setCornerRadius(getCorderRadius());
		graphics = BitmapFactory.decodeResource(this.getContext()
				.getResources(), R.drawable.close_tag);
		// Cap the tag width at the screen width minus a margin
		int textWidth = ((int) mPaint.measureText(tag))
				+ graphics.getWidth()
				+ ((ApplicationData) ((Activity) mContext).getApplication())
						.getDimension(15);
		// Suppose the text measures 200, the icon is 30 wide and getDimension(15) is 15: the sum
		// is 245. With a 240 screen and getDimension(20) at 20, the limit is 220, so the width
		// becomes 220; otherwise it stays 245.
		if (textWidth > ViewUtils.getInstance(mContext).getmScreenWidth()
				- ((ApplicationData) ((Activity) mContext).getApplication())
						.getDimension(20)) {
			set_width(ViewUtils.getInstance(mContext).getmScreenWidth()
					- ((ApplicationData) ((Activity) mContext).getApplication())
							.getDimension(20));
		} else {
			// Recomputes the same sum as textWidth for the uncapped case.
			int width = ((int) mPaint.measureText(tag)) + graphics.getWidth();
			width = width
					+ ((ApplicationData) ((Activity) mContext).getApplication())
							.getDimension(15);
			set_width(width);
		}

		// Right-aligns the close icon, getDimension(2) in from the right edge.
		closeObject = createTransformControl(this.graphics, true);
		closeObject.setX(get_width()
				- graphics.getWidth()
				- ((ApplicationData) ((Activity) mContext).getApplication())
						.getDimension(2));
		// Centers the icon vertically in a band of getDimension(25) height, then shifts it down by
		// getDimension(1).
		int closeImageTop = ((ApplicationData) ((Activity) mContext)
				.getApplication()).getDimension(25) / 2
				- graphics.getHeight()
				/ 2
				+ ((ApplicationData) ((Activity) mContext).getApplication())
						.getDimension(1);
		closeObject.setY(closeImageTop);

		this.setBackgroundDrawable(mDrawable);
		// The callback is cleared after the drawable is installed as the background.
		mDrawable.setCallback(null);

	}

	protected void arrangeControls() {
	}

	/**
	 * With closeControl false, the control is returned but not tracked, so it is neither drawn nor
	 * hit-tested.
	 */
	private TransformControl createTransformControl(Bitmap bitMap,
			boolean closeControl) {
		TransformControl CT = new TransformControl(bitMap, this.getContext());
		if (closeControl) {
			mViewCollection.add(CT);
		}

		return CT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Text baseline starts at getDimension(10) across and getDimension(18) down; 18 is also
		// the text size set in setupPaint.
		int x = ((ApplicationData) ((Activity) mContext).getApplication())
				.getDimension(10);
		int y = ((ApplicationData) ((Activity) mContext).getApplication())
				.getDimension(18);
		int textWidth = ((int) mPaint.measureText(tag))
				+ graphics.getWidth()
				+ ((ApplicationData) ((Activity) mContext).getApplication())
						.getDimension(15);
		// Same width test as initView; when it is too wide, the text is cut to viewWidth minus
		// getDimension(40), which leaves room for the close icon.
		if (textWidth > ViewUtils.getInstance(mContext).getmScreenWidth()
				- ((ApplicationData) ((Activity) mContext).getApplication())
						.getDimension(20)) {
			String ellipsizeString = (String) TextUtils.ellipsize(tag, mPaint,
					viewWidth
							- ((ApplicationData) ((Activity) mContext)
									.getApplication()).getDimension(40),
					TextUtils.TruncateAt.END);
			canvas.drawText(ellipsizeString, x, y, mPaint);
		} else {
			canvas.drawText(tag, x, y, mPaint);
		}

		if (mViewReady) {
			// Each control is drawn with its own transform matrix rather than at plain x and y.
			Iterator<TransformControl> iterator = mViewCollection.iterator();
			while (iterator.hasNext()) {
				TransformControl CT = iterator.next();
				Matrix matrix = CT.getTransform();
				canvas.drawBitmap(CT.getGraphics(), matrix, mPaint);
			}

		}

	}

	/**
	 * Always declines the event; touches are handled in onTouchEvent instead.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent arg1) {

		return false;
	}

	/**
	 * Black anti-aliased text sized by getDimension(18); mContext must already be set.
	 */
	protected void setupPaint() {
		this.mPaint = new TextPaint();
		this.mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(((ApplicationData) ((Activity) mContext)
				.getApplication()).getDimension(18));

	}

	protected void setupLayoutParams() {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setupLayoutParams();
	}

	/**
	 * Returns true for every action so the view keeps receiving the gesture, but only ACTION_DOWN
	 * acts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Iterator<TransformControl> iterator;
		TransformControl CT;
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mtouchDownPoint = new Point(((int) event.getX()),
					((int) event.getY()));
			// A 1x1 rectangle at the touch point, used to test for overlap with each control's
			// bitmap bounds.
			Rect touchRect = new Rect(mtouchDownPoint.x, mtouchDownPoint.y,
					mtouchDownPoint.x + 1, mtouchDownPoint.y + 1);

			// Close the tag when the touch hits the close control
			iterator = mViewCollection.iterator();
			while (iterator.hasNext()) {
				CT = iterator.next();
				Rect objRect = new Rect(CT.getX(), CT.getY(),
						CT.getX() + (CT.getGraphics().getWidth()),
						CT.getY() + (CT.getGraphics().getHeight()));
				// The first control that is hit triggers closeView with this view's tag, and the
				// loop stops; the fall-through into default only breaks.
				if (Rect.intersects(objRect, touchRect)) {
					mViewCloseHandler.closeView(tag);
					break;
				}

			}

		default:
			break;
		}
		return true;
	}

	@Override
	protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
		super.onLayout(arg0, arg1, arg2, arg3, arg4);

	}

	public String getKeywordTag() {
		return tag;
	}

}
