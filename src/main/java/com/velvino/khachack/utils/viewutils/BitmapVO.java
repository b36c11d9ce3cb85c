/*
 * Holds a cropped bitmap together with its crop rectangle and two integer coordinates. Accessors
 * store and return the same references with no checks or copies.
 */
package com.velvino.khachack.utils.viewutils;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapVO {
	private Bitmap croppedBitmap;
	private int xValue;
	private int yValue;
	/**
	 * Rectangle that was cropped out to produce croppedBitmap, kept alongside it.
	 */
	private Rect cropRect;

	public Rect getCropRect() {
		return cropRect;
	}

	public void setCropRect(Rect cropRect) {
		this.cropRect = cropRect;
	}

	public Bitmap getCroppedBitmap() {
		return croppedBitmap;
	}

	public void setCroppedBitmap(Bitmap croppedBitmap) {
		this.croppedBitmap = croppedBitmap;
	}

	public int getXValue() {
		return xValue;
	}

	public void setXValue(int mValue) {
		this.xValue = mValue;
	}

	public int getYValue() {
		return yValue;
	}

	public void setYValue(int mValue) {
		this.yValue = mValue;
	}

}
