/*
 * Fetches one page of up to 50 users who favourited a photo on a background thread. For each user
 * it makes an extra people.getInfo call for the buddy icon and builds LikesModel entries. The
 * results go to the DownloadListener under request code 840.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.PeopleInterface;
import com.googlecode.flickrjandroid.people.User;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.model.LikesModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class FavouritesTask extends
		AsyncTask<OAuth, Void, ArrayList<LikesModel>> {

	private DownloadListener mListener;

	private String mPhotoId;
	private int favPageCount;

	public FavouritesTask(Context context, DownloadListener listener,
			String photoId, int pageCount) {
		mListener = listener;
		mPhotoId = photoId;
		this.favPageCount = pageCount;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void clear() {
		mListener = null;
		mPhotoId = null;
	}

	@Override
	protected ArrayList<LikesModel> doInBackground(OAuth... params) {
		OAuthToken oToken = params[0].getToken();

		Flickr f = FlickrController.getInstance().getFlickrAuthed(
				oToken.getOauthToken(), oToken.getOauthTokenSecret());
		Collection<User> likeList;
		// Created before the try, so a Flickr, IO or JSON failure returns the entries built so
		// far, possibly none, instead of null.
		ArrayList<LikesModel> presentLikes = new ArrayList<LikesModel>();
		try {
			// 50 is the per-page count and favPageCount picks the page, so page 2 covers the 51st
			// to 100th favouriting users.
			likeList = f.getPhotosInterface().getFavorites(mPhotoId, 50,
					this.favPageCount);
			for (User user : likeList) {
				LikesModel likesModel = new LikesModel();
				likesModel.setLikesName(user.getUsername());
				// Each user costs one more network request; the icon URL is stored through
				// setLikesId.
				PeopleInterface pf = f.getPeopleInterface();
				String icon = pf.getInfo(user.getId()).getBuddyIconUrl();
				likesModel.setLikesId(icon);
				presentLikes.add(likesModel);
			}
			return presentLikes;
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return presentLikes;

	}

	protected void onPostExecute(ArrayList<LikesModel> likes) {
		super.onPostExecute(likes);
		
		if (likes != null) {
			Log.e("favourites", "" + likes);
			// The likes list is passed as the payload with request code 840.
			mListener.onSuccess(840, likes, null);
		} else {
			mListener.onError(840, "No result");
		}

	}

}
