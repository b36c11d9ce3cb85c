/*
 * Shows a merged photo timeline from Facebook, Twitter and Flickr. Each logged-in source gets its
 * own network request, and each returned batch is written to the timeline content provider on a
 * background task. After each write, every source is trimmed and a CursorLoader is restarted; its
 * rows are filtered by per-source preferences, sorted newest first and handed to the adapter.
 * Request codes 809, 810 and 811 tie a request to its source and to the branch in onSuccess that
 * converts its payload. The photos list, rebuilt on each load, is shared by the adapter, item
 * clicks and owner-tag clicks, and the list views exist only between onResume, which builds them,
 * and onPause, which releases them.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.velvino.khachack.adapters.TimeLineAdapter;
import com.velvino.khachack.android.widget.LoadMoreListView;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.flickr.task.OAuthTask;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.model.UserModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.provider.DatabaseHelper;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.twitter.TwitterWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Timeline Class. This will do configure , process and shows time line
 * from different sources like facebook, twitter and flickr
 */

public class TimeLineActivity extends ActivityRequestCustomTitle implements AdapterView.OnItemClickListener,
		LoadMoreListView.OnLoadMoreListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Bottom bar buttons, wired to onClick in initData and released in clearData.
	 */
	private ImageView mTimeline;
	private ImageView mPoster;
	private ImageView mCamera;
	private SavedPreferences mPreferences;
	/**
	 * The last loader built by onCreateLoader.
	 */
	private CursorLoader loader;
	/**
	 * Rows shown in the list, in adapter order; item positions and view tags index into it, and it
	 * is replaced on every load finish and null after clearData.
	 */
	private ArrayList<TimelinePhotoModel> photos;
	private ContentValues values;

	/**
	 * Saved scroll state: adapter index of the first visible row and that row's top offset,
	 * written by setOriginalScroll and restored in loadedPhotos.
	 */
	private int firstVisiblePosition = 0, top = 0;
	private JsonParser parser;

	/**
	 * Code of the latest onSuccess call; loadedPhotos skips automatic load-more when it is 812.
	 */
	private int reqquestCode;
	private FacebookHelper mFbHelper;
	private LoadMoreListView mPullToRefreshList;
	private TimeLineAdapter mAdapter;
	private TimelineComparator timelineComparator;
	/**
	 * Automatic load-more rounds so far; set to zero only in onCreate and capped at 5 in
	 * loadedPhotos.
	 */
	private int mLoadMoreCount;
	OAuth oauth;
	/**
	 * True after a first-page request is sent; cleared on resume, and makes loadedPhotos re-attach
	 * the adapter.
	 */
	private boolean isRefresh;
	/**
	 * Spacer footer created once per instance, so re-running initData on every resume does not add
	 * a second footer.
	 */
	private View footerView;

	/**
	 * Drops views, listeners, list data and the parser while the activity is paused or destroyed;
	 * onResume rebuilds the views through initData. mCameraBitmap and clear() are inherited.
	 */
	private void clearData() {
		if (mCameraBitmap != null) {
			mCameraBitmap.recycle();
			mCameraBitmap = null;
		}
		mTimeline = null;
		mPoster = null;
		mCamera = null;
		if (mPullToRefreshList != null) {
			mPullToRefreshList.clear();
			mPullToRefreshList.setOnLoadMoreListener(null);
			mPullToRefreshList.setOnItemClickListener(null);
			mPullToRefreshList = null;
		}
		if (mAdapter != null) {
			mAdapter.clear();
			mPullToRefreshList = null;
		}

		if (photos != null) {
			photos.clear();
			photos = null;
		}
		timelineComparator=null;
		mPreferences=null;
		if (parser != null) {
			parser.clear();
			parser = null;
		}
		clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeline_list);
		super.setCustomTitleBar("Timeline");
		mFbHelper = FacebookHelper.getInstance(this);
		mActionBar.setValuesForTitleBar("Timeline", this);
		mLoadMoreCount = 0;
    	isAdvsEnabled=true;

		mPreferences = SavedPreferences.getInstance(this
				.getApplicationContext());
		// Not a first-page request, so paging counters are kept, but fromLoadMore false still
		// clears the Flickr loaded flag so Flickr is fetched again.
		sendRequestforTimeLine(false, false);

	}

	/**
	 * Builds the configure dialog for any id. Checking the box stores false through
	 * setConfigureDialog and unchecking stores true, so the saved flag is the inverse of the box.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.configure_dialog,
					null);

			CheckBox checkBox = (CheckBox) dialogLayout
					.findViewById(R.id.checkBox);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						mPreferences.setConfigureDialog(false);
					} else {
						mPreferences.setConfigureDialog(true);
					}

				}
			});
			builder.setView(dialogLayout);
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return dialog;
	}

	/**
	 * Runs on each resume. A new adapter replaces any old one, so no rows from before the pause
	 * survive until the loader delivers fresh ones.
	 */
	private void initData() {
		timelineComparator = new TimelineComparator();
		mPullToRefreshList = (LoadMoreListView) findViewById(R.id.timeline_list_loadmore);
		if (footerView == null) {
			footerView = new View(TimeLineActivity.this);
			footerView.setMinimumHeight(getDimension(20.0F));
			footerView.setBackgroundColor(Color.TRANSPARENT);
			mPullToRefreshList.addFooterView(footerView);
		}
		mPullToRefreshList.setOnLoadMoreListener(this);
		mPullToRefreshList.setOnItemClickListener(this);
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}
		mAdapter = new TimeLineAdapter(this);

		mPullToRefreshList.setAdapter(mAdapter);

		mTimeline = (ImageView) findViewById(R.id.timeline);
		// Clicks on these buttons are handled by onClick below.
		mTimeline.setOnClickListener(this);
		mCamera = (ImageView) findViewById(R.id.camera_shoot);
		mCamera.setOnClickListener(this);
		mPoster = (ImageView) findViewById(R.id.poster);
		mPoster.setOnClickListener(this);

		mPreferences = SavedPreferences.getInstance(this
				.getApplicationContext());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInfo = getMenuInflater();
		menuInfo.inflate(R.menu.home_menu, menu);

		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				// The refresh item shows the fetching text, then requests the first page of every
				// source.
				if (item.getItemId() == R.id.common_item) {
					((TextView) findViewById(R.id.emptyTimeline))
							.setText(getString(R.string.fetching_photos));
					sendRequestforTimeLine(true, false);
				} 
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shared menu item is relabelled as a timeline refresh each time the menu is prepared.
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.refresh_timeline));
		item.setIcon(R.drawable.menu_refresh_timeline);
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	protected void onResume() {
		// initData must run before restartLoader so that loadedPhotos finds an adapter and list to
		// fill.
		initData();
		mPreferences = SavedPreferences.getInstance(this
				.getApplicationContext());
		isActionHapenning =false;
		// A logged-out user is sent to HomeActivity; otherwise the stored timeline is reloaded
		// from the database without any network request.
		if (!mPreferences.isLoggedOut()) {
			isRefresh = false;
			// restartLoader rather than initLoader forces a fresh query, so rows written while
			// paused show up.
			getSupportLoaderManager().restartLoader(0, null, this);
		} else {
			oauth = null;
			mAdapter.clear();
			mAdapter = null;
			finish();
			startActivity(new Intent(this, HomeActivity.class));
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Scroll is captured before clearData drops the list reference, because setOriginalScroll
		// does nothing once the list is null.
		setOriginalScroll();
		clearData();
		FlickrController.getInstance().cancelFlickrTimeline();
		super.onPause();
	}

	/**
	 * isRefresh is set even when offline; with no network only the refresh preference is cleared
	 * and the list keeps its stored rows.
	 */
	private void sendRequestforTimeLine(boolean isFirstPage, boolean fromLoadMore) {

		isRefresh = isFirstPage;
		if (isNetworkConnected()) {
			downloadTimeline(this, this, isRefresh, fromLoadMore);
		} else {
			mPreferences.setRefreshTimeline(false);
		}

	}

	/**
	 * A first-page request resets the page counters of all three sources. Any call not from
	 * load-more also clears the Flickr loaded flag, which downloadFromFlickr checks before placing
	 * request 811. Each logged-in source is then requested on its own, and the responses arrive
	 * separately through onSuccess.
	 */
	public void downloadTimeline(Context mContext, DownloadListener downloadListener,
			boolean isFirstPage, boolean fromLoadMore) {

		if (isFirstPage) {
			FacebookHelper.getInstance(mContext).resetTimelinePage();
			TwitterWorker.getInstance(mContext).restTimelinePage();
			FlickrController.getInstance().resetPageCount();
			FlickrController.getInstance().setIsflickrLoaded(false);
		}

		if (!fromLoadMore) {
			FlickrController.getInstance().setIsflickrLoaded(false);
		}

		if (SavedPreferences.getInstance(TimeLineActivity.this).isFbLogged()) {
			downloadFromFB(downloadListener);
		}

		if (SavedPreferences.getInstance(TimeLineActivity.this)
				.isFlickrLogged()) {
			downloadFromFlickr(downloadListener);
		}

		if (SavedPreferences.getInstance(TimeLineActivity.this)
				.isTwitterLogged()) {
			downloadFromTwitter(downloadListener);
		}

	}

	private void downloadFromFB(DownloadListener downloadListener) {
		// Without a stored Facebook user id nothing is requested; the id becomes the extra
		// parameter that requestPreferences turns into the news-feed URL.
		String fbuserId = SavedPreferences.getInstance(this).getFbUserId();
		if (fbuserId != null) {
			placeRequest(809, this, downloadListener,
					fbuserId);
		}
	}

	private void downloadFromTwitter(DownloadListener twitterTimeLineListener) {

		// The Twitter request needs no extra parameter; placeRequest calls getUserTimeline with
		// this activity.
		placeRequest(810, this, twitterTimeLineListener, null);

	}

	private void downloadFromFlickr(DownloadListener flickrTimeLineListener) {

			// Without an OAuth token or its user, an OAuthTask starts instead of a timeline
			// request. Once Flickr is marked loaded, request 811 is skipped until downloadTimeline
			// clears the flag.
			oauth = FlickrController.getInstance(this).getOAuth(this);


		if (oauth == null || oauth.getUser() == null) {
			OAuthTask task = new OAuthTask(this);
			task.execute();
		} else {

			if (!FlickrController.getInstance().isIsflickrLoaded()) {
				placeRequest(811, this, flickrTimeLineListener, oauth);
			}
		}

	}

	/**
	 * A code already in process is ignored, so repeated refreshes do not duplicate a fetch. The
	 * superclass registers the request before the code picks the source call. Code 812 skips the
	 * network and calls onSuccess directly, which matches no branch there and stores nothing.
	 */
	@Override
	public void placeRequest(int requestType, Context cntx,
			DownloadListener listner, Object extraParam) {
		if(!getIsRequestinProcess(requestType)){
		super.placeRequest(requestType, cntx, listner, extraParam);
	
		
		if (requestType == 811) {
			loadFlickrTimeLine((OAuth) extraParam);
		} else if (requestType == 809) {
			requestPreferences(cntx, extraParam);
		} else if (requestType == 810) {
			TwitterWorker.getInstance(this).getUserTimeline(this);
		} else if (requestType == 812) {
			onSuccess(812,null,null);
		}
	}
	}

	private void loadFlickrTimeLine(OAuth oauth) {
		// A null token is ignored; the activity is passed as both context and listener.
		if (oauth != null) {
			FlickrController.getInstance().loadFlickrTimeLine(oauth, TimeLineActivity.this, TimeLineActivity.this);
		}
	}

	/**
	 * Builds the news-feed URL from the Facebook user id and places a JSON request tagged 809;
	 * extraParam must not be null.
	 */
	private void requestPreferences(Context cntx, Object extraParam) {

		String requestUrl = mFbHelper.getNewsFeed(extraParam.toString());
		placeServerRequest(requestUrl, null, 1, "JSON", cntx, false, 809);
		 
	}



	@Override
	public void onActionBarActionSelection(View view) {
		switch (view.getId()) {

		case R.id.first_image:
			// The first action-bar image opens the user's own profile under the primary
			// identifier.
			startActivity(new Intent(this, MyProfile.class).putExtra(
					"identifier",
					mPreferences.getPrimaryIdentifier()));
			break;

		// The second action-bar image refreshes every source from the first page.
		case R.id.second_image:
			((TextView) findViewById(R.id.emptyTimeline))
					.setText(getString(R.string.fetching_photos));
			sendRequestforTimeLine(true, false);
			break;
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// A view with an Integer tag is a row's owner view, and the tag is an index into photos.
		// Identifiers 200, 201 and 202 are matched against the stored Facebook, Twitter and Flickr
		// user ids. For example, identifier 201 with an owner id equal to the stored Twitter id
		// opens MyProfile with 201; a different or missing stored id opens the friend profile
		// instead.
		if (v.getTag() != null) {
			TimelinePhotoModel photo = photos.get((Integer) v.getTag());
			int accountIndicator = photo.getIndentifier();
			String targetId = photo.getOwner().getUserId();
			if (accountIndicator == 200) {
				if (mPreferences.getFbUserId() == null
						|| !targetId.equals(mPreferences.getFbUserId())) {
					showFriendProfile(photo);
				} else {
					startActivity(new Intent(this, MyProfile.class).putExtra(
							"identifier", 200));
				}

			} else if (accountIndicator == 201) {
				if (mPreferences.getTwitterId() == null
						|| !targetId.equals(mPreferences.getTwitterId())) {
					showFriendProfile(photo);
				} else {
					startActivity(new Intent(this, MyProfile.class).putExtra(
							"identifier", 201));
				}
			} else if (accountIndicator == 202) {
				if (mPreferences.getFlickrUserId() == null
						|| !targetId.equals(mPreferences.getFlickrUserId())) {
					showFriendProfile(photo);
				} else {
					startActivity(new Intent(this, MyProfile.class).putExtra(
							"identifier",
							202));
				}
			}
		}
		// These checks run after the tag handling, so the camera and poster buttons work whether
		// or not they carry a tag.
		if (v.getId() == R.id.camera_shoot) {
			startActivity(new Intent(getApplicationContext(), PhotoOptionsActivity.class));
		} else if (v.getId() == R.id.poster) {
			// The timeline finishes before the poster screen starts, so Back from there does not
			// return here.
			this.finish();
			startActivity(new Intent(this, ChoosePosterActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		}
	}

	/**
	 * Passes the source identifier, owner id, owner name as screen_name, and the photo title as
	 * name to FriendsProfile.
	 */
	private void showFriendProfile(TimelinePhotoModel photo) {
		Intent _friendsProfile = new Intent(this, FriendsProfile.class);
		_friendsProfile.putExtra("identifier",
				photo.getIndentifier());
		_friendsProfile.putExtra("id", photo.getOwner().getUserId());
		_friendsProfile.putExtra("screen_name", photo.getOwner()
				.getName());
		_friendsProfile.putExtra("name", photo.getTitle());
		_friendsProfile.putExtra("url", photo.getProfileUrl());
		startActivity(_friendsProfile);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		
		try {
			// isActionHapenning blocks a second tap from opening another gallery until
			// onActivityResult or onResume clears it. position indexes photos directly. A tap on
			// the spacer footer gives a position past the end of the list; the exception is caught
			// and taps are allowed again.
			if(!isActionHapenning){
				isActionHapenning = true;
			Intent intent = new Intent(this, FullScreenGalleryView.class);
			TimelinePhotoModel photo = photos.get(position);
			if (photo != null) {
				String profileName = photo.getTitle();
				intent.putExtra("timeline", "timeline");
				intent.putExtra("timelinePosition", position);
				intent.putExtra("profile_name", profileName);
				intent.putExtra("timephotoid", photo.getPicId());
				intent.putExtra("item_identifier", photo.getIndentifier());
				intent.putExtra("comments_count", photo.getCommentsCount());
				intent.putExtra("likes_count", photo.getLikesCount());
				intent.putExtra("is_fav", photo.getFavourite());
				intent.putExtra("screen_name", photo.getOwner().getName());
				intent.putExtra("timeline title", photo.getMessage());
				intent.putExtra("previousScreen", "Timeline");
				// The small photo URL is optional and is passed only when present.
				if(photo.getUrlSmall()!=null){
				intent.putExtra("timelinePhoto", photo.getUrlSmall().toString());
				}
				startActivity(intent);
			}
		}
	} catch (Exception e) {
		isActionHapenning = false;
	}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the gallery allows the next item tap.
		isActionHapenning = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(int response, Object data, DownloadListener listner) {

		// Converts each source's payload into photo models for insert. Flickr (811) and Twitter
		// (810) deliver lists already, while Facebook (809) delivers a JSON object parsed by a
		// JsonParser created on first use.
		super.onSuccess(response, data, listner);
		try {
			// Stored before insert so that loadedPhotos, which runs after the reload, sees which
			// response caused it.
			reqquestCode = response;
			if (response == 811) {
				insert((ArrayList<TimelinePhotoModel>) data);
			} else if (response == 809) {
				if (data != null) {
					if (parser == null) {
						parser = new JsonParser();
					}
					insert(new ArrayList<TimelinePhotoModel>(parser.parseNewsFeed((JSONObject) data)));
					
					
				} else {
					// A null Facebook payload still goes through insert, so trimming and the
					// loader restart still happen.
					insert(null);
				}

			} else if (response == 810){
				insert((ArrayList<TimelinePhotoModel>) data);
			}
		} catch (Exception e) {
			// A parse or cast failure stores nothing from that response, but the loader still
			// restarts.
			Log.d("Ecce","");
			insert(null);
		}
	}

	/**
	 * Null or empty lists are accepted; the task then writes nothing but still trims and reloads.
	 */
	public void insert(ArrayList<TimelinePhotoModel> photos) {

		updateDB(photos);
		
	}

	

	/**
	 * Writes each photo off the main thread as an update-or-insert keyed on picture id and app
	 * user id. onPostExecute then runs on the main thread, trims each source and restarts the
	 * loader.
	 */
	class InsertInDB extends AsyncTask<ArrayList<TimelinePhotoModel>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<TimelinePhotoModel>... params) {
			int i;
			// Null or empty input skips the writes entirely.
			if (params[0] != null && params[0].size() > 0) {
				for (i = 0; i < params[0].size(); i++) {
					try {
						// values is local: an earlier task's onPostExecute clears the activity
						// field while this task runs.
						ContentValues values = new ContentValues();
						values.put(
								"timeline_user_id",
								SavedPreferences.getInstance(
										getApplicationContext()).getUserId());
						values.put("timeline_title", params[0]
								.get(i).getTitle());
						values.put("screen_name", params[0].get(i)
								.getOwner().getName());
						values.put("timeline_source", params[0]
								.get(i).getSource());
						values.put("timeline_profile_url",
								params[0].get(i).getProfileUrl());
						values.put("timeline_url_small", params[0]
								.get(i).getUrlSmall());
						values.put("timeline_url_thumbnail",
								params[0].get(i).getUrlThumbnail());
						// A photo whose posted date or owner is null throws here and is skipped by
						// the catch below; the remaining photos are still written.
						values.put("timeline_posted_date",
								params[0].get(i).getPostedDate().toString());
						values.put("timeline_owner", params[0]
								.get(i).getOwner().getUserId());
						values.put("timeline_likes_count",
								params[0].get(i).getLikesCount());
						values.put("timeline_comments_count",
								params[0].get(i).getCommentsCount());

						values.put("timeline_pic_id", params[0]
								.get(i).getPicId());
						values.put("timeline_identifier",
								params[0].get(i).getIndentifier());
						// Stored as decimal text, for example 1500 becomes "1500"; generateModel
						// parses it back with Long.parseLong.
						values.put("posted_time",
								params[0].get(i).getPostedMilliSeconds() + "");
						values.put("message", params[0].get(i)
								.getMessage());
						// The favourite flag is stored as 1 or 0, matching the check in
						// generateModel.
						if (params[0].get(i).getFavourite()) {
							values.put("favorited", 1);
						} else {
							values.put("favorited", 0);
						}
						// Update an existing row first; insert only when nothing matched
						int updateCount = getContentResolver().update(
								ContentProviderUris.URI_TIMELINE, values,
								"timeline_pic_id = ? AND timeline_user_id = ?", new String[] {
										values.get(
												"timeline_pic_id").toString(),
										values.get("timeline_user_id").toString() });
						if (updateCount == 0) {

							getContentResolver().insert(
									ContentProviderUris.URI_TIMELINE, values);
							// A first insert marks the timeline table as holding data, in
							// DatabaseHelper's static flag and in preferences.
							DatabaseHelper.isTimeLineDbAvailable = true;
							SavedPreferences.getInstance(getApplicationContext()).setDbAvailable(
									DatabaseHelper.isTimeLineDbAvailable);
						}

					} catch (Exception e) {
						Log.e("Exception", e.toString());
					}

				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			values = null;
			// Trimming happens before the restart, so the reloaded cursor already has the old rows
			// removed.
			clearOldTimeLineData();
			getSupportLoaderManager().restartLoader(0, null,
					TimeLineActivity.this);
		}

	}

	/**
	 * Each response starts its own task, so three sources give three writes and three loader
	 * restarts.
	 */
	protected void updateDB(final ArrayList<TimelinePhotoModel> dataSet) {
		new InsertInDB().execute(dataSet);

	}

	/**
	 * Trims Facebook, Twitter and Flickr rows of the current user separately.
	 */
	public void clearOldTimeLineData() {
		clearFbPhotos();
		clearTwPhotos();
		clearFlPhotos();
	}

	/**
	 * Rows come sorted by posted_time descending. With more than 100 rows, deletion runs from
	 * position 99 to the end, leaving positions 0 to 98. For example, 150 rows lose positions 99
	 * to 149, which is 51 deletions. With 100 or fewer rows, nothing is deleted.
	 */
	private void clearFbPhotos() {
		Cursor cursor = getContentResolver().query(
				ContentProviderUris.URI_TIMELINE,
				new String[] { "posted_time",
						"timeline_pic_id",
						"timeline_identifier" },
				"timeline_user_id = ?" + " AND "
						+ "timeline_identifier = ?",
				new String[] {
						SavedPreferences.getInstance(this).getUserId(),
						String.valueOf(200) },
				"posted_time DESC");
		if (cursor != null) {
			if (cursor.getCount() > 100) {
				cursor.moveToPosition(99);
				do {
					// Deletes by picture id alone, so every row sharing that id is removed.
					getContentResolver().delete(
							ContentProviderUris.URI_TIMELINE,
							"timeline_pic_id=?",
							new String[] { cursor.getString(cursor
									.getColumnIndex("timeline_pic_id")) });
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

	}

	/**
	 * Same trim as clearFbPhotos, for Flickr rows (202).
	 */
	private void clearFlPhotos() {
		Cursor cursor = getContentResolver().query(
				ContentProviderUris.URI_TIMELINE,
				new String[] { "posted_time",
						"timeline_pic_id",
						"timeline_identifier" },
				"timeline_user_id = ?" + " AND "
						+ "timeline_identifier = ?",
				new String[] {
						SavedPreferences.getInstance(this).getUserId(),
						String.valueOf(202) },
				"posted_time DESC");
		if (cursor != null) {
			if (cursor.getCount() > 100) {
				cursor.moveToPosition(99);
				do {
					getContentResolver().delete(
							ContentProviderUris.URI_TIMELINE,
							"timeline_pic_id=?",
							new String[] { cursor.getString(cursor
									.getColumnIndex("timeline_pic_id")) });
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Same trim as clearFbPhotos, for Twitter rows (201).
	 */
	private void clearTwPhotos() {
		Cursor cursor = getContentResolver().query(
				ContentProviderUris.URI_TIMELINE,
				new String[] { "posted_time",
						"timeline_pic_id",
						"timeline_identifier" },
				"timeline_user_id = ?" + " AND "
						+ "timeline_identifier = ?",
				new String[] {
						SavedPreferences.getInstance(this).getUserId(),
						String.valueOf(201) },
				"posted_time DESC");
		if (cursor != null) {
			if (cursor.getCount() > 100) {
				cursor.moveToPosition(99);
				do {
					getContentResolver().delete(
							ContentProviderUris.URI_TIMELINE,
							"timeline_pic_id=?",
							new String[] { cursor.getString(cursor
									.getColumnIndex("timeline_pic_id")) });
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	@Override
	public void onError(int response, String failureMessage) {

		// Any non-empty failure message is shown as a toast.
		if ((failureMessage != null) && (failureMessage.length() > 0)) {
			showToast(failureMessage);
		}
		// The fetching text turns into the error text only when no request is still pending, so
		// one failing source does not replace the message while others are loading.
		if (getRequestsSize() == 0) {
			if (findViewById(R.id.emptyTimeline).getVisibility() == View.VISIBLE) {
				if (((TextView) findViewById(R.id.emptyTimeline)).getText()
						.equals(getString(R.string.fetching_photos))) {
					((TextView) findViewById(R.id.emptyTimeline))
							.setText(getString(R.string.error_fetching_photos));
				}

			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves the timeline and opens the poster screen without animation.
		super.onBackPressed();
		startActivity(new Intent(this, ChoosePosterActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	@Override
	protected void onDestroy() {
		// Stops pending requests and Twitter tasks before releasing views and data.
		stopRequests();
		TwitterWorker.getInstance(this).cancelTasks();
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();

	}

	@Override
	public void showProgress(boolean progressShown) {
		super.showProgress(progressShown);
	}

	@Override
	public void onLoadMore() {
		// Scroll is saved so the list stays in place after the reload. fromLoadMore true keeps the
		// Flickr loaded flag, so Flickr is not requested again on load-more.
		setOriginalScroll();
		sendRequestforTimeLine(false, true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Selects every row of the current app user, with no sort order, since onLoadFinished
		// sorts. A null user id is passed as an empty string because selection arguments cannot
		// hold null.
		String where = "timeline_user_id = ?";
		String dbId = SavedPreferences.getInstance(getApplicationContext())
				.getUserId() == null ? ""
				: SavedPreferences.getInstance(getApplicationContext())
						.getUserId();
		String[] args = new String[] { dbId };
		loader = new CursorLoader(this, ContentProviderUris.URI_TIMELINE, null,
				where, args, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursorData) {
		// Scroll is saved only when a list was already shown, so the first load keeps the default
		// position.
		if (photos != null && !photos.isEmpty()) {
			setOriginalScroll();
		}
		if (photos != null) {
			photos.clear();
			photos = null;
		}
		photos = new ArrayList<TimelinePhotoModel>();
		if (cursorData != null) {
			if (cursorData.moveToFirst()) {
				do {

					// A row is kept only if its source (200 Facebook, 201 Twitter, 202 Flickr) is
					// both enabled in preferences and logged in; any other identifier is dropped.
					switch (cursorData.getInt(cursorData
							.getColumnIndex("timeline_identifier"))) {

					case 200:

						if (SavedPreferences
								.getInstance(getApplicationContext())
								.getFbPreference().equalsIgnoreCase("ENABLE")
								&& SavedPreferences
										.getInstance(getApplicationContext())
										.isFbLogged()) {
							photos.add(generateModel(cursorData));
						}
						break;

					case 201:
						if (SavedPreferences
								.getInstance(getApplicationContext())
								.getTwtPreference().equalsIgnoreCase("ENABLE")
								&& SavedPreferences
										.getInstance(getApplicationContext())
										.isTwitterLogged()) {
							photos.add(generateModel(cursorData));
						}
						break;

					case 202:
						if (SavedPreferences
								.getInstance(getApplicationContext())
								.getFlickrPreference().equalsIgnoreCase(
										"ENABLE")
								&& SavedPreferences
										.getInstance(getApplicationContext())
										.isFlickrLogged()) {
							photos.add(generateModel(cursorData));
						}
						break;
					}

				} while (cursorData.moveToNext());

			}

			

			if (photos != null && photos.size() > 0) {
				try {
					// Sorts newest first using TimelineComparator.
					Collections.sort(photos, (Comparator<? super TimelinePhotoModel>) timelineComparator);
				} catch (ClassCastException e) {

				}
			}
			// Runs only when the loader returned a cursor.
			loadedPhotos();
		}
	}

	/**
	 * Records the first visible adapter position and the top offset of the first child; an empty
	 * list gives offset 0.
	 */
	private void setOriginalScroll() {
		if (mPullToRefreshList != null) {
			firstVisiblePosition = mPullToRefreshList
					.getFirstVisiblePosition();
			View v = mPullToRefreshList.getChildAt(0);
			top = v == null ? 0 : v.getTop();
		}
	}

	private void loadedPhotos() {
		if (photos != null && photos.size() > 0) {
			// With photos present, the empty text is hidden, the adapter is refilled and the saved
			// scroll position is restored.
			findViewById(R.id.emptyTimeline).setVisibility(View.GONE);
			try {
				if (mAdapter != null && mPullToRefreshList != null) {
					mAdapter.setTimelineData(photos);
					mAdapter.notifyDataSetChanged();
					mPullToRefreshList.setSelectionFromTop(firstVisiblePosition,
							top);
				}
			} catch (Exception e) {
				Log.e("DATA NULL : TIMELINE ON SUCESS", " TIMELINE ON SUCESS");
			}
			if (mPullToRefreshList != null) {
				// Ends the list's load-more indicator whether the load came from scrolling or not.
				mPullToRefreshList.onLoadMoreComplete();
			}
			if (isRefresh) {
				if (mAdapter != null && mPullToRefreshList != null && mPreferences != null) {
					// After a first-page refresh, setting the adapter again resets the list; the
					// refresh preference is then cleared.
					mPullToRefreshList.setAdapter(mAdapter);
					mPreferences.setRefreshTimeline(false);
				}
			}
			// Fetch more pages while too few photos are shown
			if (reqquestCode != 812
					&& photos.size() < 3 && mLoadMoreCount < 5) {
				// For example, with 2 photos and a counter of 4, one more round runs and the
				// counter becomes 5; after that no automatic round happens for the rest of the
				// activity's life.
				mLoadMoreCount++;
				onLoadMore();
			}
		} else {
			// With no rows, the empty message appears only once no request is pending; otherwise
			// the fetching text stays visible.
			if (getRequestsSize() == 0) {
				showEmptyText();
			} else {
				findViewById(R.id.emptyTimeline).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.emptyTimeline))
						.setText(getString(R.string.fetching_photos));
			}
		}
	}

	/**
	 * Shows the plain empty-timeline text only when all three sources are logged in and none is
	 * disabled, where a null preference counts as enabled. Each configured value must also be
	 * non-null, not the text "null", and non-empty. In every other case it asks the user to
	 * configure accounts.
	 */
	private void showEmptyText() {
		mPreferences = SavedPreferences.getInstance(this
				.getApplicationContext());
		findViewById(R.id.emptyTimeline).setVisibility(View.VISIBLE);
		if (mPreferences.isFlickrLogged()
				&& mPreferences.isTwitterLogged()
				&& mPreferences.isFbLogged()
				&& (mPreferences.getFlickrPreference() == null || mPreferences
						.getFlickrPreference().equals("ENABLE"))
				&& (mPreferences.getFbPreference() == null || mPreferences
						.getFbPreference().equals("ENABLE"))
				&& (mPreferences.getTwtPreference() == null || mPreferences
						.getTwtPreference().equals("ENABLE"))
				&& mPreferences.getTwtConfigured() != null
				&& mPreferences.getFlickrConfigured() != null
				&& mPreferences.getFbConfigured() != null
				&& (mPreferences.getFlickrConfigured() == null || !mPreferences
						.getFlickrConfigured().equals("null"))
				&& (mPreferences.getFlickrConfigured() == null || mPreferences
						.getFlickrConfigured().length() != 0)
				&& (mPreferences.getTwtConfigured() == null || !mPreferences
						.getTwtConfigured().equals("null"))
				&& (mPreferences.getTwtConfigured() == null || mPreferences
						.getTwtConfigured().length() != 0)
				&& (mPreferences.getFbConfigured() == null || !mPreferences
						.getFbConfigured().equals("null"))
				&& (mPreferences.getFbConfigured() == null || mPreferences
						.getFbConfigured().length() != 0)) {
			((TextView) findViewById(R.id.emptyTimeline))
					.setText(getString(R.string.empty_timeline));

		} else {
			((TextView) findViewById(R.id.emptyTimeline))
					.setText(getString(R.string.empty_timeline_configure_accounts));
		}
	}

	/**
	 * Orders larger posted times first. For example, lhs 2000 and rhs 1000 return -1, putting lhs
	 * first. A null side or a non-positive time on either side returns 0, so such items compare
	 * equal to anything.
	 */
	class TimelineComparator implements Comparator<TimelinePhotoModel> {

		@Override
		public int compare(TimelinePhotoModel lhs, TimelinePhotoModel rhs) {
			int returnVal = 0;
			if (lhs != null && rhs != null) {
				try {
					if (rhs.getPostedMilliSeconds() > 0
							&& lhs.getPostedMilliSeconds() > 0) {
						if (lhs.getPostedMilliSeconds() > rhs
								.getPostedMilliSeconds()) {
							returnVal = -1;
						}

						else if (lhs.getPostedMilliSeconds() == rhs
								.getPostedMilliSeconds()) {
							returnVal = 0;
						} else {
							returnVal = 1;
						}
					}
				} catch (Exception e) {
					Log.d("Exception", e.toString());
				}

			}
			return returnVal;
		}
	}

	/**
	 * onLoadFinished copies every row into models and keeps no cursor reference, so there is
	 * nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * Copies one cursor row into a new model and owner. posted_time is read as text and parsed, so
	 * a non-numeric value throws NumberFormatException out of onLoadFinished.
	 */
	private TimelinePhotoModel generateModel(Cursor cursorData) {
		UserModel owner = new UserModel();
		TimelinePhotoModel model = new TimelinePhotoModel();

		model.setTitle(cursorData.getString(cursorData
				.getColumnIndex("timeline_title")));
		model.setSource(cursorData.getString(cursorData
				.getColumnIndex("timeline_source")));
		model.setProfileUrl(cursorData.getString(cursorData
				.getColumnIndex("timeline_profile_url")));

		model.setUrlSmall(cursorData.getString(cursorData
				.getColumnIndex("timeline_url_small")));
		model.setUrlThumbnail(cursorData.getString(cursorData
				.getColumnIndex("timeline_url_thumbnail")));
		model.setPostedDate(cursorData.getString(cursorData
				.getColumnIndex("timeline_posted_date")));
		owner.setName(cursorData.getString(cursorData
				.getColumnIndex("screen_name")));
		
		owner.setUserId(cursorData.getString(cursorData
				.getColumnIndex("timeline_owner")));
		model.setOwner(owner);
		model.setLikesCount(cursorData.getInt(cursorData
				.getColumnIndex("timeline_likes_count")));
		model.setCommentsCount(cursorData.getInt(cursorData
				.getColumnIndex("timeline_comments_count")));
		model.setPicId(cursorData.getString(cursorData
				.getColumnIndex("timeline_pic_id")));
		model.setIndentifier(cursorData.getInt(cursorData
				.getColumnIndex("timeline_identifier")));

		model.setPostedMilliSeconds(Long.parseLong(cursorData
				.getString(cursorData
						.getColumnIndex("posted_time"))));
		model.setMessage(cursorData.getString(cursorData
				.getColumnIndex("message")));

		// Only 1 counts as a favourite; any other stored value reads as false.
		if (cursorData.getInt(cursorData
				.getColumnIndex("favorited")) == 1) {
			model.setFavourite(true);
		} else {
			model.setFavourite(false);
		}

		return model;
	}



	/**
	 * Called from onDestroy; releases the same state that onPause releases.
	 */
	@Override
	public void intruptOnDestroy() {
		clearData();
		clear();
	}
}
