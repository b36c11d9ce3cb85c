/*
 * Marks a detected face in a photo with a highlighted box, a label band and a close icon. Its
 * fixed size comes from the face's eye distance plus margins, and onMeasure forces that size.
 * onDraw fills the box, outlines it with a sharp stroke and a blurred glow, then draws a dark band
 * at the bottom with centered text and the close icon at the top-right. Clicks go to the hosting
 * TagPhotosActivity, which must be the context and whose application must be ApplicationData. The
 * id is stored as the view tag and returned by getId, and the face midpoint, flags and fb id are
 * kept for callers.
 */
package com.velvino.khachack.utils.viewutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.velvino.khachack.ApplicationData;
import com.velvino.khachack.TagPhotosActivity;

public class TagPhotoView extends View {

    private TextPaint mTextPaint;
    private Paint paint;
    private Paint paintBlur;
    private Paint paintSimple;
    /**
     * Not used in drawing; stored for callers.
     */
    private PointF midPoint;
    /**
     * Determines the view size: twice this value plus fixed margins.
     */
    private float eyesDistance;
    private int width;
    private int height;
    private String text;
    /**
     * Returned by the overridden getId, so View.setId does not change what getId reports.
     */
    private int id;
    /**
     * Must be a TagPhotosActivity, as the constructor casts it to the click listener.
     */
    private Context context;
    /**
     * Drawn on every onDraw, so it must not be null.
     */
    private Bitmap mCloseIcon;
    private boolean tagged;
    private boolean isAutoDetected;
    private String mFbId;

    /**
     * Width, height, id and flags are kept. After this call the view must not be drawn again,
     * since onDraw reads the paints, text and icon it nulls.
     */
    public void clearData() {
        paint = null;
        paintSimple = null;
        paintBlur = null;
        text = null;
        mTextPaint = null;
        mFbId = null;
        midPoint = null;
        context = null;
        mCloseIcon = null;

    }

    public TagPhotoView(Context context, PointF midPoint, float eyesDistance,
                        String text, int id, Bitmap mCloseIcon, boolean tagged,
                        boolean isAutoDetected, String fbId) {
        super(context);
        this.midPoint = midPoint;
        this.eyesDistance = eyesDistance;
        this.text = text;
        this.id = id;
        // context is assigned before initPaint, which reads it for the text size and blur radius.
        this.context = context;

        initPaint();

        // E.g. eyesDistance 40.3 gives round(80.6) = 81, and getDimension(41) is added to it;
        // height adds getDimension(50) instead.
        width = Math.round(2 * eyesDistance)
                + ((ApplicationData) ((Activity) context).getApplication())
                        .getDimension(41);
        height = Math.round(2 * eyesDistance)
                + ((ApplicationData) ((Activity) context).getApplication())
                        .getDimension(50);
        // Lets the click listener tell faces apart through getTag.
        setTag(id);
        this.setOnClickListener((TagPhotosActivity) context);
        this.mCloseIcon = mCloseIcon;
        this.tagged = tagged;
        this.isAutoDetected = isAutoDetected;
        this.mFbId = fbId;
    }

