/*
 * Runs the user's own profile screen: avatar, name, location, a friend count, and a photo grid
 * with one tab per source. The tab codes are 701 Facebook, 702 Twitter, 703 Flickr and 704 the
 * app's own albums. A tab click restarts a CursorLoader on the local content provider, so cached
 * rows show first, and then sends network requests through placeRequest. Each network reply
 * reaches onSuccess, an AsyncTask inner class writes it into the provider, and its onPostExecute
 * calls updateRequest. updateRequest restarts the loader, and onLoadFinished rebuilds the
 * MediaItem list and the grid. Friend counts follow the same loop with loader ids 300 to 302.
 * mType picks the active tab and is also the only tab loader id that onLoadFinished accepts.
 */
package com.velvino.khachack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.velvino.khachack.adapters.PhotosGridAdapter;
import com.velvino.khachack.android.widget.LoadMoreGridView;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.flickr.task.GetFlickrUserPhotoStreamTask;
import com.velvino.khachack.flickr.task.GetFlickrUserSetsTask;
import com.velvino.khachack.flickr.task.OAuthTask;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.viewutils.SBImage;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every click, grid, load-more, loader and download callback is handled by this one activity.
 * Request codes and loader ids share one integer space: 300 to 302 are friends and 701 to 704 are
 * tabs.
 */
