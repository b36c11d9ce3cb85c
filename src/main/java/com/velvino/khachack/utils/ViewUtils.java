package com.velvino.khachack.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class ViewUtils {

	private static ViewUtils mInstance;

	private static Context mContext;

	private int mScreenWidth;
	private int mScreenHeight;

	private ViewUtils() {
	}

	/**
	 * Screen size is read again from the given context on every call.
	 */
	public static ViewUtils getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ViewUtils();
		mContext = context;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mInstance.mScreenWidth = metrics.widthPixels;
		mInstance.mScreenHeight = metrics.heightPixels;
		return mInstance;
	}

	public static void clearContext() {
		mContext = null;
	}

	public int getmScreenWidth() {
		return mScreenWidth;
	}

	public int getmScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * Largest power of two that keeps both sides of the decoded image at or above the requested
	 * size, read from options' outWidth and outHeight.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
