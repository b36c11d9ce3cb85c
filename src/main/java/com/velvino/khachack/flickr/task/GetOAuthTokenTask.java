/*
 * Completes the Flickr OAuth login. The constructor shows a progress dialog on the ActivityBase it
 * is given. doInBackground exchanges the request token, secret and verifier for an access token.
 * onPostExecute dismisses the dialog and passes the resulting OAuth to the listener under code
 * 819.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.velvino.khachack.base.ActivityBase;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

public class GetOAuthTokenTask extends AsyncTask<String, Integer, OAuth> {
	private Context mContext;
	private DownloadListener mListener;
	/**
	 * The context is cast to ActivityBase here and in onPostExecute, so it must be an
	 * ActivityBase.
	 */
	public GetOAuthTokenTask(DownloadListener mListener, Context context) {

		mContext = context;
		this.mListener = mListener;
		((ActivityBase) mContext).prepareDialog("Gathering data from Flickr...Please wait!");
	}
	@Override
	protected OAuth doInBackground(String... params) {
		// exchange the request token, secret and verifier for an access token
		String oauthToken = params[0];
		// execute must receive the token, the secret and the verifier in that order.
		String oauthTokenSecret = params[1];
		String verifier = params[2];

		Flickr f = FlickrController.getInstance().getFlickr();
		OAuthInterface oauthApi = f.getOAuthInterface();
		OAuth auth = null;
		// Any exception leaves auth null, and onPostExecute still reports that null through
		// onSuccess, so the listener must handle a null OAuth.
		try {
			auth = oauthApi.getAccessToken(oauthToken, oauthTokenSecret, verifier);
		} catch (Exception e) {
		}
		
		return auth;
	}
	
	@Override
	protected void onPostExecute(OAuth result) {
		 ((ActivityBase) mContext).removeDialog();
		
		 mListener.onSuccess(819, result, null);
		
		
	}

	
}
