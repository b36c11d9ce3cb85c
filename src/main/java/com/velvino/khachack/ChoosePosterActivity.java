/*
 * Shows poster categories in a horizontal gallery and the posters of the selected category in a
 * grid, reading both from a content provider through cursor loaders. When a loader returns no
 * rows, the activity downloads JSON from URLs kept in SavedPreferences, bulk-inserts it on a
 * background thread and restarts the same loader so the fresh rows reach makeCategories or
 * makePosters. If those URLs are not saved yet, it first fetches a configuration XML, stores its
 * values in preferences and reloads the categories. The isRequestHappening flag is shared by the
 * download callbacks and the loader callbacks: an empty load with the flag clear starts a
 * download, while an empty load with the flag set shows an error and clears it. Tapping a real
 * poster opens EditPosterActivity with that poster's data.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvino.khachack.adapters.CategoriesAdapter;
import com.velvino.khachack.adapters.PostersGridAdapter;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.ConfigXmlParser;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CategoriesModel;
import com.velvino.khachack.model.PosterModel;
import com.velvino.khachack.model.RectangleFaceModel;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loader ids reuse the request codes, 852 for categories and 847 for posters, so onSuccess,
 * onLoadFinished and onCreateLoader all route on the same numbers.
 */
public class ChoosePosterActivity extends ActivityRequestCustomTitle implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Rows for the current category followed by three placeholder entries from makePosters; null
	 * after clearPosters runs.
	 */
	public ArrayList<PosterModel> posters;
	private GridView mPostersGrid;
	private Gallery mCategoriesList;
	private String categoryId;
	private Bundle bundle;
	private PosterModel poster;
	private ImageView mCamera;
	/**
	 * This field and the three after it are scratch state that setRectangles overwrites for each
	 * poster row.
	 */
	private JSONArray rectJsonArray;
	private JSONObject rectJsonObject;
	private RectangleFaceModel rect;
	private ArrayList<RectangleFaceModel> rectangles;
	private WeakHashMap<String, Object> map;
	private JSONArray categoriesJsonArray;
	/**
	 * Filled by the insert tasks on a background thread and reset to null in their onPostExecute.
	 */
	private ContentValues values;
	private ContentValues[] valuesList;
	private PostersGridAdapter postersAdapter;
	private TextView mEmptyList;
	/**
	 * True while a download is pending; it lets the loader callbacks tell the first empty load,
	 * which starts a download, from an empty reload after one, which shows an error.
	 */
	private boolean isRequestHappening = false;
	private ArrayList<CategoriesModel> categories;
	private CategoriesAdapter mCategoriesAdapter;
	private CategoriesModel category;
	/**
	 * Gallery index highlighted by the categories adapter; kept so the highlight survives category
	 * reloads.
	 */
	private int mCategoryPosition;
	private SavedPreferences mPreferences;
	/**
	 * Face rectangle values parsed by setRectangles; a non-numeric value becomes 0.
	 */
	private Integer x, y, w, h;
	/**
	 * Used both as the dialog id for showDialog and as the request code for the EditPosterActivity
	 * launch.
	 */
	private static final int CONFIGURE_OTHER_ACCOUNTS = 666;
	private ImageView mTimeline;
	private Map<String, String> mConfigMap;

	/**
	 * Detaches both item listeners and empties the adapters and lists; called from onDestroy, and
	 * it dereferences mCategoriesList and mPostersGrid without null checks, so onCreate must have
	 * set them.
	 */
	@Override
	public void intruptOnDestroy() {
		if (mCategoriesAdapter != null) {
			mCategoriesAdapter.clear();
			mCategoriesAdapter = null;
		}
		mCategoriesList.setOnItemClickListener(null);
		mCategoriesList = null;
		mPostersGrid.setOnItemClickListener(null);
		mPostersGrid = null;
		if (postersAdapter != null) {
			postersAdapter.clear();
			postersAdapter = null;
		}
		if (posters != null) {
			posters.clear();
			posters = null;
		}
		mPostersGrid = null;
		mCategoriesList = null;
		categoryId = null;
		loader = null;
		category = null;
		if (categories != null) {
			categories.clear();
		}
		categories = null;
		bundle = null;
		poster = null;
		rectJsonArray = null;
		rectJsonObject = null;
		rect = null;
		rectangles = null;
		map = null;
		categoriesJsonArray = null;
		mEmptyList = null;
		clear();
	}

	/**
	 * Binds the views, registers this activity as click listener for the camera and timeline icons
	 * and may show the account prompt before loading ads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_poster);
		isAdvsEnabled = true;
		super.setCustomTitleBar("Choose Poster");
		mActionBar.setValuesForTitleBar("Choose Poster", this);
		mPreferences = SavedPreferences.getInstance(getApplicationContext());
		mPostersGrid = (GridView) findViewById(R.id.posters_grid_view);
		mPostersGrid.setOnItemClickListener(this);
		mCamera = (ImageView) findViewById(R.id.camera_shoot);
		mCamera.setOnClickListener(this);
		mTimeline = (ImageView) findViewById(R.id.timeline);
		mTimeline.setOnClickListener(this);
		mEmptyList = (TextView) findViewById(R.id.empty_list);
		mCategoriesList = (Gallery) findViewById(R.id.categories_list);
		// Shift the gallery left so its first item starts at the left edge
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCategoriesList.getLayoutParams();
		// The margin is minus half the screen width minus getDimension(80.0F); with a 720-pixel
		// screen and getDimension returning 160, the left margin becomes -(360 + 160) = -520.
		mlp.setMargins(-(ViewUtils.getInstance(this).getmScreenWidth() / 2 + getDimension(80.0F)), mlp.topMargin,
				mlp.rightMargin, mlp.bottomMargin);
		mCategoriesList.setOnItemClickListener(this);

		// Callers that pass FROMPREF as true skip the account prompt entirely.
		boolean isPRefs = getIntent().getBooleanExtra("FROMPREF", false);

		if (!isPRefs) {
			// The prompt is due when any one of the Facebook, Flickr or Twitter settings is null,
			// the text "null" or empty.
			if (mPreferences.getFbConfigured() == null || mPreferences.getFbConfigured().equals("null")
					|| mPreferences.getFbConfigured().length() == 0 || mPreferences.getFlickrConfigured() == null
					|| mPreferences.getFlickrConfigured().equals("null") || mPreferences.getFlickrConfigured().length() == 0
					|| mPreferences.getTwtConfigured() == null || mPreferences.getTwtConfigured().equals("null")
					|| mPreferences.getTwtConfigured().length() == 0) {
				// The checkbox in the dialog writes this setting, so ticking it stops the prompt
				// on later launches.
				if (mPreferences.getConfigureDialog())
					showDialog(CONFIGURE_OTHER_ACCOUNTS);
			}
		}

		initAd();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The same configuration dialog is built for every id passed in.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View mView = getLayoutInflater().inflate(R.layout.configure_dialog, null);
		CheckBox checkBox = (CheckBox) mView.findViewById(R.id.checkBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPreferences.setConfigureDialog(false);
				} else {
					mPreferences.setConfigureDialog(true);
				}
			}
		});

		builder.setView(mView);

		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Setting the flag before the download makes the next empty category load count as a failed
	 * fetch, not a fresh start.
	 */
	private void sendRequestforCategories() {
		isRequestHappening = true;
		downloadCategories();
	}

	private void sendRequestforPosters(String categoryId) {
		isRequestHappening = true;
		downloadPosters(categoryId);
	}

	public void downloadCategories() {
		placeRequest(852, this, this, null);
	}

	public void downloadPosters(String categoryId) {
		placeRequest(847, this, this, categoryId);
	}

	/**
	 * Calls the base implementation first, then routes by type: 852 to the categories URL, 847 to
	 * the listing URL, 881 to the configuration XML.
	 */
	@Override
	public void placeRequest(int requestType, Context context, final DownloadListener listner, Object params) {
		super.placeRequest(requestType, context, listner, params);
		if (requestType == 852) {
			requestCategories(context, params, requestType);
		} else if (requestType == 847) {
			requestPosters(context, params, requestType);
		}else if(requestType == 881){
			placeServerRequest("https://drop.example/apps/config/photos-android.xml", null, 1, "XML",
					context, false, requestType);				
		}
	}
	
	@Override
	public  synchronized void onResult(ResultVO result) {
		if ((result.getResultString()!=null)) {

			try {
				ConfigXmlParser parser = new ConfigXmlParser();
				mConfigMap = parser.parse(result.getResultString());

				// Among these values are the category and listing URLs that requestCategories and
				// requestPosters read later.
				SavedPreferences.getInstance(this).saveConfigurationDetails(mConfigMap.get("googleanalyticsid"),
						mConfigMap.get("facebookAppId"), mConfigMap.get("facebookAppSecret"),
						mConfigMap.get("twitterConsumerKey"), mConfigMap.get("twitterConsumerSecret"),
						mConfigMap.get("aboutus"), mConfigMap.get("termsandconditions"), mConfigMap.get("help"),
						mConfigMap.get("postersCategories"), mConfigMap.get("postersListing"));

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onResult(result);
	}

	@Override
	public synchronized void onSuccess(int requestCode, Object data, DownloadListener listner) {
		super.onSuccess(requestCode, data, listner);
		if (requestCode == 852) {
			new InsertCategories().execute(data.toString());
		} else if (requestCode == 847) {
			new InsertPosters().execute(data.toString());
		}else if (requestCode == 881) {
			// Clearing the flag before the reload makes makeCategories treat an empty table as a
			// fresh start and request categories, once both URLs are saved.
			if (SavedPreferences.getInstance(this).getPosterCategoriesUrl() != null
					&& SavedPreferences.getInstance(this).getPosterListingUrl() != null) {
				isRequestHappening = false;
			}
			// The reload runs in both cases; if a URL is still missing the flag stays set, so
			// makeCategories shows an error instead of repeating the config fetch.
			getSupportLoaderManager().restartLoader(852, null, this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.camera_shoot) {
			startActivity(new Intent(getApplicationContext(), PhotoOptionsActivity.class));
		} else if (v.getId() == R.id.timeline) {
			// The current activity closes before the timeline starts, so the poster chooser is not
			// left on the back stack.
			finish();
			startActivity(new Intent(this, TimeLineActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		}
	}

	/**
	 * No request is placed when the categories URL is not saved, and the flag set by the caller
	 * then stays true until onResume or onError.
	 */
	private void requestCategories(Context context, Object params, int requestType) {
		map = new WeakHashMap<String, Object>();

		if (SavedPreferences.getInstance(context).getPosterCategoriesUrl() != null) {
			placeServerRequest(SavedPreferences.getInstance(context).getPosterCategoriesUrl(),
					map, 1, "JSON", context, false,
					852);
		}

	}

	private void requestPosters(Context context, Object params, int requestType) {
		// params must be non-null; its text becomes the category id that InsertPosters later
		// writes into each row.
		categoryId = params.toString();
		map = new WeakHashMap<String, Object>();
		if (SavedPreferences.getInstance(context).getPosterListingUrl() != null) {
			// The "@id" placeholder in the listing URL is swapped for the id, so a URL ending in
			// "cat=@id" with id "7" becomes "cat=7".
			placeServerRequest(SavedPreferences.getInstance(context).getPosterListingUrl()
					.replace("@id", categoryId), map, 1, "JSON",
					context, false, 847);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Two views share this listener; the parent decides whether a poster or a category was
		// tapped.
		if (parent == mPostersGrid) {
			if (!isActionHapenning) {
				// The last three entries are placeholders from makePosters. Tapping them does
				// nothing; isActionHapenning is set only when the editor starts, until onResume or
				// onActivityResult.
				if (posters != null && !posters.get(position).isDummy()) {
					isActionHapenning = true;
					// Poster taps stay blocked from here until onResume or onActivityResult clears
					// isActionHapenning.
					startActivityForResult(
							new Intent(this, EditPosterActivity.class).putExtra("position", position)
									.putExtra("categoryId", categoryId)
									.putExtra("POSTER_TITLE", posters.get(position).getTitle())
									.putExtra("poster", posters.get(position).getImageUrl())
									.putExtra("POSTER_CATEGORY", posters.get(position).getCategory())
									.putExtra("FACES_RECT", posters.get(position).getFacesRect()), CONFIGURE_OTHER_ACCOUNTS);
				}
			}
		} else if (parent == mCategoriesList) {
			// Category taps are refused with a wait message while a download is pending or before
			// categories exist.
			if (!isRequestHappening && categories != null) {
				categoryId = categories.get(position).getId();
				mCategoryPosition = position;
				mCategoriesAdapter.setSelectPosition(mCategoryPosition);
				mCategoriesAdapter.notifyDataSetChanged();
				// The grid stays hidden and the empty-list text shows until the poster loader
				// delivers rows for the new category.
				mPostersGrid.setVisibility(View.GONE);
				mEmptyList.setVisibility(View.VISIBLE);
				bundle = new Bundle();
				bundle.putString("categoryId", categoryId);
				getSupportLoaderManager().restartLoader(847, bundle, this);
			} else {
				showToast(getString(R.string.please_wait));
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		isActionHapenning = false;
		isRequestHappening = false;
		if (!mPreferences.isLoggedOut()) {
			getSupportLoaderManager().restartLoader(852, null, this);
		} else {
			finish();
			startActivity(new Intent(this, HomeActivity.class));
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The category and poster lists are dropped on pause and rebuilt by the loader restart in
		// onResume.
		super.onPause();
		clearData();
	}

	private void clearData() {
		clearPosters();
		clearCategories();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the editor re-enables poster taps.
		isActionHapenning = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		isRequestHappening = false;
		super.onError(requestCode, errorMessage);
		if (requestCode == 881) {
			showToast(getString(R.string.no_posters));
			if (mEmptyList != null) {
				mEmptyList.setText(getString(R.string.no_posters));
			}
		} else {
			if (errorMessage != null && errorMessage.length() > 0) {
				showToast(errorMessage);
			}
			if (mEmptyList != null) {
				mEmptyList.setText(getString(R.string.error_fetching_posters));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Listeners and lists are released before ViewUtils drops its context and the base class
		// finishes destruction.
		intruptOnDestroy();
		ViewUtils.clearContext();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private CursorLoader loader;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 852) {
			loader = new CursorLoader(this, ContentProviderUris.URI_POSTERS_CATEGORY, null, null, null, null);
			return loader;
		} else if (id == 847) {
			loader = new CursorLoader(this, ContentProviderUris.URI_POSTERS, null,
					"posters_category_identifier=?",
					new String[] { args.getString("categoryId") }, null);
			return loader;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 852) {
			makeCategories(cursor);
		} else if (loader.getId() == 847) {
			makePosters(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * An empty or null cursor leaves any earlier categories list as it was, so a list kept since
	 * the last pause can still count as loaded.
	 */
	private void makeCategories(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			categories = new ArrayList<CategoriesModel>();
			do {
				category = new CategoriesModel();
				category.setId(cursor.getString(cursor.getColumnIndex("posters_category_identifier")));
				category.setName(cursor.getString(cursor.getColumnIndex("posters_category_name")));
				category.setImageUrl(cursor.getString(cursor.getColumnIndex("posters_category_url")));
				categories.add(category);
			} while (cursor.moveToNext());
		}

		if (categories != null && !categories.isEmpty()) {
			isRequestHappening = false;
			// The first category is picked only when none is selected yet, so a chosen category
			// survives later reloads.
			if (TextUtils.isEmpty(categoryId)) {
				categoryId = categories.get(0).getId();
				mCategoryPosition = 0;
			}
			mCategoriesAdapter = new CategoriesAdapter(this);
			mCategoriesAdapter.setListData(categories);
			mCategoriesAdapter.setSelectPosition(mCategoryPosition);
			mCategoriesList.setAdapter(mCategoriesAdapter);			
			mCategoriesList.setVisibility(View.VISIBLE);
			bundle = new Bundle();
			bundle.putString("categoryId", categoryId);
			getSupportLoaderManager().restartLoader(847, bundle, this);
		} else {
			// For an empty result, offline shows a fixed message; with both URLs saved the first
			// empty load requests categories; without them it fetches the config first; a second
			// empty load while the flag is set shows an error instead.
			if (isNetworkConnected()) {
				if (SavedPreferences.getInstance(getApplicationContext()).getPosterCategoriesUrl() != null
						&& SavedPreferences.getInstance(getApplicationContext()).getPosterListingUrl() != null) {

					if (!isRequestHappening) {
						sendRequestforCategories();
					} else {
						isRequestHappening = false;
						mPostersGrid.setVisibility(View.GONE);
						mEmptyList.setVisibility(View.VISIBLE);
						mEmptyList.setText(getString(R.string.error_fetching_posters));
					}

				} else {
					if (!isRequestHappening) {
						showToast(getString(R.string.trying_posters));
						dowlodPreferences(this, this);
					} else {
						isRequestHappening = false;
						mPostersGrid.setVisibility(View.GONE);
						mEmptyList.setVisibility(View.VISIBLE);
						mEmptyList.setText(getString(R.string.error_fetching_posters));
					}
				}
			} else {
				mPostersGrid.setVisibility(View.GONE);
				mEmptyList.setVisibility(View.VISIBLE);
				mEmptyList.setText(getString(R.string.unable_to_fetch_categories));
			}
		}
	}

	/**
	 * Sets the flag before asking for the configuration XML, so the category reload that onSuccess
	 * starts can tell success from failure.
	 */
	public void dowlodPreferences(Context context, final DownloadListener listner) {
		isRequestHappening = true;
		placeRequest(881, context, listner, null);
	}

	private void makePosters(Cursor cursor) {
		// The previous category's list is dropped first, so posters stays null when the cursor is
		// empty.
		clearPosters();
		if (cursor != null && cursor.moveToFirst()) {
			posters = new ArrayList<PosterModel>();
			do {
				poster = new PosterModel();
				poster.setCategory(cursor.getString(cursor.getColumnIndex("posters_category")));
				poster.setFacesCount(cursor.getInt(cursor.getColumnIndex("posters_faces_count")));
				poster.setImageUrl(cursor.getString(cursor.getColumnIndex("posters_image_url")));
				poster.setThumbUrl(cursor.getString(cursor.getColumnIndex("posters_thumb_url")));
				poster.setTitle(cursor.getString(cursor.getColumnIndex("posters_title")));
				// setRectangles writes into the poster field, so it must follow the assignment of
				// this row's PosterModel.
				setRectangles(cursor.getString(cursor.getColumnIndex("posters_rect")));
				posters.add(poster);
			} while (cursor.moveToNext());
		}

		if (posters != null && !posters.isEmpty()) {
			// Pad the grid with three empty placeholder posters
			for (int i = 0; i < 3; i++) {
				poster = new PosterModel();
				poster.setCategory("");
				poster.setFacesCount(0);
				poster.setImageUrl("");
				poster.setThumbUrl("");
				poster.setTitle("");
				posters.add(poster);
				poster.setDummy(true);
			}
			isRequestHappening = false;
			mPostersGrid.setVisibility(View.VISIBLE);
			mEmptyList.setVisibility(View.GONE);
			// The adapter is created once and later fed new lists, which avoids resetting the grid
			// adapter on every reload.
			if (postersAdapter == null) {
				postersAdapter = new PostersGridAdapter(ChoosePosterActivity.this);
				postersAdapter.setListData(posters);
				mPostersGrid.setAdapter(postersAdapter);
			} else {
				postersAdapter.setListData(posters);
				postersAdapter.notifyDataSetChanged();
			}
		} else {
			// The first empty poster load starts a download when online; an empty reload after
			// that download shows the error text and clears the flag.
			if (!isRequestHappening) {
				if (isNetworkConnected()) {
					mPostersGrid.setVisibility(View.GONE);
					mEmptyList.setVisibility(View.VISIBLE);
					mEmptyList.setText(getString(R.string.fetching_posters));
					sendRequestforPosters(categoryId);
				} else {
					mPostersGrid.setVisibility(View.GONE);
					mEmptyList.setVisibility(View.VISIBLE);
					mEmptyList.setText(getString(R.string.unable_to_fetch_posters));
				}
			} else {
				isRequestHappening = false;
				mPostersGrid.setVisibility(View.GONE);
				mEmptyList.setVisibility(View.VISIBLE);
				mEmptyList.setText(getString(R.string.error_fetching_posters));
			}
		}
	}

	private void clearPosters() {
		if (posters != null) {
			posters.clear();
			posters = null;
		}
	}

	private void clearCategories() {
		if (categories != null) {
			categories.clear();
			categories = null;
		}
	}

	/**
	 * Stores the raw coordinate text on the current poster and parses each array entry's x, y, w
	 * and h; for [{"x":"10","y":"20","w":"a","h":"40"}] the result is one rectangle (10, 20, 0,
	 * 40).
	 */
	private void setRectangles(String rectJsonArrayString) {
		clearRects();
		poster.setFacesRect(rectJsonArrayString);
		// With null text the poster keeps no rectangle list at all.
		if (rectJsonArrayString != null) {
			try {
				rectJsonArray = new JSONArray(rectJsonArrayString);
				rectangles = new ArrayList<RectangleFaceModel>();
				for (int j = 0; j < rectJsonArray.length(); j++) {
					rectJsonObject = rectJsonArray.getJSONObject(j);
					try {
						// getString also returns numbers as text, so both "10" and 10 parse here.
						x = Integer.valueOf(rectJsonObject.getString("x"));
					} catch (NumberFormatException e) {
						x = 0;
					}
					try {
						y = Integer.valueOf(rectJsonObject.getString("y"));
					} catch (NumberFormatException e) {
						y = 0;
					}
					try {
						w = Integer.valueOf(rectJsonObject.getString("w"));
					} catch (NumberFormatException e) {
						w = 0;
					}
					try {
						h = Integer.valueOf(rectJsonObject.getString("h"));
					} catch (NumberFormatException e) {
						h = 0;
					}
					rect = new RectangleFaceModel(x, y, w, h);
					rectangles.add(rect);
				}
			} catch (JSONException e) {
				// A missing key or bad array is logged; rectangles parsed before the failure are
				// still kept, and if the text was not a JSON array the list stays null.
				Log.e("JsonParsing Error", rectJsonArrayString);
			}
			poster.setRectangles(rectangles);
		}
	}

	private void clearRects() {
		rectangles = null;
	}

	/**
	 * Turns the "item" array of a categories payload into one row per entry (id, thumbnail, title)
	 * and bulk-inserts them; an empty array makes getJSONObject(0) throw, so nothing is inserted,
	 * yet the reload still runs.
	 */
	class InsertCategories extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				categoriesJsonArray = new JSONObject(params[0]).getJSONArray("item");
				int i = 0;
				valuesList = new ContentValues[categoriesJsonArray.length()];
				do {
					values = new ContentValues();
					values.put("posters_category_identifier",
							categoriesJsonArray.getJSONObject(i).getString("id"));
					values.put("posters_category_url",
							categoriesJsonArray.getJSONObject(i).getString("thumbnail"));
					values.put("posters_category_name",
							categoriesJsonArray.getJSONObject(i).getString("title"));
					valuesList[i] = values;
					i++;
				} while (i < categoriesJsonArray.length());
				getContentResolver().bulkInsert(ContentProviderUris.URI_POSTERS_CATEGORY, valuesList);
				categoriesJsonArray = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			values = null;
			valuesList = null;
			// Restarting the category loader on the UI thread lets makeCategories see the new
			// rows, or show the fetch error if still none exist.
			getSupportLoaderManager().restartLoader(852, null,
					ChoosePosterActivity.this);
		}
	}

	/**
	 * Builds poster rows from the "item" array, tags each with the activity's current categoryId
	 * and sets the faces count to 0.
	 */
	class InsertPosters extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				JSONArray postersJsonArray = new JSONObject(params[0]).getJSONArray("item");
				int count = postersJsonArray.length();
				int i = 0;
				valuesList = new ContentValues[count];
				do {
					values = new ContentValues();
					values.put("posters_category", postersJsonArray.getJSONObject(i).getString("category"));
					values.put("posters_category_identifier", categoryId);
					values.put("posters_title", postersJsonArray.getJSONObject(i).getString("title"));
					values.put("posters_faces_count", 0);
					values.put("posters_image_url", postersJsonArray.getJSONObject(i).getString("poster"));
					values.put("posters_thumb_url", postersJsonArray.getJSONObject(i).getString("thumb"));
					// Entries without a "coordinates" array are still inserted, just with no
					// posters_rect value.
					try {
						values.put("posters_rect",
								postersJsonArray.getJSONObject(i).getJSONArray("coordinates").toString());
					} catch (Exception e) {
					}
					valuesList[i] = values;
				} while (++i < count);
				getContentResolver().bulkInsert(ContentProviderUris.URI_POSTERS, valuesList);
			} catch (JSONException e) {
				Log.d("JSONException", params[0]);
				Log.e("JSONException", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			rect = null;
			rectangles = null;
			rectJsonObject = null;
			values = null;
			valuesList = null;
			// Reloads posters for the same categoryId the rows were tagged with, so makePosters
			// reads back exactly what was inserted.
			bundle = new Bundle();
			bundle.putString("categoryId", categoryId);
			getSupportLoaderManager().restartLoader(847, bundle,
					ChoosePosterActivity.this);
		}
	}
}
