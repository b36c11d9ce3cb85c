/*
 * Adds a loading spinner and a pinch-zoom hint toast to TouchImageView. Construction builds a
 * FrameLayout holding a small indeterminate ProgressBar, and the first measure inserts that
 * container into this view's parent directly after this view. setImageLoaded(true) hides the
 * container with GONE, while setNoImageDrawable and reset hide it with INVISIBLE. The URL,
 * autoLoad flag, error drawable, listener, scale rate, width and _dy fields are only stored and
 * returned here.
 */
package com.velvino.khachack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvino.khachack.R;
import com.velvino.khachack.helper.SavedPreferences;

public class SBZoomableImage extends TouchImageView {

    private static final String TAG = "IQZoomableImage";

    private String imageUrl;
    private boolean autoLoad;
    private ViewGroup progressViewContainer;
    private Drawable progressDrawable;
    private Drawable errorDrawable;
    private IQZoomableImageViewListener listener;
    private float scaleRate;
    private float imageWidth;
    private float _dy;
    public int imageHeight;

    public SBZoomableImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, "", null, null, false, attrs);
    }

    public SBZoomableImage(Context context) {
        super(context, null);
        initialize(context, "", null, null, false, null);
    }

    private void initialize(Context context, String url,
                            Drawable progressDrawable, Drawable errorDrawable,
                            boolean autoLoad, AttributeSet attrs) {
        this.imageUrl = url;

        this.autoLoad = autoLoad;
        this.progressDrawable = progressDrawable;
        this.errorDrawable = errorDrawable;

        // The container is created detached; onMeasure attaches it once this view has a parent.
        this.progressViewContainer = new FrameLayout(getContext());
        // progressDrawable must already be assigned here because buildProgressSpinnerView reads it
        // to pick the spinner's drawable and size.
        this.progressViewContainer.addView(this.buildProgressSpinnerView(this
                .getContext()));
    }

    protected View buildProgressSpinnerView(Context context) {
        ProgressBar progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);

        if (this.progressDrawable != null) {
            // A caller-supplied drawable replaces the default spinner; an AnimationDrawable is
            // started explicitly so its frames play.
            progressBar.setIndeterminateDrawable(this.progressDrawable);

            if (this.progressDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) this.progressDrawable).start();
            }
        } else {
            // With the constructors shown, no drawable is passed, so this branch runs and stores
            // the ProgressBar's default drawable; getProgressDrawable then returns it and the size
            // below is read from it.
            this.progressDrawable = progressBar.getIndeterminateDrawable();
        }

        // The spinner takes the drawable's intrinsic size and is centred in the container, which
        // itself copies this view's layout params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                this.progressDrawable.getIntrinsicWidth(),
                this.progressDrawable.getIntrinsicHeight(), Gravity.CENTER);

        progressBar.setLayoutParams(lp);

        return progressBar;
    }

    @Override
    public void setImageLoaded(boolean isLoaded) {
        // Only true hides the spinner; false leaves its visibility unchanged before the base class
        // records the flag.
        if (isLoaded) {
            this.progressViewContainer.setVisibility(View.GONE);
            // The preference is checked on each load; when it allows the hint, setPinchZoom(false)
            // is called just before the toast is shown.
            if (SavedPreferences.getInstance(getContext()).showZoomToast()) {
                SavedPreferences.getInstance(
                        getContext()).setPinchZoom(false);
                Toast.makeText(getContext(), getContext().getString(R.string.pinch_zoom), Toast.LENGTH_LONG).show();

            }

        }
        // Called for both values so the base class always keeps the loaded flag that isLoaded
        // reads.
        super.setImageLoaded(isLoaded);
    }

    private void showProgressView(boolean isShow) {
        if (isShow) {
            this.progressViewContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the container's space in the parent, unlike the GONE used once the
            // image has loaded.
            this.progressViewContainer.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Overrides
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs only while the container has no parent, so it is added once and again only if it is
        // detached. This view must already sit in a ViewGroup. The index just after this view is
        // valid because that parent holds this view. The container copies this view's layout params.
        if (this.progressViewContainer.getParent() == null) {
            this.progressViewContainer.setLayoutParams(this.getLayoutParams());

            final ViewGroup parent = (ViewGroup) this.getParent();
            final int index = parent.indexOfChild(this);
            // Adding at index + 1 draws the container after, and so on top of, this view; for
            // example, if this view is child 2, the spinner becomes child 3.
            parent.addView(this.progressViewContainer, index + 1);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Public functions
     */

    public boolean isLoaded() {
        return this.isImageLoaded();
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNoImageDrawable(int resId) {
        // Shows a fallback image and hides the spinner, but does not mark the image as loaded, so
        // isLoaded can still return false.
        this.setImageDrawable(this.getContext().getResources()
                .getDrawable(resId));
        this.showProgressView(false);
    }

    public void reset() {
        // Only hides the spinner; the image, URL and loaded flag are left as they are.
        this.showProgressView(false);
    }

    /**
     * Getters
     */

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public Drawable getProgressDrawable() {
        return progressDrawable;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public View getProgressView() {
        // Child 0 is the ProgressBar built in initialize, the only view added to the container.
        return this.progressViewContainer.getChildAt(0);
    }

    public interface IQZoomableImageViewListener {
        public void onImageLoaded(Bitmap bitmap);
    }

    public void setIQZoomableImageViewListener(
            IQZoomableImageViewListener listener) {
        // Same field as setListener; the listener is stored and returned here but never called in
        // this class.
        this.setListener(listener);
    }

    public float getScaleRate() {
        return scaleRate;
    }

    public void setScaleRate(float scaleRate) {
        this.scaleRate = scaleRate;
    }

    public float getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public IQZoomableImageViewListener getListener() {
        return listener;
    }

    public void setListener(IQZoomableImageViewListener listener) {
        this.listener = listener;
    }

    public float get_dy() {
        return _dy;
    }

    public void set_dy(float _dy) {
        this._dy = _dy;
    }
}
