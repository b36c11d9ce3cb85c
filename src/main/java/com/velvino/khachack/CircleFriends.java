/*
 * Shows the members of one circle, fetches them from the server, and lets the user remove a
 * member. onCreate reads the circle id and name from the intent and, when online, sends request
 * 839; onSuccess hands the JSON to parseCircleFriends, which builds models, skips Facebook- or
 * Twitter-only friends whose account is not logged in and enabled, replaces the circle's rows in
 * the content provider and fills the adapter. A long click toggles a remove button, and its click
 * sends request 843; on success the friend is dropped from the list and provider, the circle count
 * drops by one, and the loader rebuilds the list from the provider. The fields isRequestPending,
 * mCircleFriends and mDeleteId are shared across these callbacks.
 */
package com.velvino.khachack;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvino.khachack.adapters.CircleFriendsAdapter;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CircleFriendsModel;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleFriends extends ActivityRequestCustomTitle implements
		AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Set while a fetch or delete is in flight and cleared in onSuccess or onError; onClick
	 * refuses new deletes and makeAdapter picks its empty-list text while it is true.
	 */
	private boolean isRequestPending;
	/**
	 * Friends currently shown, indexed by list position; onClick and onItemLongClick read it by
	 * position, so it must match the adapter's data.
	 */
	private ArrayList<CircleFriendsModel> mCircleFriends;
	private ListView mMembersList;
	private TextView mEmptyText;
	private CircleFriendsAdapter mCircleFriendsAdapter;
	private String mAdditionalTitle;
	private String mCircleId;
	private Button mRemoveFriend;
	/**
	 * Friend id of the delete in flight, kept so onSuccess and onError can match the provider row
	 * and list entry after the response arrives.
	 */
	private String mDeleteId;
	private Integer pos;
	private Cursor mCursor;
	private ContentValues value;
	private ContentValues[] values;
	private int disabledFbFriends;
	private int disabledTwFriends;
	private CircleFriendsModel circleFriend;
	/**
	 * True when onCreate found no network and sent nothing, so makeAdapter can show the
	 * unable-to-fetch text instead of no-friends.
	 */
	private boolean requestNotSent;
	private Map<String, Object> map;
	private Loader<Cursor> loader;

	@Override
	public void intruptOnDestroy() {
		// Clears and drops the adapter and list view before the base class clear runs.
		if (mCircleFriendsAdapter != null) {
			mCircleFriendsAdapter.clear();
			mCircleFriendsAdapter = null;
		}
		mMembersList = null;
		super.clear();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_members);
		super.setCustomTitleBar("Circle Members");
		mActionBar.setValuesForTitleBar("Circle Members", CircleFriends.this);
		// The circle name from the intent becomes the action bar title.
		mAdditionalTitle = getIntent().getStringExtra("Circle Name");
		mActionBar.setTitle(mAdditionalTitle);

		initData();
		// Only one path sends the fetch; the other records in requestNotSent that nothing was sent
		// so later empty states read correctly.
		if (isNetworkConnected()) {
			requestNotSent = false;
			mEmptyText.setText(getString(R.string.fetching_circle_friends));
			requestCircleFriends();

		} else {
			requestNotSent = true;
			mEmptyText.setText(getString(R.string.unable_to_fetch_friends));
		}
	}

	/**
	 * Must run before the network branch in onCreate, since mEmptyText and mCircleId are set here
	 * and used right after.
	 */
	private void initData() {
		mCircleFriendsAdapter = new CircleFriendsAdapter(this);

		mCircleId = getIntent().getStringExtra("Circle Id");
		mMembersList = (ListView) findViewById(R.id.members_list);
		mMembersList.setOnItemLongClickListener(this);
		mEmptyText = (TextView) findViewById(R.id.members_empty_list);
		mEmptyText.setVisibility(View.VISIBLE);
	}

	@Override
	public void placeRequest(int requestType, Context context,
			DownloadListener listner, Object params) {
		super.placeRequest(requestType, context, listner, params);
		// Both dispatches turn params into text with string concatenation, so a null param arrives
		// as the text "null" rather than null.
		if (requestType == 839) {
			requestCircleFriends(context, ("" + params));
		} else if (requestType == 843) {
			requestDeleteFriends(context, listner, ("" + params));
		}
	}

	public void requestDeleteFriends(Context context,
			DownloadListener listener, String friendId) {

		// The delete body carries the circle id under "circles" as a one-element JSON array built
		// by writeJsonArray.
		map = new WeakHashMap<String, Object>();

		map.put("circles", writeJsonArray(mCircleId, 843));

		placeServerRequest("http://api.circles.example/api/friendships/" + friendId, map,
				4,
				"JSON", context, true,
				843);
	}

	/**
	 * Updates mCircleId when a circle id is given, then sends the fetch for that circle under
	 * request code 839.
	 */
	private void requestCircleFriends(Context context, String circleId) {
		if (circleId != null) {
			mCircleId = circleId;
		}
		placeServerRequest("http://api.circles.example/api/circles/" + circleId, null,
				0,
				"JSON", context, true,
				839);

	}

	private JSONArray writeJsonArray(String title, int request_code) {
		JSONObject groupObject = new JSONObject();
		JSONArray array = new JSONArray();

		// Only request code 843 gets an element; any other code returns an empty array. For circle
		// "7" and code 843 the result is [{"id":"7"}].
		if (request_code == 843) {
			try {
				groupObject.put("id", title);
				array.put(groupObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * Marks the request pending before sending so a tap on remove during the fetch only shows the
	 * wait toast.
	 */
	private void requestCircleFriends() {
		isRequestPending = true;
		requestcircleFriends(this, this, mCircleId);
	}

	public void requestcircleFriends(Context context, DownloadListener listner,
			String circleId) {
		placeRequest(839, context, listner, circleId);

	}

	public void deleteCircleFriend(Context context, DownloadListener listner,
			String friendId) {
		placeRequest(843, context, listner,
				friendId);

	}

	@Override
	public void onClick(View v) {

		// While any request is pending, a second delete is refused so mDeleteId is not overwritten
		// before the first response.
		if (isRequestPending) {
			showToast(getString(R.string.please_wait));
		} else {
			if (v.getTag() != null) {
				// The remove button's tag holds the list position, which indexes mCircleFriends to
				// find the friend id.
				pos = (Integer) v.getTag();
				mDeleteId = mCircleFriends.get(pos).getFriendId();
				// Offline taps do nothing and leave isRequestPending false.
				if (isNetworkConnected()) {
					isRequestPending = true;
					deleteCircleFriend(CircleFriends.this, this, mDeleteId);
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// The result code is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setResult(891);
		super.onBackPressed();
	}

	@Override
	public void onActionBarActionSelection(View view) {
		switch (view.getId()) {
		case R.id.second_image:
			Intent intent = new Intent(CircleFriends.this, AddMember.class);

			intent.putExtra("Circle Name",
					getIntent().getStringExtra("Circle Name"));
			intent.putExtra("Circle Id", mCircleId);
			// Request code 9000 is matched in onActivityResult to reload the list after members
			// are added.
			startActivityForResult(intent, 9000);
			break;
		}
	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		super.onSuccess(requestCode, data, listner);
		// A fetch success parses the payload, which rebuilds the list and adapter, then stops the
		// action bar progress.
		if (requestCode == 839) {
			isRequestPending = false;
			parseCircleFriends(data);
			mActionBar.stopProgress();
		} else if (requestCode == 843) {
			
			// The in-memory list is trimmed before the provider delete and the loader restart,
			// which rebuilds the list from stored rows.
			deleteFromCollection();
			
			isRequestPending = false;
			parseDeleteFriend(data);
			// The row is matched on both friend id and circle id, so the same friend in other
			// circles stays stored.
			getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS,
					"circle_friend_id = ? AND circle_id= ?",
					new String[] { mDeleteId, mCircleId });
			updateCircleCount(-1);
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}
	
	
	
	//Deleteing a friend
	private void deleteFromCollection(){
		// Finds the first friend whose id equals mDeleteId and removes it by index; the loop
		// breaks right after removing, so iteration does not go on over the changed list. A
		// missing id leaves the list unchanged.
		int i = 0;
		for(CircleFriendsModel temp:mCircleFriends){
			if(temp.getFriendId().equals(mDeleteId)){
				mCircleFriends.remove(i);
				break;
			}
			i++;
		}
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		isRequestPending = false;
		// When the server says the friend is already gone from the circle, the local data is
		// updated as if the delete had succeeded: row removed, count lowered by one, list
		// reloaded.
		if (requestCode == 843
				&& errorMessage != null
				&& errorMessage
						.equals("Selected friend was already removed from this circle")) {
			getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS,
					"circle_friend_id = ? AND circle_id= ?",
					new String[] { mDeleteId, mCircleId });
			updateCircleCount(-1);
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		if (errorMessage != null && errorMessage.length() > 0) {
			showToast(errorMessage);
		}
		// The error text is set only while the empty view is showing, so a filled list is not
		// hidden by it.
		if (mEmptyText.getVisibility() == View.VISIBLE) {
			mEmptyText.setText(getString(R.string.error_fetching_friends));
		}

	}

	/**
	 * Reads the circle's stored count, adds the delta and writes it back; with a stored count of 5
	 * and a delta of -1 the row becomes 4. If no row matches mCircleId nothing is written.
	 */
	private void updateCircleCount(int count) {
		mCursor = getContentResolver().query(ContentProviderUris.URI_CIRCLES,
				new String[] { "circle_id",
						"circle_friends_count" },
				"circle_id = ?",
				new String[] { mCircleId }, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			value = new ContentValues();
			value.put(
					"circle_friends_count",
					(mCursor.getInt(mCursor
							.getColumnIndex("circle_friends_count")) + count));
			getContentResolver().update(ContentProviderUris.URI_CIRCLES, value,
					"circle_id = ?",
					new String[] { mCircleId });
		}
		// The cursor is closed whether or not a row was found.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	private void parseDeleteFriend(Object data) {

	}

	/**
	 * Expects an object with a "friends" array whose entries each hold a "friend" object with id,
	 * name, url, fb_id, tw_id and fl_id. A missing "friends" key or null data yields an empty
	 * list, which still clears the circle's stored rows.
	 */
	private void parseCircleFriends(Object data) {
		ArrayList<CircleFriendsModel> temp = new ArrayList<CircleFriendsModel>();
		disabledFbFriends = 0;
		disabledTwFriends = 0;
		if (data != null) {
			try {
				// Any parsing failure, including a missing key, calls onError with code 839 and
				// returns before the provider or adapter are touched, so the earlier list stays.
				JSONObject dataObj = new JSONObject(data.toString());
				if (dataObj.has("friends")) {
					JSONArray friendArray = dataObj
							.getJSONArray("friends");
					for (int i = 0; i < friendArray.length(); i++) {
						JSONObject friendObj = friendArray.getJSONObject(i)
								.getJSONObject("friend");
						CircleFriendsModel circleFriends = new CircleFriendsModel();
						circleFriends
								.setFriendId(friendObj
										.getString("id"));
						circleFriends
								.setFriendName(friendObj
										.getString("name"));
						circleFriends
								.setProfileUrl(friendObj
										.getString("url"));

						String fb_id = friendObj

						.getString("fb_id");
						String tw_id = friendObj

						.getString("tw_id");
						String fl_id = friendObj

						.getString("fl_id");
						circleFriends.setFb_id(fb_id);
						circleFriends.setTw_id(tw_id);
						circleFriends.setFl_id(fl_id);
						circleFriends.setCircleId(mCircleId);
						// Missing ids come through as the text "null". With all three missing the
						// email becomes the display name and no identifier is set here; otherwise
						// the checks run in order, so only fb_id present gives 200, only tw_id
						// gives 201, only fl_id gives 202, and any other mix gives -1.
						if (fb_id.equals("null") && tw_id.equals("null")
								&& fl_id.equals("null")) {
							circleFriends
									.setFriendName(friendObj
											.getString("email_id"));
						} else if (fb_id.equals("null")
								&& tw_id.equals("null")) {
							circleFriends
									.setIdentifier(202);
						} else if (tw_id.equals("null")
								&& fl_id.equals("null")) {
							circleFriends
									.setIdentifier(200);
						} else if (fb_id.equals("null")
								&& fl_id.equals("null")) {
							circleFriends
									.setIdentifier(201);
						} else {
							circleFriends
									.setIdentifier(-1);
						}
						circleFriends.setDeleteShown(false);

						// Identifier 200 is kept only when Facebook is logged in and its
						// preference is "ENABLE"; otherwise it is counted for the toast in
						// makeAdapter. Identifier 201 follows the same rule for Twitter.
						if (circleFriends.getIdentifier() == 200) {
							if (SavedPreferences.getInstance(
									getApplicationContext()).isFbLogged()
									&& SavedPreferences
											.getInstance(getApplicationContext())
											.getFbPreference().equals(
													"ENABLE")) {
								temp.add(circleFriends);
							} else {
								disabledFbFriends = disabledFbFriends + 1;
							}
						} else if (circleFriends.getIdentifier() == 201) {
							if (SavedPreferences.getInstance(
									getApplicationContext()).isTwitterLogged()
									&& SavedPreferences
											.getInstance(getApplicationContext())
											.getTwtPreference()
											.equals("ENABLE")) {
								temp.add(circleFriends);
							} else {
								disabledTwFriends = disabledTwFriends + 1;
							}
						} else {
							temp.add(circleFriends);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				onError(839, null);
				return;
			}
		}

		// Stores the filtered list before showing it; the field gets its own copy, so clearing
		// temp afterwards leaves mCircleFriends intact.
		insertCircleFriendsToDb(temp);
		mCircleFriends = new ArrayList<CircleFriendsModel>(temp);
		temp.clear();
		makeAdapter();

	}

	/**
	 * The parameter shadows the field of the same name. All rows for mCircleId are deleted first,
	 * so the insert replaces the circle's stored members; an empty or null list just leaves the
	 * circle with no rows.
	 */
	private void insertCircleFriendsToDb(
			ArrayList<CircleFriendsModel> mCircleFriends) {
		getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS,
				"circle_id= ?", new String[] { mCircleId });
		if (mCircleFriends != null && !mCircleFriends.isEmpty()) {
			values = new ContentValues[mCircleFriends.size()];
			for (int i = 0; i < mCircleFriends.size(); i++) {
				value = new ContentValues();
				value.put("circle_id", mCircleFriends
						.get(i).getCircleId());
				value.put("circle_friend_id", mCircleFriends
						.get(i).getFriendId());
				value.put("circle_friend_name", mCircleFriends
						.get(i).getFriendName());
				value.put(
						"circle_friend_tw_id",
						mCircleFriends.get(i).getTw_id());
				value.put(
						"circle_friend_fb_id",
						mCircleFriends.get(i).getFb_id());
				value.put(
						"circle_friend_fl_id",
						mCircleFriends.get(i).getFl_id());
				value.put(
						"circle_friend_primary_id",
						mCircleFriends.get(i).getPrimaryAccountId());
				value.put(
						"circle_friend_identifier",
						mCircleFriends.get(i).getIdentifier());
				value.put(
						"circle_friend_fb_email_id",
						mCircleFriends.get(i).getFbEmailId());
				value.put(
						"circle_friend_email_id",
						mCircleFriends.get(i).getEmailId());
				value.put(
						"circle_friend_index",
						mCircleFriends.get(i).getIndex());
				value.put(
						"circle_friend_profile_url",
						mCircleFriends.get(i).getProfileUrl());

				values[i] = value;
			}
			// One bulk insert writes every row built in the loop, one per friend, in list order.
			getContentResolver().bulkInsert(
					ContentProviderUris.URI_CIRCLE_FRIENDS, values);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from AddMember reloads the list from the provider; other
		// results leave it unchanged.
		if (requestCode == 9000
				&& resultCode == Activity.RESULT_OK) {
			getSupportLoaderManager().restartLoader(0, null, this);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Resets the shared flag so long clicks work again after returning to the screen.
		isActionHapenning = false;
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items

		switch (item.getItemId()) {
		case R.id.common_item: {
			Intent intent = new Intent(this, AddMember.class);
			intent.putExtra("Circle Name", mAdditionalTitle);
			intent.putExtra("Circle Id", mCircleId);
			startActivityForResult(intent, 9000);
			return true;
		}

		// Items other than the add item are reported as handled without doing anything.
		default:
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relabels the inflated common item as the add-people action with its own icon before the
		// menu is shown.
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.add_people));
		item.setIcon(R.drawable.menu_add);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v,
			int position, long id) {
		// Each long click flips the friend's delete-shown state in both the provider row and the
		// model, then refreshes the adapter so the remove button appears or hides. The provider
		// update matches by friend id only, so rows of that friend in other circles change too.
		if (v.getTag() != null) {
			if (!isActionHapenning) {
				if (mCircleFriends.get(position).getDeleteShown()) {
					Utils.getUtils(getApplicationContext()).vibrate(50L);
					isActionHapenning = false;
					value = new ContentValues();
					value.put("circle_friend_delete_shown",
							0);
					getContentResolver().update(
							ContentProviderUris.URI_CIRCLE_FRIENDS,
							value,
							"circle_friend_id = ?",
							new String[] { mCircleFriends.get(position)
									.getFriendId() });
					mCircleFriends.get(position).setDeleteShown(false);
					mCircleFriendsAdapter.notifyDataSetChanged();
				} else {
					Utils.getUtils(getApplicationContext()).vibrate(50L);
					isActionHapenning = false;
					// The remove button in the pressed row is wired to onClick, which reads its
					// tag as the list position.
					mRemoveFriend = (Button) v.findViewById(R.id.remove);
					mRemoveFriend.setOnClickListener(this);
					value = new ContentValues();
					value.put("circle_friend_delete_shown",
							1);
					getContentResolver().update(
							ContentProviderUris.URI_CIRCLE_FRIENDS,
							value,
							"circle_friend_id = ?",
							new String[] { mCircleFriends.get(position)
									.getFriendId() });
					mCircleFriends.get(position).setDeleteShown(true);
					mCircleFriendsAdapter.notifyDataSetChanged();

				}
			}
		}
		// Returning false lets the list also handle the press as a normal click.
		return false;
	}

	@Override
	protected void onDestroy() {
		// A null selection clears delete-shown on every stored friend row, so no remove button
		// stays open the next time any circle is shown.
		value = new ContentValues();
		value.put("circle_friend_delete_shown",
				0);
		int count = getContentResolver().update(
				ContentProviderUris.URI_CIRCLE_FRIENDS, value, null, null);
		System.out.println(count + "");
		intruptOnDestroy();
		super.onDestroy();
	}

	// Getting Stored Friends

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Loads the stored friends of this circle sorted by name; it runs only when restartLoader
		// is called after a delete or an AddMember result.
		loader = new CursorLoader(this,
				ContentProviderUris.URI_CIRCLE_FRIENDS, null,
				"circle_id = ?",
				new String[] { mCircleId },
				"circle_friend_name ASC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		makeCircleFriends(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * Rebuilds mCircleFriends from stored rows with the same Facebook and Twitter filter as
	 * parseCircleFriends, and skips any friend id already added, so duplicate rows show once. The
	 * disabled counters restart at zero for each rebuild.
	 */
	private void makeCircleFriends(Cursor cursor) {
		disabledFbFriends = 0;
		disabledTwFriends = 0;
		if (cursor != null && cursor.moveToFirst()) {
			mCircleFriends = new ArrayList<CircleFriendsModel>();
			do {
				circleFriend = new CircleFriendsModel();
				if (cursor.getString(cursor
						.getColumnIndex("circle_id")) != null) {
					circleFriend
							.setFriendId(cursor.getString(cursor
									.getColumnIndex("circle_friend_id")));
					circleFriend
							.setFriendName(cursor.getString(cursor
									.getColumnIndex("circle_friend_name")));
					circleFriend
							.setTw_id(cursor.getString(cursor
									.getColumnIndex("circle_friend_tw_id")));
					circleFriend
							.setFb_id(cursor.getString(cursor
									.getColumnIndex("circle_friend_fb_id")));
					circleFriend
							.setFl_id(cursor.getString(cursor
									.getColumnIndex("circle_friend_fl_id")));
					circleFriend
							.setPrimaryAccountId(cursor.getString(cursor
									.getColumnIndex("circle_friend_primary_id")));
					circleFriend
							.setIdentifier(cursor.getInt(cursor
									.getColumnIndex("circle_friend_identifier")));
					circleFriend
							.setFbEmailId(cursor.getString(cursor
									.getColumnIndex("circle_friend_fb_email_id")));
					circleFriend
							.setEmailId(cursor.getString(cursor
									.getColumnIndex("circle_friend_email_id")));
					circleFriend
							.setIndex(cursor.getInt(cursor
									.getColumnIndex("circle_friend_index")));
					circleFriend
							.setProfileUrl(cursor.getString(cursor
									.getColumnIndex("circle_friend_profile_url")));
					circleFriend
							.setCircleId(cursor.getString(cursor
									.getColumnIndex("circle_id")));
					// The stored flag is 1 when shown and 0 otherwise, matching the values written
					// in onItemLongClick and onDestroy.
					if (cursor.getInt(cursor
							.getColumnIndex("circle_friend_delete_shown")) == 1) {

						circleFriend.setDeleteShown(true);
					} else {
						circleFriend.setDeleteShown(false);
					}

				}
				if (circleFriend.getIdentifier() == 200) {
					if (SavedPreferences.getInstance(getApplicationContext())
							.isFbLogged()
							&& SavedPreferences
									.getInstance(getApplicationContext())
									.getFbPreference().equals("ENABLE")) {
						if (!checkAlreadyAdded(circleFriend)) {
							mCircleFriends.add(circleFriend);
						}
					} else {
						disabledFbFriends = disabledFbFriends + 1;
					}

				} else if (circleFriend.getIdentifier() == 201) {
					if (SavedPreferences.getInstance(getApplicationContext())
							.isTwitterLogged()
							&& SavedPreferences
									.getInstance(getApplicationContext())
									.getTwtPreference().equals("ENABLE")) {
						if (!checkAlreadyAdded(circleFriend)) {
							mCircleFriends.add(circleFriend);
						}
					} else {
						disabledTwFriends = disabledTwFriends + 1;
					}
				} else {
					if (!checkAlreadyAdded(circleFriend)) {
						mCircleFriends.add(circleFriend);
					}
				}
			} while (cursor.moveToNext());
		}
		makeAdapter();
	}

	private void makeAdapter() {
		// A new adapter is built on each call rather than reusing the old one.
		if (mCircleFriends != null && !(mCircleFriends.isEmpty())) {
			mEmptyText.setVisibility(View.GONE);
			mCircleFriendsAdapter = new CircleFriendsAdapter(this);
			mCircleFriendsAdapter.setListData(mCircleFriends);
			mMembersList.setAdapter(mCircleFriendsAdapter);
			mCircleFriendsAdapter.notifyDataSetChanged();

		} else {
			// The empty text is chosen in order: a pending request shows fetching, a fetch never
			// sent shows unable to fetch, otherwise no friends added.
			mMembersList.setEmptyView(mEmptyText);
			if (isRequestPending) {

				mEmptyText.setText(getString(R.string.fetching_circle_friends));
			} else if (requestNotSent) {
				mEmptyText.setText(getString(R.string.unable_to_fetch_friends));
			} else {
				mEmptyText.setText(getString(R.string.no_friends_added));
			}

			mMembersList.setAdapter(null);
			mMembersList.setVisibility(View.VISIBLE);

		}

		// One toast reports hidden friends: with 2 Facebook and 3 Twitter hidden, the combined
		// message names both counts; with only one kind nonzero, that kind's message is shown.
		if (disabledFbFriends != 0 && disabledTwFriends != 0) {
			Toast.makeText(
					CircleFriends.this,
					"You have "
							+ disabledFbFriends
							+ " Facebook frinds and "
							+ disabledTwFriends
							+ " Twitter followers in this circle. Login/Enable the accounts to view those friends here.",
					Toast.LENGTH_LONG).show();
		} else if (disabledFbFriends != 0) {
			Toast.makeText(
					CircleFriends.this,
					"You have "
							+ disabledFbFriends
							+ " Facebook friends in this circle. Login/Enable Facebook to view those friends here.",
					Toast.LENGTH_LONG).show();
		} else if (disabledTwFriends != 0) {
			Toast.makeText(
					CircleFriends.this,
					"You have "
							+ disabledTwFriends
							+ " Twitter followers in this circle. Login/Enable Twitter to view those friends here.",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Linear search by friend id over the current list; used while mCircleFriends is being filled,
	 * so it runs once per row.
	 */
	private boolean checkAlreadyAdded(CircleFriendsModel friend) {
		for (CircleFriendsModel temp : mCircleFriends) {
			if (temp.getFriendId().equals(friend.getFriendId())) {
				return true;
			}
		}
		return false;
	}
}
