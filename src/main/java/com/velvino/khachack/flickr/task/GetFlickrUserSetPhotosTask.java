/*
 * Loads one page of photos from a given Flickr photoset in the background and reports them to a
 * DownloadListener under code 835. The OAuth session comes from the constructor, while execute
 * takes the set id and page number as strings. doInBackground builds an authenticated client and
 * requests 30 photos of that page. It maps each photo that has an id and a medium URL to a
 * GalleryItem tagged with the set id. onPostExecute hands the list to onSuccess, or calls onError
 * when a caught failure returned null.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetFlickrUserSetPhotosTask extends AsyncTask<String, Void, ArrayList<GalleryItem>> {

	public ArrayList<GalleryItem> mGallery = new ArrayList<GalleryItem>();
	GalleryItem mGalleryItem;
	private DownloadListener mListener;
	private OAuth oAuth;
	Context ctx;
	public GetFlickrUserSetPhotosTask(DownloadListener mListener,OAuth oAuth) {
		super();
		this.mListener = mListener;
		this.oAuth = oAuth;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected ArrayList<GalleryItem> doInBackground(String... params) {

		// Emptied at the start of the background run, so items from an earlier use of this list do
		// not mix into the result.
		mGallery.clear();
		// get authentication info from OAuth
		OAuthToken oauthToken = oAuth.getToken();

		Flickr flickr = FlickrController.getInstance().getFlickrAuthed(oauthToken.getOauthToken(),oauthToken.getOauthTokenSecret());


		PhotoList userPhotoList;
		try {
			// params[0] is the photoset id and params[1] the page as a decimal string, so "2" with
			// 30 per page gives photos 31 to 60; a non-numeric page throws NumberFormatException,
			// which the catches below do not cover.
			userPhotoList = flickr.getPhotosetsInterface().getPhotos(params[0],30,Integer.parseInt(params[1])).getPhotoList();
			if(userPhotoList!=null){
				for (int i = 0; i < userPhotoList.size(); i++) {
					// insert only those not containing null values
					if((userPhotoList.get(i).getId()!=null)&&(userPhotoList.get(i).getMediumUrl()!=null)) {
						mGalleryItem = new GalleryItem();
						mGalleryItem.setPictureId(userPhotoList.get(i).getId());
						mGalleryItem.setAlbumPhotosUrl(userPhotoList.get(i).getMediumUrl());
						mGalleryItem.setAlbumName(userPhotoList.get(i).getDescription());
						mGalleryItem.setAlbumPhotosUrlBig(userPhotoList.get(i).getMediumUrl());
						mGalleryItem.setSNType(String.valueOf(703));
						mGalleryItem.setIdentifier(202);
						// Every item records the set id from params[0], so all items in one result
						// share the same album id.
						mGalleryItem.setAlbumId(params[0]);
						mGalleryItem.setFavorited(userPhotoList.get(i).isFavorite());
						mGallery.add(mGalleryItem);
					}
				}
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

		// Never null here; a caught failure returns null above and is reported through onError.
		return mGallery;
	}

	@Override
	protected void onPostExecute(ArrayList<GalleryItem> result) {
		if (result!=null) {
			mListener.onSuccess(835, result, null);
		}
		else {
			mListener.onError(835, "");
		}
	}
}
