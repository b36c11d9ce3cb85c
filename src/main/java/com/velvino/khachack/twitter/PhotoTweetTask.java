/*
 * Posts a photo tweet while showing a simulated progress bar. onPreExecute shows a horizontal
 * ProgressDialog driven by a one-second Timer and recompresses the image into a temporary JPEG.
 * doInBackground uploads that file with the tweet text, then endResponse blocks until
 * cancelProgressDialog has pushed the bar to 100 and closed it. onPostExecute deletes the temp
 * file and reports to the listener under code 602. The field valuePer is shared by the timer
 * thread and the worker thread, and clear() nulls the dialog, timer and random, which makes both
 * progress paths stop.
 */
package com.velvino.khachack.twitter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.velvino.khachack.R;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class PhotoTweetTask extends AsyncTask<Twitter, Void, String> {

	private DownloadListener mListener = null;

	private Context mContext = null;

	private String mTweet = "";

	private Uri mImageUri = null;

	private String mTitle = "";

	private String file_path;

	private File dir, file;

	private InputStream mInputStream;

	private ProgressDialog mDialog;

	private Timer timer;

	private Random random;

	private int valuePer;

	private AlertDialog cancelDialog;

	/**
	 * JPEG quality passed to Bitmap.compress, from 0 to 100.
	 */
	private int ratio;

	public PhotoTweetTask(DownloadListener listner, Context context,
			String tweet, Uri imageUri, String title, int compressRatio) {

		this.mContext = context;
		this.mListener = listner;
		this.mTweet = tweet;
		this.mImageUri = imageUri;
		this.mTitle = title;
		this.ratio = compressRatio;

		mDialog = new ProgressDialog(context);
		timer = new Timer();
		random = new Random();
	}

	public void clear() {
		mContext = null;
		mListener = null;
		mTweet = null;
		mImageUri = null;
		mTitle = null;
		if (mDialog != null && mDialog.isShowing())
			mDialog.cancel();
		if (timer != null)
			timer.cancel();
		mDialog = null;
		timer = null;
		random = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgress();
		// The temp file must exist before doInBackground reads it back; it is written here on the
		// UI thread.
		writeTempFile();
	}

	private void writeTempFile() {
		file_path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/khachack_posters";
		dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();
		file = new File(dir, "temp.jpeg");

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);

			// The Uri's string form is used as a plain file path for decodeFile; any exception
			// here is only logged, and the upload still proceeds.
			Bitmap bitmap = BitmapFactory.decodeFile(mImageUri.toString());
			bitmap.compress(Bitmap.CompressFormat.JPEG, ratio, fOut);

			fOut.flush();
			fOut.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.close(fOut);
		}
	}

	private void showProgress() {

		mDialog.setTitle("Uploading Image");
		mDialog.setMax(100);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener == null || mContext == null)
					return;
				mListener
						.onError(602, mContext.getString(R.string.sharing_background));
			}
		});
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.show();
		// Simulated upload progress, advancing more slowly as it nears completion
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (mDialog == null || random == null)
					return;

				// Ticks add 5 to 14 below 50, 1 to 4 up to 84 and 1 up to 94, so the timer alone
				// never takes the bar past 95. For example, 48 may jump to 62 and 84 to 88; only
				// cancelProgressDialog reaches 100.
				if (valuePer < 50) {
					mDialog.setProgress(valuePer);
					valuePer += random.nextInt(10) + 5;
				} else if (valuePer >= 50 && valuePer < 85) {
					mDialog.setProgress(valuePer);
					valuePer += random.nextInt(4) + 1;
				} else if (valuePer >= 85 && valuePer < 95) {
					mDialog.setProgress(valuePer);
					valuePer++;
				} else {
					mDialog.setProgress(valuePer);
				}

			}
		}, 0, 1000);

	}

	@Override
	protected String doInBackground(Twitter... params) {
		StatusUpdate statusUpdate = null;
		Twitter mTwitter = params[0];
		try {

			mInputStream = mContext.getContentResolver().openInputStream(
					(Uri.fromFile(file)));

			if (mTweet != null && mTweet.length() > 0) {
				statusUpdate = new StatusUpdate(mTweet
						+ " : (Shared via Khachack App)");
			} else {
				statusUpdate = new StatusUpdate("(Shared via Khachack App)");
			}
			statusUpdate.setMedia(mTitle, mInputStream);
			twitter4j.Status responseSuccessful = mTwitter.updateStatus(statusUpdate);

			Log.e("status", responseSuccessful.toString());

		} catch (TwitterException e) {
			e.printStackTrace();
			return endResponse(null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return endResponse(null);
		} catch (Exception e) {
			e.printStackTrace();
			return endResponse(null);
		} finally {
			Utils.close(mInputStream);
		}
		return endResponse("updated");
	}

	/**
	 * Polls every 500 ms until cancelProgressDialog returns true. The result is therefore
	 * delivered only after the bar has reached 100 and closed, or after clear().
	 */
	private String endResponse(final String respone) {

		do {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!cancelProgressDialog());
		return respone;
	}

	@Override
	protected void onPostExecute(String result) {
		// The temp file is deleted before the listener call, whatever the result.
		if (file != null)
			Log.e("DELETED FILE", file.delete() + "");
		if (result != null) {
			mListener.onSuccess(602, result, null);

		} else {
			mListener
					.onError(602,
							"There was some problem while trying to post to Twitter. Please try again in some time!");
		}
	}

	private boolean cancelProgressDialog() {

		if (mDialog == null || timer == null || random == null)
			return true;
		// diff is the remaining percentage; a valuePer of 0 gives diff 100, which ends the wait at
		// once.
		int diff = 100 - valuePer;
		if (diff != 100) {
			// check if the value is 100% or not...
			if (valuePer >= 100) {
				// if it is 100 or more then dismiss the dialog.....
				try {
					cancelDialog.dismiss();
				} catch (Exception e) {
				}

				mDialog.setProgress(100);
				mDialog.dismiss();
				timer.cancel();
				valuePer = 0;
				return true;

			}
			// check if the value is in between 80 and 100
			else if (diff >= 80 && diff < 100) {
				valuePer += random.nextInt(4) + 1;
			}
			// check if the value is in between 50 to 80
			else if (diff >= 50 && diff < 80) {
				valuePer += random.nextInt(5) + 5;
			}
			// check if the value is less than 50
			else if (diff < 50) {
				valuePer += random.nextInt(5) + 10;
			}

			mDialog.setProgress(valuePer);
			return false;

		}

		return true;
	}

}
