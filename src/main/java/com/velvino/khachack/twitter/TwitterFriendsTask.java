/*
 * Loads the authenticated user's followers and hands them to the listener as FriendsModel items
 * under code 301. doInBackground fetches one page of follower IDs, then one full user per ID, and
 * convertToFriendsModel turns those into models. A null result from either step ends in onError
 * 301.
 */
package com.velvino.khachack.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterFriendsTask extends AsyncTask<Boolean, Void, ArrayList<FriendsModel>> {

	private Twitter mTwitter = null;

	/** Call Back Listener interface */
	private DownloadListener mListner = null;

	public TwitterFriendsTask(final Context context, final Twitter service, DownloadListener listner) {
		this.mTwitter = service;
		this.mListner = listner;
	}

	public void clear() {
		this.mTwitter = null;
		this.mListner = null;
	}

	@Override
	protected void onPostExecute(ArrayList<FriendsModel> result) {
		super.onPostExecute(result);
		if (result == null) {
			mListner.onError(301, "There was some problem connecting with Twitter... Please try again after some time.");
		} else {
			mListner.onSuccess(301, result, null);
		}
	}

	/**
	 * Any exception while converting, such as an empty name failing substring(0, 1), discards the
	 * whole list and returns null, which onPostExecute reports as an error.
	 */
	private ArrayList<FriendsModel> convertToFriendsModel(final List<User> listObject) {
		try {
			ArrayList<FriendsModel> friendsList = new ArrayList<FriendsModel>();
			for (int index = 0; index < listObject.size(); index++) {
				Log.e("screen name", "" + listObject.get(index).getId());
				FriendsModel friends = new FriendsModel();
				friends.setId("" + listObject.get(index).getId());
				friends.setScreenName(listObject.get(index).getScreenName());
				friends.setName(listObject.get(index).getName());
				friends.setProfileUrl(listObject.get(index).getProfileImageURL()
						.toString());
				friends.setIdentifier(201);
				// Capitalises only the first letter, so "alice" becomes "Alice"; the rest stays as
				// Twitter gave it.
				friends.setName(friends.getName().substring(0, 1).toUpperCase()
						+ friends.getName().substring(1));
				friendsList.add(friends);
			}
			return friendsList;
		} catch (Exception e) {

		}

		return null;
	}

	@Override
	protected ArrayList<FriendsModel> doInBackground(final Boolean... params) {
		List<User> friends = new ArrayList<User>();
		try {
			// Cursor -1 requests only the first page, so followers beyond it are not loaded.
			IDs userIds = mTwitter.getFollowersIDs(-1L);
			long[] ids = userIds.getIDs();
			for (int i = 0; i < ids.length; i++) {
				// One showUser request is made per follower; any single failure ends the task with
				// null rather than a partial list.
				friends.add(mTwitter.showUser(ids[i]));
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return convertToFriendsModel(friends);

	}

}
