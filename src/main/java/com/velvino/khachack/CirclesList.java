/*
 * Lets the user pick one or more circles to share a photo with, then hands the photo and the
 * chosen circles to SharePhotoActivity. onCreate reads the photo details from the launching intent
 * and, when the saved circle count is positive but the content provider holds no circles, asks the
 * server for them. Each onResume restarts a CursorLoader on the circles URI, and makeCircles
 * rebuilds mCircles and the adapter from that cursor. A successful server reply is upserted into
 * the provider and the loader is restarted, so the list always comes from the database. The share
 * action gathers the selected circle ids, and a RESULT_OK from the share screen is passed back to
 * this activity's caller.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.adapters.CircleAdapter;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CirclesModel;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CirclesList extends ActivityRequestCustomTitle implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mCircleList;
	/**
	 * Rebuilt from the provider cursor on each load; null when the cursor was empty.
	 */
	private ArrayList<CirclesModel> mCircles;
	private CircleAdapter mCirclesAdapter;
	private Button mNewCircle;
	private Map<String, Object> map;
	private CursorLoader loader;
	private Cursor cursor;
	private CirclesModel circle;
	private TextView mEmptyList;
	/**
	 * True while the circles request is in flight; makeCircles then shows the "fetching" text
	 * instead of an empty-list message.
	 */
	private boolean isRequestPending;
	private LinearLayout mBottomBar;
	private Uri mImageUri;
	/**
	 * Set when the circles request could not be sent or failed, so the empty view reads "unable to
	 * fetch".
	 */
	private boolean requestNotSent;
	private String mFileName;
	private int mImgRotation;
	private String posterId;
	private String albumName;
	private String timelinePhoto;
	/**
	 * Selected circle ids gathered by the share action; reset to null in onResume so each return
	 * to this screen starts a new list.
	 */
	private ArrayList<String> circleIds;
	private boolean circleSelected;
	private String circleTitle;
	private int circleMemberCount;
	private ContentValues values;
	private String mFilePath;

	/**
	 * Releases the list listener, the adapter and the id list; called from onDestroy before the
	 * superclass teardown.
	 */
	@Override
	public void intruptOnDestroy() {

		mCircleList.setOnItemClickListener(null);
		mCircleList = null;
		mCircles = null;

		if (mCirclesAdapter != null) {
			mCirclesAdapter.clear();
			mCirclesAdapter = null;
		}

		if (circleIds != null) {
			circleIds.clear();
			circleIds = null;
		}

		clear();

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_circle);
		super.setCustomTitleBar("Share Photo");
		mActionBar.setValuesForTitleBar("Select Circle", this);

		// get data
		mImageUri = getIntent().getData();
		mFileName = getIntent().getStringExtra("name");
		// -1 when the launching intent carries no "exif" extra.
		mImgRotation = getIntent().getIntExtra("exif", -1);
		mFilePath = getIntent().getStringExtra("FILE_ABSLOUTE_PATH");

		posterId = getIntent().getStringExtra("timephotoid");
		albumName = getIntent().getStringExtra("albumName");
		timelinePhoto = getIntent().getStringExtra("timelinePhoto");

		// The file path extra replaces the intent data as the URI passed on to the share screen.
		mImageUri = Uri.parse(mFilePath);

		mBottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		// Bottom bar and the create-circle button are hidden, so this screen only selects existing
		// circles.
		mBottomBar.setVisibility(View.GONE);
		mEmptyList = (TextView) findViewById(R.id.empty_list);
		mEmptyList.setText(getString(R.string.no_circle_created_create));
		mCircleList = (ListView) findViewById(R.id.circles_list);
		mCircleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mCirclesAdapter = new CircleAdapter(this, "/share");
		mCircleList.setOnItemClickListener(this);
		mNewCircle = (Button) findViewById(R.id.create_circle);
		mNewCircle.setVisibility(View.GONE);

		// check whether circle request is required ?
		if (SavedPreferences.getInstance(getApplicationContext())
				.getCircleCount() > 0) {
			// Circles already stored are shown by the loader started in onResume, so nothing more
			// is needed here.
			if (checkCirclesInDb()) {
				// handled in onResume
			} else {
				if (isNetworkConnected()) {
					requestNotSent = false;
					sendRequestForCircles();

				} else {
					// Marks the fetch as not sent so makeCircles keeps showing the "unable to
					// fetch" text after the loader finishes with no rows.
					requestNotSent = true;
					/*
					 * show no network connection in case nothing in database
					 */
					mEmptyList
							.setText(getString(R.string.unable_to_fetch_circles));
				}
			}
		}

	}

	/**
	 * Queries only the id column to count rows, closes the cursor at once, and treats a null
	 * cursor as "no circles".
	 */
	private boolean checkCirclesInDb() {
		cursor = getContentResolver().query(ContentProviderUris.URI_CIRCLES,
				new String[] { "circle_id" }, null, null, null);
		if (cursor != null) {
			boolean hasCircles = cursor.getCount() > 0;
			cursor.close();
			return hasCircles;
		}
		return false;
	}

	private void sendRequestForCircles() {
		if (isNetworkConnected()) {
			// Raised before the download starts, so a loader result arriving meanwhile shows the
			// "fetching" text.
			isRequestPending = true;
			downloadCircles(this, this);
		}
	}

	@Override
	public void placeRequest(int requestCode, Context cntx,
			DownloadListener listener, Object mthParam) {
		super.placeRequest(requestCode, cntx, listener, mthParam);
		switch (requestCode) {
		// 836 is the request code for downloading the user's circle list; any other code only
		// reaches the superclass.
		case 836:
			requestCircles(cntx, requestCode);
			break;
		default:
			break;
		}
	}

	private void requestCircles(Context ctx, int requestCode) {
		// The body holds one entry, "user", whose value is the JSON string built for code 836,
		// holding the primary account id.
		map = new WeakHashMap<String, Object>();
		map.put("user", writeNewCircleJson(SavedPreferences
				.getInstance(CirclesList.this).getPrimaryAccountId(),
				requestCode));
		placeServerRequest("https://api.circles-app.example/api/users/"
				+ SavedPreferences.getInstance(this).getUserId() + "/circles",
				map, 0, "JSON", ctx, false,
				836);

	}

	/**
	 * The parameter is written as "primary_account_id" for code 836 and as "title" for 837 and
	 * 838; any other code yields the string "{}". A JSONException is only printed, leaving that
	 * key out.
	 */
	private String writeNewCircleJson(String title, int requestCode) {
		JSONObject jobj = new JSONObject();
		if (requestCode == 836) {
			try {
				jobj.put("primary_account_id", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 837) {
			try {
				jobj.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (requestCode == 838) {
			try {
				jobj.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jobj.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_circle:
			startActivity(new Intent(this, NewCircle.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Requests the user's circles from the server.
	 * 
	 * @param context
	 * @param listener
	 */

	public void downloadCircles(Context context, DownloadListener listener) {
		placeRequest(836, context, listener, null);
	}

	@Override
	public void onSuccess(int requestCode, Object data,
			DownloadListener listener) {
		super.onSuccess(requestCode, data, listener);
		switch (requestCode) {
		case 836:
			// Cleared for a null reply too; only a non-null reply is stored and triggers a reload.
			isRequestPending = false;
			if (data != null) {
				parseCirclesData(data);
				// Restarting the loader re-reads the provider, so the list shows the rows just
				// upserted.
				getSupportLoaderManager().restartLoader(0, null, this);
			}
			break;
		}
	}

	private void parseCirclesData(Object data) {
		// Parses a body shaped like
		// {"user_circles":[{"user_circle":{"id","title","friends_count"}}]}. A JSONException stops
		// the loop, and the circles parsed before it are still stored.
		clearCircles();
		if (data != null) {
			try {
				JSONObject circlesDataJsonObject = new JSONObject(
						data.toString());
				JSONArray userGroupsJsonArray = circlesDataJsonObject
						.getJSONArray("user_circles");
				mCircles = new ArrayList<CirclesModel>();
				for (int circleIndex = 0; circleIndex < userGroupsJsonArray
						.length(); circleIndex++) {
					JSONObject userGroupJsonObject = userGroupsJsonArray
							.getJSONObject(circleIndex);
					JSONObject circleDetailsObject = userGroupJsonObject
							.getJSONObject("user_circle");
					CirclesModel model = new CirclesModel();
					model.setId(circleDetailsObject.getString("id"));
					model.setFriendsCount(circleDetailsObject
							.getInt("friends_count"));
					model.setTitle(circleDetailsObject.getString("title"));
					mCircles.add(model);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		insertCirclesToDb(mCircles);
		setCircles(mCircles);
		// Because setCircles stored this same list, clearing empties it and nulls mCircles; the
		// loader restarted in onSuccess refills it from the provider.
		clearCircles();
	}

	/**
	 * Upserts by circle_id: each circle is first updated in place, and inserted only when no row
	 * matched. A null or empty list writes nothing.
	 */
	private void insertCirclesToDb(ArrayList<CirclesModel> circles) {
		if (circles != null) {
			if (!circles.isEmpty()) {
				// update existing rows, insert those not yet stored
				for (int circleIndex = 0; circleIndex < circles.size(); circleIndex++) {

					values = new ContentValues();
					values.put("circle_id",
							circles.get(circleIndex).getId());
					values.put("circle_friends_count", Integer.valueOf(circles.get(circleIndex).getFriendsCount()));
					values.put("circle_title", circles.get(circleIndex)
							.getTitle());

					int affectedCircles = getContentResolver()
							.update(ContentProviderUris.URI_CIRCLES,
									values,
									"circle_id=?",
									new String[] { values.get(
											"circle_id").toString() });
					if (affectedCircles == 0) {
						Log.e("INSERTING CIRCLES",
								circles.get(circleIndex).getTitle());
						getContentResolver().insert(
								ContentProviderUris.URI_CIRCLES, values);
					}

				}
			}
		}
	}

	public void setCircles(ArrayList<CirclesModel> circles) {
		mCircles = circles;
	}

	public ArrayList<CirclesModel> getCircles() {
		return mCircles;
	}

	@Override
	public void onError(int requestCode, String msg) {

		// A failed circles fetch ends the pending state and marks the request as not sent,
		// matching the text makeCircles picks.
		if (requestCode == 836) {
			isRequestPending = false;
			requestNotSent = true;
		}
		if (msg != null) {
			// Only a non-empty message is shown as a toast.
			if (msg.length() > 0) {
				showToast(msg);
			}
		}
		// The error text replaces the empty-list message only while that view is visible.
		if (mEmptyList.getVisibility() == View.VISIBLE) {
			mEmptyList.setText(getString(R.string.error_fetching_friends));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The share button is enabled on the first tap after each resume or return from the share
		// screen.
		if (!isActionHapenning) {
			isActionHapenning = true;
			mActionBar.enableShareButton();
		}
		circleMemberCount = mCircles.get(position).getFriendsCount();
		// A circle with zero friends cannot be selected; any other tap toggles its selected flag.
		if (circleMemberCount == 0) {
			showToast("Selected Circle has no Friends to Share. Please try different Circle");
		} else {
			if (mCircles.get(position).getSelected()) {
				mCircles.get(position).setSelected(false);
			} else {
				mCircles.get(position).setSelected(true);
			}
			mCirclesAdapter.setListData(mCircles);
			// Re-setting the adapter redraws the rows with the new selection state.
			mCircleList.setAdapter(mCirclesAdapter);
		}

	}

	@Override
	protected void onResume() {
		isActionHapenning = false;
		circleIds = null;
		// Reloads circles from the provider each time the screen comes back, which also displays
		// circles already stored when onCreate made no request.
		getSupportLoaderManager().restartLoader(0, null, this);
		super.onResume();
	}

	@Override
	public void onActionBarActionSelection(View v) {
		super.onActionBarActionSelection(v);
		// Only action-bar views carrying a tag trigger the share flow.
		if (v.getTag() != null) {
			circleSelected = false;
			for (int i = 0; i < mCircles.size(); i++) {
				if (mCircles.get(i).getSelected()) {
					circleSelected = true;
					if (circleIds == null) {
						circleIds = new ArrayList<String>();

					}
					circleIds.add(mCircles.get(i).getId());
					// Holds the title of the last selected circle; it is used only when exactly
					// one circle is selected.
					circleTitle = mCircles.get(i).getTitle();

				}

			}
			if (!circleSelected) {
				showToast("No circle selected");
				return;
			}
			Intent intent = new Intent(CirclesList.this, SharePhotoActivity.class);
			intent.setData(mImageUri).putExtra("item_identifier",
					204);
			intent.putExtra("name", mFileName);
			intent.putExtra("exif", mImgRotation);
			// Several ids are joined with "-----" and the trailing separator is cut off: ids "a"
			// and "b" build "a-----b-----", then become "a-----b"; the display name reads "2
			// circles".
			if (circleIds.size() != 1) {
				intent.putExtra("Circle Name", "" + circleIds.size()
						+ " circles");
				String temp = "";
				for (int i = 0; i < circleIds.size(); i++) {
					temp += circleIds.get(i) + "-----";
				}
				temp = temp
						.subSequence(
								0,
								temp.length()
										- "-----".length())
						.toString();

				intent.putExtra("item_type", temp);
				intent.putExtra("CIRCLE_COUNT", circleIds.size());
			} else {
				intent.putExtra("Circle Name", circleTitle);
				intent.putExtra("item_type", circleIds.get(0));
				intent.putExtra("CIRCLE_COUNT", 1);
			}
			intent.putExtra("timephotoid", posterId);
			intent.putExtra("timelinePhoto", timelinePhoto);
			intent.putExtra("FILE_ABSLOUTE_PATH", mFilePath);
			intent.putExtra("albumName", albumName);
			// Request code 666 is matched in onActivityResult.
			startActivityForResult(intent, 666);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset for any result so the share button can be enabled again by the next tap.
		isActionHapenning = false;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 666
				&& resultCode == RESULT_OK) {
			// A successful share closes this screen too and reports RESULT_OK to its caller.
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the selection flag on every loaded model before the views and adapter are
		// released.
		if (mCircles != null) {
			for (int i = 0; i < mCircles.size(); i++) {
				mCircles.get(i).setSelected(false);
			}
		}
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No projection or selection: every column of every circle row is loaded.
		loader = new CursorLoader(this, ContentProviderUris.URI_CIRCLES, null,
				null, null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		makeCircles(data);
	}

	/**
	 * Nothing to release, since makeCircles copies each row into models and keeps no reference to
	 * the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * A row with a null circle_id still adds an empty model. Flag columns are true only when they
	 * hold 1.
	 */
	private void makeCircles(Cursor cursor) {
		clearCircles();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mCircles = new ArrayList<CirclesModel>();
				do {
					circle = new CirclesModel();
					if (cursor.getString(cursor.getColumnIndex("circle_id")) != null) {
						circle.setId(cursor.getString(cursor
								.getColumnIndex("circle_id")));
						circle.setTitle(cursor.getString(cursor
								.getColumnIndex("circle_title")));
						circle.setFriendsCount(cursor.getInt(cursor
								.getColumnIndex("circle_friends_count")));
						if (cursor.getInt(cursor
								.getColumnIndex("circle_is_selected")) == 1) {
							circle.setSelected(true);
						} else {
							circle.setSelected(false);
						}
						if (cursor.getInt(cursor
								.getColumnIndex("circle_delete_shown")) == 1) {
							circle.setDeleteShown(true);
						} else {
							circle.setDeleteShown(false);
						}

					}
					mCircles.add(circle);
				} while (cursor.moveToNext());
			}
		}
		// mCircles is null when the cursor was null or empty, and falls to the empty-view branch.
		if (mCircles != null) {
			if (!mCircles.isEmpty()) {
				mEmptyList.setVisibility(View.GONE);
				mCirclesAdapter = new CircleAdapter(this, "/share");
				mCirclesAdapter.setListData(mCircles);
				mCircleList.setAdapter(mCirclesAdapter);
				mCirclesAdapter.notifyDataSetChanged();
			} else {
				mCircleList.setEmptyView(mEmptyList);
				// Empty-view text priority: a pending request first, then a failed or unsent one,
				// otherwise the "no circle created" message.
				if (isRequestPending) {
					mEmptyList.setText(getString(R.string.fetching_circles));
				} else if (requestNotSent) {
					mEmptyList
							.setText(getString(R.string.unable_to_fetch_circles));
				} else {
					mEmptyList
							.setText(getString(R.string.no_circle_created_create));
				}
				mCircleList.setAdapter(null);
				mCircleList.setVisibility(View.VISIBLE);
			}
		} else {
			mCircleList.setEmptyView(mEmptyList);
			if (isRequestPending) {
				mEmptyList.setText(getString(R.string.fetching_circles));
			} else if (requestNotSent) {
				mEmptyList.setText(getString(R.string.unable_to_fetch_circles));
			} else {
				mEmptyList.setText(getString(R.string.no_circle_created_create));
			}
			mCircleList.setAdapter(null);
			mCircleList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empties the list before dropping it, so any other holder of the same list also sees it
	 * empty.
	 */
	private void clearCircles() {
		if (mCircles != null) {
			mCircles.clear();
			mCircles = null;
		}
	}

}
