/*
 * Lists the signed-in user's Flickr photosets as album MediaItems and reports them to a
 * DownloadListener under code 854. doInBackground takes the OAuth session from execute, builds an
 * authenticated client and fetches all of the user's sets. For each set it makes one more request
 * for the set's first photo and keeps the set only when that photo exists with an id and a medium
 * URL. Cover URLs come from the set's primary photo. clear releases the result list, the fetched
 * set collection, its wrapper and the listener.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;

public class GetFlickrUserSetsTask extends AsyncTask<OAuth, Void, ArrayList<MediaItem>> {
    public ArrayList<MediaItem> mMedia = new ArrayList<MediaItem>();
    MediaItem mMediaItem;
    private DownloadListener mListener;
    private Photosets userPhotoSetsList;
    private Collection<Photoset> userPhotoSets;
    Context ctx;
    public GetFlickrUserSetsTask(DownloadListener mListener){
        this.mListener = mListener;
    }
    public void clear(){
        ctx = null;
        mListener = null;
        if(mMedia!=null) {
            mMedia.clear();
            mMedia = null;
        }
        mMediaItem = null;
        if(userPhotoSets!=null)userPhotoSets.clear();
        userPhotoSets = null;
        userPhotoSetsList = null;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The list is emptied here on the main thread and again at the start of doInBackground.
        mMedia.clear();
    }
    @Override
    protected ArrayList<MediaItem> doInBackground(OAuth... params) {
        // get authentication info from OAuth
        mMedia.clear();
        OAuth oAuth = params[0];
        OAuthToken oauthToken = oAuth.getToken();
        User user = oAuth.getUser();

        Flickr flickr = FlickrController.getInstance().getFlickrAuthed(oauthToken.getOauthToken(),oauthToken.getOauthTokenSecret());


        try {
            // The user id comes from the OAuth session, so only the authenticated account's sets
            // are listed.
            userPhotoSetsList = flickr.getPhotosetsInterface().getList(user.getId());

            userPhotoSets = userPhotoSetsList.getPhotosets();

            Iterator<Photoset> iterator = userPhotoSets.iterator();
            while( iterator.hasNext() ) {

                Photoset photoSet = iterator.next();

                // One extra request per set, for page 1 with a single photo, serves only as a
                // non-empty check; a user with 40 sets costs 41 calls in all.
                PhotoList userPhotoList = flickr.getPhotosetsInterface().getPhotos(photoSet.getId(),1,1).getPhotoList();
                // Sets with no photos, or whose first photo lacks an id or medium URL, are left
                // out of the result.
                if((userPhotoList!=null)&&!userPhotoList.isEmpty()&&(userPhotoList.get(0).getId()!=null)&&(userPhotoList.get(0).getMediumUrl()!=null)) {

                    mMediaItem  = new MediaItem();
                    mMediaItem.setAlbumId(photoSet.getId());
                    // The cover comes from the primary photo, which need not be the photo just
                    // fetched for the check.
                    mMediaItem.setCoverPhotoUrl(photoSet.getPrimaryPhoto().getMediumUrl());
                    mMediaItem.setCoverPhotoUrlBig(photoSet.getPrimaryPhoto().getMediumUrl());
                    mMediaItem.setSNType(String.valueOf(703));
                    mMediaItem.setmType("album");
                    mMediaItem.setPhotosCount(String.valueOf(photoSet.getPhotoCount()));
                    mMediaItem.setAlbumName(photoSet.getTitle());
                    mMedia.add(mMediaItem);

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

        // A caught exception ends the task with null, which is reported through onError.
        return mMedia;
    }

    @Override
    protected void onPostExecute(ArrayList<MediaItem> mediaVO) {
        if (mediaVO!=null) {
            // FlickrFriendsPhotos uses the same 854 code, so the listener receives both kinds of
            // album list under it.
            mListener.onSuccess(854, mediaVO, null);
        }
        else {
            mListener.onError(854, "");
        }
    }
}
