/*
 * Loads the photo albums of the Flickr user given by mUserId on a background thread and hands them
 * to a DownloadListener. doInBackground builds an authenticated Flickr client from the OAuth
 * session passed to execute. It lists that user's photosets and turns each one into an album
 * MediaItem collected in mMedia. onPostExecute then calls onSuccess with the list, or onError when
 * a caught failure left the result null, and drops the listener. onPreExecute empties mMedia
 * before the run, and clear releases the list, the listener and the last item.
 */
package com.velvino.khachack.flickr.task;

import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

/**
 * Only params[0] of execute is read, so callers pass exactly one OAuth session.
 */
public class FlickrFriendsPhotos extends AsyncTask<OAuth, Void, ArrayList<MediaItem>> {
    public ArrayList<MediaItem> mMedia = new ArrayList<MediaItem>();
    /**
     * Reassigned on every loop pass, so after a run it refers to the last album added.
     */
    private MediaItem mMediaItem;
    private DownloadListener mListener;
    private String mUserId;

    public FlickrFriendsPhotos(DownloadListener mListener,String mUserId){
        this.mListener = mListener;
        this.mUserId = mUserId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mMedia.clear();
    }

    /**
     * Leaves mMedia null, so onPreExecute would fail if the task were started after this call.
     */
    public void clear(){
        mListener = null;
        mMedia.clear();
        mMedia = null;
        mMediaItem = null;
    }
    @Override
    protected ArrayList<MediaItem> doInBackground(OAuth... params) {
        // get authentication info from OAuth
        OAuth oAuth = params[0];
        OAuthToken oauthToken = oAuth.getToken();

        // The client signs requests with the user's access token and secret, so the listing runs
        // on their behalf.
        Flickr flickr = FlickrController.getInstance().getFlickrAuthed(oauthToken.getOauthToken(),oauthToken.getOauthTokenSecret());

        try {

            Photosets friendSets = flickr.getPhotosetsInterface().getList(mUserId);
            Collection<Photoset> sets = friendSets.getPhotosets();
            for(Photoset photo:sets){
                mMediaItem  = new MediaItem();
                mMediaItem.setAlbumId(photo.getId());
                mMediaItem.setmType("album");
                mMediaItem.setSNType(String.valueOf(703));
                // Both the normal and big cover URLs take the primary photo's medium-size URL.
                mMediaItem.setCoverPhotoUrl(photo.getPrimaryPhoto().getMediumUrl());
                mMediaItem.setCoverPhotoUrlBig(photo.getPrimaryPhoto().getMediumUrl());
                mMediaItem.setAlbumName(photo.getTitle());
                mMediaItem.setIdentifier(202);
                mMediaItem.setPhotosCount(String.valueOf(photo.getPhotoCount()));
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

        // A caught failure returns null above, so it reaches onError instead of onSuccess.
        return mMedia;
    }

    @Override
    protected void onPostExecute(ArrayList<MediaItem> mediaVO) {
       if (mediaVO!=null) {
           // GetFlickrUserSetsTask reports with the same 854 code, so a listener shared by both
           // cannot tell them apart by code alone.
           mListener.onSuccess(854, mediaVO, null);
       }
       else {
           mListener.onError(854, "");
       }
        // Released after the callback so the finished task no longer references the listener.
        mListener = null;
    }
}
