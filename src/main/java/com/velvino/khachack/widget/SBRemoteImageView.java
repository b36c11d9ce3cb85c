package com.velvino.khachack.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.velvino.khachack.ApplicationData;

/**
 * ImageView that loads its picture from a URL through the application's AQuery, from the memory
 * cache and, unless told otherwise, the file cache. isImageLoaded tells whether the picture has
 * arrived.
 */
public class SBRemoteImageView extends ImageView {

	private boolean isImageLoaded = false;

	public SBRemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImmediate(String url) {
		loadImmediate(url, true);
	}

	public void loadImmediate(String url, boolean fileCache) {
		isImageLoaded = false;
		AQuery aQuery = ((ApplicationData) getContext().getApplicationContext()).getaQuery();
		aQuery.id(this).image(url, true, fileCache, 0, 0, new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				// AQuery calls back only while this view still waits for this URL.
				iv.setImageBitmap(bm);
				isImageLoaded = bm != null;
			}
		});
	}

	public boolean isImageLoaded() {
		return isImageLoaded;
	}

	/**
	 * Clears the picture, as for a recycled row.
	 */
	public void reset() {
		isImageLoaded = false;
		setImageDrawable(null);
	}
}
