/*
 * Shows the photos of one album in a paging grid, fetching them from one of three sources chosen
 * by the launch "type" extra: a query built by FacebookHelper, a Flickr set task, or the app's own
 * server. Every fetched page is written into the album table of the content provider by
 * InsertAlbumPhotos, and the grid is then rebuilt from a CursorLoader over that table filtered by
 * album id, so the database, not the network result, is what gets displayed. The requestCode of
 * the last success decides which source onLoadMore pages. On a tagged album opened from the user's
 * own profile, a long click enables per-photo delete; a successful delete updates the cached rows
 * and reloads through loader 1. The flags isRequestPending, isLoadingMore and isDeleteHappening
 * are shared across these callbacks to block duplicate requests and back navigation.
 */
package com.velvino.khachack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.velvino.khachack.adapters.AlbumPhotosGridAdapter;
import com.velvino.khachack.android.widget.LoadMoreGridView;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.flickr.task.GetFlickrUserSetPhotosTask;
import com.velvino.khachack.flickr.task.OAuthTask;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;
import com.velvino.khachack.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AlbumView.
 */
public class AlbumView extends ActivityRequestCustomTitle implements
		LoadMoreGridView.OnLoadMoreListener, AdapterView.OnItemClickListener, DownloadListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/** The m photos grid. */
	private LoadMoreGridView mPhotosGrid;
	/** The album id. */
	private String albumId;
	/** The intent. */
	private Intent intent;
	/** The is long clicked. */
	private boolean isLongClicked = false;
	/** The m album id. */
	private String mAlbumId, mAlbumName, mPreviousScreen,mProfileName;
	
	/** The m user id. */
	private String mUserId;
	
	/** The m type. */
	private int mType;
	
	/** The m album photos. */
	private ArrayList<GalleryItem> mAlbumPhotos;
	
	/** The m grid adapter. */
	private AlbumPhotosGridAdapter mGridAdapter;
	
	/** The is my profile. */
	private boolean isMyProfile;
	
	/** The is request pending. */
	private boolean isRequestPending;
	
	/** The parser. */
	private JsonParser parser;
	
	/** The m delete pic id. */
	private String mDeletePicId;
	
	/** The delete params. */
	private String[] deleteParams;
	
	/** The galItem. */
	private GalleryItem galItem;
	
	/** The values. */
	private ContentValues values;
	
	/** The size. */
	private int size;
	
	/** The is delete happening. */
	private boolean isDeleteHappening;

	/** The first visible position. */
	private int firstVisiblePosition = 0;

	/**
	 * Method is called upon  creation of the activity.
     */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_view);
		super.setCustomTitleBar("Album View");
		mActionBar.setValuesForTitleBar("Album View", this);
		getValues();
	}

	/**
	 * To get values intent values.
	 */
	private void getValues() {
		// Reads every launch extra before any request, because sendRequestForAlbumPhotos and the
		// loader query both depend on albumId, mType and previousScreen.
		albumId = getIntent().getStringExtra("albumId");
		mType = getIntent().getIntExtra("type", -1);
		mUserId = getIntent().getStringExtra("id");
		mAlbumName = getIntent().getStringExtra("albumName");
		mPreviousScreen =getIntent().getStringExtra("previousScreen");
		mProfileName = getIntent().getStringExtra("profile_name");
		mActionBar.setTitle(mAlbumName);
		mPhotosGrid = (LoadMoreGridView) findViewById(R.id.photos_grid);
		mPhotosGrid.setOnLoadMoreListener(this);
		mPhotosGrid.setOnItemClickListener(this);
		mPhotosGrid.setOnItemLongClickListener(this);
		//send request for photos
		FacebookHelper.getInstance(this).albumPhotosNextPageURL = "" ;
		// The Facebook paging marker cleared just above is shared through the FacebookHelper
		// singleton, so clearing it keeps a "COMPLETE" left by an earlier album from blocking
		// paging here.
		sendRequestForAlbumPhotos();
		initAd();
	}
	
	/**
	 * Runs from onDestroy; unless this is the user's own profile album, the album's cached rows
	 * are wiped from both provider tables so another user's photos do not stay stored.
	 */
	@Override
	public void intruptOnDestroy() {
		if (mPhotosGrid != null) {
			mPhotosGrid.setOnItemClickListener(null);
			mPhotosGrid.setOnItemLongClickListener(null);
		}
		
		if(mAlbumPhotos != null){
			mAlbumPhotos.clear();
			mAlbumPhotos = null;
		}
		if(mGridAdapter != null){
			mGridAdapter.clear();
			mGridAdapter = null;
		}
		// clearParser also empties and nulls mAlbumPhotos, so any later setResult in onDestroy
		// finds no list and puts no photo count into the result.
		clearParser();
		
		if(!isMyProfile){
			deleteAlbumForId(mAlbumId,null,true,0);
		}
		clear();
	}
	
	/**
	 * Clear parser.
	 */
	public void clearParser(){
		if(parser != null){
			parser.clear();
			parser = null;
		}
		if(mAlbumPhotos != null){
			mAlbumPhotos.clear();
			mAlbumPhotos = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		 
	}

	/**
	 * Send request for album photos.
	 */
	private void sendRequestForAlbumPhotos() {
		if (isNetworkConnected()) {
			showProgress(true);
			// My-profile mode is set only when the caller passed exactly this previousScreen
			// value; it gates long-click delete and decides whether the cache is wiped on destroy.
			if(mPreviousScreen.equals("My Profile Album View")){
				setMyProfile(true);
			}else{
				setMyProfile(false);
			}
			downloadPhotos(this, this, mType, albumId);
		} else {
			((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.unable_to_fetch_photos));
		
		}
	}
	
	/**
	 * Download Photos
	 *
	 * @param context Context from which it is called
	 * @param listener DownloadListener of this request
     * @param type type of photos needs to be downloaded
     * @param albumId album id of photo needs to be downloaded
     */
	public void downloadPhotos(Context context, DownloadListener listener, int type, String albumId) {
		// Marks a request as pending so initGrid does not show the "no photos" text while the
		// first page is still loading; any type not matched below sends nothing and leaves the
		// flag set.
		isRequestPending = true;
		mAlbumId = albumId;
		switch (type) {
		case 200:
		case 701:
			downloadFbAlbumPhotos(listener);
			break;
		case 202:
		case 703:
			downloadFlickrSetPhotos(listener);
			break;
		case 704:
			downloadTaggedAlbumPhotos(listener);
			break;
		}
	}
	
	/**
	 * To Delete the Album of user.
	 *
	 * @param item item of album needs to be deleted 
	 * @param listner DownloadListener of this request
	 */
	public void deleteAlbum(String item,DownloadListener listner){
		// The item string must have the form picId-----albumId-----count, because placeRequest
		// splits it on "-----" into exactly those three parts.
		placeRequest(876, this , listner , item);
	}

	/**
	 * To download the tagged photos of user.
	 *
	 * @param listner DownloadListener of this request.
     */
	private void downloadTaggedAlbumPhotos(DownloadListener listner) {
		placeRequest(875,this, listner, mAlbumId);
	}

	/**
	 * Download Facebook album photos.
	 *
	 * @param listner DownloadListener of this request.
     */
	private void downloadFbAlbumPhotos(DownloadListener listner) {
		placeRequest(832,this, listner, mAlbumId);
	}

	/**
	 * Download Flickr set photos.
	 *
	 * @param listner DownloadListener of this request.
     */
	private void downloadFlickrSetPhotos(DownloadListener listner) {
		placeRequest(835,this, listner, mAlbumId);
	}

	/**
	 * Inits the grid.
	 *
	 * @param mPhotos ArrayList of GalleryItem of album photos
     */
	private void initGrid(ArrayList<GalleryItem> mPhotos) {
		// The adapter is created once; later pages only swap in the new list and refresh, which
		// keeps the grid's scroll state.
		if (mPhotos != null && !mPhotos.isEmpty()) {
			mPhotosGrid.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_list).setVisibility(View.GONE);
			if (mGridAdapter == null) {
				mGridAdapter = new AlbumPhotosGridAdapter(this);
				mGridAdapter.setListData(mPhotos);
				mPhotosGrid.setAdapter(mGridAdapter);
			} else {
				mGridAdapter.setListData(mPhotos);
				mGridAdapter.notifyDataSetChanged();
			}
		} else {
			// An empty list shows the "no photos" text only after the request has finished, so an
			// in-flight load does not flash an empty message.
			if (!isRequestPending) {
				((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.no_photos));
			}
		}
	}

	/**
	 * Back is refused while a delete is in flight, so its success callback still has an activity
	 * and list to update.
	 */
	@Override
	public void onBackPressed() {
		if(isDeleteHappening){
			showToast(getString(R.string.please_wait));
		}else{
				FacebookHelper.getInstance(this).intruptConnection();
				setResult();
				super.onBackPressed();
		}
	}
	
	/**
	 * Sets the result.
	 */
	private void setResult() {
		// The result carries the current photo count when the list exists, and always uses result
		// code 5000.
		intent = new Intent();
		if(mAlbumPhotos != null){
			intent.putExtra("photos", mAlbumPhotos.size());
		}
		setResult(5000, intent);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// isActionHapenning guards against double taps opening two gallery screens; it is set here
		// and cleared outside this class.
		if(!isActionHapenning){
			isActionHapenning = true;
			if (!isLongClicked) {
				intent = new Intent(AlbumView.this,
						FullScreenGalleryView.class);
				intent.putExtra("from_album", "from_album");
				intent.putExtra("position", position);
				intent.putExtra("is_fav", mAlbumPhotos.get(position)
						.isFavorited());
				intent.putExtra("item_identifier", mAlbumPhotos.get(position)
						.getIdentifier());
				intent.putExtra("profile_name", mProfileName);
				intent.putExtra("timephotoid", mAlbumPhotos.get(position).getPictureId());
				intent.putExtra("timelinePhoto", mAlbumPhotos.get(position).getAlbumPhotosUrlBig());
				intent.putExtra("previousScreen", mPreviousScreen);
				intent.putExtra("albumId", albumId);
				intent.putExtra("albumName", mAlbumPhotos.get(position).getAlbumName());
				startActivity(intent);
				
			} else {
				// A long click is followed by an item click on the same touch, because
				// onItemLongClick returns false; this branch swallows that click and clears the
				// flag.
				isLongClicked = false;
			}
		}
	}

	/**
	 * Called when a error occurs.
	 */
	@Override
	public void onError(int requestCode, String errorString) {
		// A failed delete releases the back-button and delete guard; every failure also ends any
		// load-more in progress so paging can be retried.
		if(requestCode == 876){
			isDeleteHappening = false;
		}
		isRequestPending = false;
		isLoadingMore = false;
		mPhotosGrid.onLoadMoreComplete();
		super.onError(requestCode, errorString);
		showToast(errorString);
		((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.error_fetching_photos));
	}
	
	@Override
	public void showProgress(boolean processing) {
		super.showProgress(processing);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		setResult();
		super.onDestroy();		
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Delete mode is offered only for tagged albums (type 704) on the user's own profile; for
		// other albums the long click does nothing.
		if (mType == 704 && isMyProfile) {
			Utils.getUtils(this).vibrate(50);
			isLongClicked = true;
			enableDisableDelete(true);
		}
		return false;
	}

	/**
	 * Enable disable delete.
	 *
	 * @param b boolean for enable/disable
     */
	private void enableDisableDelete(boolean b) {
		if(mAlbumPhotos != null){
		for (MediaItem temp : mAlbumPhotos) {
				temp.setDeleteEnabled(b);
			}
		}
		mGridAdapter.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The close button's tag holds the adapter position of its photo, and the
		// isDeleteHappening flag allows only one delete request at a time.
		if (v.getId() == R.id.close && isNetworkConnected()) {
			if (isDeleteHappening) {
				showToast(getString(R.string.please_wait));
			} else {
				isDeleteHappening = true;
				isRequestPending  = true;
				deletePhoto(Integer.parseInt(v.getTag().toString()));
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// The first visible position is saved so onResume can restore the scroll after the grid
		// refreshes.
		if(mPhotosGrid != null){
			firstVisiblePosition = mPhotosGrid.getFirstVisiblePosition();
		}
		// The Flickr task is cancelled so its callback cannot arrive while the activity is paused.
		if (getFlickrUserSetPhotosTask != null
				&& !getFlickrUserSetPhotosTask.isCancelled()) {
			getFlickrUserSetPhotosTask.cancel(true);
		}
		stopRequests();
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
			if (mGridAdapter != null) {
				mGridAdapter.notifyDataSetChanged();
				mPhotosGrid.setSelection(firstVisiblePosition);
			}
			// Restarting loader 0 shows the cached rows for this album immediately, even before
			// any network result arrives.
			getSupportLoaderManager().restartLoader(0, null, this);
		super.onResume();
	}

	/**
	 * Delete photo.
	 *
	 * @param adapterPostion the adapter postion
     */
	private void deletePhoto(int adapterPostion) {
		// Encoded as picId-----albumId-----count, split again in placeRequest
		deleteAlbum(mAlbumPhotos.get(adapterPostion)
				.getPictureId()+"-----"+mAlbumPhotos.get(adapterPostion).getAlbumId()+"-----"+mAlbumPhotos.size(),this);
	}
	
	@Override
	public void onActionBarActionSelection(View v) {
		// Only the tagged album type sets a result when the action-bar back button is used.
		if(v.getId() == R.id.back_navigator){
			if(mType == 704){
			setResult();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			// The loader id is ignored: loader 0 (after inserts) and loader 1 (after a delete)
			// both run the same query, filtered on the launch albumId rather than mAlbumId.
			loader = new CursorLoader(this,
							       ContentProviderUris.URI_ALBUM,
							       null,
							       "album_id=?",
							       new String[]{albumId},
							        null);
	
		return loader;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		// Loader 1 is started only after a successful delete; its results may close the screen
		// when the album has become empty.
		if(arg0.getId() == 1){
			makeAlbumPhotos(data,true);
		}else{
			mPhotosGrid.onLoadMoreComplete();
			makeAlbumPhotos(data,false);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

		
	}
	
	/**
	 * The loader.
	 */
	private Loader<Cursor> loader;
	/**
	 * Rebuilds the list from the cursor rows, skipping any picture id already present; an empty or
	 * null cursor leaves the previous list as it was. A row whose album_pic_url is null gives an
	 * item with a null picture id; the first such item is kept and given the album name, and later
	 * ones count as duplicates. The identifier and timestamp columns are parsed from strings, so a
	 * non-numeric value would throw.
	 */
	private void makeAlbumPhotos(Cursor data , boolean isFromDelete) {
		if(data != null && data.moveToFirst()){
			mAlbumPhotos = new ArrayList<GalleryItem>();
			do {
			  galItem = new GalleryItem();
			  if(data.getString(data.getColumnIndex("album_pic_url")) != null){
				  galItem.setAlbumId(albumId);
				  galItem.setPictureId(data.getString(data.getColumnIndex("album_pic_id")));
				  galItem.setAlbumName(data.getString(data.getColumnIndex("album_name")));
				  galItem.setAlbumPhotosUrl(data.getString(data.getColumnIndex("album_pic_url")));
				  galItem.setAlbumPhotosUrlBig(data.getString(data.getColumnIndex("album_pic_url_big")));
				  galItem.setIdentifier(Integer.parseInt(data.getString(data.getColumnIndex("album_pic_identifier"))));
				  galItem.setmCreatedTime(Long.parseLong(data.getString(data.getColumnIndex("album_timestamp"))));
					if (data.getInt(data.getColumnIndex("favorited")) == 1) {
						  galItem.setFavorited(true);
					} else {
						  galItem.setFavorited(false);

					}
				  
			  }
			  if(!checkAlreadyAdded(galItem)){
				  if(galItem.getAlbumName() == null){
					  galItem.setAlbumName(mAlbumName);
				  }	
				mAlbumPhotos.add(galItem);
			  }
			} while (data.moveToNext());
		}
		if(mAlbumPhotos != null && !mAlbumPhotos.isEmpty()){
			  // The last item of the first non-empty load is remembered as the oldest one;
			  // firstset is cleared after the first call whether or not anything loaded.
			  if(oldestGalleryItem == null && firstset ){
				  oldestGalleryItem = mAlbumPhotos.get(mAlbumPhotos.size()-1);
			  }
			initGrid(mAlbumPhotos);
		}else{
			// When a delete reload finds no rows, the album is treated as gone and the screen
			// closes.
			if(isFromDelete){
				showToast("Network Issue.. Please Try Again");
				AlbumView.this.finish();
			}
		}
		 firstset = false;
			
			}
	
	/**
	 * The oldest gallery item.
	 */
	private GalleryItem oldestGalleryItem = null;

    /**
     * Check for re request.
     */
	private void checkForReRequest(){
	// Called after each insert batch while normalOrder is false, and always starts the next page.
	// If the remembered oldest photo is in the current list, normalOrder becomes true, which stops
	// later insert batches from calling this method again.
	if(oldestGalleryItem != null && mAlbumPhotos !=null){
		for(int i=0;i<mAlbumPhotos.size();i++){
			if(oldestGalleryItem.getPictureId().equals(mAlbumPhotos.get(i).getPictureId())){
				containsImage = true;
			}
		}
		if(containsImage){
			onLoadMore();
			normalOrder = true;
		}else {
			onLoadMore();
		}
	}
	}
	
	/**
	 * Check already added.
	 *
	 * @param item the item
	 * @return true, if successful
     */
	private boolean checkAlreadyAdded(GalleryItem item) {
		boolean isAdded = false;
		for(GalleryItem temp : mAlbumPhotos){
			// The comparison is null-safe: two null picture ids count as the same photo.
			if(temp.getPictureId() == null ? item.getPictureId() == null : temp.getPictureId().equals(item.getPictureId())){
				isAdded =  true;
				break;
			}
		}
		return isAdded;
	}
	
	/**
	 * Place request.
	 *
	 * @param requestType the request type
	 * @param context the context
	 * @param listner the listner
	 * @param params the params
     */
	@Override
	public void placeRequest(int requestType,Context context,DownloadListener listner,Object params) {		
			// The base class handles the request first; the codes below then choose the source,
			// and each of them records the album id in mAlbumId for later inserts and deletes.
			super.placeRequest(requestType, context, listner, params);
		if (requestType == 832) {
			mAlbumId = params.toString();
			getFacebookAlbumsPhotos(context, params);
		} else if (requestType == 835) {
			mAlbumId = params.toString();
			requestFlickrAlbumPhotos("" + params);
		} else if (requestType == 875) {
			mAlbumId = params.toString();
			downloadTaggedAlbumPhotos(params);
		}else if(requestType == 876){
			// The delete string is split back into picture id, album id and photo count; for
			// example "p7-----a3-----5" gives size 5.
			deleteParams = params.toString().split("-----");
		 	mDeletePicId = deleteParams[0];
			mAlbumId = deleteParams[1];
			size = Integer.parseInt(deleteParams[2]);
			deleteTaggedAlbumPhoto(mDeletePicId,mAlbumId);
		}
	}

	/**
	 * Gets the facebook albums photos.
	 *
	 * @param context the context
	 * @param params the params
     */
	private void getFacebookAlbumsPhotos(Context context, Object params) {
		// With a null first argument the helper builds the album query; paging state stays in
		// FacebookHelper.albumPhotosNextPageURL, which onLoadMore checks.
		String albumPhotosQuery = FacebookHelper.getInstance(context).getAlbumPhotos(null, params.toString());
		placeServerRequest(albumPhotosQuery, null, 1, "JSON", context, false, 832);
	}

	/**
	 * Delete tagged album photo.
	 *
	 * @param picID the pic id
	 * @param albumId the album id
     */
	private void deleteTaggedAlbumPhoto(String picID, String albumId) {
		Map<String, Object> postBody = new WeakHashMap<String, Object>();
		// The request body puts the album id into a JSON object under "album"; the picture id goes
		// into the request path.
		postBody.put("album", writeDeletePhoto(mAlbumId));

		placeServerRequest("https://api.photoapp.example/api/photos/" + picID, postBody, 4, "JSON", this, true, 876);
	}

	/**
	 * Write delete photo.
	 *
	 * @param id the id
     * @return the string
     */
	private String writeDeletePhoto(String id) {
		JSONObject groupObject = new JSONObject();
		try {
			// JSONObject.put only throws for a null key or a non-finite number, so with a fixed
			// key this catch is not expected to run.
			groupObject.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupObject.toString();
	}
	
	/**
	 * Download tagged album photos.
	 *
	 * @param params the params
     */
	private void downloadTaggedAlbumPhotos(Object params) {
		// Fetches the tagged album's photo list from the app server; the response is handled under
		// code 875 by parseAlbumsData.
		placeServerRequest("https://api.photoapp.example/api/albums/" + params.toString()
				+ "//photos", null, 0, "JSON", this, true, 875);

	}

	/** The request code. */
	private int requestCode ;
	

	/** The oauth. */
	private OAuth oauth;
	
	/** The get flickr user set photos task. */
	private GetFlickrUserSetPhotosTask getFlickrUserSetPhotosTask;
	
	/**
	 * Request flickr album photos.
	 *
	 * @param setId the set id
     */
	public void requestFlickrAlbumPhotos(String setId) {
		oauth = FlickrController.getInstance(getApplicationContext())
				.getOAuth(getApplicationContext());
		// Without an authorised Flickr user only the OAuth task is started and no photos are
		// requested, so paging waits until a later request.
		if (oauth == null || oauth.getUser() == null) {
			final OAuthTask oauthTask = new OAuthTask(getApplicationContext());
			oauthTask.execute();
		} else {
			if (getFlickrUserSetPhotosTask != null) {
				getFlickrUserSetPhotosTask = null;
			}
			// The page counter is advanced before each request, so the first request asks for page
			// 1 and each onLoadMore asks for the next.
			flickrPage = flickrPage+1;
			getFlickrUserSetPhotosTask = new GetFlickrUserSetPhotosTask(this,
					oauth);
			getFlickrUserSetPhotosTask.execute(setId, ""+flickrPage);
		}
	}

	/* (non-Javadoc)
	 * @see com.velvino.khachack.sbdownloadmanager.DownloadListener#onSuccess(int, java.lang.Object, com.velvino.khachack.sbdownloadmanager.DownloadListener)
	 */
	@Override
	synchronized public void onSuccess(int requestCode, Object result, final DownloadListener d) {
		// Records which source last succeeded, since onLoadMore uses this field to decide how to
		// page.
		isRequestPending = false;
		this.requestCode = requestCode;
		if(requestCode == 875){
			this.requestCode = 875;
			parseAlbumsData(result);
		}else if(requestCode == 876){
			// After a delete, the photo is dropped from the list and its row is deleted. If it was
			// the album's last photo (size 1), both provider tables are cleared for the album, and
			// loader 1 then reloads to show the change.
			isDeleteHappening = false;
			deleteFromCollection();
			deleteAlbumForId(mAlbumId,mDeletePicId,false,size);
			if(size == 1){
				deleteAlbumForId(mAlbumId, null, true, 0);
			}
			getSupportLoaderManager().restartLoader(1, null, AlbumView.this);
		}
		else if (requestCode == 835) {
			super.onSuccess(requestCode, result, d);
			// An empty Flickr page marks the set as complete, so onLoadMore stops asking for more.
			if(((ArrayList<GalleryItem>) result).size() == 0){
				isFlickrDone = true;
			}
			isLoadingMore = false;
			mAlbumPhotos = (ArrayList<GalleryItem>) result;
			new InsertAlbumPhotos().execute(mAlbumPhotos);
		} else if (requestCode == 832) {
			int callerId = requestCode;
			if (parser == null) {
				parser = new JsonParser();
			}
			// The parser turns the JSON page into gallery items; a null result is reported as a
			// load error and no insert happens.
			Object tempCollection = parser.parseGalleryItems(
					(JSONObject) result, callerId);
			isLoadingMore = false;
			if (tempCollection != null) {
				mAlbumPhotos = new ArrayList<GalleryItem>((ArrayList<GalleryItem>) (tempCollection));
				new InsertAlbumPhotos().execute(mAlbumPhotos);
			} else {
				updateControllerOnError(callerId,
						"Unable to load facebook album...Please try again later");
				((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.error_fetching_photos));
			}
		} 
	}

	/**
	 * Delete from collection.
     */
	private void deleteFromCollection() {
		// Removing inside the for-each loop is followed at once by break, so the iterator is not
		// used again after the list has changed.
		int i = 0;
		for(GalleryItem temp : mAlbumPhotos ){
			if(temp.getPictureId().equals(mDeletePicId)){
				mAlbumPhotos.remove(i);
				break;
			}
			i++;
		}
		
	}

	/**
	 * Parses the albums data.
	 *
	 * @param response the response
     */
	private void parseAlbumsData(Object response) {
		// Expects {"photos":[{"photo":{"thumb_url","id","image_url"}}]}; both photo URLs are set
		// to image_url, and identifier 203 marks every item from this source.
		mAlbumPhotos =  new ArrayList<GalleryItem>();
		JSONObject dataObj;
		try {
			if (response != null) {
				dataObj = new JSONObject(response.toString());
				if (dataObj.has("photos")) {
					JSONArray taggedArray = dataObj.getJSONArray("photos");
					if (taggedArray.length() != 0) {
						for (int i = 0; i < taggedArray.length(); i++) {
							JSONObject albumObj = taggedArray.getJSONObject(i)
									.getJSONObject("photo");
							GalleryItem galItem = new GalleryItem();
							galItem.setThumbImageUrl(albumObj.getString("thumb_url"));
							galItem.setPictureId(albumObj.getString("id"));
							galItem.setAlbumPhotosUrl(albumObj.getString("image_url"));
							galItem.setAlbumPhotosUrlBig(albumObj.getString("image_url"));
							galItem.setAlbumName(mAlbumName);
							galItem.setIdentifier(203);
							galItem.setAlbumId(mAlbumId);
							mAlbumPhotos.add(galItem);
						}
					}
				}
			}
			// The list is inserted even when empty or when the response is null, so the loader
			// restart in onPostExecute still runs; any parse exception reports an error instead.
			new InsertAlbumPhotos().execute(mAlbumPhotos);
		} catch (Exception e) {
			updateControllerOnError(875,
					"Unable to load tagged photos...Please try again later");
			((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.error_fetching_photos));
		}
	}

	/**
	 * Delete album for id.
	 *
	 * @param albumID the id
	 * @param picId the pic id
	 * @param isDeleteAll the is used for deleteAll
     * @param size the is used as size
     */
	public void deleteAlbumForId(String albumID, String picId, boolean isDeleteAll,int size) {
		// In delete-all mode the album's tagged summary row and all its photo rows are removed.
		// Otherwise only the one photo row is removed, and tagged_count becomes size minus one,
		// but only when exactly one row was deleted: size 5 gives 4.
		if(isDeleteAll){
			getContentResolver().delete(ContentProviderUris.URI_TAGGED,
					"image_id=?", new String[]{albumID});
			getContentResolver().delete(ContentProviderUris.URI_ALBUM,
					"album_id=?", new String[]{albumID});
		}else{
			int s = getContentResolver().delete(ContentProviderUris.URI_ALBUM, "album_id=? AND album_pic_id = ?", new String[]{albumID,picId});
			if(s == 1){
				values = new ContentValues();
				values.put("tagged_count", size -1);
				getContentResolver().update(ContentProviderUris.URI_TAGGED, values,
						"image_id=?", new String[]{albumID});
			}
		}
	}
	
	/**
	 * Sets the my profile.
	 *
	 * @param value the new my profile
     */
	public void setMyProfile(boolean value){
		isMyProfile = value;
	}

	/**
	 * normalOrder stops the re-request check after inserts, and firstset allows oldestGalleryItem
	 * to be set only on the first cursor load.
	 */
	boolean normalOrder = false , firstset = true;
	/** The is loading more. */
	boolean isLoadingMore = false;
	/**
	 * The last Flickr page requested; it starts at 0 and requestFlickrAlbumPhotos increases it
	 * before each request.
	 */
	private int flickrPage = 0;
	private boolean isFlickrDone = false;
	@Override
	public void onLoadMore() {
		// Before any success requestCode is 0, so nothing pages; the tagged source (875) has no
		// paging, and isLoadingMore prevents overlapping page requests.
		if(requestCode == 832){
			if(!FacebookHelper.getInstance(this).albumPhotosNextPageURL.equals("COMPLETE") && !isLoadingMore){
				isLoadingMore = true;
				downloadFbAlbumPhotos(this);
			}else{
				Log.d("MSG", "NO PHOTOS");
			}
		}else if(requestCode == 835){
			if(!isFlickrDone && !isLoadingMore){
				isLoadingMore = true;
				downloadFlickrSetPhotos(this);
				
			}else{
				Log.d("MSG", "NO PHOTOS");
			}
	}
	}

	/**
	 * Becomes true once the oldest remembered photo is found in a loaded list, and is never reset
	 * afterwards.
	 */
	boolean containsImage = false;
	/**
	 * Writes a page of gallery items into the album table off the main thread, then triggers the
	 * loader so the grid is rebuilt from the database.
	 */
	class InsertAlbumPhotos extends
			AsyncTask<ArrayList<GalleryItem>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<GalleryItem>... params) {
			
			// Each photo is upserted: the row matching album id and picture id is updated, and a
			// new row is inserted only when that update changed nothing, so the same page loaded
			// twice does not create duplicate rows.
			if(params[0] !=null && !params[0].isEmpty()){
				int i = 0;
				do {
					ContentValues values = new ContentValues();
					values.put("timeline_user_id", mUserId);
					values.put("album_id", mAlbumId);
					values.put("album_name", params[0].get(i).getAlbumName());
					values.put("album_pic_id", params[0].get(i).getPictureId());
					values.put("album_pic_identifier", params[0].get(i).getIdentifier());
					values.put("album_pic_url", params[0].get(i).getAlbumPhotosUrl());
					values.put("album_pic_url_big", params[0].get(i).getAlbumPhotosUrlBig());
					values.put("album_timestamp", params[0].get(i).getmCreatedTime()+"");
					if (params[0].get(i).isFavorited()) {
						values.put("favorited",1);
					} else {
						values.put("favorited",0);
					}
				// Insert only when no existing row was updated
				if(getContentResolver().update(ContentProviderUris.URI_ALBUM, values, "album_id=? AND album_pic_id = ?", new String[]{mAlbumId,params[0].get(i).getPictureId()}) == 0){
					Log.e("INSERTING", params[0].get(i).getAlbumPhotosUrl());
					getContentResolver().insert(
							ContentProviderUris.URI_ALBUM,
									values);
					}
					i++;
				} while (i < params[0].size());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the shared values field once the background loop has finished.
			values = null;
			// The next-page check runs only until normalOrder is set; the loader restart then
			// shows everything stored for the album.
			if(!normalOrder){
				checkForReRequest();
			}
			getSupportLoaderManager().restartLoader(0, null, AlbumView.this);
		}
	}
	
	/**
	 * Orders items newest first by creation time: times 200 and 100 give -1, so the 200 item comes
	 * first. If either time is not positive, or either item is null, the pair counts as equal.
	 */
	class AlbumsComparator implements Comparator<GalleryItem> {

		public int compare(GalleryItem obj1, GalleryItem obj2) {
			int result = 0;
			try {
				if (obj1 != null && obj2 != null) {
					if (obj2.getmCreatedTime() > 0
							&& obj1.getmCreatedTime() > 0) {
						if (obj1.getmCreatedTime() > obj2.getmCreatedTime()) {
							result = -1;
						} else if (obj1.getmCreatedTime() == obj2
								.getmCreatedTime()) {
							result = 0;
						} else {
							result = 1;
						}
					}
				}
			} catch (Exception exc) {
				Log.d("Exception", exc.toString());
			}
			return result;
		}
	}


}
