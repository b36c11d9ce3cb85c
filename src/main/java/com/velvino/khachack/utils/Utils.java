package com.velvino.khachack.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Utils {

	private static Utils mUtils;

	private Context mContext;

	private Utils() {
	}

	public static Utils getUtils(Context context) {
		if (mUtils == null)
			mUtils = new Utils();
		if (context != null)
			mUtils.mContext = context;
		return mUtils;
	}

	public boolean isNetworkAvailable(Context context) {
		return NetWorkManager.getInstance().getNetworkState(context);
	}

	public void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	public void vibrate(long milliseconds) {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	public void hideKeyBoard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Closes the stream, if there is one; a failure to close is only logged.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rotates the bitmap by the given degrees (0, 90, 180 or 270 from the EXIF orientation).
	 */
	public static Bitmap setImage(int rotation, Bitmap bitmap) {
		if (rotation == 0 || bitmap == null)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/**
	 * Saves the bitmap as a JPEG in the Khachack folder of the gallery and returns its path, or a
	 * message starting with "Unable" when it could not be written.
	 */
	public String savePhoto(Context context, Bitmap bitmap) {
		try {
			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Khachack");
			folder.mkdirs();
			File file = new File(folder, "Khachack_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			MediaScannerConnection.scanFile(context.getApplicationContext(),
					new String[] { file.getAbsolutePath() }, null, null);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "Unable to save the photo";
		}
	}

	/**
	 * Time since the date in words, e.g. "just now", "5 minutes ago", "2 days ago".
	 */
	public String timeAgoInWords(Date date) {
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (seconds < 60)
			return "just now";
		long minutes = seconds / 60;
		if (minutes < 60)
			return inWords(minutes, "minute");
		long hours = minutes / 60;
		if (hours < 24)
			return inWords(hours, "hour");
		long days = hours / 24;
		if (days < 30)
			return inWords(days, "day");
		if (days < 365)
			return inWords(days / 30, "month");
		return inWords(days / 365, "year");
	}

	private String inWords(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
