/*
 * Posts a comment on a Flickr photo in the background, using the token and user from the first
 * OAuth argument, then reports to a DownloadListener under request code 401. Errors travel as
 * strings prefixed with "Error", which onPostExecute strips before calling onError. On success it
 * passes the API response joined with the poster's username, profile URL, id and message.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.io.IOException;

import org.json.JSONException;

public class CommentsTask extends AsyncTask<OAuth, Void, String> {

	private DownloadListener mListener;
	private String mPhotoId;
	String response = null;
	private String mMsg;
	/**
	 * Captured in doInBackground and read in onPostExecute to build the success string.
	 */
	private User mUser;

	public CommentsTask(DownloadListener listener, Context context,
			String photoId, String msg) {
		this.mListener = listener;
		this.mPhotoId = photoId;
		this.mMsg = msg;
	}



	/**
	 * Drops the listener and inputs so the task no longer references them.
	 */
	public void clear() {
		mListener = null;
		mMsg = null;
		mPhotoId = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(OAuth... params) {
		OAuthToken oToken = params[0].getToken();
		OAuth mOAuth = params[0];
		mUser = mOAuth.getUser();
		Flickr f = FlickrController.getInstance().getFlickrAuthed(oToken.getOauthToken(), oToken.getOauthTokenSecret());
		try {
			response = f.getCommentsInterface().addComment(mPhotoId, mMsg);
			Log.e("response", response);
		} catch (IOException e) {
			e.printStackTrace();
			return "ErrorThere was some problem in posting the comment to Flickr. Please try again in some time!";
		} catch (FlickrException e) {
			e.printStackTrace();
			return "Error" + e.getErrorMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			return "ErrorThere was some problem in posting the comment to Flickr. Please try again in some time!";
		}
		return response;
	}

	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		// Example: a FlickrException with message "Photo not found" returns "ErrorPhoto not
		// found", and substring(5) hands "Photo not found" to onError.
		if (response.startsWith("Error")) {
			mListener.onError(401, response.substring("Error".length()));
		} else {
			// Fields are joined with "-----" as separator, so a receiver splitting on it gets
			// response, username, profile URL, id and message in that order.
			this.response = response + "-----" + mUser.getUsername() + "-----"
					+ mUser.getProfileurl() + "-----" + mUser.getId()
					+ "-----" + mMsg;
			mListener.onSuccess(401, this.response, null);
		}

	}

}
