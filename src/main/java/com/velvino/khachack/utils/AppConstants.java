package com.velvino.khachack.utils;

import android.content.Context;

import com.velvino.khachack.model.PhotoOptionModel;

/**
 * Shared state of the photo being tagged and shared, kept across the photo screens.
 */
public class AppConstants {

	private static AppConstants mInstance;

	public PhotoOptionModel photoOptionsModel;

	private AppConstants() {
		photoOptionsModel = new PhotoOptionModel();
	}

	public static AppConstants getInstance(Context context) {
		if (mInstance == null)
			mInstance = new AppConstants();
		return mInstance;
	}
}
