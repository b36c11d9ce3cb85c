/*
 * Sends a Twitter direct message in the background and reports the outcome to a DownloadListener
 * under code 603. doInBackground builds the text from the message and image link and sends it.
 * onPostExecute tells an error from a success by the mFailed flag set on the worker thread, not by
 * the string alone.
 */
package com.velvino.khachack.twitter;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;

import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DirectTweetTask extends AsyncTask<Twitter, Void, String> {

	private String mTweet;

	private String mImageUrl;

	private int mReceiverId;

	private DownloadListener mListener = null;

	private boolean mFailed = false;

	public DirectTweetTask(DownloadListener listner, String msg,
			String imageUrl, int receiver) {
		this.mListener = listner;
		this.mTweet = msg;
		this.mImageUrl = imageUrl;
		this.mReceiverId = receiver;
	}

	public void clear() {
		this.mListener = null;
		this.mTweet = null;
		this.mImageUrl = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Twitter... params) {
		Twitter mTwitter = params[0];
		String tweet = "";

		// mTweet must be non-null here. Html.fromHtml(...).toString() drops the anchor tags, so
		// message "Hi" with link "u" is sent as "Hi : u (Sent via Khachack App)".
		if (!(mTweet.equals(""))) {
			tweet = mTweet + " : " + "<a href=" + mImageUrl + ">" + mImageUrl
					+ "</a>";
		} else {
			tweet = "<a href=" + mImageUrl + ">" + mImageUrl + "</a>";
		}
		Spanned s = Html.fromHtml(tweet + " (Sent via Khachack App)");
		mTweet = s.toString();
		String status = null;
		if (mTwitter == null) {
			return null;
		}
		try {
			mTwitter.sendDirectMessage(mReceiverId, mTweet);
			status = mTweet;
		} catch (TwitterException e1) {
			mFailed = true;
			return "Error" + "-----" + e1.getErrorMessage();
		}

		return status;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			if (mFailed) {
				// The split limit of 2 keeps any "-----" that appears inside Twitter's own error
				// message in the text passed on.
				mListener.onError(603, result.split("-----", 2)[1]);
			} else {
				mListener.onSuccess(603, result, null);
			}
		} else {
			mListener.onError(603, "No response");
		}
	}

}
