/*
 * Draws one text string on a view that fills the screen, and lets the user drag it with one finger
 * and resize and rotate it with two. onTouch passes each event to the TouchManager and then
 * changes position, textSize and angle. onDraw sets the start position on its first pass, keeps
 * the position on screen, rotates the canvas around that position, draws an optional rounded box
 * behind the text and then draws the text. The setters change the colour, font or text and then
 * redraw.
 */
package com.velvino.khachack.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velvino.khachack.ApplicationData;
import com.velvino.khachack.utils.TouchManager;
import com.velvino.khachack.utils.Vector2D;
import com.velvino.khachack.utils.ViewUtils;

public class SandboxTextView extends View implements View.OnTouchListener {

    private TextPaint             paint;

    private String                text;

    // Coordinates
    private int                   xPosition, yPosition;

    private int                   mViewWidth;
    private int                   mViewHeight;

    private boolean               mTouched;
    private RectF                 mRect;

    /**
     * Anchor of the text in view coordinates: the horizontal centre (Align.CENTER) and the
     * baseline. It stays at (0,0) until the first onDraw copies xPosition and yPosition into it.
     */
    private Vector2D              position = new Vector2D();
    /**
     * Running product of pinch ratios. It only decides whether a fixed size step is added or taken
     * away; it is never used as a size multiplier.
     */
    private float                 oldScale = 1f;
    private float                 newScale = 1f;
    /**
     * Radians, accumulated from two-finger rotation; onDraw converts it to degrees for
     * Canvas.rotate.
     */
    private float                 angle    = 0f;

    private Context               mContext;

    private TouchManager          touchManager;

    private int                   textColor;
    private Typeface              textTypeface;
    private float                 textSize;
    private Rect                  rect;

    private Paint                 paintSimple, paintBlur;

    private boolean               isInitialized = false;
    private boolean               isBoundaryPresent;

