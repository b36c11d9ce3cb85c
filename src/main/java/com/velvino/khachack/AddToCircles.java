/*
 * Shows the user's circles, lets the user pick the ones a given person should belong to, and sends
 * that choice to a server. onCreate reads the person and their current circle ids from the intent,
 * and fetches circles from the server only when the local table is empty. Fetched circles are
 * written to the circles provider, and a CursorLoader reads them back into mCircles through
 * makeCircles. Taps toggle selection both in memory and in the circle_is_selected column. Save
 * builds one model per selected circle and sends request 849 (add) or 850 (update); onSuccess then
 * rewrites the local circle-friend rows and counts and returns the result. The shared
 * requestInProgress flag blocks a second save until onSuccess or onError clears it.
 */
package com.velvino.khachack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.adapters.CircleAdapter;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CircleFriendsModel;
import com.velvino.khachack.model.CirclesModel;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, item-click, loader and download listener, so every callback runs on this
 * one instance and shares the fields below.
 */
public class AddToCircles extends ActivityRequestCustomTitle implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Rebuilt from the cursor by makeCircles and set to null by clearCircles; its positions match
	 * the adapter rows, which onItemClick and the save path rely on.
	 */
	private ArrayList<CirclesModel> mCircles;
	/**
	 * Holds friends parsed from a server reply; only its first entry is passed on to
	 * checkDbDelete.
	 */
	private ArrayList<CircleFriendsModel> mCircleFriends = new ArrayList<CircleFriendsModel>();
	private Map<String, Object> map;
	private CircleAdapter mCirclesAdapter;
	private ListView mCircleList;
	private Button mSave;
	private Button mCancel;
	private String mUserId;
	private String mUserName;
	/**
	 * Number of circles selected at the last save, set by prepareAddfriends; it sizes the id array
	 * compared on the "yes" path and is returned as the "count" extra.
	 */
	private int mCount;
	/**
	 * Ids of the circles the person is already in; makeCircles uses them to preselect rows and the
	 * "yes" save path compares against them.
	 */
	private String[] mCircleIds;
	/**
	 * Title of the last circle toggled, or of the last selected circle in list order after a save;
	 * returned as the "name" extra.
	 */
	private String mCircleName;
	/**
	 * Copied into each outgoing model; writeJsonArray uses 200, 201 or 202 to choose which id key
	 * it sends.
	 */
	private int mIdentifier;
	/**
	 * One model per selected circle, built on save and later given the server ids by checkDbDelete
	 * before insertion.
	 */
	private ArrayList<CircleFriendsModel> mAddFriends;
	private Intent mIntent;
	private ContentValues values;
	private CursorLoader loader;
	private String mCircleId;
	private Cursor cursor;
	private Cursor mCursor;
	/**
	 * "yes" routes save to the update request 850 and "no" to the add request 849; any other value
	 * makes save do nothing.
	 */
	private String mStrCircle;
	/**
	 * Keys the update request; on the "yes" path nothing is sent while it is null.
	 */
	private String mFriendshipId;
	private CirclesModel circle;
	private String mUrl;
	private Button mBtnCreateCircle;
	/**
	 * Set when onCreate needed a fetch but had no network; makeCircles then shows the
	 * unable-to-fetch message instead of the no-circles one.
	 */
	private boolean requestNotSent;
	/**
	 * Reset at the start of onSuccess and set by the parsers when writing local rows throws; while
	 * set, onSuccess keeps the screen open.
	 */
	private boolean mLocalSaveFailed;

	@Override
	public void intruptOnDestroy() {
		// Drops the references to the pending friend list, the list view and the adapter so they
		// are not held after destruction.
		mAddFriends = null;
		mCircleList = null;
		if (mCirclesAdapter != null) {
			mCirclesAdapter.clear();
			mCirclesAdapter = null;
		}
		clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_circle);
		super.setCustomTitleBar("Add to Circle");
		mActionBar.setValuesForTitleBar("Add to Circle", this);
		mIntent = getIntent();

		mUserId = mIntent.getStringExtra("id");
		mUserName = mIntent.getStringExtra("username");
		// Defaults to 0 when the extra is absent, which writeJsonArray treats like no network id,
		// so only email, url and name go out.
		mIdentifier = mIntent.getIntExtra("identifier", 0);
		mStrCircle = mIntent.getStringExtra("isMember");
		mUrl = mIntent.getStringExtra("IMAGE");
		// May be null when the extra is absent; makeCircles checks for that before matching ids.
		mCircleIds = mIntent.getStringArrayExtra("Circle Id");
		mFriendshipId = mIntent.getStringExtra("Friend id");
		mSave = (Button) findViewById(R.id.save_added_friends);
		mSave.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
		mCircleList = (ListView) findViewById(R.id.circles_list);
		mCircleList.setOnItemClickListener(this);
		mBtnCreateCircle = (Button) findViewById(R.id.create_circle);
		mBtnCreateCircle.setVisibility(View.VISIBLE);
		mBtnCreateCircle.setOnClickListener(this);
		// Stays hidden until makeCircles decides which empty-list message applies.
		findViewById(R.id.empty_list).setVisibility(View.GONE);
		/*
		 * for circles update
		 */
		int circleCount = SavedPreferences.getInstance(getApplicationContext()).getCircleCount();
		// Example: preferences report 3 circles and the local table is empty, so request 836 goes
		// out when online; offline, requestNotSent is set. With rows already stored, the loader
		// restarted in onResume supplies them instead.
		if (circleCount > 0 && !checkCirclesInDb()) {
			if (isNetworkConnected()) {
				requestNotSent = false;
				sendRequestForCircles();
			}  else {
				requestNotSent = true;
				((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.unable_to_fetch_circles));
			}
		}

	}

	@Override
	public void onError(int id, String message) {
		// Clears the flag so save can be pressed again after a failed request.
		requestInProgress = false;
		if (message != null && message.length() > 0) {
			showToast(message);
		}
		// Replaces the empty-list text only while that view is showing, so a filled list is left
		// untouched.
		if (((TextView) findViewById(R.id.empty_list)).getVisibility() == View.VISIBLE)
			((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.error_fetching_circles));
	}

	private boolean checkCirclesInDb() {

		// Reads only circle_id and closes the cursor before returning; a null cursor counts as no
		// rows.
		cursor = getContentResolver().query(ContentProviderUris.URI_CIRCLES, new String[] { "circle_id" }, null, null, null);
		boolean hasRows = cursor != null && cursor.getCount() > 0;
		if (cursor != null)
			cursor.close();
		return hasRows;
	}

	/**
	 * Clears the selection flag on every row, since the null where clause matches all, so the next
	 * visit starts from the intent's circle ids alone.
	 */
	private void setCircles() {
		values = new ContentValues();
		values.put("circle_is_selected", 0);
		getContentResolver().update(ContentProviderUris.URI_CIRCLES, values, null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for any item, so every menu event is consumed here.
		if (item.getItemId() == R.id.common_item) {
			startActivity(new Intent(this, NewCircle.class));
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.common_item);
		// Relabels the shared common_item from home_menu for this screen.
		item.setTitle(getResources().getString(R.string.create_new_circle));
		item.setIcon(R.drawable.menu_add);
		return super.onPrepareOptionsMenu(menu);
	}

	private void sendRequestForCircles() {

		downloadCircles(this, this);
	}

	public void downloadCircles(Context context, DownloadListener listener) {
		// Request type 836 with no payload; placeRequest dispatches it to requestCircles.
		placeRequest(836, context, listener, null);
	}

	@Override
	public void placeRequest(int requesrtType, Context context, DownloadListener listner, Object obj) {
		// The base implementation runs first for every type; then the type picks the body builder:
		// 836 fetches circles, 850 updates a friendship, 849 adds the person to circles.
		super.placeRequest(requesrtType, context, listner, obj);
		if (requesrtType == 836) {
			requestCircles(context, requesrtType);
		} else if (requesrtType == 850) {
			updateFriends(context, obj);
		} else if (requesrtType == 849) {
			requestAddFriendsToMultipleCircles(context, obj);
		}
	}

	/**
	 * Example: three selected circles give a "circles" array with three ids, while "friendships"
	 * holds one entry, because writeJsonArray is called with true and stops after its first model.
	 */
	private void requestAddFriendsToMultipleCircles(Context context, Object obj) {
		map = new WeakHashMap<String, Object>();
		map.put("friendships", writeJsonArray(obj, true));
		map.put("circles", getFriendCirclesArray(obj));
		placeServerRequest("https://api.circles.example/api/friendships", map, 0, "JSON", context, true, 849);
	}

	/**
	 * Sends only the circle ids, on a path keyed by mFriendshipId.
	 */
	private void updateFriends(Context context, Object obj) {
		map = new WeakHashMap<String, Object>();
		map.put("circles", getFriendCirclesArray(obj));
		placeServerRequest("https://api.circles.example/api/friendships/" + mFriendshipId, map, 3, "JSON", context, true,
				850);
	}

	private void requestCircles(Context context, int requesrtType) {
		map = null;
		map = new WeakHashMap<String, Object>();
		// The "user" value is the serialized string returned by writeNewCircleJson, not a nested
		// object.
		map.put("user", writeNewCircleJson(SavedPreferences.getInstance(this).getPrimaryAccountId(), requesrtType));
		placeServerRequest(
				"https://api.circles.example/api/users/" + SavedPreferences.getInstance(this).getUserId() + "/circles",
				map, 0, "JSON", context, false, 836);
	}

	private JSONArray getFriendCirclesArray(Object obj) {

		// The cast assumes the payload is the list built by prepareAddfriends; each model adds one
		// {"id": circleId} object in list order.
		ArrayList<CircleFriendsModel> data = (ArrayList<CircleFriendsModel>) obj;
		Log.e("data", data.size() + "");
		JSONArray jsonArray = new JSONArray();
		JSONObject json;
		for (int i = 0; i < data.size(); i++) {
			CircleFriendsModel tempModel = data.get(i);
			json = new JSONObject();
			try {
				json.put("id", tempModel.getCircleId());
			} catch (JSONException e1) {

				e1.printStackTrace();
			}
			jsonArray.put(json);
		}
		return jsonArray;
	}

	private JSONArray writeJsonArray(Object obj, boolean multipleCircle) {

		// Identifier 200 writes fb_id plus the saved account email and, when present, the friend's
		// email_id; 201 writes tw_id; 202 writes fl_id; anything else writes only email_id.
		ArrayList<CircleFriendsModel> data = (ArrayList<CircleFriendsModel>) obj;
		JSONObject jso = null;
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < data.size(); i++) {
				CircleFriendsModel tempModel = data.get(i);
				jso = new JSONObject();
				if (tempModel.getIdentifier() == 200) {
					jso.put("fb_id", tempModel.getFriendId());
					jso.put("email", SavedPreferences.getInstance(this).getFbEmailName());
					if (tempModel.getFbEmailId() != null)
						jso.put("email_id", tempModel.getFbEmailId());
				} else if (tempModel.getIdentifier() == 201) {
					jso.put("tw_id", tempModel.getFriendId());
				}

				else if (tempModel.getIdentifier() == 202) {
					jso.put("fl_id", tempModel.getFriendId());
				} else
					jso.put("email_id", tempModel.getFbEmailId());

				// The email_id, url and name keys are added for every model whatever its
				// identifier.
				jso.put("email_id", tempModel.getFbEmailId());
				jso.put("url", tempModel.getProfileUrl());
				jso.put("name", tempModel.getFriendName());
				jsonArray.put(jso);

				// With multipleCircle true, only the first model is turned into an entry.
				if (multipleCircle)
					break;

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return jsonArray;
	}

	/**
	 * 836 writes primary_account_id, and 837 and 838 both write title; any other type returns the
	 * text of an empty object.
	 */
	private String writeNewCircleJson(String title, int type) {
		JSONObject groupObject = new JSONObject();

		if (type == 836) {
			try {
				groupObject.put("primary_account_id", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == 837) {
			try {
				groupObject.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == 838) {
			try {
				groupObject.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return groupObject.toString();
	}

	/**
	 * Writes the toggle to circle_is_selected as well, so a selection survives a loader reload
	 * such as the one in onResume after returning from NewCircle, because makeCircles reads that
	 * column back.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

		ImageView mCircleSelected = (ImageView) v.findViewById(R.id.circle_selected);
		
		if (mCircles.get(position).getSelected()) {
			mCircles.get(position).setSelected(false);
			values = new ContentValues();
			values.put("circle_is_selected", 0);
			getContentResolver().update(ContentProviderUris.URI_CIRCLES, values, "circle_id = ?",
					new String[] { mCircles.get(position).getId() });
			mCircleSelected.setImageResource(R.drawable.checkbox_normal);
			mCircleName = mCircles.get(position).getTitle();
		} else {
			mCircles.get(position).setSelected(true);
			mCircleName = mCircles.get(position).getTitle();
			values = new ContentValues();
			values.put("circle_is_selected", 1);
			getContentResolver().update(ContentProviderUris.URI_CIRCLES, values, "circle_id = ?",
					new String[] { mCircles.get(position).getId() });
			
		}
		// Both branches end here, and the adapter redraws the checkboxes from the models' selected
		// flags.
		mCirclesAdapter.setListData(mCircles);
		mCirclesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		try {
			if (v.getId() == R.id.save_added_friends) {
				// Stops a second request while one is pending. onSuccess clears the flag before
				// finishing, onError when the request fails.
				if (!requestInProgress) {
					// Must run first: it sets mAddFriends and mCount, which both branches below
					// read.
					prepareAddfriends();

					// Example: original ids {"4","7"} and the user selects 7 then 4; after
					// sorting, tempArray is {"4","7"}, the arrays are equal, and only a toast
					// appears. mCount fits tempArray exactly because both count the same selected
					// flags.
					if (mStrCircle.equals("yes")) {
						String[] tempArray = new String[mCount];
						int j = 0;
						for (int i = 0; i < mCircles.size(); i++) {
							if (mCircles.get(i).getSelected() == true) {
								tempArray[j] = mCircles.get(i).getId();
								j++;
							}
						}

						Arrays.sort(tempArray);
						Arrays.sort(mCircleIds);

						if (Arrays.equals(tempArray, mCircleIds)) {
							showToast(getString(R.string.update_circles));
						} else {
							if (mFriendshipId != null) {
								// Offline, nothing is sent and the flag stays false, so save can
								// be retried.
								if (isNetworkConnected()) {
									requestInProgress = true;
									updateFriendsOfCircles(850, this, this, mAddFriends);
								}
							}
						}
					} else if (mStrCircle.equals("no")) {
						// Nothing selected means there is nothing to add, so no request is made.
						if (mCount == 0) {
							showToast(getString(R.string.update_circles));
						} else {
							if (isNetworkConnected()) {
								requestInProgress = true;
								requestAddFriends(849, this, this, mAddFriends);
							}
						}
					}
				} else {
					showToast(getString(R.string.please_wait));
				}
			} else if (v.getId() == R.id.create_circle) {
				startActivity(new Intent(this, NewCircle.class));
			} else if (v.getId() == R.id.cancel) {
				finish();
			}
		} catch (Exception ece) {
			// Any exception during click handling is printed and the click is otherwise dropped.
			ece.printStackTrace();
		}
	}

	public void updateFriendsOfCircles(int requesrtType, Context context, DownloadListener listener, Object obj) {
		placeRequest(requesrtType, context, listener, obj);
	}

	public void requestAddFriends(int requesrtType, Context context, DownloadListener listener, Object obj) {
		placeRequest(requesrtType, context, listener, obj);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSuccess(int id, Object obj, DownloadListener listener) {

		mLocalSaveFailed = false;
		// A null body leaves the list as it is; otherwise the rows are stored and the loader
		// restarted so makeCircles re-reads the table.
		if (836 == id) {
			if (obj != null) {
				parseCirclesData(obj);
				getSupportLoaderManager().restartLoader(0, null, this);
			}
		} else if (id == 849) {
			parseCircleFriends(obj, true, false);
		} else if (id == 850) {
			parseUpdateFriendsRecords(obj, true);
		}
		// Every successful request except 836 and 837 ends the screen and returns the selected
		// count and the last circle name, unless the local rows could not be written. A circle
		// fetch (836) only refreshes the list.
		if (id != 837 && id != 836) {
			requestInProgress = false;
			if (mLocalSaveFailed) {
				showToast("Could not save the circles on this device");
				return;
			}
			showToast("Updated the list of circles");
			mIntent.putExtra("count", mCount);
			mIntent.putExtra("name", mCircleName);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	}

	private void prepareAddfriends() {
		// Example: with A and C selected, this builds two models carrying the person's id, name,
		// url and identifier; mCount becomes 2 and mCircleName becomes C.
		mAddFriends = new ArrayList<CircleFriendsModel>();
		for (int i = 0; i < mCircles.size(); i++) {
			if (mCircles.get(i).getSelected() == true) {
				CircleFriendsModel model = new CircleFriendsModel();
				model.setCircleId(mCircles.get(i).getId());
				model.setFriendId(mUserId);
				model.setFriendName(mUserName);
				model.setProfileUrl(mUrl);
				model.setIdentifier(mIdentifier);
				mCircleName = mCircles.get(i).getTitle();
				mAddFriends.add(model);
			}
		}
		mCount = mAddFriends.size();
	}

	private void checkDbDelete(CircleFriendsModel friend) {
		// Removes the friend's old memberships: each circle they were in loses one from its count
		// before the rows are deleted, so the circle ids must be read before the delete.
		cursor = getContentResolver().query(ContentProviderUris.URI_CIRCLE_FRIENDS,
				new String[] { "circle_friend_id", "circle_id" }, "circle_friend_id = ?",
				new String[] { friend.getFriendId() }, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// A fresh query per membership reads the current count, so the decrement is a
				// read-then-write on the circle row.
				mCursor = getContentResolver().query(ContentProviderUris.URI_CIRCLES,
						new String[] { "circle_id", "circle_friends_count" }, "circle_id = ?",
						new String[] { cursor.getString(cursor.getColumnIndex("circle_id")) }, null);

				if (mCursor != null && mCursor.moveToFirst()) {
					values = new ContentValues();
					values.put("circle_friends_count",
							mCursor.getInt(mCursor.getColumnIndex("circle_friends_count")) - 1);
					getContentResolver().update(ContentProviderUris.URI_CIRCLES, values, "circle_id = ?",
							new String[] { cursor.getString(cursor.getColumnIndex("circle_id")) });
				}
				if (mCursor != null)
					mCursor.close();
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		int numDeleted = getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS, "circle_friend_id = ?",
				new String[] { friend.getFriendId() });
		System.out.println(numDeleted);
		// Replaces each model's ids with those from the server reply, so the new rows use the same
		// friend id that the delete above matches on.
		for (CircleFriendsModel temp : mAddFriends) {
			temp.setFriendId(friend.getFriendId());
			temp.setFb_id(friend.getFb_id());
			temp.setFl_id(friend.getFl_id());
			temp.setTw_id(friend.getTw_id());
			temp.setEmailId(friend.getEmailId());
		}
		// Example: friend in circles 1 and 2, now choosing 2 and 3: circle 1 ends at −1, circle 2
		// at −1+1, and circle 3 at +1.
		insertCircleFriendsToDb(mAddFriends);
	}

	private void insertCircleFriendsToDb(ArrayList<CircleFriendsModel> mCircleFriends) {
		// The parameter shadows the field of the same name; the emptiness check lets the do-while
		// read index 0 safely.
		if (mCircleFriends != null && !mCircleFriends.isEmpty()) {
			int i = 0;
			do {
				mCircleId = mCircleFriends.get(i).getCircleId();
				values = new ContentValues();
				values.put("circle_id", mCircleFriends.get(i).getCircleId());
				values.put("circle_friend_id", mCircleFriends.get(i).getFriendId());
				values.put("circle_friend_name", mCircleFriends.get(i).getFriendName());
				values.put("circle_friend_tw_id", mCircleFriends.get(i).getTw_id());
				values.put("circle_friend_fb_id", mCircleFriends.get(i).getFb_id());
				values.put("circle_friend_fl_id", mCircleFriends.get(i).getFl_id());
				values.put("circle_friend_primary_id", mCircleFriends.get(i).getPrimaryAccountId());
				values.put("circle_friend_identifier", mCircleFriends.get(i).getIdentifier());
				values.put("circle_friend_fb_email_id", mCircleFriends.get(i).getFbEmailId());
				values.put("circle_friend_email_id", mCircleFriends.get(i).getEmailId());
				values.put("circle_friend_index", mCircleFriends.get(i).getIndex());
				values.put("circle_friend_profile_url", mCircleFriends.get(i).getProfileUrl());
				Uri temp = getContentResolver().insert(ContentProviderUris.URI_CIRCLE_FRIENDS, values);
				System.out.println(temp.toString());
				// After each insert the circle's count is read and written back one higher, one
				// circle at a time.
				mCursor = getContentResolver().query(ContentProviderUris.URI_CIRCLES,
						new String[] { "circle_id", "circle_friends_count" }, "circle_id = ?",
						new String[] { mCircleId }, null);
				if (mCursor != null && mCursor.moveToFirst()) {
					values = new ContentValues();
					values.put("circle_friends_count",
							mCursor.getInt(mCursor.getColumnIndex("circle_friends_count")) + 1);
					getContentResolver().update(ContentProviderUris.URI_CIRCLES, values, "circle_id = ?", new String[] { mCircleId });
				}
				if (mCursor != null)
					mCursor.close();
				i++;
			} while (i < mCircleFriends.size());
		}

	}
	/**
	 * Reads a single "friendship" object; the identifier comes from which ids equal the text
	 * "null": only fl_id set gives 202, only fb_id gives 200, only tw_id gives 201, none set makes
	 * email_id the name.
	 */
	private void parseUpdateFriendsRecords(Object obj, boolean send) {
		try {
			JSONObject dataObj = new JSONObject(obj.toString());
			if (dataObj.has("friendship")) {
				JSONObject friendObj = dataObj.getJSONObject("friendship");
				CircleFriendsModel circleFriends = new CircleFriendsModel();
				circleFriends.setFriendId(friendObj.getString("id"));
				circleFriends.setFriendName(friendObj.getString("name"));
				circleFriends.setProfileUrl(friendObj.getString("url"));
				String fb_id = friendObj.getString("fb_id");
				String tw_id = friendObj.getString("tw_id");
				String fl_id = friendObj.getString("fl_id");
				circleFriends.setFb_id(fb_id);
				circleFriends.setTw_id(tw_id);
				circleFriends.setFl_id(fl_id);
				if (fb_id.equals("null") && tw_id.equals("null") && fl_id.equals("null"))
					circleFriends.setFriendName(friendObj.getString("email_id"));
				else if (fb_id.equals("null") && tw_id.equals("null"))
					circleFriends.setIdentifier(202);
				else if (tw_id.equals("null") && fl_id.equals("null"))
					circleFriends.setIdentifier(200);
				else if (fb_id.equals("null") && fl_id.equals("null"))
					circleFriends.setIdentifier(201);
				mCircleFriends.add(circleFriends);
			}
			// Runs even without a "friendship" key, using an entry already in the list; an empty
			// list throws here and sets mLocalSaveFailed.
			checkDbDelete(mCircleFriends.get(0));

		} catch (Exception e) {
			e.printStackTrace();
			mLocalSaveFailed = true;
		}
	}
	private void parseCircleFriends(Object data, boolean isMultiple, boolean send) {
		// Clears earlier results so index 0 below is the first friend of this reply; isMultiple
		// and send are not read.
		mCircleFriends.clear();
		try {
			if (data != null) {
				JSONObject dataObj = new JSONObject(data.toString());
				if (dataObj.has("friends")) {
					JSONArray friendArray = dataObj.getJSONArray("friends");
					JSONObject friendObj;
					for (int i = 0; i < friendArray.length(); i++) {
						// Each array element wraps its data under "friend"; the identifier rules
						// match parseUpdateFriendsRecords.
						friendObj = friendArray.getJSONObject(i).getJSONObject("friend");
						CircleFriendsModel circleFriends = new CircleFriendsModel();
						circleFriends.setFriendId(friendObj.getString("id"));
						circleFriends.setFriendName(friendObj.getString("name"));
						circleFriends.setProfileUrl(friendObj.getString("url"));
						String fb_id = friendObj.getString("fb_id");
						String tw_id = friendObj.getString("tw_id");
						String fl_id = friendObj.getString("fl_id");
						circleFriends.setFb_id(fb_id);
						circleFriends.setTw_id(tw_id);
						circleFriends.setFl_id(fl_id);
						if (fb_id.equals("null") && tw_id.equals("null") && fl_id.equals("null"))
							circleFriends.setFriendName(friendObj.getString("email_id"));
						else if (fb_id.equals("null") && tw_id.equals("null"))
							circleFriends.setIdentifier(202);
						else if (tw_id.equals("null") && fl_id.equals("null"))
							circleFriends.setIdentifier(200);
						else if (fb_id.equals("null") && fl_id.equals("null"))
							circleFriends.setIdentifier(201);
						mCircleFriends.add(circleFriends);
					}
				}
			}
			// An empty or missing "friends" array makes get(0) throw. The catch below records the
			// failure, and nothing is written locally.
			checkDbDelete(mCircleFriends.get(0));
		} catch (Exception E) {
			E.printStackTrace();
			mLocalSaveFailed = true;
		}

	}

	private void parseCirclesData(Object obj) {
		if (mCircles == null)
			mCircles = new ArrayList<CirclesModel>();
		// A JSONException stops parsing at the bad entry, and the circles read before it are still
		// stored.
		mCircles.clear();
		if (obj != null) {

			try {
				JSONArray userGroupsJsonArray = new JSONObject(obj.toString()).getJSONArray("user_circles");

				JSONObject userGroupJsonObject;
				for (int i = 0; i < userGroupsJsonArray.length(); i++) {
					userGroupJsonObject = userGroupsJsonArray.getJSONObject(i).getJSONObject("user_circle");
					CirclesModel circle = new CirclesModel();
					circle.setId(userGroupJsonObject.getString("id"));
					circle.setFriendsCount(userGroupJsonObject.getInt("friends_count"));
					circle.setTitle(userGroupJsonObject.getString("title"));
					mCircles.add(circle);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		insertCirclesToDb(mCircles);
		// Drops the in-memory list after storing, so the loader-driven makeCircles becomes its
		// only source.
		clearCircles();

	}

	private void insertCirclesToDb(ArrayList<CirclesModel> mCircles) {
		if (mCircles != null && !mCircles.isEmpty()) {
			int i = 0;
			do {

				values = new ContentValues();
				values.put("circle_id", mCircles.get(i).getId());
				values.put("circle_friends_count", mCircles.get(i).getFriendsCount());
				values.put("circle_title", mCircles.get(i).getTitle());

				// Update first and insert only when no row matched, so an existing row keeps its
				// circle_is_selected value.
				int update = getContentResolver().update(ContentProviderUris.URI_CIRCLES, values, "circle_id=?",
						new String[] { values.get("circle_id").toString() });
				if (update == 0) {
					Log.e("INSERTING CIRCLES", mCircles.get(i).getTitle());
					getContentResolver().insert(ContentProviderUris.URI_CIRCLES, values);
				}

				i++;
			} while (i < mCircles.size());
		}
	}

	@Override
	protected void onResume() {
		isActionHapenning = false;
		super.onResume();
		// Restarting on every resume brings in circles created on NewCircle after returning here.
		getSupportLoaderManager().restartLoader(0, null, this);

	}

	@Override
	public void showProgress(boolean toshow) {
		super.showProgress(toshow);
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Runs on every way out: save success, cancel and back press, which calls finish() by
		// default.
		setCircles();
		super.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Loads every column and row of the circles table; makeCircles needs circle_is_selected
		// among them.
		loader = new CursorLoader(this, ContentProviderUris.URI_CIRCLES, null, null, null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		makeCircles(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void makeCircles(Cursor cursor) {
		clearCircles();
		// A row whose circle_id is null is still added, as a model with nothing set.
		if (cursor != null && cursor.moveToFirst()) {
			mCircles = new ArrayList<CirclesModel>();
			do {
				circle = new CirclesModel();
				if (cursor.getString(cursor.getColumnIndex("circle_id")) != null) {

					circle.setId(cursor.getString(cursor.getColumnIndex("circle_id")));
					circle.setTitle(cursor.getString(cursor.getColumnIndex("circle_title")));
					circle.setFriendsCount(cursor.getInt(cursor.getColumnIndex("circle_friends_count")));
					circle.setSelected(false);
					// Example: intent ids {"4"}; row 4 with flag 0 is selected, and row 9 with
					// flag 1 is selected too.
					if (mCircleIds != null) {
						for (int i = 0; i < mCircleIds.length; i++) {
							if (mCircleIds[i].equals(circle.getId())) {
								circle.setSelected(true);
								break;
							}
						}
					}
					if (cursor.getInt(cursor.getColumnIndex("circle_is_selected")) == 1) {
						circle.setSelected(true);
					}
				}

				mCircles.add(circle);

			} while (cursor.moveToNext());
		}
		if (mCircles != null && !mCircles.isEmpty()) {
			findViewById(R.id.empty_list).setVisibility(View.GONE);
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			// A new adapter is built on each load rather than refreshing the old one.
			mCirclesAdapter = new CircleAdapter(this, "Add to Circle");
			mCirclesAdapter.setListData(mCircles);
			mCircleList.setAdapter(mCirclesAdapter);
		} else {
			// Empty table: the message shows a fetch in progress, a fetch that could not be sent
			// offline, or no circles yet, in that order.
			if (requestInProgress) {
				((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.fetching_circles));
				mCircleList.setEmptyView(findViewById(R.id.empty_list));
			} 
			else if (requestNotSent) {
				((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.unable_to_fetch_circles));
				mCircleList.setEmptyView(findViewById(R.id.empty_list));
			}
			else {
				((TextView) findViewById(R.id.empty_list)).setText(getString(R.string.no_circle_created));
				mCircleList.setEmptyView(findViewById(R.id.empty_list));
			}
			mCircleList.setVisibility(View.GONE);
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
	}

	private void clearCircles() {
		// Leaves mCircles null, so an empty cursor in makeCircles takes the empty-list branch.
		if (mCircles != null) {
			mCircles.clear();
			mCircles = null;

		}
	}
}
