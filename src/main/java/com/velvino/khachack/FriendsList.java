/*
 * Shows the user's friends from Facebook, Twitter and Flickr in one list, split into sections by
 * first letter and searchable by name. On creation, fetchFriends checks each network's login and
 * "ENABLE" preference. It either downloads that network's friends or goes straight to a cursor
 * loader over the friends content provider, using the same code (300, 301 or 302) as the request
 * code, the loader id and the InsertFriendsInDB key. Downloaded friends are bulk-inserted in the
 * background, and the loader is then restarted so every path ends in onLoadFinished. There a
 * shared counter of pending networks is decremented and rows are added to mFriendsList. Only when
 * that counter reaches zero does insert group the friends and show them.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

public class FriendsList extends ActivityRequestCustomTitle implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener{
	/**
	 * Number of enabled networks whose loader result is still awaited: fetchFriends adds one per
	 * network, onLoadFinished subtracts one, and insert only changes the screen when it is zero.
	 */
	private int fetchFriends;
	/**
	 * Set by onError; when the final list is empty it chooses the fetch-error message over the
	 * no-friends message.
	 */
	private boolean error;
	private FriendsAdapter friendsAdapter;
	private PullHeadersList mFriendsListView;
	/**
	 * Accumulates rows from every loader result across all networks; created lazily in
	 * makeFriends, so it is null until the first load finishes.
	 */
	private ArrayList<FriendsModel>mFriendsList;
	private ArrayList<FriendsModel> searchFriends = new ArrayList<FriendsModel>(); 
	private ContentValues values;
	private ContentValues[] valuesList;
	private JsonParser parser;
	private int mIdentifier;
	private CursorLoader loader;
	private FriendsModel friend;
	/**
	 * Adapter for the last search result; the options menu prefers it over the full-list adapter
	 * below when it exists.
	 */
	private SeperatedListAdapter mSearchAdapter;
	private SeperatedListAdapter adapter;
	/**
	 * A TreeMap, so sections iterate in ascending key order; insert refills it for the full list,
	 * and searchFriend replaces it with the search grouping.
	 */
	private Map<String,ArrayList<FriendsModel>> friendsMap = new TreeMap<String,ArrayList<FriendsModel>>();
	/**
	 * List position and pixel offset saved by setOriginalScroll in onPause and restored by insert;
	 * both stay 0 on the first display.
	 */
	private int firstVisiblePosition = 0;
	private int top = 0;

	/**
	 * Clears and nulls the adapters, lists, parser and grouping map; onDestroy calls it before
	 * super.onDestroy, and any later callback sees these fields as null.
	 */
	@Override
	public void intruptOnDestroy() {
		if(mSearchAdapter !=null){
			mSearchAdapter.clear();
			mSearchAdapter = null;
		}
		
		if(searchFriends !=null){
			searchFriends.clear();
			searchFriends = null;
		}
		
		if(adapter !=null){
			adapter.clear();
			adapter = null;
		}
		if(mFriendsListView != null){
			mFriendsListView.clearHeaders();
			mFriendsListView = null;
		}
		
		if(friendsAdapter !=null){
			friendsAdapter.clear();
			friendsAdapter = null;
		}
		
		if(parser != null){
			parser.clear();
			parser = null;
		}
		
		if(friendsMap != null){
			friendsMap.clear();
			friendsMap = null;
		}
	
		if(mFriendsList != null){
			mFriendsList.clear();
			mFriendsList = null;
		}
		loader = null;
		friend = null;
		clear();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// With the list at its first row the item runs a search on the current text; otherwise it
		// resets the list to the search adapter, or to the full adapter if there has been no
		// search, passing true to setAdapterHeader.
		if(item.getItemId() == R.id.common_item)
		{
			if(mFriendsListView.getFirstVisiblePosition() == 0)
				searchFriend();
			else if(mSearchAdapter !=null)
				mFriendsListView.setAdapterHeader(mSearchAdapter, true);
			else
				mFriendsListView.setAdapterHeader(adapter, true);
		}

		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Reset on every menu preparation so the shared home_menu item always reads as a search
		// action on this screen.
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.search));
		item.setIcon(R.drawable.menu_search);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_list);
		super.setCustomTitleBar("Friends");
		mActionBar.setValuesForTitleBar("Friends", FriendsList.this);
		
		// init must run before fetchFriends, because loader results reach insert, which uses
		// mFriendsList view.
		initAd();
		init();
		fetchFriends();
	}

	private void init() {
		mFriendsListView = (PullHeadersList)findViewById(R.id.friends_list);
		mFriendsListView.setOnItemClickListener(this);
		
		// Any editor action on the search field, not only a search key, runs the search.
		mFriendsListView.getSearchEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchFriend();
				return true;
			}
		});

	}
	/**
	 * 300, 301 and 302 select the Facebook, Twitter and Flickr request; onSuccess and onError get
	 * the same code back, and it is reused as the loader id.
	 */
	@Override
	public void placeRequest(int requestType, Context context,DownloadListener listner, Object params) {

		super.placeRequest(requestType, context,listner, params);
		if(requestType == 300)
			FacebookHelper.getInstance(context).getFriends(this);
		else if(requestType == 301)
			TwitterWorker.getInstance(context).getMyFriends(this, this);
		else if(requestType == 302)
			FlickrController.getInstance(context).requestFlickrFriends(this, context);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Clearing and then requesting focus on the search field before showing the soft keyboard
		// makes the tap open the keyboard even when the field already had focus.
		if(v.getId()==R.id.search_edit){
			mFriendsListView.getSearchEditText().clearFocus();
			mFriendsListView.getSearchEditText().requestFocus();
			InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mFriendsListView.getSearchEditText(), 0);
		}
		else if(v.getId()==R.id.search_btn)
			searchFriend();
	}
	/**
	 * Hides the keyboard, then keeps every friend whose name contains the typed text, ignoring
	 * case with the default locale; for example "an" matches both "Anna" and "Dan". Empty text, no
	 * matches, or any exception, such as mFriendsList not yet created, all show the same toast.
	 */
	private void searchFriend() {
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mFriendsListView.getSearchEditText().getWindowToken(), 0);

			String searchItem = mFriendsListView.getSearchEditText().getText().toString();

			if(!searchItem.equals(""))
			{
				searchFriends.clear();

				for(int i = 0 ; i < mFriendsList.size(); i++)
				{
					if(mFriendsList.get(i).getName().toLowerCase(Locale.getDefault()).contains(searchItem.toLowerCase(Locale.getDefault())))
						searchFriends.add(mFriendsList.get(i));
				}
				if(searchFriends.isEmpty()){
					Toast.makeText(this, "No Friends Found. Try a different Search", Toast.LENGTH_SHORT).show();
					return;	
				}
				// The full-list adapter in the adapter field is left untouched, so the menu can
				// still switch between the search and full adapters.
				friendsMap = createSortedData(searchFriends);
				mSearchAdapter = makeAdapter(friendsMap);

				mFriendsListView.setAdapterHeader(mSearchAdapter, true);
				
				mSearchAdapter.notifyDataSetChanged();
			}

			else
				Toast.makeText(this, "No Friends Found. Try a different Search", Toast.LENGTH_SHORT).show();
		}catch(Exception ex){
			Toast.makeText(this, "No Friends Found. Try a different Search", Toast.LENGTH_SHORT).show();
		}
	}

	private void downloadTwitterFriends(DownloadListener listner) {
		placeRequest(301, FriendsList.this, listner, null);
	}

	private void downloadFbFriends(DownloadListener listner) {
		placeRequest(300, FriendsList.this, listner, null);
	}

	private void downloadFlickrFriends(DownloadListener listner) {
		placeRequest(302, FriendsList.this, listner, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(final int requestCode, final Object data, final DownloadListener listner) {
		super.onSuccess(requestCode, data, listner);
		// Facebook delivers raw text that JsonParser turns into models, while Twitter and Flickr
		// deliver an ArrayList<FriendsModel> directly; the parser is created once and kept until
		// intruptOnDestroy.
		if(requestCode == 300) {
			if(parser == null)
				parser = new JsonParser();
			new InsertFriendsInDB(300).execute(parser.parseFriendsList(data.toString()));
		}else if(requestCode == 301)
			new InsertFriendsInDB(301).execute((ArrayList<FriendsModel>)data);
		else if(requestCode == 302){
			new InsertFriendsInDB(302).execute((ArrayList<FriendsModel>)data);
		}
	}

	private void fetchFriends(){

		// The counter is raised before the request is placed, so insert cannot show a partial
		// list. The stored-friends flag is set by InsertFriendsInDB after a bulk insert; when it
		// is set, or when there is no network, only the stored rows are loaded. A download reaches
		// the loader later, through onSuccess and InsertFriendsInDB or through onError.
		if(SavedPreferences.getInstance(getApplicationContext()).isFbLogged() != false && SavedPreferences.getInstance(getApplicationContext()).getFbPreference().equals("ENABLE")){
			fetchFriends++;
			if(SavedPreferences.getInstance(getApplicationContext()).getFriendsStatus("FACEBOOK_FRIENDS") == false){
				if(isNetworkConnected())
					downloadFbFriends(FriendsList.this);
				else
					getSupportLoaderManager().restartLoader(300, null ,this);
			}else
				getSupportLoaderManager().restartLoader(300, null ,this); 
		}
		if(SavedPreferences.getInstance(getApplicationContext()).isTwitterLogged() != false && SavedPreferences.getInstance(getApplicationContext()).getTwtPreference().equals("ENABLE")){
			fetchFriends++;
			if(SavedPreferences.getInstance(getApplicationContext()).getFriendsStatus("TWITTER_FRIENDS")==false){
				if(isNetworkConnected())
					downloadTwitterFriends(FriendsList.this);
				else
					getSupportLoaderManager().restartLoader(301, null,this);
			}else
				getSupportLoaderManager().restartLoader(301, null,this);
		}
		if(SavedPreferences.getInstance(getApplicationContext()).isFlickrLogged() != false && SavedPreferences.getInstance(getApplicationContext()).getFlickrPreference().equals("ENABLE")){
			fetchFriends++;
			if(SavedPreferences.getInstance(getApplicationContext()).getFriendsStatus("FLICKR_FRIENDS")==false){
				if(isNetworkConnected())
					downloadFlickrFriends(FriendsList.this);
				else
					getSupportLoaderManager().restartLoader(302, null,this);
			}else
				getSupportLoaderManager().restartLoader(302, null,this);
		}
	}
	
	@Override
	protected void onResume() {
		// The inherited flag is reset before super.onResume runs.
		isActionHapenning = false;
		super.onResume();
	}
	
	@Override
	public void onError(int requestCode, String errorMessage){
		super.onError(requestCode, errorMessage);
			// Even on failure the loader for that code is restarted, so stored rows for the
			// network still appear and the pending counter is still decremented.
			error = true;
			getSupportLoaderManager().restartLoader(requestCode, null,this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long rowId) {
		// Only row views tagged with a FriendsModel open a profile, which receives the friend's
		// identifier, id, name and profile URL.
		if(view.getTag() != null) {
			if(mFriendsListView != null)
				mFriendsListView.clearText();
			friend = (FriendsModel) view.getTag();
			mIdentifier = friend.getIdentifier();
			startActivity(new Intent(this,FriendsProfile.class).putExtra("identifier", mIdentifier)
													   .putExtra("id", friend.getId())
													   .putExtra("name", friend.getName())
													   .putExtra("url", friend.getProfileUrl()));
		}
	}

	@Override
	public void showProgress(boolean showHide) {
		super.showProgress(showHide);
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		super.onDestroy();
	}

	/**
	 * Sorts the given list in place with ProfileComparator, then starts a new group each time a
	 * name's first character differs from the previous one; for example Adam, Alice, Bob gives
	 * {"A":[Adam, Alice], "B":[Bob]}. Every name must be non-null and non-empty for charAt(0).
	 * Keys are compared case-sensitively, so "a" and "A" form separate sections.
	 */
	public Map<String,ArrayList<FriendsModel>> createSortedData(	ArrayList<FriendsModel> friendsArray) {
		Map<String,ArrayList<FriendsModel>> results = new TreeMap<String,ArrayList<FriendsModel>>();
		ArrayList<FriendsModel> friends = null;
		String currletter = null;
		Collections.sort(friendsArray, new ProfileComparator());
		
		for (FriendsModel c:friendsArray){
			if (!Character.toString(c.getName().charAt(0)).equals(currletter) ){
				friends = new ArrayList<FriendsModel>();
				currletter = Character.toString(c.getName().charAt(0));
				results.put(currletter,friends);
			}
			friends.add(c);
		}
		return results;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader ids 300, 301 and 302 read rows whose friend_identifier is "200", "201" and "202"
		// respectively, ordered by name; any other id gets null.
		switch(id){
		case 300:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, null, "friend_identifier = ?",new String[]{"200"}, "friend_name ASC");
			return loader;
			

		case 301:
			loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, null, "friend_identifier = ?",new String[]{"201"}, "friend_name ASC");
			return loader;
			

			case 302:
				loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, null, "friend_identifier = ?",new String[]{"202"}, "friend_name ASC");
				return loader;
			}
		return null;
		}


	@Override
	public void onLoadFinished(Loader<Cursor> finishedLoader, Cursor cursor) {
		// Decremented before makeFriends, so insert sees zero on the last network's result.
		fetchFriends--;
		makeFriends(cursor);
	}

	/**
	 * Appends to mFriendsList rather than replacing it, so each network's rows join those already
	 * loaded; then the whole list is regrouped.
	 */
	private void makeFriends(Cursor cursor) {

		if(mFriendsList == null)
			mFriendsList = new ArrayList<FriendsModel>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				friend = new FriendsModel();
				 // When friend_id is null, the other columns are skipped and the model is not
				 // added to the list.
				 if(cursor.getString(cursor.getColumnIndex("friend_id")) != null){
					friend.setId(cursor.getString(cursor.getColumnIndex("friend_id")));
					friend.setIdentifier(cursor.getInt(cursor.getColumnIndex("friend_identifier")));
	                friend.setName(cursor.getString(cursor.getColumnIndex("friend_name")));
	                friend.setProfileUrl(cursor.getString(cursor.getColumnIndex("friend_profile_url")));
	                friend.setScreenName(cursor.getString(cursor.getColumnIndex("friend_screenname")));
	                friend.setUserName(cursor.getString(cursor.getColumnIndex("friend_username")));
	                mFriendsList.add(friend);
				 }

			} while (cursor.moveToNext());
		}
		
		insert(mFriendsList);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> resetLoader) {

	}
	
	@Override
	protected void onPause() {
		// Cancels any in-flight friend requests for all three services, then records the scroll
		// position.
		FacebookHelper.getInstance(this).intruptConnection();
		FlickrController.getInstance(this).cancelFlickrFriends();
		TwitterWorker.getInstance(this).cancelTasks();
		setOriginalScroll();
		super.onPause();
	}
	
	private void setOriginalScroll() {
		if (mFriendsListView != null) {
			firstVisiblePosition = mFriendsListView.getFirstVisiblePosition();
			// The first child's top gives the pixel offset, so setSelectionFromTop can restore a
			// partly scrolled row; with no children the offset is 0.
			View v = mFriendsListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		}
	}

	/**
	 * Groups the accumulated list by first letter in the same way as createSortedData, but into
	 * the friendsMap field, which it first clears.
	 */
	private void insert(ArrayList<FriendsModel> friendsList) {
		if(friendsMap == null)
			friendsMap = new TreeMap<String,ArrayList<FriendsModel>>();
		friendsMap.clear();

		ArrayList<FriendsModel> friends = null;
		String currletter = null;
	
		Collections.sort(friendsList, new ProfileComparator());

		for (FriendsModel c:friendsList){
			if (!Character.toString(c.getName().charAt(0)).equals(currletter) ){
				friends = new ArrayList<FriendsModel>();
				currletter = Character.toString(c.getName().charAt(0));
				friendsMap.put(currletter,friends);
			}
			friends.add(c);
		}

		// Only once every enabled network has reported: an empty result shows the error or
		// no-friends message; otherwise the list is built and shown. While the counter is above
		// zero, nothing visible changes.
		if(friendsMap.isEmpty() && fetchFriends == 0){
			if(error){
				findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.empty_list)).setText(getString(R.string.error_fetching_friends));
			}else{
				findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.empty_list)).setText(getString(R.string.no_friends));
			}
			
		} else if(fetchFriends==0){
			adapter = makeAdapter(friendsMap);
			mFriendsListView.setSelectionFromTop(firstVisiblePosition, top);
			mFriendsListView.setAdapterHeader(adapter, false);
	
			mFriendsListView.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_list).setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
	
		} 
	}
	/**
	 * Builds one FriendsAdapter per map entry and adds it as a section labelled with the entry's
	 * key, in the map's iteration order. The friendsAdapter field ends up holding the last
	 * section's adapter.
	 */
	public SeperatedListAdapter makeAdapter(Map<String, ArrayList<FriendsModel>> sortedObjects){

		Iterator<Map.Entry<String, ArrayList<FriendsModel>>> it = sortedObjects.entrySet().iterator();
		SeperatedListAdapter adapter = new SeperatedListAdapter(this);
		ArrayList<FriendsModel> feedsForTime = new ArrayList<FriendsModel>();

		while (it.hasNext()){
			Map.Entry<String, ArrayList<FriendsModel>> pairs = it.next();
			ArrayList<FriendsModel> section = pairs.getValue();
			String label = pairs.getKey();
			friendsAdapter = new FriendsAdapter(this);
			friendsAdapter.setEventType("Friends");
			friendsAdapter.setFriendsFeeds(section);
			adapter.addSection(label, friendsAdapter);
		}
		return adapter;
	}
	/**
	 * Background task keyed by the request code in ssn. It writes a network's downloaded friends
	 * to the content provider and marks them stored, so fetchFriends reads from the database next
	 * time.
	 */
	class InsertFriendsInDB extends AsyncTask<ArrayList<FriendsModel>, Void, Void>{

		private int ssn;
		public InsertFriendsInDB(int ssn){
			this.ssn = ssn;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(ArrayList<FriendsModel>... params) {
			// A null or empty list skips both the insert and the stored flag, so the next launch
			// downloads again; onPostExecute still restarts the loader so the pending count drops.
			if(params[0] != null && !params[0].isEmpty()){
				// Local: the networks' tasks overlap, and each one's onPostExecute clears the fields.
				ContentValues[] valuesList = new ContentValues[params[0].size()];
				for(int i = 0; i < params[0].size(); i++ ){
					ContentValues values = new ContentValues();
					values.put("friend_id", params[0].get(i).getId());
					values.put("friend_identifier", params[0].get(i).getIdentifier());
					values.put("friend_name", params[0].get(i).getName());
					values.put("friend_profile_url", params[0].get(i).getProfileUrl());
					values.put("friend_screenname", params[0].get(i).getScreenName());
					values.put("friend_username", params[0].get(i).getUserName());
					valuesList[i] = values;
				}
				// All rows go in one bulkInsert call; each row keeps the identifier from its
				// model, which is the value the loaders filter on.
				getContentResolver().bulkInsert(ContentProviderUris.URI_FRIENDS, valuesList);
				switch(ssn){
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
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			values = null;
			valuesList = null;
			// Runs on the UI thread after the insert finishes, so the restarted loader reads the
			// newly stored rows.
			getSupportLoaderManager().restartLoader(ssn, null,FriendsList.this);
		}
	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Same focus-and-keyboard handling as onClick; returning false lets the touch continue to
		// the field's normal handling.
		if(v == mFriendsListView.getSearchEditText()){
			mFriendsListView.getSearchEditText().clearFocus();
			mFriendsListView.getSearchEditText().requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mFriendsListView.getSearchEditText(), 0);
		}
		return false;
	}
}
