/*
 * Lets the user pick friend accounts from the two other social networks to link to one friend
 * entry, then sends the chosen links to a server. On create it reads the current account and any
 * existing link from the intent, and for the two other networks that are logged in, enabled, not
 * yet stored and online it starts a friend download, counting each one in requestCount. Each
 * successful download is written to the friends content provider by a background task; when the
 * count falls back to zero a CursorLoader reads the stored friends, and they are grouped by first
 * letter into a sectioned list. Link and Unlink buttons edit mLinkedAccounts, and the action-bar
 * done button posts it as JSON, creating a link when no id was passed and updating the existing
 * one otherwise.
 */
package com.velvino.khachack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvino.khachack.adapters.FriendsAdapter;
import com.velvino.khachack.adapters.SeperatedListAdapter;
import com.velvino.khachack.android.widget.PullHeadersList;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.model.LinkModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.twitter.TwitterWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the DownloadListener for every request it places, so all results come back
 * through onSuccess and onError and are told apart by request code.
 */
public class LinkAccounts extends ActivityRequestCustomTitle implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener {
	private ContentValues values;

	/**
	 * Set when any friend download fails; if the list then ends up empty, insert shows the
	 * fetch-error text instead of the no-friends text.
	 */
	private boolean error;
	/**
	 * Rebuilt from the cursor on each load; searches copy matches out of it and leave it
	 * unchanged.
	 */
	private ArrayList<FriendsModel> mFriendsList = new ArrayList<FriendsModel>();
	/**
	 * Network code of the account being linked, read from the intent and -1 when absent; it picks
	 * which two networks download, which loader starts and which JSON key receives mUserId. With
	 * -1 no download and no loader starts.
	 */
	private int mIdentifier;
	private Map<String, Object> params;
	private String mFbId;
	private String mTwId;
	private String mName;
	private String mId;
	/**
	 * Friend downloads and inserts still outstanding: incremented per request placed, decremented
	 * in onError or InsertFriendsInDB.onPostExecute; the loader starts only when it returns to
	 * zero.
	 */
	private int requestCount;
	private boolean fbSet;
	private boolean twSet;
	private SeperatedListAdapter adapter;
	private FriendsAdapter friendsAdapter;
	/**
	 * Sections behind the shown list; searchFriend replaces it with the search sections.
	 */
	private Map<String, ArrayList<FriendsModel>> friendsMap;
	/**
	 * True while the save request is in flight; blocks clicks and a second save until onSuccess,
	 * or onError with a non-empty message, clears it.
	 */
	private boolean isRequestPending;
	private ArrayList<LinkAccountsModel> mLinkedAccounts;
	/**
	 * Existing link from the intent; null when creating a link, in which case no friend starts
	 * selected.
	 */
	private LinkModel mLinkModel;
	private JsonParser parser;
	private ArrayList<FriendsModel> searchFriends = new ArrayList<FriendsModel>();
	private PullHeadersList mFriendsListView;
	private CursorLoader loader;
	private FriendsModel friend;
	/**
	 * True when the intent has no id, so saving uses create request 855 instead of update 857.
	 */
	private boolean createLink = false;
	private boolean flSet;
	private String mUserId;
	private String mFlId;
	/**
	 * Adapter of the last successful search, restored by the menu item when the list is not at its
	 * top.
	 */
	private SeperatedListAdapter mSearchAdapter;

	/**
	 * Called from onDestroy before the superclass; clears the list view's headers and drops the
	 * collections and adapter this screen built.
	 */
	@Override
	public void intruptOnDestroy() {
		if (mFriendsListView != null) {
			mFriendsListView.clearHeaders();
			mFriendsListView = null;
		}
		if (searchFriends != null) {
			searchFriends = null;
		}
		if (mLinkedAccounts != null) {
			mLinkedAccounts = null;
		}
		if (params != null) {
			params = null;
		}
		if (friendsAdapter != null) {
			friendsAdapter.clear();
			friendsAdapter = null;
		}
		if (friendsAdapter != null) {
			friendsAdapter.clear();
			friendsAdapter = null;
		}
		clear();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}

