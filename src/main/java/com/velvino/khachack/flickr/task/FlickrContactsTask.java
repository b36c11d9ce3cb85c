/*
 * Fetches the authenticated user's Flickr contacts in the background and logs each name and icon
 * URL. It converts them to FriendsModel entries and sends them to the DownloadListener under
 * request code 302. onPostExecute then releases the listener.
 */
package com.velvino.khachack.flickr.task;

import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.contacts.Contact;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class FlickrContactsTask extends
		AsyncTask<OAuth, Void, ArrayList<FriendsModel>> {

	private DownloadListener mListener;

	public FlickrContactsTask(DownloadListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void clear() {
		mListener = null;
	}

	@Override
	protected ArrayList<FriendsModel> doInBackground(OAuth... params) {
		OAuthToken oToken = params[0].getToken();

		// Starts as null, so when the call fails convertToFriendsModel receives null and returns
		// an empty list.
		Collection<Contact> list = null;
		try {
			Flickr f = FlickrController.getInstance().getFlickrAuthed(
					oToken.getOauthToken(), oToken.getOauthTokenSecret());
			list = f.getContactsInterface().getList();
			// The getList result is null-checked before logging, and again inside
			// convertToFriendsModel.
			if (list != null) {
				for (Contact con : list) {
					Log.e("contacts name", (con.getUsername() + " buddy icon " + con
							.getBuddyIconUrl()));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertToFriendsModel(list);
	}

	protected void onPostExecute(ArrayList<FriendsModel> list) {
		if (list != null) {
			mListener.onSuccess(302, list, null);
		} else {
			mListener.onError(302, "");
		}
		// The listener is released after its single callback.
		mListener = null;
	}

	private ArrayList<FriendsModel> convertToFriendsModel(
			Collection<Contact> contacts) {
		// Both return paths hand back this list, which is empty when contacts is null.
		ArrayList<FriendsModel> modelList = new ArrayList<FriendsModel>();
		if (contacts != null) {
			for (Contact con : contacts) {
				FriendsModel model = new FriendsModel();
				model.setName(con.getUsername());
				model.setProfileUrl(con.getBuddyIconUrl());
				model.setId(con.getId());
				model.setIdentifier(202);
				String tempName = model.getName();
				// Requires a non-empty username; for example "alice" becomes "Alice" and "Bob"
				// stays "Bob".
				tempName = tempName.substring(0, 1).toUpperCase() + tempName.substring(1);
				model.setName(tempName);
				modelList.add(model);
			}
			return modelList;
		}
		return modelList;
	}
}
