/*
 * Declares a context and image size fields for subclasses; the constructor assigns none of them.
 */
package com.velvino.khachack.utils.viewutils;

import android.content.Context;

public class ImageResizer {

	protected Context mCntx;
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context cntx) {

	}

}