	/**
	 * At the top of the list, where the search box is, the menu item runs a search; elsewhere it
	 * re-sets the search adapter if one exists, or else the main adapter, with the header flag
	 * true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.common_item) {
			if (mFriendsListView.getFirstVisiblePosition() == 0)
				searchFriend();
			else {
				if (mSearchAdapter != null)
					mFriendsListView.setAdapterHeader(mSearchAdapter, true);
				else
					mFriendsListView.setAdapterHeader(adapter, true);
			}
		}
		return true;
	}

	/**
	 * Hides the keyboard, then keeps each friend whose name contains the query, both lowered with
	 * the default locale: "an" matches "Dana" and "ANNA". An empty query or no match shows a toast
	 * and leaves the current list as it is.
	 */
	private void searchFriend() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFriendsListView.getSearchEditText()
				.getWindowToken(), 0);
		String searchItem = mFriendsListView.getSearchEditText().getText()
				.toString();
		if (!searchItem.equals("")) {
			// searchFriends is reused across searches, so old matches are dropped first.
			searchFriends.clear();
			for (int i = 0; i < mFriendsList.size(); i++) {
				if (mFriendsList.get(i)
						.getName()
						.toLowerCase(Locale.getDefault())
						.contains(
								searchItem.toLowerCase(Locale.getDefault())))
					searchFriends.add(mFriendsList.get(i));
			}
			if (searchFriends.isEmpty()) {
				Toast.makeText(LinkAccounts.this,
						"No Friends Found. Try a different Search",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// friendsMap now holds the search sections, so a later resetLink rebuilds the
				// search results, not the full list.
				friendsMap = createSortedData(searchFriends);
				mSearchAdapter = makeAdapter(friendsMap);
				mFriendsListView.setAdapterHeader(mSearchAdapter, true);
				mSearchAdapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(LinkAccounts.this,
					"No Friends Found. Try a different Search",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sorts the given list in place with ProfileComparator, then opens a new section each time the
	 * first character of the name changes. Keys sit in a TreeMap, so they order as Strings and are
	 * case-sensitive: "alice" and "Alice" go under "a" and "A". Grouping relies on the comparator
	 * keeping equal first characters adjacent, and every name must be non-empty because charAt(0)
	 * is read.
	 */
	public Map<String, ArrayList<FriendsModel>> createSortedData(
			ArrayList<FriendsModel> friendsArray) {
		Map<String, ArrayList<FriendsModel>> results = new TreeMap<String, ArrayList<FriendsModel>>();
		ArrayList<FriendsModel> friends = null;
		String currletter = null;
		Collections.sort(friendsArray, new ProfileComparator());
		for (FriendsModel c : friendsArray) {
			if (!Character.toString(c.getName().charAt(0))
					.equals(currletter)) {
				friends = new ArrayList<FriendsModel>();
				currletter = Character.toString(c.getName().charAt(0));
				results.put(currletter, friends);
			}
			// friends is never null here: currletter starts null, so the first name always opens a
			// section.
			friends.add(c);
		}
		return results;
	}

	/**
	 * Relabels the shared home_menu item as search with the search icon.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.search));
		item.setIcon(R.drawable.menu_search);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before downloadFriends, which switches on the mIdentifier it reads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_accounts);
		super.setCustomTitleBar("Link Accounts");
		mActionBar.setValuesForTitleBar("Link Accounts", this);
		initData();
		downloadFriends();
	}

	private void initData() {
		// Missing string extras come back null, missing booleans false and a missing identifier
		// -1.
		mId = getIntent().getStringExtra("id");
		mFbId = getIntent().getStringExtra("FB_ID");
		mTwId = getIntent().getStringExtra("TWITTER_ID");
		mFlId = getIntent().getStringExtra("FL_ID");
		mName = getIntent().getStringExtra("name");

		fbSet = getIntent().getBooleanExtra("FB_SET", false);
		twSet = getIntent().getBooleanExtra("TW_SET", false);
		flSet = getIntent().getBooleanExtra("FL_SET", false);
		mIdentifier = getIntent().getIntExtra("identifier", -1);
		mUserId = getIntent().getStringExtra("user_id");
		mLinkedAccounts = new ArrayList<LinkAccountsModel>();
		// With an id, the existing link's ids are kept in mLinkModel so makeFriends can preselect
		// those friends.
		if (mId == null)
			createLink = true;
		else {
			mLinkModel = new LinkModel();
			mLinkModel.setFbId(mFbId);
			mLinkModel.setTwId(mTwId);
			mLinkModel.setFl_id(mFlId);
			mLinkModel.setFbSet(fbSet);
			mLinkModel.setTwSet(twSet);
			mLinkModel.setFlSet(flSet);
			mLinkModel.setId(mId);
			mLinkModel.setIdentifier(mIdentifier);
			mLinkModel.setName(mName);
			createLink = false;
		}
		mFriendsListView = (PullHeadersList) findViewById(R.id.link_list);
		// Any editor action on the search field runs the search; returning true consumes the
		// event.
		mFriendsListView.getSearchEditText().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						searchFriend();
						return true;
					}
				});
	}

	// Downloads the friends of the two networks other than the one this
	// account belongs to, then loads them from the database.
	private void downloadFriends() {
		// Request 300 goes to FacebookHelper, 301 to TwitterWorker and 302 to FlickrController;
		// identifier 200 is the one writeJSONObject writes as fb_id, 201 as tw_id and 202 as
		// fl_id.
		switch (mIdentifier) {
		case 200:
			downloadFlickrFriends(this);
			downloadTwitterFriends(this);
			break;
		case 201:
			downloadFbFriends(this);
			downloadFlickrFriends(this);
			break;
		case 202:
			downloadFbFriends(this);
			downloadTwitterFriends(this);
			break;
		}
		// If every download was skipped, because the network is stored, disabled, logged out or
		// offline, nothing will ever decrement the count, so the loader is started right here.
		if (requestCount == 0) {
			switch (mIdentifier) {
			case 200:
				// Loader 304 reads friends with identifiers 201 and 202, 305 reads 200 and 202,
				// and 306 reads 200 and 201; restartLoader drops any earlier loader with the id so
				// the query runs again.
				getSupportLoaderManager().restartLoader(304,
						null, LinkAccounts.this);
				break;
			case 201:
				getSupportLoaderManager().restartLoader(305,
						null, LinkAccounts.this);
				break;
			case 202:
				getSupportLoaderManager().restartLoader(306,
						null, LinkAccounts.this);
				break;
			}
		}
	}

	private void downloadTwitterFriends(DownloadListener listner) {
		// Fetches only when logged in, the preference equals "ENABLE", the friends are not yet
		// marked stored and the device is online; InsertFriendsInDB sets the stored flag, so later
		// visits read the database only.
		if (SavedPreferences.getInstance(getApplicationContext())
				.isTwitterLogged()
				&& SavedPreferences.getInstance(getApplicationContext())
						.getTwtPreference().equals("ENABLE")
				&& !SavedPreferences.getInstance(getApplicationContext())
						.getFriendsStatus("TWITTER_FRIENDS")
				&& isNetworkConnected()) {
			// Counted before the request is placed, matching the decrement in onError or
			// onPostExecute.
			requestCount++;
			placeRequest(301, this, listner, null);
		}
	}

	private void downloadFbFriends(DownloadListener listner) {
		if (SavedPreferences.getInstance(getApplicationContext()).isFbLogged()
				&& SavedPreferences.getInstance(getApplicationContext())
						.getFbPreference().equals("ENABLE")
				&& !SavedPreferences.getInstance(getApplicationContext())
						.getFriendsStatus("FACEBOOK_FRIENDS")
				&& isNetworkConnected()) {
			requestCount++;
			placeRequest(300, this, listner, null);
		}
	}

	private void downloadFlickrFriends(DownloadListener listner) {
		if (SavedPreferences.getInstance(getApplicationContext())
				.isFlickrLogged()
				&& SavedPreferences.getInstance(getApplicationContext())
						.getFlickrPreference().equals("ENABLE")
				&& !SavedPreferences.getInstance(getApplicationContext())
						.getFriendsStatus("FLICKR_FRIENDS")
				&& isNetworkConnected()) {
			requestCount++;
			placeRequest(302, this, listner, null);
		}
	}

	@Override
	public void onClick(View v) {
		// While a link action or the save request is running, every click only shows the wait
		// toast.
		if (!isActionHapenning && !isRequestPending) {
			if (v.getId() == R.id.search_edit) {
				mFriendsListView.getSearchEditText().clearFocus();
				mFriendsListView.getSearchEditText().requestFocus();
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mFriendsListView.getSearchEditText(), 0);
			} else if (v.getId() == R.id.linkButton) {

				// The link button's tag carries the FriendsModel of its row; an untagged button
				// does nothing.
				if (v.getTag() != null) {
					isActionHapenning = true;
					Button mLink = (Button) v.findViewById(R.id.linkButton);
					FriendsModel friend = (FriendsModel) mLink.getTag();
					mActionBar.enableDoneButton();

					// The button text decides the action: "Link" adds, any other text unlinks.
					if (mLink.getText().equals("Link")) {
						// One account per network: with a 200 friend already in mLinkedAccounts,
						// tapping Link on another 200 friend shows the toast and changes nothing.
						if (!mLinkedAccounts.isEmpty()) {
							boolean showToast = false;
							for (int j = 0; j < mLinkedAccounts.size(); j++) {
								if (mLinkedAccounts.get(j).getIdentifier() == friend
										.getIdentifier())
									showToast = true;
							}
							if (showToast)
								showToast("You cannot link two accounts of same social network to your friend account!");
							else {
								linkFriend(friend);
								mLink.setText("Unlink");
								mLink.setPadding(3, 0, 3, 0);
								mLink.setBackgroundResource(R.drawable.unlink_btn_selector);
							}
						} else {
							linkFriend(friend);
							mLink.setText("Unlink");
							mLink.setPadding(3, 0, 3, 0);
							mLink.setBackgroundResource(R.drawable.unlink_btn_selector);
						}

					} else {
						// Unlinking removes the entry with this friend's id and restores the Link
						// look, including black text.
						unLinkFriend(friend);
						mLink.setText("Link");
						mLink.setTextColor(getResources().getColor(R.color.black));
						mLink.setBackgroundResource(R.drawable.link_btn_selector);
					}
					isActionHapenning = false;
				}

			} else if (v.getId() == R.id.search_btn) {
				searchFriend();
			}
		} else {
			showToast(getString(R.string.please_wait));
		}
	}

	/**
	 * Marks the friend selected and appends its id and network; it does not check for duplicates,
	 * which onClick and makeFriends do before calling.
	 */
	private void linkFriend(FriendsModel friend) {
		friend.setSelected(true);
		LinkAccountsModel linkAccounts = new LinkAccountsModel();
		linkAccounts.setId(friend.getId());
		linkAccounts.setDeleteAccount(false);
		linkAccounts.setIdentifier(friend.getIdentifier());
		mLinkedAccounts.add(linkAccounts);
	}

	/**
	 * Removes the first entry with the same id; a friend not in the list only loses its selected
	 * state, and the fresh model is just replaced on a match.
	 */
	private void unLinkFriend(FriendsModel friend) {

		friend.setSelected(false);
		LinkAccountsModel linkAccounts = new LinkAccountsModel();
		boolean isLinked = false;
		if (mLinkedAccounts.size() > 0) {
			for (int i = 0; i < mLinkedAccounts.size(); i++) {
				if (mLinkedAccounts.get(i).getId().equals(friend.getId())) {
					linkAccounts = mLinkedAccounts.get(i);
					isLinked = true;
					break;
				}
			}
		}
		if (isLinked) {
			mLinkedAccounts.remove(linkAccounts);
		}
	}

	@Override
	public void onActionBarActionSelection(View view) {
		// The done button saves only when online; offline the tap does nothing.
		switch (view.getId()) {
		case R.id.second_image:
			if (isNetworkConnected()) {
				if (!isRequestPending) {
					// Set before the request so a second tap shows the wait toast instead of
					// sending twice.
					isRequestPending = true;
					requestLinkAccount();
				} else {
					showToast(getString(R.string.please_wait));
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Clears a click guard that may still be set from before the pause.
		isActionHapenning = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cancels friend fetches in all three helpers and stops the other requests before the
		// superclass pauses.
		FacebookHelper.getInstance(this).intruptConnection();
		FlickrController.getInstance(this).cancelFlickrFriends();
		TwitterWorker.getInstance(this).cancelTasks();
		stopRequests();
		super.onPause();

	}

	private void requestLinkAccount() {
		// A new map each save; the "link" value is the JSON from writeJSONObject, and createLink
		// picks create or update.
		params = new WeakHashMap<String, Object>();
		params.put("link", writeJSONObject(mLinkedAccounts));

		if (createLink)
			requestLinkAccounts(this, this, params);
		else
			requestUpdateLink(this, this, params);

	}

	public void placeRequest(int requestType, Context context,
			DownloadListener listner, Object params) {
		// The superclass handles the request first; then the code picks the target: 300 to 302 go
		// to the network helpers, whose results onSuccess handles under those codes, and 855 and
		// 857 go to the server.
		super.placeRequest(requestType, context, listner, params);
		if (requestType == 300)
			FacebookHelper.getInstance(context).getFriends(this);
		else if (requestType == 301)
			TwitterWorker.getInstance(context).getMyFriends(this, this);
		else if (requestType == 302)
			FlickrController.getInstance(context)
					.requestFlickrFriends(this, context);
		else if (requestType == 855)
			requestLinkAccounts(requestType, context, listner, params);
		else if (requestType == 857)
			requestUpdateLink(requestType, context, listner, params);
	}

	private void requestLinkAccounts(int requestType, Context context,
			DownloadListener listner, Object params) {
		// The map made here is replaced by the cast; params must be a WeakHashMap or the cast
		// throws ClassCastException. The post uses method code 0 and reports back as 855.
		Map<String, Object> map = new WeakHashMap<String, Object>();
		map = WeakHashMap.class.cast(params);
		placeServerRequest("https://api.links-service.example/api/links", map,
				0, "JSON", context, true,
				855);
	}

	private void requestUpdateLink(int requestType, Context context,
			DownloadListener listner, Object params) {
		Map<String, Object> map = new WeakHashMap<String, Object>();
		map = WeakHashMap.class.cast(params);
		// Same as create but aimed at the existing link's id with method code 3; mLinkModel is set
		// whenever update is chosen, since createLink is false only when an id was given.
		placeServerRequest("https://api.links-service.example/api/links/"
				+ mLinkModel.getId(), map, 3, "JSON", context,
				true, 857);
	}

	/**
	 * The public overloads go through placeRequest so the superclass sees the request as well.
	 */
	public void requestLinkAccounts(Context context, DownloadListener listener,
			Object params) {
		placeRequest(855, context, listener, params);
	}

	public void requestUpdateLink(Context context, DownloadListener listener,
			Object params) {
		placeRequest(857, context, listener, params);
	}

	// Builds the link payload; networks without a linked account are sent as
	// JSON null.
	private JSONObject writeJSONObject(
			ArrayList<LinkAccountsModel> linkedAccounts) {
		// Chosen accounts write their ids under their network's key, then mUserId is written under
		// the account's own key, overwriting a chosen one of that network. Example: identifier 201
		// with one linked 200 friend "x" gives fb_id "x", tw_id mUserId and fl_id JSON null.
		boolean fb_set = false, fl_set = false, tw_set = false;
		JSONObject jObj = new JSONObject();
		try {
			for (int i = 0; i < linkedAccounts.size(); i++) {
				if (linkedAccounts.get(i).getIdentifier() == 200) {
					jObj.put("fb_id", linkedAccounts.get(i).getId());
					fb_set = true;
				} else if (linkedAccounts.get(i).getIdentifier() == 202) {
					jObj.put("fl_id", linkedAccounts.get(i).getId());
					fl_set = true;
				} else if (linkedAccounts.get(i).getIdentifier() == 201) {
					jObj.put("tw_id", linkedAccounts.get(i).getId());
					tw_set = true;
				}
			}
			if (mIdentifier == 200) {
				jObj.put("fb_id", mUserId);
				fb_set = true;
			} else if (mIdentifier == 201) {
				jObj.put("tw_id", mUserId);
				tw_set = true;
			} else if (mIdentifier == 202) {
				jObj.put("fl_id", mUserId);
				fl_set = true;
			}

			if (!fb_set) {
				jObj.put("fb_id", JSONObject.NULL);
			}
			if (!fl_set) {
				jObj.put("fl_id", JSONObject.NULL);
			}
			if (!tw_set) {
				jObj.put("tw_id", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		// Code 300 arrives as raw JSON and is parsed into a friend list; 301 and 302 arrive as
		// lists; all three are inserted on a background task. Save codes 855, 857 and 882 finish
		// with RESULT_OK.
		super.onSuccess(requestCode, data, listner);
		if (requestCode == 300) {
			// Created on first use and reused for later results.
			if (parser == null)
				parser = new JsonParser();
			new InsertFriendsInDB(300).execute(parser
					.parseFriendsList(data.toString()));
		} else if (requestCode == 301) {
			new InsertFriendsInDB(301).execute((ArrayList) data);
		} else if (requestCode == 302) {
			new InsertFriendsInDB(302)
					.execute((ArrayList) data);
		}
		if (requestCode == 855
				|| requestCode == 857) {
			isRequestPending = false;
			showToast("Updated Links successfully!");
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == 882) {
			isRequestPending = false;
			showToast("Updated Links successfully!");
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Rebuilds the main adapter from friendsMap once makeAdapter has run, so after a search it
	 * shows the search sections.
	 */
	private void resetLink() {
		if (friendsAdapter != null) {
			adapter = makeAdapter(friendsMap);
			mFriendsListView.setAdapterHeader(adapter, true);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		// Every error rebuilds the list; the toast and the release of isRequestPending both need a
		// non-empty message.
		resetLink();
		if (errorMessage != null && errorMessage.length() > 0) {
			isRequestPending = false;
			showToast(errorMessage);
		}
		// A failed download still counts as finished, so the loader starts with whatever is
		// stored, and error makes an empty result show the fetch-error text.
		if (requestCode == 300
				|| requestCode == 302
				|| requestCode == 301) {
			requestCount--;
			error = true;
			if (requestCount == 0) {
				switch (mIdentifier) {
				case 200:
					getSupportLoaderManager().restartLoader(304,
							null, LinkAccounts.this);
					break;
				case 201:
					getSupportLoaderManager().restartLoader(305,
							null, LinkAccounts.this);
					break;
				case 202:
					getSupportLoaderManager().restartLoader(306,
							null, LinkAccounts.this);
					break;
				}
			}
		}
	}

	@Override
	public void showProgress(boolean showHide) {
		super.showProgress(showHide);
	}

	/**
	 * One chosen account: its id and network identifier; its mIdentifier shadows the activity's
	 * field.
	 */
	class LinkAccountsModel {

		private String id;
		private int mIdentifier;
		private boolean deleteAccount;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public int getIdentifier() {
			return mIdentifier;
		}

		public void setIdentifier(int identifier) {
			this.mIdentifier = identifier;
		}

		public boolean isDeleteAccount() {
			return deleteAccount;
		}

		public void setDeleteAccount(boolean deleteAccount) {
			this.deleteAccount = deleteAccount;
		}
	}

	/**
	 * Same first-letter grouping as createSortedData, and it also sorts its argument in place.
	 */
	public Map<String, ArrayList<FriendsModel>> getSortedSearchedData(
			ArrayList<FriendsModel> mFriendsList) {
		Map<String, ArrayList<FriendsModel>> results = new TreeMap<String, ArrayList<FriendsModel>>();
		ArrayList<FriendsModel> friends = null;
		String currletter = null;
		Collections.sort(mFriendsList, new ProfileComparator());
		for (FriendsModel c : mFriendsList) {
			if (!(Character.toString(c.getName().charAt(0)))
					.equals(currletter)) {
				friends = new ArrayList<FriendsModel>();
				currletter = Character.toString(c.getName().charAt(0));
				results.put(currletter, friends);
			}
			friends.add(c);
		}
		return results;
	}

	/**
	 * ssn is the download code, 300, 301 or 302, whose stored flag is set after the insert.
	 */
	class InsertFriendsInDB extends
			AsyncTask<ArrayList<FriendsModel>, Void, Void> {

		private ContentValues[] valuesList;
		private int ssn;

		public InsertFriendsInDB(int ssn) {
			this.ssn = ssn;
		}

		@Override
		protected Void doInBackground(ArrayList<FriendsModel>... params) {
			// A null or empty list inserts nothing and leaves the flag unset, so the next visit
			// downloads again; onPostExecute still decrements the count.
			if (params[0] != null && !params[0].isEmpty()) {
				valuesList = new ContentValues[params[0].size()];
				for (int i = 0; i < params[0].size(); i++) {
					// Local: another network's task clears the activity's field when it ends.
					ContentValues values = new ContentValues();
					values.put("friend_id", params[0].get(i).getId());
					values.put("friend_identifier", params[0].get(i)
							.getIdentifier());
					values.put("friend_name", params[0].get(i)
							.getName());
					values.put("friend_profile_url", params[0].get(i)
							.getProfileUrl());
					values.put("friend_screenname", params[0].get(i)
							.getScreenName());
					values.put("friend_username", params[0].get(i)
							.getUserName());
					valuesList[i] = values;
				}
				// One bulkInsert for all rows; the stored flag is set only after it returns.
				getContentResolver().bulkInsert(ContentProviderUris.URI_FRIENDS,
						valuesList);
				switch (ssn) {
				case 300:
					SavedPreferences
							.getInstance(getApplicationContext())
							.setFbFriends(true);
					break;
				case 301:
					SavedPreferences
							.getInstance(getApplicationContext())
							.setTwFriends(true);
					break;
				case 302:
					SavedPreferences
							.getInstance(getApplicationContext())
							.setFlFriends(true);
					break;
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread; the task that brings the count to zero starts the loader for the
		 * account's identifier.
		 */
		protected void onPostExecute(Void result) {
			values = null;
			valuesList = null;
			requestCount--;
			if (requestCount == 0) {
				switch (mIdentifier) {
				case 200:
					getSupportLoaderManager().restartLoader(304,
							null, LinkAccounts.this);
					break;
				case 201:
					getSupportLoaderManager().restartLoader(305,
							null, LinkAccounts.this);
					break;
				case 202:
					getSupportLoaderManager().restartLoader(306,
							null, LinkAccounts.this);
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 304:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS,
					null, "friend_identifier = ? OR friend_identifier = ?",
					new String[] { "201", "202" }, "friend_name ASC");
			return loader;
		case 305:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS,
					null, "friend_identifier = ? OR friend_identifier = ?",
					new String[] { "200", "202" }, "friend_name ASC");
			return loader;
		case 306:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS,
					null, "friend_identifier = ? OR friend_identifier = ?",
					new String[] { "200", "201" }, "friend_name ASC");
			return loader;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		makeFriends(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Rows whose friend_id is null are skipped.
	 */
	private void makeFriends(Cursor cursor) {
		if (mFriendsList == null)
			mFriendsList = new ArrayList<FriendsModel>();
		mFriendsList.clear();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				friend = new FriendsModel();
				if (cursor.getString(cursor.getColumnIndex("friend_id")) != null) {
					friend.setId(cursor.getString(cursor
							.getColumnIndex("friend_id")));
					friend.setIdentifier(cursor.getInt(cursor
							.getColumnIndex("friend_identifier")));
					friend.setName(cursor.getString(cursor
							.getColumnIndex("friend_name")));
					friend.setProfileUrl(cursor.getString(cursor
							.getColumnIndex("friend_profile_url")));
					friend.setScreenName(cursor.getString(cursor
							.getColumnIndex("friend_screenname")));
					friend.setUserName(cursor.getString(cursor
							.getColumnIndex("friend_username")));
					mFriendsList.add(friend);
				}
			} while (cursor.moveToNext());
		}

		// Friends already linked to this account start out selected.
		for (int i = 0; i < mFriendsList.size(); i++) {
			// The alreadyLinked check stops a reload from adding the same preselected friend to
			// mLinkedAccounts twice.
			if (mLinkModel != null) {
				if (mFriendsList.get(i).getId().equals(mLinkModel.getFbId())
						|| mFriendsList.get(i).getId()
								.equals(mLinkModel.getTwId())
						|| mFriendsList.get(i).getId()
								.equals(mLinkModel.getFl_id())) {
					mFriendsList.get(i).setSelected(true);
					boolean alreadyLinked = false;
					for (LinkAccountsModel linked : mLinkedAccounts) {
						if (mFriendsList.get(i).getId().equals(linked.getId()))
							alreadyLinked = true;
					}
					if (!alreadyLinked)
						linkFriend(mFriendsList.get(i));
				} else
					mFriendsList.get(i).setSelected(false);
			} else {
				mFriendsList.get(i).setSelected(false);
			}
		}
		insert(mFriendsList);
	}

	/**
	 * Same grouping as createSortedData, written into the reused friendsMap.
	 */
	private void insert(ArrayList<FriendsModel> friendsList) {
		if (friendsMap == null)
			friendsMap = new TreeMap<String, ArrayList<FriendsModel>>();
		friendsMap.clear();
		ArrayList<FriendsModel> friends = null;
		String currletter = null;
		Collections.sort(friendsList, new ProfileComparator());
		for (FriendsModel c : friendsList) {
			if (!Character.toString(c.getName().charAt(0))
					.equals(currletter)) {
				friends = new ArrayList<FriendsModel>();
				currletter = Character.toString(c.getName().charAt(0));
				friendsMap.put(currletter, friends);
			}
			friends.add(c);
		}
		// With no friends the empty_list text is shown and the list view is left unchanged.
		if (friendsMap.isEmpty()) {
			if (error) {
				((TextView) findViewById(R.id.empty_list))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.empty_list))
						.setText(getString(R.string.error_fetching_friends));
			} else {
				((TextView) findViewById(R.id.empty_list))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.empty_list))
						.setText(getString(R.string.no_friends));
			}
		} else {
			adapter = makeAdapter(friendsMap);
			// Passes the header flag false here, while searches and the menu pass true.
			mFriendsListView.setAdapterHeader(adapter, false);
			mFriendsListView.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_list).setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * One FriendsAdapter per section in TreeMap key order, labelled with its letter;
	 * friendsAdapter ends up holding the last section's adapter, which resetLink checks.
	 */
	public SeperatedListAdapter makeAdapter(
			Map<String, ArrayList<FriendsModel>> sortedObjects) {

		Iterator<Map.Entry<String, ArrayList<FriendsModel>>> i = sortedObjects
				.entrySet().iterator();
		SeperatedListAdapter adapter = new SeperatedListAdapter(this);
		ArrayList<FriendsModel> section = new ArrayList<FriendsModel>();
		while (i.hasNext()) {
			Map.Entry<String, ArrayList<FriendsModel>> pairs = i.next();
			section = pairs.getValue();
			String label = pairs.getKey();
			friendsAdapter = new FriendsAdapter(this);
			friendsAdapter.setEventType("Link Accounts");
			friendsAdapter.setFriendsFeeds(section);
			adapter.addSection(label, friendsAdapter);
		}
		return adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == mFriendsListView.getSearchEditText()) {
			mFriendsListView.getSearchEditText().clearFocus();
			mFriendsListView.getSearchEditText().requestFocus();
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mFriendsListView.getSearchEditText(), 0);
		}
		return false;
	}
}