public class MyProfile extends ActivityRequestCustomTitle implements AdapterView.OnItemClickListener, DownloadListener,
		LoadMoreGridView.OnLoadMoreListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private LinearLayout mFbLayout;
	private LinearLayout mTwLayout;
	private LinearLayout mFlLayout;
	private LinearLayout mTaggedLayout;
	private LinearLayout mFriendsLayout;
	private SBImage mProfileImage;
	private TextView mProfileName;
	private TextView mLocation;
	private TextView mNotConfiguredText;
	private Button mFriendsCount;
	private Button mFriends;
	private Button configureNowButton;
	private LoadMoreGridView mPhotosGrid;
	private JsonParser parser;
	private PhotosGridAdapter mGridAdapter;
	private SavedPreferences mPreferences;
	private Intent intent;
	private RelativeLayout mNotConfiguredlayout;
	/**
	 * Read from the "identifier" extra in onCreate, defaulting to 0. setData uses it only once, to
	 * choose the starting tab.
	 */
	private int mIdentifier;
	/**
	 * Holds the active tab code (701 to 704) and doubles as the loader id for that tab.
	 * onLoadFinished drops tab cursors whose loader id differs, so a loader still finishing for a
	 * tab the user has left cannot overwrite the grid.
	 */
	private int mType;
	private String imageUrl;
	private String mFbId;
	private String mUserName;
	private BitmapAjaxCallback bitmapCallback;
	private AQuery aQuery;
	/**
	 * These four flags are reset to false in onCreate and set to true in updateRequest once a
	 * tab's network data has been stored. sendRequestforPhotos skips a network fetch for a tab
	 * whose flag is already true.
	 */
	private boolean isFlickrloaded;
	private boolean isTwtloaded;
	private boolean isFbloaded;
	private boolean isTaggedloaded;
	private ImageView mSnIcon;
	/**
	 * Written by InsertFbTagged after each batch of Facebook tagged items is stored. When it is
	 * true, the next successful 831 reply places another 831 request, and getFacebookTaggedPhotos
	 * also passes the value to FacebookHelper.
	 */
	private boolean loadNewTaggedPhotos;
	private OAuth oauth;
	/**
	 * onSuccess repeats request 810 while this is true. InsertTwitterPhotos sets it to false when
	 * the Twitter table held no rows before its batch.
	 */
	private boolean loadNewTwitterPhotos;
	/**
	 * Holds the latest network list before it is written to the database. Each insert task's
	 * onPostExecute calls clearProfilePhotos to release it.
	 */
	private ArrayList<MediaItem> mMyProfilePhotos;
	/**
	 * Album id of the delete in flight. It is set in placeRequest for code 874 and read in
	 * onSuccess to remove the matching local rows.
	 */
	private String albumIdId;
	private GetFlickrUserPhotoStreamTask flickrPhotosTask;
	private AsyncTask<OAuth, Void, ArrayList<MediaItem>> flickrSetsTask;
	/**
	 * Delete mode for the 704 tab, entered by a long press. While it is true, item clicks are
	 * ignored, setAdapterOnSuccess refreshes the existing adapter instead of replacing it, and
	 * updateRequest does not restart loaders.
	 */
	private boolean itemLongClick = false;
	private ContentValues values;
	private MediaItem mediaItem;
	private Loader<Cursor> loader;
	/**
	 * The MediaItems built from the active tab's latest cursor. It is rebuilt on every tab loader
	 * finish, and deleteAlbum(int) indexes into it by grid position.
	 */
	private ArrayList<MediaItem> photos;
	/**
	 * True from a delete request until its success or error arrives. During that time the back key
	 * only shows a wait message.
	 */
	private boolean isDeleteHappening;
	/**
	 * Counts how many enabled networks still owe a friends-loader result. Each friends loader
	 * finish decrements it, and the summed friendCount is shown only when it reaches 0.
	 */
	private int downloadFriends;
	private int friendCount;
	/**
	 * Saved in onPause and restored with setSelection whenever setAdapterOnSuccess installs a
	 * fresh adapter, so returning to the screen keeps the scroll position.
	 */
	private int firstVisiblePosition = 0;
	/**
	 * Set to 2 when a Facebook or Flickr fetch starts, matching the two requests of a first fetch
	 * (830 and 831, or 811 and 854). Each stored reply, or each error, decrements the count; at 0
	 * in updateRequest the tab is marked loaded. While a count is above 0, setAdapterOnSuccess
	 * shows "fetching" rather than "no photos" for an empty tab.
	 */
	private int fbRequestCount, flRequestCount;

	/**
	 * Drops views, adapters, lists, tasks and the parser so none of them keeps this activity alive
	 * after onDestroy, which calls this before super.onDestroy. It ends with clearParser and the
	 * inherited clear().
	 */
	@Override
	public void intruptOnDestroy() {
		// The grid's item listeners point back at this activity, so they are detached before the
		// reference is dropped.
		if (mPhotosGrid != null) {
			mPhotosGrid.clear();
			mPhotosGrid.setOnItemLongClickListener(null);
			mPhotosGrid.setOnItemClickListener(null);
			mPhotosGrid = null;
		}
		mPreferences = null;
		if (mProfileImage != null)
			mProfileImage.clear();
		mProfileImage = null;
		if (mGridAdapter != null) {
			mGridAdapter.clear();
			mGridAdapter = null;
		}
		if (photos != null) {
			photos.clear();
			photos = null;
		}
		if (flickrPhotosTask != null)
			flickrPhotosTask.clear();
		// flickrSetsTask is declared as a plain AsyncTask, so it is cast back to
		// GetFlickrUserSetsTask to reach clear().
		if (flickrSetsTask != null)
			((GetFlickrUserSetsTask) flickrSetsTask).clear();
		flickrPhotosTask = null;
		flickrPhotosTask = null;
		bitmapCallback = null;
		mNotConfiguredlayout = null;
		mFbLayout = null;
		mTwLayout = null;
		mFlLayout = null;
		mTaggedLayout = null;
		mFriendsLayout = null;
		mProfileImage = null;
		mProfileName = null;
		mLocation = null;
		mNotConfiguredText = null;
		mFriendsCount = null;
		mFriends = null;
		configureNowButton = null;
		mPhotosGrid = null;
		mPreferences = null;
		mSnIcon = null;
		imageUrl = null;
		mFbId = null;
		mUserName = null;
		loader = null;
		mediaItem = null;
		oauth = null;
		albumIdId = null;
		mMyProfilePhotos = null;
		values = null;
		aQuery = null;
		intent = null;
		clearParser();
		clear();
	}

	/**
	 * Clears the shared JsonParser used for friend and Facebook replies. onSuccess recreates it
	 * lazily when it is null, so calling this early only costs a new parser.
	 */
	public void clearParser() {
		if (parser != null) {
			parser.clear();
			parser = null;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The order here matters. mPreferences must exist before setData reads login state, setData
	 * must set mType before initData picks the avatar and name for that network, and initData must
	 * find the views before setClickListener attaches to them. No photos are fetched here;
	 * onResume replays the tab click for mType, and that click does the first fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile);
		super.setCustomTitleBar("My Profile");
		aQuery = new AQuery(this);
		mActionBar.setValuesForTitleBar("My Profile", this);
		mPreferences = SavedPreferences.getInstance(getApplicationContext());

		intent = getIntent();
		// A missing extra yields 0, which falls into setData's default branch and prefers
		// Facebook.
		mIdentifier = intent.getIntExtra("identifier", 0);
		mSnIcon = (ImageView) findViewById(R.id.sn_icon);
		isAdvsEnabled = true;
		setData();
		initData();
		// Resets the Twitter profile paging that onLoadMore checks through getProfilePage, so each
		// new screen starts from the first page.
		TwitterWorker.getInstance(this).resetProfileTimeline();
		setClickListener();
		// With all flags false, the first tab click after creation always reaches the network when
		// online.
		isFbloaded = false;
		isTwtloaded = false;
		isFlickrloaded = false;
		isTaggedloaded = false;
	}

	/**
	 * Counts friends across each network that is both logged in and set to "ENABLE". If that
	 * network's friends were stored before, its friends loader is restarted directly to count
	 * rows. Otherwise, when online, the friends are requested first, and after onSuccess stores
	 * them InsertFriendsInDB restarts the same loader. Offline networks are taken back out of the
	 * counter. Example: Facebook stored and Twitter offline gives a counter of 2, then 1; when
	 * loader 300 finishes with 40 rows the counter reaches 0 and "40" is shown.
	 */
	private void downloadFriends() {
		friendCount = 0;
		downloadFriends = 0;
		if (SavedPreferences.getInstance(getApplicationContext()).isFbLogged() &&
				SavedPreferences.getInstance(getApplicationContext()).getFbPreference().equals("ENABLE")) {
			downloadFriends++;
			if (!SavedPreferences.getInstance(getApplicationContext()).getFriendsStatus("FACEBOOK_FRIENDS")) {
				if (isNetworkConnected()) {
					downloadFbFriends(this);
				} else {
					downloadFriends--;
				}
			} else {
				getSupportLoaderManager().restartLoader(300, null, this);
			}
		}
		if (SavedPreferences.getInstance(getApplicationContext()).isTwitterLogged() &&
				SavedPreferences.getInstance(getApplicationContext()).getTwtPreference().equals("ENABLE")) {
			downloadFriends++;
			if (!SavedPreferences.getInstance(getApplicationContext()).getFriendsStatus("TWITTER_FRIENDS")) {
				if (isNetworkConnected()) {
					downloadTwitterFriends(this);
				} else {
					downloadFriends--;
				}
			} else {
				getSupportLoaderManager().restartLoader(301, null, this);
			}
		}
		if (SavedPreferences.getInstance(getApplicationContext()).isFlickrLogged() &&
				SavedPreferences.getInstance(getApplicationContext()).getFlickrPreference().equals("ENABLE")) {
			downloadFriends++;
			if (!SavedPreferences.getInstance(getApplicationContext()).getFriendsStatus("FLICKR_FRIENDS")) {
				if (isNetworkConnected()) {
					downloadFlickrFriends(this);
				} else {
					downloadFriends--;
				}
			} else {
				getSupportLoaderManager().restartLoader(302, null, this);
			}
		}
		// Reached with 0 when no network is enabled or every pending one was offline. friendCount
		// is still 0 then, so "0" is shown, since no loader will arrive to update the text.
		if (downloadFriends == 0) {
			mFriendsCount.setText(friendCount + "");
		}
	}

	/**
	 * Maps the requested identifier to a starting tab: 200 prefers Facebook, 201 prefers Twitter,
	 * 202 prefers Flickr, and anything else acts like 200. When the preferred network is not
	 * logged in, the next one is tried. Example: identifier 201 with only Facebook logged in gives
	 * mType 701 and stores the Facebook user id. mFbId is filled only on branches that choose 701.
	 */
	private void setData() {
		switch (mIdentifier) {
		case 200:
			if (mPreferences.isFbLogged()) {
				mFbId = mPreferences.getFbUserId();
				mType = 701;
			} else if (mPreferences.isTwitterLogged()) {
				mType = 702;
			} else {
				mType = 703;
			}
			break;
		case 201:
			if (mPreferences.isTwitterLogged()) {
				mType = 702;
			} else if (mPreferences.isFbLogged()) {
				mFbId = mPreferences.getFbUserId();
				mType = 701;
			} else {
				mType = 703;
			}
			break;
		case 202:
			if (mPreferences.isFlickrLogged()) {
				mType = 703;
			} else if (mPreferences.isFbLogged()) {
				mFbId = mPreferences.getFbUserId();
				mType = 701;
			} else {
				mType = 702;
			}
			break;
		default:
			if (mPreferences.isFbLogged()) {
				mFbId = mPreferences.getFbUserId();
				mType = 701;
			} else if (mPreferences.isTwitterLogged()) {
				mType = 702;
			} else {
				mType = 703;
			}
			break;
		}
	}

	/**
	 * Finds the views, then picks the avatar and display name. A stored app-level value wins
	 * unless it is null or the literal text "null"; otherwise the active network's data is used,
	 * and that network's tab is highlighted.
	 */
	private void initData() {
		mFbLayout = (LinearLayout) findViewById(R.id.fb_layout);
		mTwLayout = (LinearLayout) findViewById(R.id.tw_layout);
		mFlLayout = (LinearLayout) findViewById(R.id.fl_layout);
		mTaggedLayout = (LinearLayout) findViewById(R.id.tagged_layout);
		mFriendsLayout = (LinearLayout) findViewById(R.id.friends_count_layout);
		mProfileImage = (SBImage) findViewById(R.id.my_profile_photo);
		if (mPreferences.getUserAvatar() != null && !mPreferences.getUserAvatar().equals("null")) {
			imageUrl = mPreferences.getUserAvatar();
		} else if (mType == 701) {
			mFbLayout.setBackgroundResource(R.drawable.profile_button_pressed);
			imageUrl = "https://graph.facebook.com/" + mFbId + "/picture?type=large";
		} else if (mType == 702) {
			mTwLayout.setBackgroundResource(R.drawable.profile_button_pressed);
			imageUrl = "https://api.twitter.com/1/users/profile_image?screen_name=" + mPreferences.getTwitterUsername()
					+ "&size=normal";
		} else if (mType == 703) {
			mFlLayout.setBackgroundResource(R.drawable.profile_button_pressed);
			// A Flickr icon server number of 0 or less means no custom buddy icon, so the generic
			// Flickr icon URL is used instead of the farm and server URL.
			if ((mPreferences.getFlickrIconServer() > 0)) {
				imageUrl = "http://farm" + mPreferences.getFlickrIconFarm() + ".staticflickr.com/" +
						mPreferences.getFlickrIconServer() + "/buddyicons/" + mPreferences.getFlickrUserId() +
						".jpg";
			} else {
				imageUrl = "http://www.flickr.com/images/buddyicon.gif";
			}
		}
		// Sets the bitmap only when one arrived, so a failed download leaves whatever the view
		// already shows.
		bitmapCallback = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				if (bm != null) {
					iv.setImageBitmap(bm);
				}
			}
		};
		// ratio(1) keeps the avatar square. The file cache and memory cache let repeat visits skip
		// the download.
		bitmapCallback.url(imageUrl).animation(AQuery.FADE_IN).ratio(1);
		bitmapCallback.fileCache(true);
		bitmapCallback.memCache(true);
		aQuery.id(mProfileImage).image(bitmapCallback);
		mProfileName = (TextView) findViewById(R.id.profile_name);
		mLocation = (TextView) findViewById(R.id.location);
		mLocation.setText(mPreferences.getFbLocation());

		// Same fallback as the avatar: a blank, null or "null" stored name falls back to the
		// active network's user name.
		if (mPreferences.getUserName() != null && mPreferences.getUserName().trim().length() > 0 &&
				!mPreferences.getUserName().equals("null")) {
			mUserName = mPreferences.getUserName();
		} else if (mType == 701) {
			mUserName = mPreferences.getFBUserName();
		} else if (mType == 702) {
			mUserName = mPreferences.getTwitterUsername();
		} else if (mType == 703) {
			mUserName = mPreferences.getFlickrUserName();
		}
		// The "@" prefix depends on the stored primary identifier, not on mType. It is added even
		// when the name came from the app-level value.
		if (mPreferences.getPrimaryIdentifier() == 201) {
			mUserName = "@" + mUserName;
		}
		mProfileName.setText(mUserName);
		mFriends = (Button) findViewById(R.id.friends);
		mFriendsCount = (Button) findViewById(R.id.friends_count);
		mPhotosGrid = (LoadMoreGridView) findViewById(R.id.photos_grid);
		mNotConfiguredlayout = (RelativeLayout) findViewById(R.id.profile_not_configured);
		mNotConfiguredText = (TextView) findViewById(R.id.configure_text);
		// This placeholder text is compared later by sendRequestforPhotos and onError, which
		// replace it with a failure message only while it is still showing.
		mNotConfiguredText.setText("Fetching Photos... Please Wait");
		configureNowButton = (Button) findViewById(R.id.configure_now);
		mSnIcon = (ImageView) findViewById(R.id.sn_icon);
	}

	/**
	 * Every tab, friends control and the configure button route to onClick. The grid's load-more,
	 * click and long-press callbacks come back to this activity as well.
	 */
	private void setClickListener() {
		mFbLayout.setOnClickListener(this);
		mTwLayout.setOnClickListener(this);
		mFlLayout.setOnClickListener(this);
		mTaggedLayout.setOnClickListener(this);
		mFriendsLayout.setOnClickListener(this);
		mFriends.setOnClickListener(this);
		mFriendsCount.setOnClickListener(this);
		mPhotosGrid.setOnLoadMoreListener(this);
		mPhotosGrid.setOnItemClickListener(this);
		mPhotosGrid.setOnItemLongClickListener(this);
		configureNowButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	/**
	 * Returns true for every item, so no other handler sees menu selections. Only the shared item
	 * opens settings.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.common_item) {
			intent = new Intent(this, SettingScreen.class);
			startActivity(intent);
		}
		return true;
	}

	/**
	 * The menu resource's shared item is relabelled as Settings each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.settings));
		item.setIcon(R.drawable.menu_settings);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * super.onClick runs first so the base class still handles its own views. The switch below
	 * then handles only this screen's ids.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.poster:
			intent = new Intent(this, ChoosePosterActivity.class);
			startActivity(intent);
			break;
		case R.id.close:
			// The close view's tag carries the grid position as text. It is parsed back into an
			// index into photos.
			deleteAlbum(Integer.parseInt(v.getTag().toString()));
			break;
		case R.id.camera:
			intent = new Intent(this, PhotoOptionsActivity.class);
			startActivity(intent);
			break;
		case R.id.friends:
			intent = new Intent(this, FriendsList.class);
			startActivity(intent);
			break;
		case R.id.friends_count:
			// These pressed backgrounds stay until onResume sets both buttons back to normal.
			mFriendsCount.setBackgroundResource(R.drawable.friend_bottom_pressed);
			mFriends.setBackgroundResource(R.drawable.friend_top_pressed);
			intent = new Intent(this, FriendsList.class);
			startActivity(intent);
			break;
		case R.id.fb_layout:
			doFbClick();
			break;
		case R.id.tw_layout:
			doTwtClick();
			break;
		case R.id.fl_layout:
			doFlClick();
			break;
		case R.id.tagged_layout:
			doTaggedClick();
			break;
		case R.id.configure_now:
			redirectToMyAccounts();
			break;
		}
	}

	/**
	 * Looks up the album id of the item at this position in the current photos list. It then
	 * blocks back navigation until the 874 reply or error arrives.
	 */
	private void deleteAlbum(int index) {
		isDeleteHappening = true;
		deleteAlbum(photos.get(index).getAlbumId(), this);
	}

	/**
	 * Request deleting an album
	 * 
	 * @param albumId
	 * @param listner
	 */
	public void deleteAlbum(String albumId, DownloadListener listner) {
		// Goes through placeRequest with code 874, which stores the id in albumIdId and sends the
		// server delete.
		placeRequest(874, this, listner, albumId);
	}

	/**
	 * For Facebook, the loadMore flag is stored in the shared FacebookHelper first, because the
	 * condition below and downloadPhotos both read it back from there. A fetch happens when a
	 * load-more is in progress or when the active tab has not been loaded yet; Twitter also
	 * fetches on every loadMore. Offline, only the "fetching" placeholder is swapped for the
	 * failure text.
	 */
	private void sendRequestforPhotos(boolean loadMore) {
		if (mType == 701) {
			FacebookHelper.getInstance(this).setLOadingMore(loadMore);
		}
		if (isNetworkConnected()) {
			if ((FacebookHelper.getInstance(this).isLOadingMore()) ||
					(mType == 701 && !isFbloaded) ||
					(mType == 702 && (!isTwtloaded || loadMore)) ||
					(mType == 703 && !isFlickrloaded) ||
					(mType == 704 && !isTaggedloaded)) {
				downloadPhotos(this, this, mType, FacebookHelper.getInstance(this).isLOadingMore());
				// Set after the requests are placed. Example: a first Facebook fetch places 830
				// and 831, so the count is 2; each stored reply decrements it, and after both,
				// updateRequest sets isFbloaded.
				if (mType == 703) {
					flRequestCount = 2;
				} else if (mType == 701) {
					fbRequestCount = 2;
				}
			}
		} else {
			// Leaves other messages alone, such as "disabled" or "no photos", so only a
			// still-pending "fetching" text turns into the failure text.
			if ((mNotConfiguredText.getVisibility() == View.VISIBLE) &&
					(mNotConfiguredText.getText().toString().equals(getString(R.string.fetching_photos)))) {
				mNotConfiguredText.setText(getResources().getString(R.string.unable_to_fetch_photos));
			}
		}
	}

	/**
	 * Sends the tab code to the matching network request. Codes outside 701 to 704 do nothing, and
	 * loadMore is used only for Facebook.
	 */
	public void downloadPhotos(Context context, DownloadListener listener, int type, boolean loadMore) {
		switch (type) {
		case 704:
			downloadTaggedFromNet(listener);
			break;
		case 701:
			downloadFbFromNet(loadMore, listener);
			break;
		case 702:
			downloadTwitterFromNet(listener);
			break;
		case 703:
			downloadFlickrFromNet(listener);
			break;
		}
	}

	private void downloadFbFromNet(boolean loadMore, DownloadListener listner) {
		mFbId = SavedPreferences.getInstance(this).getFbUserId();
		// A load-more call skips the album request 830 and fetches only the next page of tagged
		// items (831). The user id is re-read from preferences each time.
		if (!loadMore) {
			placeRequest(830, this, listner, mFbId);
		}
		placeRequest(831, this, listner, mFbId);
	}

	private void downloadTwitterFromNet(DownloadListener listner) {
		placeRequest(810, this, listner, null);
	}

	private void downloadFlickrFromNet(DownloadListener listner) {
		oauth = FlickrController.getInstance(this).getOAuth(this);
		// Needs an OAuth token bound to a user. Without one, an OAuthTask is started and no 811
		// request is placed from here.
		if (oauth != null && oauth.getUser() != null) {
			placeRequest(811, this, listner, oauth);
		} else {
			OAuthTask task = new OAuthTask(this);
			task.execute(new Void[] {});
		}
	}

	/**
	 * Places the sets request 854. onSuccess calls this after a photostream reply (811), so the
	 * two Flickr requests run one after the other.
	 */
	private void downloadFlickrSetsFromNet(DownloadListener listner) {
		oauth = FlickrController.getInstance(this).getOAuth(this);
		if (oauth != null && oauth.getUser() != null) {
			placeRequest(854, this, listner, oauth);
		} else {
			OAuthTask task = new OAuthTask(this);
			task.execute(new Void[] {});
		}
	}

	private void downloadTaggedFromNet(DownloadListener listner) {
		placeRequest(818, this, listner, null);
	}

	/**
	 * The friend request codes 300 to 302 equal the friends loader ids, so after the insert the
	 * same number restarts the matching loader.
	 */
	private void downloadTwitterFriends(DownloadListener listner) {
		placeRequest(301, this, listner, null);
	}

	private void downloadFbFriends(DownloadListener listner) {
		placeRequest(300, this, listner, null);
	}

	private void downloadFlickrFriends(DownloadListener listner) {
		placeRequest(302, this, listner, null);
	}

	/**
	 * Ignored while in delete mode. A missing tag shows an error toast. isActionHapenning blocks a
	 * second launch until onActivityResult or onResume clears it. Album tags open AlbumView for
	 * result 5000, and photo tags open FullScreenGalleryView with the adapter item at the same
	 * position.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		Log.d("TAG", "" + view.getTag());
		if (!itemLongClick) {
			if (((view.getTag() != null)) && !isActionHapenning) {
				// Twitter items may not open before their thumbnail has loaded. The toast returns
				// early, before the launch guard is set.
				if (mType == 702 &&
						!((SBRemoteImageView) view.findViewById(R.id.imageView1)).isImageLoaded()) {
					Toast.makeText(this, "Please wait while image is getting downloaded...",
							Toast.LENGTH_SHORT).show();
					return;
				}

				isActionHapenning = true;
				// The tag is "<album|photo>-----<id>[-----<name>]"
				String[] tag = view.getTag().toString().split("-----");
				// An album tag must have all three parts, since the album name is read from
				// tag[2].
				if (tag[0].equals("album")) {
					intent = new Intent(this, AlbumView.class);
					intent.putExtra("id",
							SavedPreferences.getInstance(getApplicationContext()).getUserId());
					intent.putExtra("albumId", tag[1]);
					intent.putExtra("type", mType);
					intent.putExtra("position", position);
					intent.putExtra("albumName", tag[2]);
					intent.putExtra("previousScreen", "My Profile Album View");
					intent.putExtra("profile_name", mUserName);
					startActivityForResult(intent, 5000);
				} else if (tag[0].equals("photo")) {
					intent = new Intent(this, FullScreenGalleryView.class);
					intent.putExtra("is_fav",
							mGridAdapter.getListData().get(position).isFavorited());
					intent.putExtra("item_identifier",
							mGridAdapter.getListData().get(position).getIdentifier());
					intent.putExtra("timephotoid", tag[1]);
					intent.putExtra("timelinePhoto",
							mGridAdapter.getListData().get(position).getCoverPhotoUrlBig());
					intent.putExtra("timeline title",
							mGridAdapter.getListData().get(position).getAlbumName());
					intent.putExtra("screen_name", mPreferences.getUserName());
					intent.putExtra("previousScreen", "My Profile");
					intent.putExtra("profile_name", mUserName);
					startActivity(intent);
				}
			} else if (view.getTag() == null) {
				showToast(getResources().getString(R.string.issue_while_fetching));
			}
		}

	}

	/**
	 * Clears the launch guard for any request code or result, so taps on the grid work again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isActionHapenning = false;
	}

	@Override
	public void onActionBarActionSelection(View view) {
		if (view.getTag() == "SETTINGS") {
			intent = new Intent(this, SettingScreen.class);
			startActivity(intent);
		}
	}

	/**
	 * Switching tabs clears the previous photos and resets the Facebook request count, then picks
	 * one of four states. Logged in and disabled shows an Enable button. Logged in and enabled
	 * shows "fetching", restarts loader 701 for cached rows, and then requests fresh data. Never
	 * configured (null or "null") shows Configure now. Configured but logged out shows Log in now.
	 * redirectToMyAccounts later reads the button text to decide what to open.
	 */
	private void doFbClick() {
		clearPhotos();
		fbRequestCount = 0;
		mType = 701;
		mFbLayout.setBackgroundResource(R.drawable.profile_button_pressed);
		mTwLayout.setBackgroundResource(R.drawable.profile_button_center);
		mFlLayout.setBackgroundResource(R.drawable.profile_button_center);
		mTaggedLayout.setBackgroundResource(R.drawable.profile_button_right);
		mNotConfiguredlayout.setVisibility(View.GONE);
		configureNowButton.setVisibility(View.VISIBLE);
		mSnIcon.setImageResource(R.drawable.facebook_not_signed);
		if (mPreferences.isFbLogged()) {
			if (mType != 701) {
				mPhotosGrid.setVisibility(View.GONE);
			}
			if (mPreferences.getFbPreference().equalsIgnoreCase("DISABLE")) {
				mPhotosGrid.setVisibility(View.GONE);
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getString(R.string.disabled));
				configureNowButton.setText(getString(R.string.enable) + " " + "Facebook");
			} else {
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getResources().getString(R.string.fetching_photos));
				configureNowButton.setVisibility(View.GONE);
				mPhotosGrid.setVisibility(View.GONE);
				// Loading cached rows before sending the network request lets stored photos appear
				// while the fetch is still running.
				getSupportLoaderManager().restartLoader(mType, null, this);
				sendRequestforPhotos(false);
			}
		} else if (mPreferences.getFbConfigured() == null ||
				mPreferences.getFbConfigured().equals("null")) {
			// A null or literal "null" configuration value counts as never configured.
			mPhotosGrid.setVisibility(View.GONE);
			mNotConfiguredlayout.setVisibility(View.VISIBLE);
			mNotConfiguredText.setText(getString(R.string.not_configured_facebook));
			configureNowButton.setText(getString(R.string.configure_now));
		} else {
			if (!mPreferences.isFbLogged()) {
				mPhotosGrid.setVisibility(View.GONE);
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getString(R.string.not_logged_facebook));
				configureNowButton.setText(getString(R.string.login_now));
			}
		}
	}

	/**
	 * Drops the list entirely. onLoadFinished always makes a new one before filling it.
	 */
	private void clearPhotos() {
		if (photos != null) {
			photos.clear();
			photos = null;
		}
	}

	/**
	 * Same state choice as doFbClick for Twitter. No counter is reset here, because updateRequest
	 * sets the Twitter loaded flag straight from the first stored reply.
	 */
	private void doTwtClick() {
		clearPhotos();
		mType = 702;
		mTwLayout.setBackgroundResource(R.drawable.profile_button_pressed);
		mFbLayout.setBackgroundResource(R.drawable.profile_button_left);
		mFlLayout.setBackgroundResource(R.drawable.profile_button_center);
		mTaggedLayout.setBackgroundResource(R.drawable.profile_button_right);
		configureNowButton.setVisibility(View.VISIBLE);
		mNotConfiguredlayout.setVisibility(View.GONE);
		mSnIcon.setImageResource(R.drawable.twitter_not_signed);
		if (mPreferences.isTwitterLogged()) {
			if (mType != 702) {
				mPhotosGrid.setVisibility(View.GONE);
			}
			if (mPreferences.getTwtPreference().equalsIgnoreCase("DISABLE")) {
				mPhotosGrid.setVisibility(View.GONE);
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getString(R.string.disabled));
				configureNowButton.setText(getString(R.string.enable) + " " + "Twitter");
			} else {
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getResources().getString(R.string.fetching_photos));
				configureNowButton.setVisibility(View.GONE);
				mPhotosGrid.setVisibility(View.GONE);
				getSupportLoaderManager().restartLoader(mType, null, this);
				sendRequestforPhotos(false);
			}
		} else if (mPreferences.getTwtConfigured() == null ||
				mPreferences.getTwtConfigured().equals("null")) {
			mPhotosGrid.setVisibility(View.GONE);
			mNotConfiguredlayout.setVisibility(View.VISIBLE);
			mNotConfiguredText.setText(getString(R.string.not_configured_twitter));
			configureNowButton.setText(getString(R.string.configure_now));
		} else {
			if (!mPreferences.isTwitterLogged()) {
				mPhotosGrid.setVisibility(View.GONE);
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getString(R.string.not_logged_twitter));
				configureNowButton.setText(getString(R.string.login_now));
			}
		}
	}

	/**
	 * Same state choice as doFbClick for Flickr. The request count is reset to 0 so that
	 * setAdapterOnSuccess shows "no photos" until a new fetch sets it to 2.
	 */
	private void doFlClick() {
		clearPhotos();
		flRequestCount = 0;
		mType = 703;
		mFlLayout.setBackgroundResource(R.drawable.profile_button_pressed);
		mFbLayout.setBackgroundResource(R.drawable.profile_button_left);
		mTwLayout.setBackgroundResource(R.drawable.profile_button_center);
		mTaggedLayout.setBackgroundResource(R.drawable.profile_button_right);
		configureNowButton.setVisibility(View.VISIBLE);
		mNotConfiguredlayout.setVisibility(View.GONE);
		mSnIcon.setImageResource(R.drawable.flickr_not_signed);
		if (mPreferences.isFlickrLogged()) {
			if (mType != 703) {
				mPhotosGrid.setVisibility(View.GONE);
			}
			if (mPreferences.getFlickrPreference().equalsIgnoreCase("DISABLE")) {
				mPhotosGrid.setVisibility(View.GONE);
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getString(R.string.disabled));
				configureNowButton.setText(getString(R.string.enable) + " " + "Flickr");
			} else {
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getResources().getString(R.string.fetching_photos));
				configureNowButton.setVisibility(View.GONE);
				mPhotosGrid.setVisibility(View.GONE);
				getSupportLoaderManager().restartLoader(mType, null, this);
				sendRequestforPhotos(false);
			}
		} else if (mPreferences.getFlickrConfigured() == null ||
				mPreferences.getFlickrConfigured().equals("null")) {
			mPhotosGrid.setVisibility(View.GONE);
			mNotConfiguredlayout.setVisibility(View.VISIBLE);
			mNotConfiguredText.setText(getString(R.string.not_configured_flickr));
			configureNowButton.setText(getString(R.string.configure_now));
		} else {
			if (!mPreferences.isFlickrLogged()) {
				mPhotosGrid.setVisibility(View.GONE);
				mNotConfiguredlayout.setVisibility(View.VISIBLE);
				mNotConfiguredText.setText(getString(R.string.not_logged_flickr));
				configureNowButton.setText(getString(R.string.login_now));
			}
		}
	}

	/**
	 * The app-album tab has no login or enable check. It always shows "fetching", restarts loader
	 * 704, and asks sendRequestforPhotos, which skips the network once isTaggedloaded is true.
	 */
	private void doTaggedClick() {
		clearPhotos();
		if (mType != 704) {
			mPhotosGrid.setVisibility(View.GONE);
		}
		mType = 704;
		getSupportLoaderManager().restartLoader(mType, null, this);
		mFbLayout.setBackgroundResource(R.drawable.profile_button_left);
		mTwLayout.setBackgroundResource(R.drawable.profile_button_center);
		mFlLayout.setBackgroundResource(R.drawable.profile_button_center);
		mTaggedLayout.setBackgroundResource(R.drawable.profile_button_pressed);
		mNotConfiguredlayout.setVisibility(View.GONE);
		mSnIcon.setImageResource(R.drawable.app_icon);
		mNotConfiguredlayout.setVisibility(View.VISIBLE);
		configureNowButton.setVisibility(View.GONE);
		mNotConfiguredText.setText(getResources().getString(R.string.fetching_photos));
		mPhotosGrid.setVisibility(View.GONE);
		sendRequestforPhotos(false);
	}

	/**
	 * Chooses among three outcomes. When a Facebook load-more or delete mode is active, the
	 * existing adapter gets the new list in place and the load-more spinner stops. A non-empty
	 * list gets a fresh adapter and the saved scroll position. An empty list shows a message.
	 * Example: the first Facebook cursor is empty while fbRequestCount is 2, so "fetching" shows;
	 * after both replies are stored and the count is 0, the same empty result shows "no photos".
	 */
	private void setAdapterOnSuccess(ArrayList<MediaItem> photos) {
		mPhotosGrid.setVisibility(View.VISIBLE);
		mNotConfiguredlayout.setVisibility(View.GONE);
		// The merge branch relies on mGridAdapter already existing from an earlier non-empty load.
		if ((mType == 701 && FacebookHelper.getInstance(this)
				.isLOadingMore()) || itemLongClick) {
			mGridAdapter.setListData(photos);
			mGridAdapter.notifyDataSetChanged();
			mPhotosGrid.onLoadMoreComplete();
			// Clears the Facebook load-more flag after a page has been merged.
			FacebookHelper.getInstance(this).setLOadingMore(false);
		} else if (photos.size() > 0) {
			mGridAdapter = new PhotosGridAdapter(this);
			mGridAdapter.setEvent(mType);
			mGridAdapter.setListData(photos);
			mPhotosGrid.setAdapter(mGridAdapter);
			mPhotosGrid.setVisibility(View.VISIBLE);
			mPhotosGrid.setSelection(firstVisiblePosition);
			mPhotosGrid.onLoadMoreComplete();

		} else {
			mNotConfiguredlayout.setVisibility(View.VISIBLE);
			mPhotosGrid.setVisibility(View.GONE);
			// "Fetching" stays up while the tab is not yet loaded. For Facebook and Flickr, a
			// request must also still be outstanding.
			if ((mType == 701 && !isFbloaded && fbRequestCount > 0) ||
					(mType == 702 && !isTwtloaded) ||
					(mType == 703 && !isFlickrloaded && flRequestCount > 0) ||
					(mType == 704 && !isTaggedloaded)) {
				mNotConfiguredText.setText(getResources().getString(R.string.fetching_photos));
			} else {
				mNotConfiguredText.setText(R.string.no_photos);
			}
			mNotConfiguredText.setVisibility(View.VISIBLE);
			configureNowButton.setVisibility(View.GONE);
			if (mType == 701) {
				mSnIcon.setImageResource(R.drawable.facebook_not_signed);
			} else if (mType == 702) {
				mSnIcon.setImageResource(R.drawable.twitter_not_signed);
			} else if (mType == 703) {
				mSnIcon.setImageResource(R.drawable.flickr_not_signed);
			} else if (mType == 203) {
				mSnIcon.setImageResource(R.drawable.app_icon);
			}
		}

	}

	/**
	 * A failed friends request still restarts its loader, so the cached count is delivered and the
	 * downloadFriends counter can reach 0. A non-empty error is toasted, and a pending "fetching"
	 * text becomes the failure text. Tab counters are decremented but the loaded flags stay false,
	 * so a later visit fetches again. A failed delete releases the back key.
	 */
	@Override
	public void onError(int requestCode, String errorMessage) {
		if (requestCode == 300 ||
				requestCode == 301 || requestCode == 302) {
			getSupportLoaderManager().restartLoader(requestCode, null, this);
		}
		if ((errorMessage != null) && (errorMessage.length() > 0)) {
			showToast(errorMessage);
		}
		if (mNotConfiguredText != null &&
				mNotConfiguredText.getVisibility() == TextView.VISIBLE &&
				(mNotConfiguredText.getText().toString().equals(getString(R.string.fetching_photos)))) {
			mNotConfiguredText.setText(getResources().getString(R.string.unable_to_fetch_photos));
		}
		if (requestCode == 830 ||
				requestCode == 831) {
			fbRequestCount--;
		}
		if (requestCode == 811 ||
				requestCode == 854) {
			flRequestCount--;
		}
		if (requestCode == 874) {
			isDeleteHappening = false;
		}
	}

	/**
	 * Back is held only while a delete is in flight, so the local rows and the server state stay
	 * in step.
	 */
	@Override
	public void onBackPressed() {
		if (isDeleteHappening) {
			showToast(getString(R.string.please_wait));
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Saves the scroll position, then stops every outstanding request before super.onPause:
	 * base-class requests, Facebook connections, Flickr friend and photo tasks, and Twitter tasks.
	 * Their results would otherwise arrive into a paused screen.
	 */
	@Override
	protected void onPause() {
		if (mPhotosGrid != null) {
			firstVisiblePosition = mPhotosGrid.getFirstVisiblePosition();
		}
		stopRequests();
		FacebookHelper.getInstance(this).intruptConnection();
		FlickrController.getInstance(this).cancelFlickrFriends();
		TwitterWorker.getInstance(this).cancelTasks();
		if (flickrPhotosTask != null && !flickrPhotosTask.isCancelled()) {
			flickrPhotosTask.cancel(true);
		}
		if (flickrSetsTask != null && !flickrSetsTask.isCancelled()) {
			flickrSetsTask.cancel(true);
		}
		super.onPause();
	}

	/**
	 * If the user logged out, the screen closes. Otherwise it replays the click for the current
	 * tab, which re-queries the cache and fetches when the tab is not loaded. It then sets each
	 * network icon to active or inactive by login state and recounts friends.
	 */
	@Override
	protected void onResume() {
		isActionHapenning = false;
		if (!mPreferences.isLoggedOut()) {
			if (mGridAdapter != null) {
				mGridAdapter.notifyDataSetChanged();
			}
			mFriends.setBackgroundResource(R.drawable.friend_top_normal);
			mFriendsCount.setBackgroundResource(R.drawable.friend_bottom_normal);
			// onCreate leaves mType at one of 701 to 703, so the first resume always runs one of
			// these clicks and starts the first load.
			switch (mType) {
			case 701:
				doFbClick();
				break;
			case 702:
				doTwtClick();
				break;
			case 703:
				doFlClick();
				break;
			case 704:
				doTaggedClick();
				break;
			}
			if (mPreferences.isFbLogged()) {
				((ImageView) findViewById(R.id.fb_icon)).setImageResource(R.drawable.profile_facebook);
			} else {
				((ImageView) findViewById(R.id.fb_icon))
						.setImageResource(R.drawable.profile_facebook_inactive);
			}
			if (mPreferences.isTwitterLogged()) {
				((ImageView) findViewById(R.id.tw_icon)).setImageResource(R.drawable.profile_twitter);
			} else {
				((ImageView) findViewById(R.id.tw_icon))
						.setImageResource(R.drawable.profile_twitter_inactive);
			}
			if (mPreferences.isFlickrLogged()) {
				((ImageView) findViewById(R.id.fl_icon)).setImageResource(R.drawable.profile_flickr);
			} else {
				((ImageView) findViewById(R.id.fl_icon))
						.setImageResource(R.drawable.profile_flickr_inactive);
			}
			downloadFriends();
		} else {
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		FacebookHelper.clearContext();
		super.onDestroy();
		mType = 701;
	}

	@Override
	public void showProgress(boolean showHide) {
		super.showProgress(showHide);
	}

	@Override
	public void onLoadMore() {
		if (mType == 701) {
			// Facebook continues only while either tagged next-page URL is non-empty. Otherwise
			// the spinner is stopped at once.
			if ((FacebookHelper.getInstance(this).taggedPhotosNextPageURL != null && FacebookHelper.getInstance(
					this).taggedPhotosNextPageURL.length() > 0) ||
					(FacebookHelper.getInstance(this).newTaggedPhotosNextPageURL != null && FacebookHelper
							.getInstance(this).newTaggedPhotosNextPageURL.length() > 0)) {
				sendRequestforPhotos(true);
			} else {
				mPhotosGrid.onLoadMoreComplete();
			}
		} else if (mType == 702) {
			// Twitter pages through profile photos up to page 4. Example: page 4 requests more,
			// and page 5 stops the spinner. Other tabs take no action here.
			if (TwitterWorker.getInstance(this).getProfilePage() <= 4) {
				sendRequestforPhotos(true);
			} else {
				mPhotosGrid.onLoadMoreComplete();
			}
		}
	}

	/**
	 * Only the app-album tab enters delete mode. Returning true consumes the press so onItemClick
	 * does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (mType == 704) {
			itemLongClick = true;
			enableDisableDelete(true);
		}
		return true;
	}

	/**
	 * Flags every current item so the adapter can show its delete control, then redraws. The
	 * adapter must already be set.
	 */
	private void enableDisableDelete(boolean b) {
		if (photos != null) {
			for (MediaItem temp : photos) {
				temp.setDeleteEnabled(b);
			}
		}
		mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the configure button's text to choose the extra. Text containing the enable string
	 * gives 887, the configure string gives 886, and anything else, such as Log in now, gives 888.
	 * Enable is checked first, so its text wins even if it also contains the configure string.
	 */
	private void redirectToMyAccounts() {
		intent = new Intent(this, MyAccounts.class);
		if (configureNowButton.getText().toString().contains(getString(R.string.enable))) {
			intent.putExtra("ENABLE", 887);
		} else if (configureNowButton.getText().toString().contains(getString(R.string.configure_now))) {
			intent.putExtra("ENABLE", 886);
		} else {
			intent.putExtra("ENABLE", 888);
		}
		intent.putExtra("identifier", mType);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Each tab id queries its table filtered by timeline_user_id. A null stored id becomes an
		// empty string, because a null bind argument is rejected and the query simply matches no
		// rows instead. Flickr rows sort by image_time and Facebook rows by gallery_type.
		switch (arg0) {
		case 704:
			loader = new CursorLoader(this, ContentProviderUris.URI_TAGGED, null,
					"timeline_user_id = ?",
					new String[] { SavedPreferences.getInstance(getApplicationContext()).getUserId() ==
							null ? "" : SavedPreferences.getInstance(getApplicationContext()).getUserId() },
					null);
			break;
		case 703:
			loader = new CursorLoader(this, ContentProviderUris.URI_FLICKR, null,
					"timeline_user_id = ?",
					new String[] { SavedPreferences.getInstance(getApplicationContext())
							.getFlickrUserId() == null ? "" : SavedPreferences.getInstance(
							getApplicationContext()).getFlickrUserId() }, "image_time");
			break;
		case 702:
			loader = new CursorLoader(this, ContentProviderUris.URI_TWITTER, null,
					"timeline_user_id = ?",
					new String[] { SavedPreferences.getInstance(getApplicationContext())
							.getTwitterId() == null ? "" : SavedPreferences.getInstance(
							getApplicationContext()).getTwitterId() }, null);
			break;
		case 701:
			loader = new CursorLoader(this, ContentProviderUris.URI_FACEBOOK, null,
					"timeline_user_id = ?",
					new String[] { SavedPreferences.getInstance(getApplicationContext()).getFbUserId() ==
							null ? "" : SavedPreferences.getInstance(getApplicationContext())
							.getFbUserId() }, "gallery_type");
			break;

		case 300:
			// Friends loaders project only friend_id, since only the row count is used. They
			// filter by network identifier: 200, 201 or 202 for loader 300, 301 or 302.
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, new String[] {
					"friend_id"
					}, "friend_identifier = ?",
					new String[] { "200" },
					"friend_name ASC");
			break;
		case 301:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, new String[] {
					"friend_id"
					}, "friend_identifier = ?",
					new String[] { "201" },
					"friend_name ASC");
			break;
		case 302:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, new String[] {
					"friend_id"
					}, "friend_identifier = ?",
					new String[] { "202" },
					"friend_name ASC");
			break;

		// Any other id returns a null loader.
		default:
			loader = null;
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Friend results only add to the running total. The total is written once every
		// outstanding network has reported.
		if (loader.getId() == 300 ||
				loader.getId() == 301 ||
				loader.getId() == 302) {
			downloadFriends--;
			friendCount += cursor.getCount();
			if (downloadFriends == 0)
				mFriendsCount.setText(friendCount + "");
		} else if (loader.getId() == mType) {
			// The cursor is turned into a fresh list by the maker for the active tab, then shown
			// through setAdapterOnSuccess.
			clearPhotos();
			photos = new ArrayList<MediaItem>();
			switch (mType) {
			case 704:
				makeTaggedPhotos(cursor);
				break;
			case 703:
				makeFlPhotos(cursor);
				break;
			case 702:
				makeTwitterPhotos(cursor);
				break;
			case 701:
				makeFbPhotos(cursor);
				break;
			}
			loadedPhotos();
		}
	}

	private void makeTaggedPhotos(Cursor cursor) {
		if (cursor != null) {
			// Rows whose image_id is null still add an empty MediaItem, so the grid position stays
			// aligned with the cursor position.
			if (cursor.moveToFirst()) {
				do {
					mediaItem = new MediaItem();

					if (cursor
							.getString(cursor
									.getColumnIndex("image_id")) != null) {
						mediaItem.setAlbumId(cursor.getString(cursor
								.getColumnIndex("image_id")));
						mediaItem.setAlbumName(cursor.getString(cursor
								.getColumnIndex("tagged_name")));
						mediaItem.setPhotosCount(cursor.getString(cursor
								.getColumnIndex("tagged_count")));
						mediaItem.setCoverPhotoUrl(cursor.getString(cursor
								.getColumnIndex("image_url")));
						mediaItem.setCoverPhotoUrlBig(cursor.getString(cursor
								.getColumnIndex("image_url")));
						mediaItem.setPictureId(cursor.getString(cursor
								.getColumnIndex("image_id")));
						// App albums always open as albums, with identifier 203 and SN type 704.
						mediaItem.setIdentifier(203);
						mediaItem.setSNType(String.valueOf(704));
						mediaItem.setmType(String.valueOf("album"));
					}
					photos.add(mediaItem);
				} while (cursor.moveToNext());
			}
		}
	}

	private void makeFlPhotos(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					mediaItem = new MediaItem();
					// The stream id serves as both album and picture id. The final SN type is 703,
					// so the image_time value read just before does not survive on the item.
					if ((cursor
							.getString(cursor.getColumnIndex("stream_id"))) != null) {
						mediaItem.setAlbumId(cursor.getString(cursor
								.getColumnIndex("stream_id")));
						mediaItem.setPictureId(cursor.getString(cursor
								.getColumnIndex("stream_id")));
						mediaItem.setCoverPhotoUrl(cursor.getString(cursor
								.getColumnIndex("stream_url")));
						mediaItem.setCoverPhotoUrlBig(cursor.getString(cursor
								.getColumnIndex("stream_url")));
						mediaItem.setSNType(cursor.getString(cursor
								.getColumnIndex("image_time")));
						mediaItem.setPhotosCount(cursor.getString(cursor
								.getColumnIndex("count")));
						mediaItem.setAlbumName(cursor.getString(cursor
								.getColumnIndex("name")));
						mediaItem.setIdentifier(202);
						mediaItem.setSNType(String.valueOf(703));
						if ((cursor.getInt(cursor
								.getColumnIndex("favorited"))) == 1) {
							mediaItem.setFavorited(true);
						} else {
							mediaItem.setFavorited(false);
						}
						// Example: a count of "3" makes the item an album and "0" makes it a
						// photo. A null count also makes it a photo.
						if (mediaItem.getPhotosCount() != null &&
								Integer.parseInt(mediaItem.getPhotosCount()) > 0) {
							mediaItem.setmType(String.valueOf("album"));
						} else {
							mediaItem.setmType(String.valueOf("photo"));
						}
					}

					photos.add(mediaItem);
				} while (cursor.moveToNext());
			}
		}
	}

	private void makeTwitterPhotos(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					mediaItem = new MediaItem();
					if (cursor
							.getString(cursor.getColumnIndex("image_url")) != null) {
						mediaItem.setCoverPhotoUrl(cursor.getString(cursor
								.getColumnIndex("image_url")));
						mediaItem.setCoverPhotoUrlBig(cursor.getString(cursor
								.getColumnIndex("image_url")));
						mediaItem.setPictureId(cursor.getString(cursor
								.getColumnIndex("image_id")));
						mediaItem.setAlbumName(cursor.getString(cursor
								.getColumnIndex("image_msg")));
						mediaItem.setAlbumId(cursor.getString(cursor
								.getColumnIndex("image_id")));
						// The favorited column is stored as 1 or 0, and only 1 counts as
						// favorited.
						if ((cursor.getInt(cursor
								.getColumnIndex("favorited"))) == 1)
							mediaItem.setFavorited(true);
						else
							mediaItem.setFavorited(false);
						mediaItem.setIdentifier(201);
						mediaItem.setSNType(String.valueOf(702));
						// Twitter items are always single photos with a count of "0".
						mediaItem.setPhotosCount("0");
						mediaItem.setmType(String.valueOf("photo"));
					}
					photos.add(mediaItem);
				} while (cursor.moveToNext());
			}
		}
	}

	private void makeFbPhotos(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					mediaItem = new MediaItem();
					if ((cursor
							.getString(cursor.getColumnIndex("gallery_id"))) != null) {
						mediaItem.setAlbumId(cursor.getString(cursor
								.getColumnIndex("gallery_id")));
						mediaItem.setAlbumName(cursor.getString(cursor
								.getColumnIndex("gallery_name")));
						mediaItem.setPictureId(cursor.getString(cursor
								.getColumnIndex("gallery_id")));
						mediaItem.setCoverPhotoUrl(cursor.getString(cursor
								.getColumnIndex("galler_url")));
						mediaItem.setCoverPhotoUrlBig(cursor.getString(cursor
								.getColumnIndex("galler_url_big")));
						mediaItem.setPhotosCount(cursor.getString(cursor
								.getColumnIndex("gallery_count")));
						mediaItem.setSNType(cursor.getString(cursor
								.getColumnIndex("gallery_type")));
						mediaItem.setIdentifier(200);
						if ((cursor.getInt(cursor
								.getColumnIndex("favorited"))) == 1)
							mediaItem.setFavorited(true);
						else
							mediaItem.setFavorited(false);
						mediaItem.setSNType(String.valueOf(701));
						try {
							// A count that is missing or not numeric throws here, and the catch
							// makes the item a photo. Example: "12" gives an album and "" gives a
							// photo.
							if (Integer.parseInt(mediaItem.getPhotosCount()) > 0) {
								mediaItem.setmType(String.valueOf("album"));
							} else {
								mediaItem.setmType(String.valueOf("photo"));
							}
						} catch (Exception e) {
							mediaItem.setmType(String.valueOf("photo"));
						}
					}
					photos.add(mediaItem);
				} while (cursor.moveToNext());
			}
		}
	}

	/**
	 * Shows the freshly built list through the same path that network-driven reloads use.
	 */
	private void loadedPhotos() {
		setAdapterOnSuccess(photos);
	}

	/**
	 * Nothing to release: MediaItems copy the column values, so no code keeps the cursor after
	 * onLoadFinished.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * super.placeRequest runs first for the base class's own handling. The request is then
	 * dispatched by code: 300 to 302 friends, 830 Facebook albums, 831 Facebook tagged items, 810
	 * Twitter photos, 811 and 854 Flickr, 818 app albums, 874 album delete. Replies come back
	 * through onSuccess or onError under the same code.
	 */
	@Override
	public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {
		super.placeRequest(requestType, context, listner, params);
		if (requestType == 300) {
			FacebookHelper.getInstance(context).getFriends(this);
		} else if (requestType == 301) {
			TwitterWorker.getInstance(context).getMyFriends(this, this);
		} else if (requestType == 302) {
			FlickrController.getInstance(context).requestFlickrFriends(this, context);
		} else if (requestType == 830) {
			getFacebookAlbums(context, params.toString());
		} else if (requestType == 831) {
			getFacebookTaggedPhotos(context, params);
		} else if (requestType == 810) {
			TwitterWorker.getInstance(context).getUserMyProfilePhotos(this);
		} else if (requestType == 811) {
			requestFlickrPhotos((OAuth) params);
		} else if (requestType == 854) {
			requestFlickrSets((OAuth) params);
		} else if (requestType == 818) {
			requestUserAlbums(context);
		} else if (requestType == 874) {
			// Kept in a field so onSuccess for 874 knows which local rows to remove.
			albumIdId = params.toString();
			requestDeleteAlbum(requestType, context, listner, albumIdId);
		}
	}

	/**
	 * The album URL is built by FacebookHelper for the given user id. The reply is tagged 830 so
	 * onSuccess stores it through InsertFbAlbums.
	 */
	private void getFacebookAlbums(Context context, Object params) {
		placeServerRequest(
				FacebookHelper.getInstance(context).getAlbums(null, params.toString()), null,
				1, "JSON", context, false,
				830);
	}

	/**
	 * loadNewTaggedPhotos is passed through to FacebookHelper when it builds the tagged-items URL.
	 */
	private void getFacebookTaggedPhotos(Context context, Object params) {
		placeServerRequest(
				FacebookHelper.getInstance(context).getTaggedPhotos(null, params.toString(),
						loadNewTaggedPhotos), null, 1, "JSON", context, false,
				831);
	}

	/**
	 * The album id is appended to the albums path. The reply arrives as 874, which deletes the
	 * local copies and reloads tab 704.
	 */
	private void requestDeleteAlbum(int requestType, Context context, DownloadListener listner,
			Object params) {
		placeServerRequest(
				"http://api.photoapp.example/api/albums/" + params.toString(), null, 4,
				"JSON", context, true, 874);
	}

	/**
	 * The task is kept in a field so onPause can cancel it and intruptOnDestroy can clear it.
	 */
	public void requestFlickrPhotos(OAuth oAuth) {
		flickrPhotosTask = new GetFlickrUserPhotoStreamTask(this);
		flickrPhotosTask.execute(oAuth);
	}

	/**
	 * Fetches the app user's albums. The reply is parsed by parseAlbumsData.
	 */
	private void requestUserAlbums(Context context) {
		placeServerRequest(
				"http://api.photoapp.example/api/users/" +
						SavedPreferences.getInstance(context).getUserId() + "/albums", null,
				0, "JSON", context, true,
				818);
	}

	public void requestFlickrSets(OAuth oAuth) {
		flickrSetsTask = new GetFlickrUserSetsTask(this);
		flickrSetsTask.execute(oAuth);
	}

	/**
	 * Friend replies are stored first: 300 arrives as JSON text and is parsed, while 301 and 302
	 * already arrive as friend lists. Photo replies are copied into new lists and written by a
	 * background task, whose onPostExecute goes on to updateRequest. A Flickr photostream reply
	 * also triggers the sets request. A delete reply removes the local rows and reloads tab 704.
	 */
	@Override
	public synchronized void onSuccess(int requestCode, Object data, DownloadListener listner) {
		super.onSuccess(requestCode, data, listner);
		if (requestCode == 300) {
			if (parser == null) {
				parser = new JsonParser();
			}
			insertIntoDb(parser.parseFriendsList(data.toString()), 300);
		} else if (requestCode == 301) {
			insertIntoDb((ArrayList<FriendsModel>) data, 301);
		} else if (requestCode == 302) {
			insertIntoDb((ArrayList<FriendsModel>) data, 302);
		}
		// This runs before the new InsertFbTagged below is started, so it sees the flag left by
		// the preceding run.
		if (requestCode == 831 && loadNewTaggedPhotos) {
			placeRequest(831, this, this, mFbId);

		}
		if (requestCode == 810 && loadNewTwitterPhotos) {
			placeRequest(810, this, this, null);
		}
		if (requestCode == 830) {
			if (parser == null) {
				parser = new JsonParser();
			}
			new InsertFbAlbums(requestCode).execute(new ArrayList<MediaItem>((ArrayList<MediaItem>) parser.parseGalleryItems(
					(JSONObject) data, requestCode)));
		} else if (requestCode == 831) {
			if (parser == null) {
				parser = new JsonParser();
			}
			new InsertFbTagged(requestCode).execute(new ArrayList<MediaItem>((ArrayList<MediaItem>) parser.parseGalleryItems(
					(JSONObject) data, requestCode)));
		} else if (requestCode == 810) {
			mMyProfilePhotos = new ArrayList<MediaItem>((ArrayList<MediaItem>) data);
			new InsertTwitterPhotos(requestCode)
					.execute(new ArrayList<MediaItem>(mMyProfilePhotos));
		} else if (requestCode == 811) {
			mMyProfilePhotos = new ArrayList<MediaItem>((ArrayList<MediaItem>) data);
			new InsertFlickrPhotos(requestCode).execute(new ArrayList<MediaItem>(mMyProfilePhotos));
			downloadFlickrSetsFromNet(this);
		} else if (requestCode == 854) {
			mMyProfilePhotos = new ArrayList<MediaItem>((ArrayList<MediaItem>) data);
			new InsertFlickrPhotos(requestCode).execute(new ArrayList<MediaItem>(mMyProfilePhotos));
		} else if (requestCode == 818) {
			parseAlbumsData(requestCode, data);
		} else if (requestCode == 874) {
			isDeleteHappening = false;
			// The local album and app-album rows are removed only after the server confirms the
			// delete.
			if (albumIdId != null) {
				deleteAlbumForId(albumIdId, null, true, 0);
			}
		}
		// Refreshes the grid from the current list in place, or shows "no photos" when the list is
		// empty or missing. Either way delete mode ends when a list exists.
		if (requestCode == 873) {
			if (photos != null) {
				if (photos.size() > 0) {
					mGridAdapter.setListData(photos);
					mGridAdapter.notifyDataSetChanged();
				} else {
					mNotConfiguredlayout.setVisibility(View.VISIBLE);
					mPhotosGrid.setVisibility(View.GONE);
					mNotConfiguredText.setText(R.string.no_photos);
				}
				itemLongClick = false;
			} else {
				mNotConfiguredText.setText(R.string.no_photos);
			}
		} else if (requestCode == 874) {
			itemLongClick = false;
			enableDisableDelete(false);
			if (704 == mType) {
				getSupportLoaderManager().restartLoader(704, null, this);
			}
		}
	}

	/**
	 * Called from every insert task's onPostExecute with that task's request code. A loader is
	 * restarted only for the active tab, and not during a Facebook load-more or delete mode.
	 * Facebook and Flickr count down their two replies. Example: after 811 and then 854 are
	 * stored, flRequestCount goes 2, 1, 0 and isFlickrloaded becomes true. Twitter and app albums
	 * are marked loaded on their first stored reply.
	 */
	private void updateRequest(int requestCode) {
		switch (requestCode) {
		case 830:
		case 831:
		case 813:
			// During a load-more no reload is started, so the grid keeps its current data and
			// scroll position.
			if (!FacebookHelper.getInstance(this).isLOadingMore() && !itemLongClick) {
				if (701 == mType)
					getSupportLoaderManager().restartLoader(701, null, this);
			}
			fbRequestCount--;
			if (fbRequestCount == 0)
				isFbloaded = true;
			break;
		case 811:
		case 814:
		case 854:
			if (!FacebookHelper.getInstance(this).isLOadingMore() && !itemLongClick) {
				if (703 == mType)
					getSupportLoaderManager().restartLoader(703, null, this);
			}
			flRequestCount--;
			if (flRequestCount == 0)
				isFlickrloaded = true;
			break;
		case 810:
		case 815:
			if (!FacebookHelper.getInstance(this).isLOadingMore() && !itemLongClick) {
				isTwtloaded = true;
				if (702 == mType)
					getSupportLoaderManager().restartLoader(702, null, this);
			}
			break;
		case 818:
		case 817:
			if (!FacebookHelper.getInstance(this).isLOadingMore() && !itemLongClick) {
				isTaggedloaded = true;
				if (704 == mType) {
					getSupportLoaderManager()
							.restartLoader(704, null, this);
				}
			}
			break;
		}
	}

	/**
	 * Marks the network's friends as stored before the insert finishes, so the next
	 * downloadFriends counts from the loader instead of downloading again. The insert gets its own
	 * copy of the list.
	 */
	private void insertIntoDb(ArrayList<FriendsModel> friendsList, int ssn) {
		switch (ssn) {
		case 300:
			SavedPreferences.getInstance(getApplicationContext()).setFbFriends(true);
			break;
		case 301:
			SavedPreferences.getInstance(getApplicationContext()).setTwFriends(true);
			break;
		case 302:
			SavedPreferences.getInstance(getApplicationContext()).setFlFriends(true);
			break;
		}
		new InsertFriendsInDB(ssn).execute(new ArrayList<FriendsModel>(friendsList));
	}

	/**
	 * Writes one network's friends in a single bulkInsert off the main thread. ssn is both the
	 * request code and the friends loader id to restart afterwards.
	 */
	class InsertFriendsInDB extends AsyncTask<ArrayList<FriendsModel>, Void, Void> {
		private ContentValues[] friendValuesList;
		private ContentValues friendValues;
		private int ssn;

		InsertFriendsInDB(int ssn) {
			this.ssn = ssn;
		}

		@Override
		protected Void doInBackground(ArrayList<FriendsModel>... params) {
			// An empty or null list inserts nothing, but onPostExecute still restarts the loader,
			// so downloadFriends is decremented either way.
			if (params[0] != null && !params[0].isEmpty()) {
				friendValuesList = new ContentValues[params[0].size()];
				int i = 0;
				do {
					friendValues = new ContentValues();
					friendValues.put("friend_id", params[0].get(i).getId());
					friendValues.put("friend_identifier", params[0].get(i).getIdentifier());
					friendValues.put("friend_name", params[0].get(i).getName());
					friendValues.put("friend_profile_url", params[0].get(i).getProfileUrl());
					friendValues.put("friend_screenname", params[0].get(i).getScreenName());
					friendValues.put("friend_username", params[0].get(i).getUserName());
					friendValuesList[i] = friendValues;
					i++;
				} while (i < params[0].size());
				getContentResolver().bulkInsert(ContentProviderUris.URI_FRIENDS, friendValuesList);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			friendValues = null;
			friendValuesList = null;
			// The counting loader runs after the rows are written, so the friend total includes
			// the new rows.
			getSupportLoaderManager().restartLoader(ssn, null, MyProfile.this);

		}
	}

	/**
	 * Upserts Facebook albums keyed on gallery_id and user id: each update that touches no row
	 * becomes an insert. Nothing is written when the list is empty or no Facebook id is stored.
	 */
	class InsertFbAlbums extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
		private int requestCode;
		private String fbId;
		private ContentValues fbValues;

		public InsertFbAlbums(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		protected Void doInBackground(ArrayList<MediaItem>... params) {
			if (params[0] != null && !params[0].isEmpty()) {
				fbId = SavedPreferences.getInstance(getApplicationContext()).getFbUserId();
				if (fbId != null) {
					int i = 0;
					do {
						fbValues = new ContentValues();
						fbValues.put("timeline_user_id", fbId);
						fbValues.put("gallery_id", params[0].get(i).getAlbumId());
						fbValues.put("galler_url", params[0].get(i).getCoverPhotoUrl());
						fbValues.put("galler_url_big", params[0].get(i).getCoverPhotoUrlBig());
						fbValues.put("gallery_type", params[0].get(i).getmType());
						fbValues.put("gallery_count", params[0].get(i).getPhotosCount());
						fbValues.put("gallery_name", params[0].get(i).getAlbumName());
						// Favorited is stored as 1 or 0, matching how makeFbPhotos reads it back.
						if (params[0].get(i).isFavorited()) {
							fbValues.put("favorited", 1);
						} else {
							fbValues.put("favorited", 0);
						}
						// Insert only when no existing row was updated
						if (getContentResolver()
								.update(ContentProviderUris.URI_FACEBOOK, fbValues,
										"gallery_id = ? AND timeline_user_id = ?",
										new String[] {
												fbValues.get("gallery_id").toString(),
												fbId }) == 0) {
							Log.e("INSERTING", params[0].get(i).getCoverPhotoUrl());
							getContentResolver().insert(ContentProviderUris.URI_FACEBOOK, fbValues);
						}
						i++;
					} while (i < params[0].size());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			fbId = null;
			fbValues = null;
			clearProfilePhotos();
			updateRequest(requestCode);
		}
	}

	/**
	 * Stores Facebook tagged items with a lookup per item. No existing row means insert, and a
	 * photo-type insert also sets the tagged preference. Exactly one row means update. More than
	 * one row stops the loop. The outcome also decides whether another tagged page is requested.
	 */
	class InsertFbTagged extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
		private int requestCode;
		private String fbId;
		private ContentValues fbTaggedvalues;

		public InsertFbTagged(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		protected Void doInBackground(ArrayList<MediaItem>... params) {
			if (params[0] != null && !params[0].isEmpty()) {
				fbId = SavedPreferences.getInstance(getApplicationContext()).getFbUserId();
				if (fbId != null) {
					// dataPresent records whether any "photo" rows for this user existed before
					// this batch, and is read after the loop.
					boolean dataPresent = false;
					Cursor cursor = getContentResolver()
							.query(ContentProviderUris.URI_FACEBOOK, new String[] { "gallery_type" },
									"gallery_type=? AND timeline_user_id = ?",
									new String[] { "photo", fbId }, null);

					if (cursor != null && cursor.getCount() > 0) {
						dataPresent = true;
					}
					if (cursor != null) {
						cursor.close();
					}
					int i = 0;
					do {
						fbTaggedvalues = new ContentValues();
						fbTaggedvalues.put("timeline_user_id", fbId);
						fbTaggedvalues.put("gallery_id", params[0].get(i).getAlbumId());
						fbTaggedvalues.put("galler_url", params[0].get(i).getCoverPhotoUrl());
						fbTaggedvalues.put("galler_url_big", params[0].get(i).getCoverPhotoUrlBig());
						fbTaggedvalues.put("gallery_type", params[0].get(i).getmType());
						fbTaggedvalues.put("gallery_count", params[0].get(i).getPhotosCount());
						fbTaggedvalues.put("gallery_name", params[0].get(i).getAlbumName());
						if (params[0].get(i).isFavorited()) {
							fbTaggedvalues.put("favorited", 1);
						} else {
							fbTaggedvalues.put("favorited", 0);
						}

						Cursor c = getContentResolver()
								.query(ContentProviderUris.URI_FACEBOOK, new String[] { "gallery_id" },
										"gallery_id = ? AND timeline_user_id = ?",
										new String[] {
												fbTaggedvalues.get("gallery_id")
														.toString(), fbId }, null);

						if (c != null && c.getCount() == 0) {
							getContentResolver().insert(ContentProviderUris.URI_FACEBOOK, fbTaggedvalues);
							if ((params[0].get(i).getmType().equalsIgnoreCase("photo")))
								SavedPreferences.getInstance(getApplicationContext()).setFbTagged(true);
						} else {
							if (c.getCount() == 1) {
								getContentResolver()
										.update(ContentProviderUris.URI_FACEBOOK, fbTaggedvalues,
												"gallery_id = ? AND timeline_user_id = ?",
												new String[] {
														fbTaggedvalues.get("gallery_id")
																.toString(), fbId });
							} else {
								c.close();
								break;
							}
						}
						if (c != null) {
							c.close();
						}
						i++;
					} while (i < params[0].size());
					// loadNewTaggedPhotos becomes true only when photos were already stored, every
					// item was processed without stopping, and no load-more is running. Example:
					// 25 items with earlier photos present and no duplicate ids gives true, so the
					// next 831 reply asks again.
					if (dataPresent) {
						if (i == params[0].size()) {
							if (FacebookHelper.getInstance(getApplicationContext()).isLOadingMore())
								loadNewTaggedPhotos = false;
							else
								loadNewTaggedPhotos = true;
						} else {
							loadNewTaggedPhotos = false;
						}
					} else {
						loadNewTaggedPhotos = false;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			fbTaggedvalues = null;
			clearProfilePhotos();
			updateRequest(requestCode);
		}
	}

	/**
	 * Upserts the app's albums into the tagged table, keyed on image_id and the app user id. The
	 * request code is passed on to updateRequest when the batch is done.
	 */
	class InsertTaggedPhotos extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
		private int requestCode;
		private String userId;
		private ContentValues taggedValues;

		public InsertTaggedPhotos(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		protected Void doInBackground(ArrayList<MediaItem>... params) {
			if (params[0] != null && !params[0].isEmpty()) {
				int i = 0;
				userId = SavedPreferences.getInstance(getApplicationContext()).getUserId();
				do {
					taggedValues = new ContentValues();
					taggedValues.put("image_id", params[0].get(i).getAlbumId());
					taggedValues.put("image_url", params[0].get(i).getCoverPhotoUrl());
					taggedValues.put("tagged_count",
							params[0].get(i).getPhotosCount());
					taggedValues.put("tagged_name", params[0].get(i).getAlbumName());
					taggedValues.put("timeline_user_id", userId);
					if (getContentResolver()
							.update(ContentProviderUris.URI_TAGGED, taggedValues,
									"image_id = ? AND timeline_user_id = ?",
									new String[] {
											taggedValues.get("image_id").toString(),
											taggedValues.get("timeline_user_id")
													.toString() }) == 0) {// To prevent duplicacy.
						Log.e("INSERTING", params[0].get(i).getCoverPhotoUrl());
						getContentResolver().insert(ContentProviderUris.URI_TAGGED, taggedValues);
					}
					i++;
				} while (i < params[0].size());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			userId = null;
			taggedValues = null;
			clearProfilePhotos();
			updateRequest(requestCode);
		}
	}

	/**
	 * Stores Twitter photos with the same lookup rule as InsertFbTagged: insert when absent,
	 * update when exactly one matches, stop the loop on duplicates.
	 */
	class InsertTwitterPhotos extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
		private int requestCode;
		private String twId;
		private ContentValues twValues;

		public InsertTwitterPhotos(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		protected Void doInBackground(ArrayList<MediaItem>... params) {
			if (params[0] != null && !params[0].isEmpty()) {
				twId = SavedPreferences.getInstance(getApplicationContext()).getTwitterId();
				if (twId != null) {
					boolean dataPresent = false;
					// This check counts rows in the whole Twitter table, without a user filter.
					Cursor cursor = getContentResolver()
							.query(ContentProviderUris.URI_TWITTER,
									new String[] { "image_id" }, null, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						dataPresent = true;
					}
					if (cursor != null) {
						cursor.close();
					}
					int i = 0;
					do {
						twValues = new ContentValues();
						twValues.put("image_id", params[0].get(i).getAlbumId());
						twValues.put("image_url", params[0].get(i).getCoverPhotoUrl());
						twValues.put("image_msg", params[0].get(i).getAlbumName());
						twValues.put("timeline_user_id", twId);
						if (params[0].get(i).isFavorited()) {
							twValues.put("favorited", 1);
						} else {
							twValues.put("favorited", 0);
						}
						Cursor c = getContentResolver().query(
								ContentProviderUris.URI_TWITTER,
								new String[] { "image_id" },
								"image_id = ?  AND timeline_user_id = ?",
								new String[] { twValues.get("image_id").toString(),
										twValues.get("timeline_user_id").toString() }, null);

						if (c != null && c.getCount() == 0) {
							getContentResolver().insert(ContentProviderUris.URI_TWITTER, twValues);
						} else {
							if (c.getCount() == 1) {
								getContentResolver().update(
										ContentProviderUris.URI_TWITTER,
										twValues,
										"image_id = ?  AND timeline_user_id = ?",
										new String[] {
												twValues.get("image_id").toString(),
												twValues.get("timeline_user_id").toString() });
							} else {
								c.close();
								break;
							}
						}
						if (c != null) {
							c.close();
						}
						i++;
					} while (i < params[0].size());
					// A table that was empty before this batch turns the repeat flag off.
					// Otherwise the flag keeps its earlier value.
					if (!dataPresent) {
						loadNewTwitterPhotos = false;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			twId = null;
			twValues = null;
			clearProfilePhotos();
			updateRequest(requestCode);
		}
	}

	/**
	 * Upserts Flickr items for both 811 and 854 replies, keyed on stream_id and the Flickr user
	 * id. The SN type is written as image_time, the column the Flickr loader sorts on.
	 */
	class InsertFlickrPhotos extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
		String flId;
		private int requestCode;
		private ContentValues flValues;

		public InsertFlickrPhotos(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		protected Void doInBackground(ArrayList<MediaItem>... params) {
			if (params[0] != null && !params[0].isEmpty()) {
				flId = SavedPreferences.getInstance(getApplicationContext()).getFlickrUserId();
				if (flId != null) {
					int i = 0;
					do {
						flValues = new ContentValues();
						flValues.put("stream_id", params[0].get(i).getAlbumId());
						flValues.put("image_time", params[0].get(i).getSNType());
						flValues.put("stream_url", params[0].get(i).getCoverPhotoUrl());
						flValues.put("count", params[0].get(i).getPhotosCount());
						flValues.put("name", params[0].get(i).getAlbumName());
						flValues.put("timeline_user_id", flId);
						if (params[0].get(i).isFavorited()) {
							flValues.put("favorited", 1);
						} else {
							flValues.put("favorited", 0);
						}
						if ((getContentResolver()
								.update(ContentProviderUris.URI_FLICKR,
										flValues,
										"stream_id = ? AND timeline_user_id = ?",
										new String[] { flValues.get("stream_id")
												.toString(), flValues.get("timeline_user_id")
												.toString() })) == 0) {
							getContentResolver().insert(ContentProviderUris.URI_FLICKR, flValues);
						}
						i++;
					} while (i < params[0].size());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			flId = null;
			flValues = null;
			clearProfilePhotos();
			updateRequest(requestCode);
		}
	}

	/**
	 * The insert tasks run on their own copies of the list, so releasing this one after a task
	 * ends does not affect any write.
	 */
	private void clearProfilePhotos() {
		if (mMyProfilePhotos != null) {
			mMyProfilePhotos.clear();
			mMyProfilePhotos = null;
		}
	}

	/**
	 * With deleteAlbum true, the album's app-album row is removed (by image id only) along with
	 * its album rows for the current user. Otherwise a single picture row is removed, and only
	 * when exactly one row went does the album's count drop. Example: size 5 with one picture
	 * deleted stores a count of 4.
	 */
	public void deleteAlbumForId(String albumId, String pictureId, boolean deleteAlbum, int size) {
		if (deleteAlbum) {
			getContentResolver().delete(ContentProviderUris.URI_TAGGED,
					"image_id=?",
					new String[] { albumId });
			getContentResolver().delete(
					ContentProviderUris.URI_ALBUM,
					"album_id=? AND timeline_user_id = ?",
					new String[] { albumId,
							SavedPreferences.getInstance(this).getUserId() });
		} else {
			int deletedRows = getContentResolver().delete(
					ContentProviderUris.URI_ALBUM,
					"album_id=? AND album_pic_id = ?",
					new String[] { albumId, pictureId });
			if (deletedRows == 1) {
				values = new ContentValues();
				values.put("tagged_count", size - 1);
				getContentResolver().update(ContentProviderUris.URI_TAGGED, values,
						"image_id=?", new String[] { albumId });
			}
		}

	}

	/**
	 * Expects a JSON object holding an "albums" array of {"album": {...}} entries. A missing
	 * thumb_url, image_url, title or count becomes an empty string. Any parse error ends the loop
	 * silently, keeping the albums added so far. A count such as "0", or an empty count, skips
	 * that album.
	 */
	private void parseAlbumsData(int requestCode, Object data) {
		mMyProfilePhotos = new ArrayList<MediaItem>();
		if (data != null) {
			try {
				JSONObject dataObj = new JSONObject(data.toString());
				if (dataObj.has("albums")) {
					JSONArray taggedArray = dataObj.getJSONArray("albums");
					if (taggedArray.length() != 0) {
						MediaItem mdItem = null;
						JSONObject albumObj = null;
						for (int i = 0; i < taggedArray.length(); i++) {
							albumObj = taggedArray.getJSONObject(i).getJSONObject("album");
							mdItem = new MediaItem();
							mdItem.setAlbumId(albumObj.getString("id"));
							mdItem.setThumbUrl(albumObj.has("thumb_url") ? albumObj
									.getString("thumb_url") : "");
							mdItem.setCoverPhotoUrl(albumObj.has("image_url") ? albumObj
									.getString("image_url") : "");
							mdItem.setAlbumName(albumObj.has("title") ? albumObj.getString("title") : "");
							mdItem.setSNType(String.valueOf("tagged_photos"));
							mdItem.setmType("album");
							mdItem.setPhotosCount(albumObj.has("count") ? albumObj.getString("count") : "");
							// Only albums that contain photos are kept
							if (mdItem.getPhotosCount() != null &&
									mdItem.getPhotosCount().length() > 0 &&
									Integer.valueOf(mdItem.getPhotosCount()) > 0)
								mMyProfilePhotos.add(mdItem);
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// Runs even when the list is empty. The insert task's onPostExecute still reaches
		// updateRequest(818), which marks the tab loaded and reloads it.
		new InsertTaggedPhotos(requestCode).execute(new ArrayList<MediaItem>(mMyProfilePhotos));
	}
}
