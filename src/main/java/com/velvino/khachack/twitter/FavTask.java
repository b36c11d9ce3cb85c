/*
 * Favourites or unfavourites one tweet in the background, depending on the flag given to the
 * constructor. It maps the outcome to listener codes: 502 when the tweet ends up favourited, 503
 * when it ends up not favourited, and onError 502 when Twitter throws.
 */
package com.velvino.khachack.twitter;

import android.os.AsyncTask;

import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class FavTask extends AsyncTask<Twitter, Void, Boolean> {

	long inReplyToStatusId;
	private DownloadListener mListener = null;
	private boolean isFav = false;

	public FavTask(DownloadListener listner, long statusId, boolean fav) {
		this.mListener = listner;
		this.inReplyToStatusId = statusId;
		this.isFav = fav;

	}

	public void clear() {
		this.mListener = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Twitter... params) {
		Twitter mTwitter = params[0];
		twitter4j.Status status = null;
		try {
			if (isFav) {
				status = mTwitter.createFavorite(inReplyToStatusId);
			} else {
				status = mTwitter.destroyFavorite(inReplyToStatusId);
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			return null;
		}
		// A null Status counts as favourited (true). Otherwise the returned tweet's own favourited
		// state decides, so an unfavourite normally yields false and code 503.
		return (status == null ? true : status.isFavorited());
	}

	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result != null) {
			if (result) {
				mListener.onSuccess(502, result, null);
			} else {
				mListener.onSuccess(503, result, null);
			}
		} else {
			mListener.onError(502,
					"There was some problem in favouriting the photo. Please try again.");
		}
	}

}
