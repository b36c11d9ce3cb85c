/*
 * Lists the photos of the user in mUserId in the background, asking for a set of extra fields.
 * Each photo becomes a MediaItem whose album and picture ids are both the photo id and whose two
 * cover URLs are both the medium-size URL. Items collect in the public mMedia list, which goes to
 * the listener under request code 853.
 */
package com.velvino.khachack.flickr.task;

import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class FlickrFriendTaggedPhotos  extends AsyncTask<OAuth, Void, ArrayList<MediaItem>> {
	
	private DownloadListener mListener;
	/**
	 * A field rather than a local, so it is visible outside the task and must be cleared between
	 * uses.
	 */
	public ArrayList<MediaItem> mMedia = new ArrayList<MediaItem>();
	private MediaItem mMediaItem;
	private String mUserId;
	
	public FlickrFriendTaggedPhotos(DownloadListener listener,String userId) {
		this.mListener = listener;
		mUserId = userId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Emptied on the UI thread before doInBackground appends to it.
		mMedia.clear();
	}
	
	/**
	 * Sets mMedia to null, so it must not run while doInBackground is still appending items.
	 */
	public void clear() {
		mListener = null;
		mMedia.clear();
		mMedia = null;
		mMediaItem = null;
	}

	@Override
	protected ArrayList<MediaItem> doInBackground(OAuth... params) {

		OAuthToken oToken = params[0].getToken();

		Flickr f = FlickrController.getInstance().getFlickrAuthed(oToken.getOauthToken(), oToken.getOauthTokenSecret());

		// Extra fields requested in the same call, so each photo arrives with URLs, dates, views,
		// favourite flag and description without further requests.
		Set<String> s = new HashSet<String>();
		s.add("url_sq");
		s.add("url_l");
		s.add("views");
		s.add("date_upload");
		s.add("date_taken");
		s.add("isfavorite");
		s.add("owner_name");
		s.add("icon_server");
		s.add("description");
		s.add("title");
		s.add("original_format");
		s.add("last_update");
		try {

			PhotoList photoList = f.getPeopleInterface().getPhotos(mUserId, s, 0, 0);
			
			for (int i = 0; i < photoList.size(); i++) {
				mMediaItem = new MediaItem();
				mMediaItem.setAlbumId(photoList.get(i).getId());
				mMediaItem.setPictureId(photoList.get(i).getId());
				mMediaItem.setCoverPhotoUrl(photoList.get(i).getMediumUrl());
				mMediaItem.setCoverPhotoUrlBig(photoList.get(i).getMediumUrl());
				// The photo description, not its title, fills the album name.
				mMediaItem.setAlbumName(photoList.get(i).getDescription());
				(mMediaItem).setFavorited((photoList.get(i).isFavorite()));
				mMediaItem.setIdentifier(202);
				mMediaItem.setmType("photo");
				mMediaItem.setSNType(String.valueOf(703));
				mMedia.add(mMediaItem);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (FlickrException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// A failure returns null above, so it reaches onError instead of onSuccess.
		return mMedia;

	}

	protected void onPostExecute(ArrayList<MediaItem> mediaItems) {
		if (mediaItems != null) {
			mListener.onSuccess(853, mediaItems, null);
		} else {
			mListener.onError(853, "");
		}
		// The listener is released after its single callback.
		mListener = null;
	}
}
