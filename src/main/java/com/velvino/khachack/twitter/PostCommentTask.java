/*
 * Posts a reply to one tweet in the background and reports it under code 402. onSuccess receives
 * the text that was sent, and onError receives the reason.
 */
package com.velvino.khachack.twitter;

import android.os.AsyncTask;

import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class PostCommentTask extends AsyncTask<Twitter, Void, String> {

	private DownloadListener mListener = null;
	private String mMsg = null;
	private boolean mFailed = false;
	long inReplyToStatusId;

	public PostCommentTask(DownloadListener listner,
			long inReplyToStatusId, String msg) {
		this.mListener = listner;
		this.mMsg = msg;
		this.inReplyToStatusId = inReplyToStatusId;
	}

	public void clear() {
		this.mListener = null;
		this.mMsg = null;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Twitter... params) {
		Twitter mTwitter = params[0];
		// Concatenating with "" turns a null message into the text "null" instead of throwing.
		StatusUpdate statusUpdate = new StatusUpdate("" + mMsg);
		statusUpdate.setInReplyToStatusId(inReplyToStatusId);
		try {
			mTwitter.updateStatus(statusUpdate);
		} catch (TwitterException e) {
			e.printStackTrace();
			// Errors are prefixed with "Error". onPostExecute passes on the text after that prefix,
			// and the failure flag keeps a successful comment starting with "Error" a success.
			mFailed = true;
			return "Error" + e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			mFailed = true;
			return "Error"
					+ "There was some problem while trying to comment on Twitter. Please try again later!";
		}
		// This is the local text of the update, not anything read back from Twitter's response.
		return statusUpdate.getStatus();
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mFailed) {
			// Cutting the "Error" prefix by its length leaves exactly the reason. result is not
			// null here, because every failure path returns a prefixed string.
			mListener.onError(402, result.substring("Error".length()));
		} else {
			mListener.onSuccess(402, result, null);
		}

	}

}
