/*
 * An ImageView that shows downloaded bitmaps and reports the first one to a one-shot parent
 * listener. onResult keeps results whose URL matches params and passes them to the overridden
 * setImageBitmap. That method drops the old drawable, recycles the drawing cache, marks the image
 * set, hides progress, shows the bitmap unless in poster mode, records it in currentVersion and
 * notifies parentLister once. clear, which also runs on detach, drops params and listeners and
 * resets the image. onDraw skips drawing when the bitmap is missing or recycled.
 */
package com.velvino.khachack.utils.viewutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

public class SBImage extends ImageView {

	/**
	 * Set true by every setImageBitmap call, including one with null.
	 */
	private boolean isImageSet = false;
	/**
	 * When true, setImageBitmap records and reports the bitmap but does not display it.
	 */
	private boolean isPoster;
	private Boolean isOrginalSet = false;
	private boolean showProgress = false;
	private String currentSource = "";
	private DownloadListener progressListner;
	/**
	 * Last bitmap passed to setImageBitmap, whether or not it was displayed.
	 */
	private Bitmap currentVersion;
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * One-shot listener: set to null after its first onSuccess.
	 */
	private DownloadListener parentLister;
	private int mIMageSize;
	private ParamsVO params;

	public SBImage(Context context) {
		super(context);
	}

	public SBImage(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public SBImage(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	/**
	 * Registers the listener that setImageBitmap notifies with the first non-null bitmap.
	 */
	public SBImage(Context context, DownloadListener listner) {
		super(context);
		setParentLister(listner);
	}

	public boolean isPoster() {
		return isPoster;
	}

	public void setPoster(boolean isPoster) {
		this.isPoster = isPoster;
	}

	public String getCurrentSource() {
		return currentSource;
	}

	public void setCurrentSource(String currentSource) {
		this.currentSource = currentSource;
	}

	public DownloadListener getProgressListner() {
		return progressListner;
	}

	public void setProgressListner(DownloadListener progressListner) {
		this.progressListner = progressListner;
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return compressFormat;
	}

	public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public int getmIMageSize() {
		return mIMageSize;
	}

	public void setmIMageSize(int mIMageSize) {
		this.mIMageSize = mIMageSize;
	}

	public Boolean getIsOrginalSet() {
		return isOrginalSet;
	}

	public void setIsOrginalSet(Boolean isOrginalSet) {
		this.isOrginalSet = isOrginalSet;
	}

	// Skip drawing when there is no bitmap or it has been recycled
	@Override
	protected void onDraw(Canvas canvas) {
		if ((BitmapDrawable) this.getDrawable() != null
				&& ((BitmapDrawable) this.getDrawable()).getBitmap() != null
				&& !((BitmapDrawable) this.getDrawable()).getBitmap()
						.isRecycled()) {
			super.onDraw(canvas);
		}
	}

	/**
	 * Delegates to progressListner, and does nothing when none is set.
	 */
	public void showProgress(boolean showHide) {
		if (getProgressListner() != null) {
			getProgressListner().showProgress(showHide);
		}
	}

	/**
	 * Returns the view's drawing cache, which clear and the next setImageBitmap recycle; do not
	 * keep it past those calls.
	 */
	public Bitmap getCachedBitmap() {
		this.setDrawingCacheEnabled(true);
		this.buildDrawingCache();
		return this.getDrawingCache();
	}

	/**
	 * Results for another URL than that of params are ignored. With no params (clear() sets it to
	 * null), every result with a bitmap is shown.
	 */
	public void onResult(ResultVO result) {
		if (result.getBitmap() != null
				&& (params == null || result.getUrl().equals(params.getUrl()))) {
			// Both calls go through the overridden setImageBitmap, so the first one resets the
			// view before the new bitmap is applied.
			this.setImageBitmap(null);
			this.setImageBitmap(result.getBitmap());

		}

	}

	public void onProgress(ProgressVO progress) {

	}

	public void onError(Object error) {

	}

	public DownloadListener getParentLister() {
		return parentLister;
	}

	public void setParentLister(DownloadListener parentLister) {
		this.parentLister = parentLister;
	}

	/**
	 * parentLister is nulled first, so the reset calls below cannot notify it. The drawable
	 * callback is detached and the drawing cache recycled before the drawable is removed.
	 */
	public void clear() {

		params = null;
		parentLister = null;
		if (SBImage.this.getDrawable() != null) {
			SBImage.this.getDrawable().setCallback(null);
		}
		Bitmap bmp = SBImage.this.getDrawingCache();
		if (bmp != null) {
			bmp.recycle();
		}

		SBImage.this.setImageDrawable(null);
		SBImage.this.setImageBitmap(null);
		if (currentVersion != null) {
			currentVersion.recycle();
			currentVersion = null;
		}
		SBImage.this.setImageBitmap(null);
		progressListner = null;
	}

	public boolean isImageSet() {
		return isImageSet;
	}

	public void setImageSet(boolean isImageSet) {
		this.isImageSet = isImageSet;
	}

	/**
	 * Releases images and listeners before the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		clear();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Any RuntimeException is logged under "EXE" and swallowed, so the remaining steps after the
	 * failing one are skipped without reaching the caller.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		try {
			// Removes the old drawable before the drawing cache is recycled, so nothing still
			// draws from the cache.
			super.setImageBitmap(null);
			if (this.getDrawable() != null) {
				this.getDrawable().setCallback(null);
			}
			Bitmap bmp = this.getDrawingCache();
			if (bmp != null) {
				bmp.recycle();
			}

			SBImage.this.setImageDrawable(null);

			// Marked as set even when bm is null or will not be shown.
			setImageSet(true);

			if (this.isShowProgress()) {
				this.showProgress(false);
			}

			// A recycled bitmap, or poster mode, leaves the view empty.
			if (bm != null && !bm.isRecycled() && !isPoster) {
				super.setImageBitmap(bm);
				((BitmapDrawable) this.getDrawable()).setCallback(null);

			}
			// Recorded even when the bitmap was not displayed, e.g. in poster mode.
			currentVersion = bm;
			// Notify the parent listener once, then detach it
			if (this.getParentLister() != null && bm != null) {
				this.getParentLister().onSuccess(880, bm, null);
				this.setParentLister(null);
			}
		} catch (RuntimeException e) {
			Log.d("EXE", e.toString());
		}
	}
}
