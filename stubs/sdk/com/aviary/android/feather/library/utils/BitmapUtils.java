// Stand-in for the Aviary editor's BitmapUtils: rotate turns a bitmap for real.
package com.aviary.android.feather.library.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

	/**
	 * Returns the bitmap turned clockwise by the angle; with recycle the source is recycled when a
	 * new bitmap was made.
	 */
	public static Bitmap rotate(Bitmap source, int angle, boolean recycle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		if (recycle && rotated != source)
			source.recycle();
		return rotated;
	}
}
