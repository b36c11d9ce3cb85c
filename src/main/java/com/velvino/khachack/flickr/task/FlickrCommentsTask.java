/*
 * Loads every comment on a photo in the background. Each comment becomes a CommentsModel holding
 * its text, its author name and the author's buddy icon, which takes one people.getInfo call per
 * comment. The results go to the DownloadListener under request code 604.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.PeopleInterface;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.comments.Comment;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FlickrCommentsTask extends
		AsyncTask<OAuth, Void, ArrayList<CommentsModel>> {

	private DownloadListener mListener;

	private String mPhotoId;

	public FlickrCommentsTask(Context context, DownloadListener listener,
			String photoId) {
		this.mListener = listener;
		this.mPhotoId = photoId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void clear() {
		mListener = null;
	}

	@Override
	protected ArrayList<CommentsModel> doInBackground(OAuth... params) {
		OAuthToken oToken = params[0].getToken();
		OAuth mOAuth = params[0];
		User mUser = mOAuth.getUser();
		Flickr f = FlickrController.getInstance().getFlickrAuthed(
				oToken.getOauthToken(), oToken.getOauthTokenSecret());

		// Built outside the try, so any Flickr, IO or JSON failure returns the comments converted
		// up to that point instead of null.
		ArrayList<CommentsModel> commentsList = new ArrayList<CommentsModel>();
		List<Comment> comments;
		String userId = "";
		String icon = "";
		try {

			// The two nulls leave the comment date range open, so all comments on the photo are
			// requested.
			comments = f.getCommentsInterface().getList(mPhotoId, null, null);
			

			PeopleInterface p = f.getPeopleInterface();
			// Each iteration makes a separate getInfo request keyed by the comment's author id, so
			// a photo with 30 comments triggers 30 extra calls.
			for (int i = 0; i < comments.size(); i++) {
				userId = comments.get(i).getAuthor();
				icon = p.getInfo(userId).getBuddyIconUrl();
				CommentsModel com = new CommentsModel();
				com.setComment(comments.get(i).getText());
				com.setName(comments.get(i).getAuthorName());
				com.setmProfileUrl(icon);
				commentsList.add(com);
				
			}

			f.getFavoritesInterface().getList(mUser.getId(),
					null, null, -1, -1, null);

			convertToComments(comments);
			return commentsList;
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commentsList;

	}

	/**
	 * Builds CommentsModel entries holding only text and author name, with no profile icon URL.
	 */
	private ArrayList<CommentsModel> convertToComments(
			List<Comment> comments) {
		ArrayList<CommentsModel> commentsList = new ArrayList<CommentsModel>();
		CommentsModel com = new CommentsModel();
		for (int i = 0; i < comments.size(); i++) {
			com = new CommentsModel();
			com.setComment(comments.get(i).getText());
			com.setName(comments.get(i).getAuthorName());
			commentsList.add(com);
		}
		return commentsList;
		
	}

	protected void onPostExecute(ArrayList<CommentsModel> comments) {
		super.onPostExecute(comments);
		if (comments != null) {
			// The comments list is passed as the payload with request code 604.
			mListener.onSuccess(604, comments, null);
		} else {
			mListener.onError(604, "No result");
		}

	}

}
