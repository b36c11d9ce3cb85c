/*
 * Fetches recent photos from the signed-in user's Flickr contacts and hands them to a
 * DownloadListener as TimelinePhotoModel objects. doInBackground builds an authenticated Flickr
 * client from the OAuth token passed to execute. It then requests up to 50 contact photos with a
 * fixed set of extras and marks the shared FlickrController as loaded. onPostExecute converts the
 * list on the UI thread and reports it with code 811, or reports an error with the same code when
 * the request produced nothing. The other public methods are standalone helpers: each takes a
 * Flickr client from the caller, makes one API call and mostly just logs the result.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.contacts.Contact;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.PeopleInterface;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.model.UserModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Loads recent photos of the user's Flickr contacts with an authed request.
 */
public class GetRecentActivityTask extends AsyncTask<OAuth, Void, PhotoList>{

	/**
	 * clear() nulls both the listener and the context, and onPostExecute checks both, so a cleared
	 * task delivers nothing.
	 */
	private DownloadListener mListener;
	private Context mContext;
	/**
	 * Built by convertToTimelinePhotos and handed to the listener as this same object, so calling
	 * clear() afterwards also empties the list the listener received.
	 */
	private ArrayList<TimelinePhotoModel> flickrPhotos;
	public GetRecentActivityTask(DownloadListener listener, int pageCount,
            Context context) {
		mListener = listener;
		mContext = context;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	/**
	 * Detaches the task from its caller, so a late onPostExecute returns early instead of calling
	 * a listener or context that has gone away.
	 */
	public void clear() {
		mListener = null;
		mContext = null;
		if(flickrPhotos != null){
			flickrPhotos.clear();
			flickrPhotos = null;
		}
	}


	@Override
	protected PhotoList doInBackground(OAuth... params) {
		//reconstruct auth object from saved params
		OAuth oauth = params[0];
		// Only the first OAuth argument is used, and its token and secret build the client, so
		// execute must be given an OAuth whose token is set.
		OAuthToken token = oauth.getToken();
		

		// First of all we need a Flickr instance
		Flickr flickr = FlickrController.getInstance().getFlickrAuthed(token.getOauthToken(),
				token.getOauthTokenSecret());

		// Perform the calls
		PhotoList photoList = null;

		// Asks Flickr to include square and large image URLs plus the metadata that
		// convertToTimelinePhotos reads, such as upload date, favourite flag, description and
		// owner name.
		Set<String> extras = new HashSet<String>();

		extras.add("url_sq");
		extras.add("url_l");

		extras.add("views");
		extras.add("date_upload");
		extras.add("date_taken");
		extras.add("isfavorite");
		extras.add("description");
		extras.add("owner_name");
		extras.add("icon_server");
		extras.add("original_format");
		extras.add("last_update");
		try {
			
			// Requests 50 contact photos with those extras; the loaded flag is set only when this
			// call returns without throwing.
			photoList = flickr.getPhotosInterface().getContactsPhotos(50, extras,false, false, false, 0, 0);
			FlickrController.getInstance().setIsflickrLoaded(true);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(NullPointerException e){
			// Any of these caught exceptions leaves photoList null, so onPostExecute reports an
			// error instead of crashing the task.
			e.printStackTrace();
		}
		
		return photoList;
	}

	@Override
	protected void onPostExecute(PhotoList result) {
		if (mListener == null || mContext == null) {
			return;
		}
		if( result != null){
			// An empty result converts to null, so onSuccess can receive null photos even though
			// the request itself succeeded.
			ArrayList<TimelinePhotoModel> photos = convertToTimelinePhotos(result);
			mListener.onSuccess(811, photos, null);
		} else{
			mListener.onError(811, "");
		}
	}

	
	/**
	 * Fetches the person's profile three times, once per field, and only logs the buddy icon URL,
	 * photo count and photo page URL.
	 */
	public void getUserInfo(Flickr flickr, User user){
		PeopleInterface people = flickr.getPeopleInterface();
		try {
			String buddyicon = people.getInfo(user.getId()).getBuddyIconUrl();
			int photosCount = people.getInfo(user.getId()).getPhotosCount();
			String photosUrl = people.getInfo(user.getId()).getPhotosurl();
			Log.e("Buddy icon", photosCount+" "+buddyicon+"     "+photosUrl);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getContacts(Flickr flickr){
		try {
			Collection<Contact> contactsList = flickr.getContactsInterface().getList();
			for (Contact con : contactsList) {
				Log.e("contacts name", con.getUsername()+" buddy icon "+con.getBuddyIconUrl());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		
	}
	
	/**
	 * Requests the first page of 20 photos for the given user, with square, large and view-count
	 * extras, and logs their medium URLs.
	 */
	public void getUserPhotoStream(Flickr flickr, User user){
		
		PhotoList userPhotoList;
		Set<String> extras = new HashSet<String>();
		
		extras.add("url_sq");
		extras.add("url_l");

		extras.add("views");
		try {
			userPhotoList = flickr.getPeopleInterface().getPhotos(user.getId(), extras,  20, 1);
		
			for (int i = 0; i < userPhotoList.size(); i++) {
				Photo photo = userPhotoList.get(i);
				Log.e("userPhotoList", photo.getMediumUrl()+"");
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached whether or not the request threw, so the listener always sees success with code
		// 811 and null data.
		mListener.onSuccess(811, null, null);

	}
	
	public void getPhotoStream(Flickr flickr){
		try {
			// Uses the shorter getContactsPhotos overload for 50 photos; the results are only
			// logged.
			PhotoList photoList = flickr.getPhotosInterface().getContactsPhotos(50,false,false,true);
			for (int i = 0; i < photoList.size(); i++) {
				Photo photo = photoList.get(i);
				String url = photo.getMediumUrl();
				Log.e("List"+i, url);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setComments(Flickr flickr, String photoId,String text){
		try {
			flickr.getCommentsInterface().addComment(photoId, text);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks photoId as a favourite of the authenticated user; every failure is only printed, never
	 * reported to a caller.
	 */
	public void setFavourite(Flickr flickr, String photoId){
		try {
			flickr.getFavoritesInterface().add(photoId);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	public void addPhotoToSet(Flickr flickr, Photoset photoSet, String photoId){
		
		try {
			flickr.getPhotosetsInterface().addPhoto(photoSet.getId(), photoId);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Loads the photosets owned by userId into a local variable that is dropped when the method
	 * returns.
	 */
	public void getPhotoSet(Flickr flickr, String userId){
		
		Photosets photoSets = null;
		try {
			photoSets = flickr.getPhotosetsInterface().getList(userId);
			photoSets.getPhotosets();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
    /**
     * Maps each Flickr Photo to a TimelinePhotoModel tagged with identifier 202 and source
     * "Flickr". It returns null rather than an empty list when feeds is empty, although
     * flickrPhotos has already been replaced with a new empty list.
     */
    private ArrayList<TimelinePhotoModel> convertToTimelinePhotos(
            ArrayList<Photo> feeds) {
        TimelinePhotoModel feed = null;
        flickrPhotos = new ArrayList<TimelinePhotoModel>();
        if (feeds.size() > 0) {
            for (Photo posts : feeds) {
                feed = new TimelinePhotoModel();
                feed.setIndentifier(202);
                feed.setTitle(posts.getOwner().getUsername());
                String postedDateString = posts.getDatePosted().toString(); 
                feed.setPostedDate(postedDateString);
                // Keeps the upload time as raw milliseconds and also as a relative phrase from
                // timeAgoInWords; mContext is non-null here because onPostExecute checks it first.
                feed.setPostedMilliSeconds(posts.getDatePosted().getTime());
                feed.setPostedDate(posts.getDatePosted().toString());
				feed.setFomattedDate(Utils.getUtils(mContext).timeAgoInWords(
                        posts.getDatePosted()));
				feed.setSource("Flickr");
                // The small image URL is filled from the medium-size URL.
                feed.setUrlSmall(posts.getMediumUrl());
                feed.setProfileUrl(posts.getOwner().getBuddyIconUrl());
                feed.setPicId(posts.getId());
                feed.setMessage(posts.getDescription());
                feed.setCommentsCount(posts.getComments());
                
                feed.setFavourite(posts.isFavorite());
                
                if(posts.isFavorite()){
                	Log.d("Flickr", posts.isFavorite()+"");
                }
                

				// The owner is copied into a UserModel with name, profile page URL and id,
				// separately from the buddy icon already stored as the profile URL.
				User user = posts.getOwner();
				UserModel model = new UserModel();
				model.setName(user.getUsername());
				model.setProfilePicUrl(user.getProfileurl());
				model.setUserId(user.getId());
				feed.setOwner(model);

				flickrPhotos.add(feed);
            }
            return flickrPhotos;
        }
        return null;
    }
    
}
