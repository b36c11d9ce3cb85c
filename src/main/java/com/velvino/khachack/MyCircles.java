/*
 * Shows the user's circles in a list backed by the circles content-provider table, and keeps that
 * table in step with the server. Circles are fetched with request 836 in three cases: in onCreate
 * when a saved count exists but the table is empty, in onResume and in onActivityResult when
 * online. onSuccess parses the reply, rewrites the table, stores the count and rebuilds the
 * adapter, while a CursorLoader on the same table feeds makeCircles each time it restarts. A long
 * press toggles a row's delete button, and tapping that button sends request 838. The flags
 * isRequestPending, requestNotSent and isActionHapenning gate new requests and choose the
 * empty-list message.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvino.khachack.adapters.CircleAdapter;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CirclesModel;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCircles extends ActivityRequestCustomTitle implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Doubles as the list's empty view; its text switches between the fetching, unable-to-fetch,
	 * fetch-error and no-circles messages.
	 */
	private TextView emptyText;
	private ListView mCircleList;
	private CircleAdapter mCirclesAdapter;

	/**
	 * Rows the adapter shows, in list order, so click positions index straight into it; replaced
	 * wholesale by parseCirclesData and makeCircles.
	 */
	private ArrayList<CirclesModel> mCircles;

	private Button mCancel;
	private Button mDeleteCircle;

	private String circleName;
	private String circleId;

	/**
	 * onItemLongClick returns false, so the framework also delivers a click after a long press;
	 * this flag makes onItemClick skip that one click.
	 */
	private boolean isLongClicked;

	private Cursor cursor;
	/**
	 * True from sendRequestForCircles or a delete tap until onSuccess or onError; it also makes
	 * makeAdapter show the fetching text.
	 */
	private boolean isRequestPending;
	/**
	 * Set only in onCreate when offline, so an empty list then says circles could not be fetched
	 * rather than that none exist.
	 */
	private boolean requestNotSent;
	private ContentValues values;
	/**
	 * Kept because the 838 reply carries no id; onSuccess uses it to drop the circle from the list
	 * and from both tables.
	 */
	private String deleteCircleID;
	private Map<String, Object> map;
	private Loader<Cursor> loader;
	private CirclesModel circle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_circle);
		super.setCustomTitleBar("Add to Circle");
		initData();

		// A fetch happens here only when preferences record at least one circle and the table is
		// empty; otherwise the list comes from the loader started in onResume.
		if (SavedPreferences.getInstance(getApplicationContext())
				.getCircleCount() > 0) {
			if (!checkCirclesInDb()) {
				if (isNetworkConnected()) {
					requestNotSent = false;
					sendRequestForCircles();
				} else {
					requestNotSent = true;
					emptyText
							.setText(getString(R.string.unable_to_fetch_circles));
				}
			}
		}

	}

	/**
	 * Reads only the circle_id column and closes the cursor at once; a null cursor counts as no
	 * circles.
	 */
	private boolean checkCirclesInDb() {
		cursor = this.getContentResolver().query(ContentProviderUris.URI_CIRCLES,
				new String[] { "circle_id" }, null,
				null, null);
		boolean found = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}

	/**
	 * Must run after setContentView because it looks up views; the empty view starts hidden with
	 * the fetching text.
	 */
	private void initData() {
		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
		mActionBar.setValuesForTitleBar("My Circles", this);
		findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		mCircleList = (ListView) findViewById(R.id.circles_list);

		mCircleList.setOnItemClickListener(this);
		mCircleList.setOnItemLongClickListener(this);
		emptyText = (TextView) findViewById(R.id.empty_list);
		emptyText.setVisibility(View.GONE);
		mCircleList.setEmptyView(emptyText);
		emptyText.setText(getString(R.string.fetching_circles));
		mCircleList.setVisibility(View.VISIBLE);
	}

	@Override
	public void intruptOnDestroy() {
		mCircleList = null;
		mCircles = null;
		if (mCirclesAdapter != null) {
			mCirclesAdapter.clear();
			mCirclesAdapter = null;
		}
		this.clear();
	}

	/**
	 * The id is stored before the request goes out, so it is in place when the reply arrives.
	 */
	public void deleteCircle(Context context, DownloadListener listener,
			String circleId) {
		deleteCircleID = circleId;
		this.placeRequest(838, context,
				listener, circleId);
	}

	public void downloadCircles(Context context, DownloadListener listener) {
		this.placeRequest(836, context,
				listener, null);
	}

	// Request codes: 836 fetch circles, 837 create circle, 838 delete circle, 839 circle friends
	@Override
	public void placeRequest(int what, Context context,
			DownloadListener listner, Object params) {
		// Set before dispatching so item clicks and action-bar taps are refused until makeAdapter
		// or onError clears it.
		isActionHapenning = true;
		super.placeRequest(what, context, listner, params);
		if (what == 836) {
			requestCircles(context, what);
		} else if (what == 838) {
			requestDeleteCircle(context, params + "");
		}
	}

	/**
	 * The circle id is appended to the path; the reply comes back through onSuccess or onError
	 * with what set to 838.
	 */
	private void requestDeleteCircle(Context context, String circleId) {
		placeServerRequest("https://api.circles.example/api/"
				+ "circles/"
				+ circleId, null,
				4,
				"JSON", context, true,
				838);
	}

	/**
	 * The body holds the key "user" whose value is a JSON string, for example
	 * {"primary_account_id":"<account id>"} for request 836; the path is built from the saved user
	 * id.
	 */
	private void requestCircles(Context context, int requestType) {
		map = new WeakHashMap<String, Object>();
		map.put("user",
				writeNewCircleJson(SavedPreferences.getInstance(this)
						.getPrimaryAccountId(), requestType));
		placeServerRequest("https://api.circles.example/api/" + "users/"
				+ SavedPreferences.getInstance(this).getUserId() + "/circles",
				map, 0, "JSON",
				context, false, 836);
	}

	/**
	 * Builds a one-key JSON object chosen by request type: 836 gives primary_account_id, while 837
	 * and 838 give title. Any other type gives "{}", and a failed put is only printed.
	 */
	private String writeNewCircleJson(String object, int requestType) {
		JSONObject groupObject = new JSONObject();
		if (requestType == 836) {
			try {
				groupObject.put("primary_account_id", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 837) {
			try {
				groupObject.put("title", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 838) {
			try {
				groupObject.put("title", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return groupObject.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	/**
	 * Every item is reported as handled, but only common_item opens NewCircle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.common_item) {
			startActivity(new Intent(MyCircles.this,
					com.velvino.khachack.NewCircle.class));
		}
		return true;
	}

	/**
	 * Relabels the shared home menu item as create-new-circle with the add icon.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.create_new_circle));
		item.setIcon(R.drawable.menu_add);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Marking the request as pending first lets makeAdapter show the fetching text while it runs.
	 */
	private void sendRequestForCircles() {
		isRequestPending = true;
		downloadCircles(this, this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}

		// Tagged views are the per-row delete buttons
		if (v.getTag() != null) {
			// Only one delete or fetch runs at a time, because isRequestPending stays set until
			// onSuccess or onError. Without a network the tap is ignored and no message is shown.
			if (isRequestPending) {
				showToast(getString(R.string.please_wait));
			} else if (isNetworkConnected()) {
				isRequestPending = true;
				// The tag carries the id of the circle whose delete button was tapped.
				circleId = (String) v.getTag();
				deleteCircle(getApplicationContext(), this, circleId);
			}
		}
	}

	@Override
	public void onActionBarActionSelection(View v) {
		if (!isActionHapenning) {
			if (v.getId() == R.id.second_image) {
				startActivity(new Intent(this, NewCircle.class));
			}
		} else {
			showToast(getResources().getString(R.string.please_wait));
		}
	}

	/**
	 * Each resume refetches when online, and the loader restart shows the table contents before
	 * the reply lands.
	 */
	@Override
	protected void onResume() {
		if (isNetworkConnected()) {
			sendRequestForCircles();
		} 
		getSupportLoaderManager().restartLoader(0, null, this);
		super.onResume();
	}

	/**
	 * The empty text changes only while the empty view is visible, so a list already on screen
	 * stays as it is.
	 */
	@Override
	public void onError(int what, String message) {
		isRequestPending = false;
		isActionHapenning = false;
		if (message != null && message.length() > 0) {
			showToast(message);
		}
		if (emptyText.getVisibility() == View.VISIBLE) {
			emptyText.setText(getString(R.string.error_fetching_circles));
		}
	}

	/**
	 * Opens CircleFriends with request code 891; isActionHapenning blocks a second launch until
	 * onActivityResult clears it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!isActionHapenning && !isLongClicked) {
			isActionHapenning = true;
			circleName = mCircles.get(position).getTitle();
			circleId = (String) view.getTag();
			startActivityForResult((new Intent(this, CircleFriends.class))
					.putExtra("Circle Name", circleName).putExtra("Circle Id",
							circleId).putExtra("CIRCLE_COUNT", mCircles.get(position).getFriendsCount()), 891);
		}
		isLongClicked = false;
	}

	/**
	 * Expects {"user_circles":[{"user_circle":{"id","friends_count","title"}}]}. On any
	 * JSONException the partial results are dropped, the table and saved count stay untouched, and
	 * only the adapter is rebuilt from the current list.
	 */
	private void parseCirclesData(Object response) {
		ArrayList<CirclesModel> temp = new ArrayList<CirclesModel>();
		if (response != null) {
			try {
				JSONObject responseJsonObject = new JSONObject(
						response.toString());
				JSONArray userGroupsJsonArray = responseJsonObject
						.getJSONArray("user_circles");

				for (int i = 0; i < userGroupsJsonArray.length(); i++) {
					JSONObject userGroupJsonObject = userGroupsJsonArray
							.getJSONObject(i).getJSONObject(
									"user_circle");
					CirclesModel circle = new CirclesModel();
					circle.setId(userGroupJsonObject
							.getString("id"));
					circle.setFriendsCount(userGroupJsonObject
							.getInt("friends_count"));
					circle.setTitle((userGroupJsonObject
							.getString("title")));
					temp.add(circle);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				makeAdapter();
				return;
			}
		}
		// This runs even when the response is null. The table and the saved count are then
		// emptied.
		insertCirclesToDb(temp);
		// A copy is passed because temp is cleared below; sharing temp would leave the list empty.
		setCircles(new ArrayList<CirclesModel>(temp));
		SavedPreferences.getInstance(getApplicationContext()).setCircleCount(
				temp.size());
		makeAdapter();
		temp.clear();
	}

	/**
	 * All rows are deleted first, so the per-row update below can match only an id that appears
	 * earlier in the same list, for example a duplicate; that row is then overwritten instead of
	 * added again.
	 */
	private void insertCirclesToDb(ArrayList<CirclesModel> mCircles) {

		this.getContentResolver().delete(ContentProviderUris.URI_CIRCLES, null,
				null);

		if (mCircles != null && !mCircles.isEmpty()) {
			int i = 0;
			do {
				values = new ContentValues();
				values.put("circle_id", mCircles.get(i)
						.getId());
				values.put("circle_friends_count",
						mCircles.get(i).getFriendsCount());
				values.put("circle_title", mCircles
						.get(i).getTitle());

				int insertCheck;

				// Update the existing row, insert only when none matched
				insertCheck = this.getContentResolver().update(
						ContentProviderUris.URI_CIRCLES,
						values,
						"circle_id" + "=?",
						new String[] { values.get(
								"circle_id")
								.toString() });

				if (insertCheck == 0) {
					Log.e("INSERTING CIRCLES", mCircles.get(i).getTitle());
					this.getContentResolver().insert(
							ContentProviderUris.URI_CIRCLES, values);
				}
				i++;
			} while (i < mCircles.size());
		}

	}

	public void setCircles(ArrayList<CirclesModel> mCircles) {
		this.mCircles = mCircles;
	}

	public ArrayList<CirclesModel> getCircles() {
		return mCircles;
	}

	/**
	 * For 836 and 837, isActionHapenning is cleared later inside makeAdapter; for 839, the name
	 * and id come from the last item click.
	 */
	@Override
	public void onSuccess(int what, Object response, DownloadListener listner) {
		isRequestPending = false;
		if (what == 836
				|| what == 837) {
			parseCirclesData(response);
			hideDialog();
		} else if (what == 839) {
			hideDialog();
			startActivity((new Intent(this, CircleFriends.class)).putExtra(
					"Circle Name", circleName).putExtra("Circle Id", circleId));
		} else if (what == 838) {
			hideDialog();
			deleteFromCollection();
			Toast.makeText(getApplicationContext(), "Circle Deleted Successfully",
					Toast.LENGTH_SHORT).show();
			this.getContentResolver().delete(ContentProviderUris.URI_CIRCLES,
					"circle_id" + " = ?",
					new String[] { deleteCircleID });
			this.getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS,
					"circle_id" + " = ?",
					new String[] { deleteCircleID });
			// Reads the saved count and writes it back lowered by one, for example 3 becomes 2.
			SavedPreferences
					.getInstance(getApplicationContext())
					.setCircleCount(
							SavedPreferences.getInstance(
									getApplicationContext())
									.getCircleCount() - 1);
			// Reloads the list from the table; onLoadFinished then rebuilds the adapter and clears
			// isActionHapenning.
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * Removes the first circle whose id matches; the break right after remove ends the for-each
	 * loop before its iterator is used again on the changed list.
	 */
	private void deleteFromCollection() {
		int i = 0;
		for (CirclesModel temp : mCircles) {
			if (temp.getId().equals(deleteCircleID)) {
				mCircles.remove(i);
				break;
			}
			i++;
		}
	}

	/**
	 * Runs for any request and result code: it releases the lock set in onItemClick and refetches
	 * when online.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isActionHapenning = false;
		super.onActivityResult(requestCode, resultCode, data);
		if (isNetworkConnected()) {
			sendRequestForCircles();
		} 
	}

	/**
	 * Flips the row's delete-button flag both in the model and in the circle_delete_shown column,
	 * vibrates 50 ms and redraws. The delete button's click listener is attached only when the
	 * button is shown.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		isLongClicked = true;
		if (v.getTag() != null) {
			if (!mCircles.get(position).getDeleteShown()) {
				Utils.getUtils(getApplicationContext()).vibrate(50L);
				mDeleteCircle = (Button) v.findViewById(R.id.delete_circle);
				mDeleteCircle.setOnClickListener(this);
				mCircles.get(position).setDeleteShown(true);
				values = new ContentValues();
				values.put("circle_delete_shown", 1);
				this.getContentResolver().update(ContentProviderUris.URI_CIRCLES,
						values, "circle_id" + " = ?",
						new String[] { mCircles.get(position).getId() });
				mCirclesAdapter.notifyDataSetChanged();
			} else {
				Utils.getUtils(getApplicationContext()).vibrate(50L);
				mCircles.get(position).setDeleteShown(false);
				values = new ContentValues();
				values.put("circle_delete_shown", 0);
				this.getContentResolver().update(ContentProviderUris.URI_CIRCLES,
						values, "circle_id" + " = ?",
						new String[] { mCircles.get(position).getId() });
				mCirclesAdapter.notifyDataSetChanged();
			}
		}
		return false;
	}

	/**
	 * Returns the count to the caller as a string, "0" when no list was ever built, and hides
	 * every delete button in memory.
	 */
	@Override
	public void finish() {
		Intent i = new Intent();
		if(mCircles != null)
		{
			i.putExtra("CIRCLE_COUNT", String.valueOf(mCircles.size()));
			for (CirclesModel temp : mCircles) {
				temp.setDeleteShown(false);
			}
		} else {
			i.putExtra("CIRCLE_COUNT", String.valueOf(0));
		}
		
		setResult(Activity.RESULT_OK, i);
		super.finish();
	}

	@Override
	public void showProgress(boolean show) {
		super.showProgress(show);
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		// Resets circle_delete_shown on all rows so delete buttons do not reappear the next time
		// the table is loaded.
		values = new ContentValues();
		values.put("circle_delete_shown", 0);
		this.getContentResolver().update(ContentProviderUris.URI_CIRCLES, values,
				null, null);
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		loader = new CursorLoader(this, ContentProviderUris.URI_CIRCLES, null, null,
				null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		makeCircles(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * A new list is built only when the cursor has a row, so an empty cursor keeps the previous
	 * list. A row with a null circle_id is still added, as a blank model.
	 */
	private void makeCircles(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			mCircles = new ArrayList<CirclesModel>();
			do {
				circle = new CirclesModel();
				if (cursor
						.getString(cursor
								.getColumnIndex("circle_id")) != null) {
					circle.setId(cursor
							.getString(cursor
									.getColumnIndex("circle_id")));
					circle.setTitle(cursor
							.getString(cursor
									.getColumnIndex("circle_title")));
					circle.setFriendsCount(cursor
							.getInt(cursor
									.getColumnIndex("circle_friends_count")));
					if (cursor
							.getInt(cursor
									.getColumnIndex("circle_is_selected")) == 1) {
						circle.setSelected(true);
					} else {
						circle.setSelected(false);
					}

					if (cursor
							.getInt(cursor
									.getColumnIndex("circle_delete_shown")) == 1) {
						circle.setDeleteShown(true);
					} else {
						circle.setDeleteShown(false);
					}
				}
				mCircles.add(circle);
			} while (cursor.moveToNext());

		}
		makeAdapter();
	}

	/**
	 * Each call with data makes a new adapter. With no data, the message is chosen in order:
	 * pending request, then offline at start, then no circles created. Both branches end by
	 * releasing isActionHapenning.
	 */
	private void makeAdapter() {
		if (mCircles != null && !mCircles.isEmpty()) {
			emptyText.setVisibility(View.GONE);
			mCirclesAdapter = new CircleAdapter(this, "My Circles");
			mCirclesAdapter.setListData(mCircles);
			mCircleList.setAdapter(mCirclesAdapter);
			mCirclesAdapter.notifyDataSetChanged();
		} else {
			mCircleList.setEmptyView(emptyText);
			if (isRequestPending) {
				emptyText.setText(getString(R.string.fetching_circles));
			} else if (requestNotSent) {
				emptyText
						.setText(getString(R.string.unable_to_fetch_circles));
			} else {
				emptyText.setText(getString(R.string.no_circle_created));
			}
			mCircleList.setAdapter(null);
			mCircleList.setVisibility(View.VISIBLE);
		}
		isActionHapenning = false;
	}
}