    public SandboxTextView(Context context, String text, int x, int y) {

        super(context);
        this.touchManager = new TouchManager(2);
        this.mContext = context;
        this.xPosition = x;
        this.yPosition = y;

        this.text = text;
        this.paint = new TextPaint();
        this.paint.setTextAlign(Paint.Align.CENTER);

        this.textSize = ((ApplicationData) ((Activity) mContext).getApplication())
                .getDimension(40f);

        this.textColor = Color.BLACK;
        this.textTypeface = Typeface.DEFAULT;

        paintSimple = new Paint();
        paintSimple.setAntiAlias(true);
        paintSimple.setDither(true);
        // drawBoundary overwrites the colour, stroke width and style of this paint on every draw,
        // so these settings only last until the first boundary is drawn.
        paintSimple.setColor(Color.argb(248, 33, 190, 255));
        paintSimple.setStrokeWidth(5f);
        paintSimple.setStyle(Paint.Style.STROKE);
        paintSimple.setStrokeJoin(Paint.Join.ROUND);
        paintSimple.setStrokeCap(Paint.Cap.ROUND);

        paintBlur = new Paint();
        paintBlur.set(paintSimple);
        paintBlur.setColor(Color.argb(50, 33, 190, 255));
        paintBlur.setStrokeWidth(20f);
        paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.INNER));
        isBoundaryPresent = true;

        this.paint.setAntiAlias(true);

        setOnTouchListener(this);

        this.rect = new Rect();

        this.mRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measure specs are ignored: the view always claims the screen size from ViewUtils,
        // the same size onDraw uses for clamping.
        mViewWidth = ViewUtils.getInstance(mContext).getmScreenWidth();
        mViewHeight = ViewUtils.getInstance(mContext).getmScreenHeight();
        setMeasuredDimension(mViewWidth, mViewHeight);

    }

    private float getDegreesFromRadians(float angle) {
        // For example, a value of π/2 gives 90 degrees.
        return (float) (angle * 180 / Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The constructor coordinates are applied lazily on the first draw; later drags change
        // position directly.
        if (!isInitialized) {
            position.set(xPosition, yPosition);
            isInitialized = true;
        }

        paint.setColor(this.textColor);
        paint.setTextSize(this.textSize);
        paint.setTypeface(this.textTypeface);
        // rect is measured from the baseline origin, so rect.top is negative and its height is
        // rect.bottom - rect.top.
        paint.getTextBounds(text, 0, text.length(), rect);

        // The pivot is the anchor as it stands before the clamping below, which can still move the
        // anchor for this frame.
        canvas.rotate(getDegreesFromRadians(angle), this.position.getX(), this.position.getY());

        // Keep movement within bounds.

        if (this.position.getX() < 0) {
            this.position.set(0, this.position.getY());
        }

        if (this.position.getX() > ViewUtils.getInstance(mContext).getmScreenWidth()) {
            this.position.set(ViewUtils.getInstance(mContext).getmScreenWidth(), this.position.getY());
        }

        // Uses half the text height, with integer division. For a height of 40 and y = 10, 10 - 20
        // < 0, so y becomes 20.
        if ((this.position.getY() - (rect.bottom - rect.top) / 2) < 0) {
            this.position.set(this.position.getX(), (rect.bottom - rect.top) / 2);
        }

        // At the bottom the anchor may sit up to half the text height below the screen height.
        if ((this.position.getY() - (rect.bottom - rect.top) / 2) > ViewUtils.getInstance(mContext)
                .getmScreenHeight()) {
            this.position.set(this.position.getX(), (ViewUtils.getInstance(mContext)
                    .getmScreenHeight() + (rect.bottom - rect.top) / 2));
        }

        if (this.isBoundaryPresent) {
            canvas.translate(this.position.getX(), this.position.getY());
            mRect.set(
                    rect.left
                            - ((ApplicationData) ((Activity) mContext).getApplication())
                                    .getDimension(15f)
                            - ((rect.right - rect.left) / 2),
                    rect.top
                            - ((ApplicationData) ((Activity) mContext).getApplication())
                                    .getDimension(15f),
                    rect.right
                            + ((ApplicationData) ((Activity) mContext).getApplication())
                                    .getDimension(15f)
                            - ((rect.right - rect.left) / 2),
                    rect.bottom
                            + ((ApplicationData) ((Activity) mContext).getApplication())
                                    .getDimension(15f));
            drawBoundary(mRect, canvas, paintSimple);
            canvas.translate(-this.position.getX(), -this.position.getY());
        }

        canvas.drawText(text, this.position.getX(), this.position.getY(), paint);

    }

    /**
     * Draws a 1-pixel black outline, then a translucent white fill over the same rounded
     * rectangle. The fill alpha is 150 while touched and 100 otherwise. It changes the paint it is
     * given.
     */
    private void drawBoundary(RectF rectF, Canvas canvas, Paint paint2) {
        paint2.setColor(Color.BLACK);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(1f);
        canvas.drawRoundRect(rectF,
                ((ApplicationData) ((Activity) mContext).getApplication())
                        .getDimension(10f),
                ((ApplicationData) ((Activity) mContext).getApplication())
                        .getDimension(10f),
                paint2);
        paint2.setStyle(Paint.Style.FILL);
        if (mTouched) {
            paint2.setARGB(150, 255, 255, 255);
        } else {
            paint2.setARGB(100, 255, 255, 255);
        }

        canvas.drawRoundRect(rectF,
                ((ApplicationData) ((Activity) mContext).getApplication())
                        .getDimension(10f),
                ((ApplicationData) ((Activity) mContext).getApplication())
                        .getDimension(10f),
                paint2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the primary DOWN and UP action codes are compared. mTouched only changes the fill
        // alpha of the box.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mTouched = true;
        if (event.getAction() == MotionEvent.ACTION_UP)
            mTouched = false;
        try {
            // Must run before the press count and vectors are read, because they come from this
            // update.
            touchManager.update(event);

            if (touchManager.getPressCount() == 1) {
                // one finger involved, drag
                this.position.add(touchManager.moveDelta(0));
            } else if (touchManager.getPressCount() == 2) {
                // two fingers involved
                // scale and rotate via vector to get target position
                Vector2D v1 = touchManager.getVector(0, 1);
                Vector2D v2 = touchManager.getPreviousVector(0, 1);

                float newDist = v1.getLength();
                float oldDist = v2.getLength();

                // A zero previous distance would divide by zero, so the scale step is skipped.
                if (oldDist != 0) {
                    oldScale = newScale;
                    // The text grows or shrinks by one fixed step per event, whatever the ratio.
                    // For example, a distance going from 100 to 110 multiplies newScale by 1.1,
                    // and the text grows by one getDimension(3f) step.
                    newScale *= newDist / oldDist;

                    if (newScale > oldScale)
                        this.textSize = this.textSize
                                + ((ApplicationData) ((Activity) mContext).getApplication())
                                        .getDimension(3f);
                    else if (newScale < oldScale) {
                        this.textSize = this.textSize
                                - ((ApplicationData) ((Activity) mContext).getApplication())
                                        .getDimension(3f);
                        // The size never goes below zero.
                        if (this.textSize < 0) {
                            this.textSize = 0;
                        }
                    }
                }

                angle -= Vector2D.getSignedAngleBetween(v1, v2);
            }

            // Redraws after every event. Any exception is logged and the event is still consumed,
            // because the method returns true.
            invalidate();
        } catch (Exception e) {
            Log.e("SandboxTextView", "Failed to apply touch gesture", e);
        }
        return true;
    }

    /**
     * Even-odd ray casting: a ray from the point to the right flips isInside at each edge it
     * crosses. For the square (0,0), (10,0), (10,10), (0,10) and the point (5,5), only the edge at
     * x = 10 lies to the right, so there is one crossing and the point is inside. The arithmetic
     * is on ints, so the crossing x is truncated.
     */
    public boolean contains(Point point, Point[] polygon) {
        boolean isInside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            if ((polygon[i].y > point.y) != (polygon[j].y > point.y)
                    && (point.x < (polygon[j].x - polygon[i].x) * (point.y - polygon[i].y)
                            / (polygon[j].y - polygon[i].y) + polygon[i].x)) {
                if (isInside) {
                    isInside = false;
                } else {
                    isInside = true;
                }
            }
        }
        return isInside;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setTextFont(Typeface textFont) {
        this.textTypeface = textFont;
        invalidate();
    }

    public int getColor() {
        return this.textColor;
    }

    public Typeface getFont() {
        return this.textTypeface;
    }

    public void setText(String textEdit) {
        this.text = textEdit;
        invalidate();
    }

    /**
     * No code here sets isBoundaryPresent back to true, so the box stays off after this call.
     */
    public void removeBoundary() {
        isBoundaryPresent = false;

        invalidate();
    }
}
