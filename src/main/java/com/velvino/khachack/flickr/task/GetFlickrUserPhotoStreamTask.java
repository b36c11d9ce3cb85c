/*
 * Fetches the signed-in user's own photo stream on a background thread and reports it to a
 * DownloadListener under code 811. doInBackground takes the OAuth session from execute and reads
 * the user id from it. It builds an authenticated Flickr client and requests the first page of up
 * to 500 photos with a set of extra fields. Each photo with both an id and a medium URL becomes a
 * MediaItem in mMedia. onPostExecute passes the list to onSuccess, or calls onError when the
 * result is null. onPreExecute recreates mMedia when clear has already nulled it, otherwise
 * empties it.
 */
package com.velvino.khachack.flickr.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class GetFlickrUserPhotoStreamTask extends AsyncTask<OAuth, Void, ArrayList<MediaItem>> {
    public ArrayList<MediaItem> mMedia = new ArrayList<MediaItem>();
    MediaItem mMediaItem;
    private DownloadListener mListener;
    Context ctx;

    public GetFlickrUserPhotoStreamTask(DownloadListener mListener){
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Handles clear having run before execution, which leaves mMedia null.
        if(mMedia==null){
            mMedia = new ArrayList<MediaItem>();
        }else mMedia.clear();
    }

    public void clear(){
        ctx = null;
        mListener = null;
        if(mMedia!=null) {
            mMedia.clear();
            mMedia = null;
        }
        mMediaItem = null;
    }
    @Override
    protected ArrayList<MediaItem> doInBackground(OAuth... params) {
        // get authentication info from OAuth
        OAuth oAuth = params[0];
        OAuthToken oauthToken = oAuth.getToken();

        // The id comes from the OAuth session rather than a constructor argument, so the photos
        // always belong to the authenticated account.
        User user = oAuth.getUser();
        Flickr flickr = FlickrController.getInstance().getFlickrAuthed(oauthToken.getOauthToken(),oauthToken.getOauthTokenSecret());



        // Extra fields asked for in the same request, so each returned photo carries its URLs,
        // favourite flag and description without further calls.
        Set< String > extras = new HashSet<String>();
        extras.add( "url_sq" );
        extras.add( "url_l" );
        extras.add( "views" );
        extras.add( "date_upload" );
        extras.add( "date_taken" );
        extras.add( "isfavorite" );
        extras.add( "description" );
        extras.add( "title" );
        extras.add( "owner_name" );
        extras.add( "icon_server" );
        extras.add( "original_format" );
        extras.add( "last_update" );
        try {
            // Only page 1 with at most 500 photos is requested; a stream of 620 photos therefore
            // yields at most 500 items.
            PhotoList userPhotoList = flickr.getPeopleInterface().getPhotos(user.getId(),extras,500,1);
            // A null list leaves mMedia empty, and the empty list is still reported through
            // onSuccess.
            if(userPhotoList!=null){
                for (int i = 0; i < userPhotoList.size(); i++) {
                    // insert only those not containing null values
                    if((userPhotoList.get(i).getId()!=null)&&(userPhotoList.get(i).getMediumUrl()!=null)) {
                        mMediaItem  = new MediaItem();
                        // The same photo id fills both the album id and the picture id fields.
                        mMediaItem.setAlbumId(userPhotoList.get(i).getId());
                        mMediaItem.setPictureId(userPhotoList.get(i).getId());
                        mMediaItem.setCoverPhotoUrl(userPhotoList.get(i).getMediumUrl());
                        mMediaItem.setCoverPhotoUrlBig(userPhotoList.get(i).getMediumUrl());
                        mMediaItem.setFavorited(userPhotoList.get(i).isFavorite());
                        // The album name holds the photo's description, not its title.
                        mMediaItem.setAlbumName(userPhotoList.get(i).getDescription());
                        mMediaItem.setSNType("photo");
                        Log.d("FLICKR",""+userPhotoList.get(i).isFavorite());
                        mMedia.add(mMediaItem);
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

        // A caught exception returns null above, so the listener's error callback fires. The result
        // is also null when mMedia was null at this point.
        return mMedia;
    }

    @Override
    protected void onPostExecute(ArrayList<MediaItem> mediaVO) {
        if (mediaVO!=null) {
            // Unlike FlickrFriendsPhotos, the listener reference is kept after the callback and
            // released only through clear.
            mListener.onSuccess(811, mediaVO, null);
        }
        else {
            mListener.onError(811, "");
        }
    }
}