    /**
     * paint is a shared fill paint whose color onDraw changes before each shape. paintSimple is
     * the sharp blue 5px rounded stroke, and paintBlur is its faint glow.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(((ApplicationData) ((Activity) context)
                .getApplication()).getDimension(12));
        mTextPaint.setAntiAlias(true);

        paintSimple = new Paint();
        paintSimple.setAntiAlias(true);
        paintSimple.setDither(true);
        paintSimple.setColor(Color.argb(248, 33, 190, 255));
        paintSimple.setStrokeWidth(5);
        paintSimple.setStyle(Paint.Style.STROKE);
        paintSimple.setStrokeJoin(Paint.Join.ROUND);
        paintSimple.setStrokeCap(Paint.Cap.ROUND);

        paintBlur = new Paint();
        // Copies style, join, cap and anti-alias from paintSimple, so only the color, width and
        // blur differ.
        paintBlur.set(paintSimple);
        paintBlur.setColor(Color.argb(50, 33, 190, 255));
        paintBlur.setStrokeWidth(20);
        // The blur radius scales with getDimension(15); the wide 20px stroke spreads it into a
        // glow around the border.
        paintBlur.setMaskFilter(new BlurMaskFilter(((ApplicationData) ((Activity) context).getApplication()).getDimension(15),
                BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The face box is inset getDimension(20) left and right, getDimension(15) at the top and
        // getDimension(35) at the bottom. The same rectangle is filled here, then stroked and then
        // glowed.
        paint.setColor(Color.parseColor("#40ffffff"));
        canvas.drawRect(
                ((ApplicationData) ((Activity) context).getApplication())
                        .getDimension(20),
                ((ApplicationData) ((Activity) context).getApplication())
                        .getDimension(15),

                width
                        - ((ApplicationData) ((Activity) context)
                        .getApplication()).getDimension(20),
                height
                        - ((ApplicationData) ((Activity) context)
                        .getApplication()).getDimension(35), paint);
        // Draw the border of view
        canvas.drawRoundRect(
                new RectF(
                        ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(20),
                        ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(15),
                        width
                                - ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(20),
                        height
                                - ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(35)), 10, 10,
                paintSimple);

        // The glow is drawn over the sharp border with the same bounds and corner radius.
        canvas.drawRoundRect(
                new RectF(
                        ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(20),
                        ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(15),
                        width
                                - ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(20),
                        height
                                - ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(35)), 10, 10,
                paintBlur);

        // Semi-transparent dark band across the full width, getDimension(25) high at the bottom,
        // behind the label.
        paint.setColor(Color.parseColor("#80000000"));
        canvas.drawRoundRect(new RectF(0, height
                - ((ApplicationData) ((Activity) context).getApplication())
                .getDimension(25), width, height), 5, 5, paint);

        paint.setColor(Color.WHITE);
        // Top-right corner: x is width minus the icon width, y is 0.
        canvas.drawBitmap(mCloseIcon, width - mCloseIcon.getWidth(), 0, paint);
        // With center alignment, x = width / 2 is the middle of the text.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Exact match on the placeholder text: it is drawn in the regular typeface, and any other
        // text is drawn bold.
        if (text.equals("Tap to add friend")) {
            mTextPaint.setTypeface(Typeface.DEFAULT);
            // The placeholder is ellipsized to the full width only when the view is narrower than
            // 180 px; wider views draw it whole.
            if (width < 180) {
                String ellipsizeString = (String) TextUtils.ellipsize(text,
                        mTextPaint, width, TextUtils.TruncateAt.END);
                canvas.drawText(
                        ellipsizeString,
                        width / 2,
                        height
                                - ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(8),
                        mTextPaint);
            } else {
                canvas.drawText(
                        text,
                        width / 2,
                        height
                                - ((ApplicationData) ((Activity) context)
                                .getApplication()).getDimension(8),
                        mTextPaint);
            }
        } else {
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Names are always ellipsized, to the width minus getDimension(5).
            String ellipsizeString = (String) TextUtils
                    .ellipsize(
                            text,
                            mTextPaint,
                            width
                                    - ((ApplicationData) ((Activity) context)
                                    .getApplication())
                                    .getDimension(5), TextUtils.TruncateAt.END);
            canvas.drawText(
                    ellipsizeString,
                    width / 2,
                    height
                            - ((ApplicationData) ((Activity) context)
                            .getApplication()).getDimension(8),
                    mTextPaint);
        }
    }

    /**
     * The parent's measure specs are ignored; the view always takes the width and height fixed in
     * the constructor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // Set text on view
    public void setPhotoTag(String tag) {
        this.text = tag;
        // Redraws so the new text and its typeface branch take effect.
        this.invalidate();
    }

    // Get text on view
    public String getPhotoTag() {
        return text;
    }

    /**
     * Returns the id passed to the constructor, not the one held by View.
     */
    @Override
    public int getId() {
        return id;
    }

    // Get facebook id
    public String getFbId() {
        return mFbId;
    }

    // Set facebook id
    public void setFbId(String fb_id) {
        this.mFbId = fb_id;
    }

    // Set mid point of face
    public void setMidPoint(PointF midPoint) {
        this.midPoint = midPoint;
    }

    // return the mid point of face
    public PointF getMidPoint() {
        return midPoint;
    }

    // Return eyes distance of face
    public float getEyesDistance() {
        return eyesDistance;
    }

    /**
     * No redraw, because onDraw does not read tagged.
     */
    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    // Return true if the face has been tagged
    public boolean isTagged() {
        return tagged;
    }

    // Return true if tag is auto detected otherwise return false
    public boolean isAutoDetected() {
        return isAutoDetected;
    }
}
