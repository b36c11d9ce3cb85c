/*
 * An activity that lets the user pick people to add to one circle, whose id and name come in as
 * intent extras. On resume, each enabled Facebook or Twitter source is either downloaded (request
 * codes 300 and 301) and stored by InsertFriendsInDB, or read straight from the friends table;
 * both paths end in a CursorLoader. fetchCount holds back the alphabetic sectioned list until
 * every counted source has loaded. Tapped rows and typed e-mail tags collect in mAddFriends. On
 * save, each Facebook pick gets its e-mail looked up first (845); the full set is then posted
 * (844), and the reply is written to the circle-friends table before the activity finishes with
 * RESULT_OK.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvino.khachack.adapters.FriendsAdapter;
import com.velvino.khachack.adapters.SeperatedListAdapter;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CircleFriendsModel;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.viewutils.KeyWordsTagsView;
import com.velvino.khachack.utils.viewutils.TagsContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMember extends ActivityRequestCustomTitle implements
        AdapterView.OnItemClickListener, View.OnTouchListener, TagsContainer.OnTagsUpdated,
        LoaderManager.LoaderCallbacks<Cursor> {
    private EditText mSearchText;
    private EditText mEmailText;
    private Button mSearchBtn;
    private Button mAddEmail;
    private ListView mFriendsListView;
    private RelativeLayout mSearchView;
    private RelativeLayout mAddHeaderView;
    private RelativeLayout mCustomHeaderView;
    private FriendsAdapter friendsAdapter;
    private SeperatedListAdapter adapter;
    private ArrayList<FriendsModel> mFList;
    private String mTextEntered;
    /**
     * Pending selection that will be posted: row taps add entries with the friend's identifier,
     * typed tags add identifier -1 entries, and parseFriendsResponse replaces the whole list with
     * the server's reply.
     */
    private ArrayList<CircleFriendsModel> mAddFriends;
    private String mCircleId;
    /**
     * Written on the lookup thread by parseFriendInfo when a Facebook profile has no username,
     * then shown and cleared by GetFriendNameTask.onPostExecute.
     */
    private String namesNotAdded;
    /**
     * Rows from every finished loader, appended by makeFriends; onPause sets it to null so the
     * next resume rebuilds it instead of adding the same rows twice.
     */
    private ArrayList<FriendsModel> mFriendsList;
    /**
     * Dialog id that onActionBarActionSelection passes to showDialog and that onCreateDialog
     * matches.
     */
    private static final int EMAIL = 666;
    private String mCircleName;
    private JsonParser parser;
    private GetFriendNameTask getFriendTask;
    private CircleFriendsModel addFriendModel;
    private TagsContainer emailContainer;
    private TextView mInstructionText;
    /**
     * One entry per e-mail lookup still in flight; removeTask drops entries as 845 replies arrive,
     * and the 844 post starts once it is empty.
     */
    private ArrayList<GetFriendNameTask> friendRequestCollection = new ArrayList<GetFriendNameTask>();
    /**
     * Reset on every save press; when a Facebook pick is found, the 844 post is left to removeTask
     * instead of being placed at once.
     */
    private boolean containsFb;
    /**
     * Number of friend sources that still owe a loader result; onResume counts them up,
     * onLoadFinished counts down, and insert only fills the list at zero.
     */
    private int fetchCount;
    private Map<String, Object> map;
    /**
     * A TreeMap, so section letters come out in sorted key order when makeAdapter walks the
     * entries; holds either the full list or the latest search result.
     */
    private Map<String, ArrayList<FriendsModel>> friendsMap = new TreeMap<String, ArrayList<FriendsModel>>();
    /**
     * True from the moment a lookup or the add post is placed until its success or error arrives;
     * clicks, row taps and save are turned away with a wait message meanwhile.
     */
    private boolean isRequestPending;
    /**
     * Reused buffer for search matches; cleared at the start of each search and sorted in place by
     * createSortedData.
     */
    private ArrayList<FriendsModel> searchFriends = new ArrayList<FriendsModel>();
    /**
     * Once a search has run, this stays set, so the menu action re-shows the search result instead
     * of the full list.
     */
    private SeperatedListAdapter mSearchAdapter;
    private CursorLoader loader;
    /**
     * Set when a friend fetch fails; insert reads it to pick the error text for the empty view.
     */
    private boolean error;
    private FriendsModel friend;
    private Cursor mCursor;
    private ContentValues values;
    private ContentValues[] valuesList;
    private Cursor cursor;
    /**
     * Number of circle-friend rows that were newly inserted rather than updated;
     * parseFriendsResponse resets it, and updateCircleCount adds it to the stored count.
     */
    private int insertedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_people);
        super.setCustomTitleBar("Add People");
        mActionBar.setValuesForTitleBar("Add People", this);
        // The generic title set on the two lines above is replaced by the circle name passed in
        // the intent.
        mActionBar.setTitle(getIntent().getStringExtra("Circle Name"));
        // Views and listeners are wired only after setContentView, since initData looks up the
        // list view in the inflated layout.
        initData();
    }

    @Override
    public void finish() {
        // stopRequests runs here and in onPause, so closing through onSuccess or by back
        // navigation both pass through it.
        stopRequests();
        super.finish();
    }

    @Override
    public void intruptOnDestroy() {
        // Drops the references held for lookups, selections and adapters; onDestroy calls this
        // after clearing the selection flags.
        friendRequestCollection = null;
        mAddFriends = null;
        getFriendTask = null;
        addFriendModel = null;
        mFriendsListView = null;
        if (friendsAdapter != null) {
            friendsAdapter.clear();
            friendsAdapter = null;
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        if (mSearchAdapter != null) {
            mSearchAdapter.clear();
            mSearchAdapter = null;
        }
        clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the first row visible, the search header is on screen, so the typed text is
        // searched. Otherwise, setting the adapter again returns the list to its top, where the
        // header lives, preferring the search result if one exists.
        if (item.getItemId() == R.id.common_item) {
            if (mFriendsListView.getFirstVisiblePosition() == 0) {
                searchFriend();
            } else {
                if (mSearchAdapter != null) {
                    mFriendsListView.setAdapter(mSearchAdapter);
                } else {
                    mFriendsListView.setAdapter(adapter);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shared item from home_menu is relabelled and given a search icon for this screen.
        MenuItem item = menu.findItem(R.id.common_item);
        item.setTitle(getResources().getString(R.string.search));
        item.setIcon(R.drawable.menu_search);
        return super.onPrepareOptionsMenu(menu);
    }

    private void initData() {
        mCircleId = getIntent().getStringExtra("Circle Id");
        mCircleName = getIntent().getStringExtra("Circle Name");
        // The list view must be found before addHeaders, which attaches headers to it. addHeaders
        // must in turn run before the lines below, because it creates mInstructionText,
        // emailContainer and mSearchText.
        mAddFriends = new ArrayList<CircleFriendsModel>();
        mFriendsListView = (ListView) findViewById(R.id.search_list);
        mFriendsListView.setOnItemClickListener(this);
        addHeaders();
        mInstructionText.setVisibility(View.VISIBLE);
        emailContainer.setTagsListner(this);
        mSearchText.setOnTouchListener(this);
        // Any editor action, such as the keyboard's search key, runs the search and consumes the
        // event.
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                searchFriend();
                return true;
            }
        });
        mSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The search button is enabled only while the text has a non-blank character; on
                // API 11 and up, where View.setAlpha exists, it is also dimmed to 0.4 when empty.
                if (s.toString().trim().length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mSearchBtn.setAlpha(1.0f);
                    }
                    mSearchBtn.setEnabled(true);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mSearchBtn.setAlpha(0.4f);
                    }
                    mSearchBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Not required
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not required
            }
        });

    }

    private void addHeaders() {
        // Three headers are inflated without a parent and added in order: search box, e-mail
        // entry, then the tag container.
        mSearchView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.search_header, null, false);
        mSearchText = (EditText) mSearchView.findViewById(R.id.search_edit);
        mSearchBtn = (Button) mSearchView.findViewById(R.id.search_btn);
        mSearchBtn.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mSearchBtn.setAlpha(0.4f);
        }
        mAddHeaderView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.add_header, null, false);
        mEmailText = (EditText) mAddHeaderView.findViewById(R.id.email_edit);
        mAddEmail = (Button) mAddHeaderView.findViewById(R.id.add_btn);
        mAddEmail.setOnClickListener(this);
        mInstructionText = (TextView) mAddHeaderView
                .findViewById(R.id.instruction_text);

        mCustomHeaderView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.custom_header, null, false);
        emailContainer = (TagsContainer) mCustomHeaderView
                .findViewById(R.id.emailContainer);
        // Headers are added before any adapter is set, which older ListView releases require.
        mFriendsListView.addHeaderView(mSearchView);
        mFriendsListView.addHeaderView(mAddHeaderView);
        mFriendsListView.addHeaderView(mCustomHeaderView);
    }

    private void downloadTwitterFriends(DownloadListener listner) {
        // The activity is both context and listener, so the Twitter result returns to onSuccess
        // with code 301.
        placeRequest(301, this, listner, null);
    }

    private void downloadFbFriends(DownloadListener listner) {
        // Same as above; the Facebook result returns to onSuccess with code 300.
        placeRequest(300, this, listner, null);
    }

    @Override
    public void onSuccess(int requestCode, Object data, DownloadListener listner) {
        super.onSuccess(requestCode, data, listner);
        // 300 delivers a raw Facebook response that is parsed into FriendsModel rows, while 301
        // already delivers a list; both are stored off the main thread. 844 is the server's reply
        // to the add post, and 845 marks one finished e-mail lookup.
        if (requestCode == 300) {
            if (parser == null) {
                parser = new JsonParser();
            }
            new InsertFriendsInDB(300)
                    .execute(parser.parseFriendsList(data.toString()));
        } else if (requestCode == 301) {
            new InsertFriendsInDB(301)
                    .execute((ArrayList<FriendsModel>) data);
        } else if (requestCode == 844) {
            // The pending flag is cleared before parsing. The circle's count is then raised by the
            // rows parseFriendsResponse inserted, so the caller sees the new total once RESULT_OK
            // is returned.
            isRequestPending = false;
            parseFriendsResponse(data.toString());
            updateCircleCount(insertedCount);
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (requestCode == 845) {
            removeTask(data.toString());
        }
    }

    private void parseFriendsResponse(String data) {
        // Builds mAddFriends afresh from the reply's "friends" array, reading each entry's nested
        // "friend" object. A missing key, or an empty array (getJSONObject(0) throws), lands in
        // the catch, so no rows are written and insertedCount stays 0.
        mAddFriends = new ArrayList<CircleFriendsModel>();
        insertedCount = 0;
        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONArray friendsArray = jsonObj.getJSONArray("friends");
            int i = 0;
            do {
                CircleFriendsModel circleFriendModel = new CircleFriendsModel();
                circleFriendModel.setCircleId(mCircleId);
                circleFriendModel.setFriendId(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("id"));
                circleFriendModel.setFb_id(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("fb_id"));
                circleFriendModel.setTw_id(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("tw_id"));
                circleFriendModel.setFl_id(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("fl_id"));
                circleFriendModel.setFriendName(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("name"));
                circleFriendModel.setEmailId(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("email_id"));
                circleFriendModel.setProfileUrl(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("url"));
                circleFriendModel.setPrimaryAccountId(friendsArray
                        .getJSONObject(i).getJSONObject("friend")
                        .getString("primary_account_id"));
                circleFriendModel.setEmailId(friendsArray.getJSONObject(i)
                        .getJSONObject("friend").getString("email_id"));
                // org.json's getString gives the text "null" for a JSON null, hence the string
                // comparison. For example, fb_id null and tw_id "42" yields identifier 201, and
                // both null yields -1.
                if (circleFriendModel.getFb_id() != null
                        && !circleFriendModel.getFb_id().equals("null")) {
                    circleFriendModel
                            .setIdentifier(200);
                } else if (circleFriendModel.getTw_id() != null
                        && !circleFriendModel.getTw_id().equals("null")) {
                    circleFriendModel
                            .setIdentifier(201);
                } else {
                    circleFriendModel.setIdentifier(-1);
                }
                mAddFriends.add(circleFriendModel);
                i++;
            } while (i < friendsArray.length());
            // Rows are written only after every entry parsed, so one bad entry skips the whole
            // batch.
            insertCircleFriendsToDb(mAddFriends);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds count to the stored total instead of recounting rows. For example, a stored count of 4
     * plus 3 newly inserted friends gives 7. If the circle row is missing, nothing is written.
     */
    private void updateCircleCount(int count) {
        mCursor = getContentResolver().query(ContentProviderUris.URI_CIRCLES,
                new String[] {
                        "circle_id",
                        "circle_friends_count"
                }, "circle_id = ?",
                new String[] {
                    mCircleId
                }, null);
        // moveToFirst is false when no row matches the circle id.
        if (mCursor != null && mCursor.moveToFirst()) {
            values = new ContentValues();
            values.put(
                    "circle_friends_count",
                    mCursor.getInt(mCursor
                            .getColumnIndex("circle_friends_count"))
                            + count);
            getContentResolver().update(ContentProviderUris.URI_CIRCLES,
                    values, "circle_id = ?",
                    new String[] {
                        mCircleId
                    });
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    private void insertCircleFriendsToDb(ArrayList<CircleFriendsModel> mCircleFriends) {
        // An update-then-insert keyed on friend id plus circle id. If the update changes no row,
        // the friend is new, so it is inserted and counted. For example, three entries with one
        // already in the circle give two inserts, insertedCount 2, and one toast.
        if (mCircleFriends != null && !mCircleFriends.isEmpty()) {
            int i = 0;
            do {
                values = new ContentValues();
                values.put("circle_id", mCircleId);
                values.put(
                        "circle_friend_id",
                        mCircleFriends.get(i)
                                .getFriendId());
                values.put(
                        "circle_friend_name",
                        mCircleFriends.get(i).getFriendName());
                values.put("circle_friend_tw_id", mCircleFriends.get(i)
                        .getTw_id());
                values.put("circle_friend_fb_id", mCircleFriends
                        .get(i).getFb_id());
                values.put("circle_friend_fl_id", mCircleFriends.get(i)
                        .getFl_id());
                values.put(
                        "circle_friend_primary_id",
                        mCircleFriends.get(i).getPrimaryAccountId());
                values.put("circle_friend_identifier", mCircleFriends
                        .get(i).getIdentifier());
                values.put(
                        "circle_friend_fb_email_id", mCircleFriends.get(i)
                                .getFbEmailId());
                values.put(
                        "circle_friend_email_id", mCircleFriends.get(i)
                                .getEmailId());
                values.put("circle_friend_index", mCircleFriends
                        .get(i).getIndex());
                values.put(
                        "circle_friend_profile_url", mCircleFriends.get(i)
                                .getProfileUrl());
                // The selection arguments are read back from values, so they match exactly what
                // was just put.
                if (getContentResolver().update(
                        ContentProviderUris.URI_CIRCLE_FRIENDS, values,
                        "circle_friend_id"
                                + "=?" + " AND "
                                + "circle_id" + "= ?",
                        new String[] {
                                values.get(
                                        "circle_friend_id")
                                        .toString(), values.get(
                                        "circle_id")
                                        .toString()
                        }) == 0) {
                    Log.e("INSERTING CIRCLE FRIENDS", mCircleFriends.get(i)
                            .getFriendId());
                    getContentResolver().insert(
                            ContentProviderUris.URI_CIRCLE_FRIENDS, values);
                    insertedCount++;
                } else {
                    showToast("\""
                            + values.get("circle_friend_name")
                            + "\" has already been added to the circle!");
                }
                i++;
            } while (i < mCircleFriends.size());
        }
    }

    /**
     * The 845 reply carries the looked-up Facebook id. Every task with that id is removed, and the
     * spinner stays up while others remain.
     */
    private void removeTask(String fbID) {
        showProgress(true);
        for (int i = 0; i < friendRequestCollection.size(); i++) {
            if (friendRequestCollection.get(i)
                    .getCurrentId().equals(fbID)) {
                friendRequestCollection.remove(i);
            }
        }
        // The last lookup to report triggers the post: typed e-mails are appended to mAddFriends
        // first, so both kinds go out in one 844 request.
        if (friendRequestCollection.isEmpty()) {
            getCollectionForEmails();
            requestAddFriends(844, this,
                    this, mAddFriends);
        }
    }

    public void requestAddFriends(int requestType, Context context,
            DownloadListener listener, Object params) {
        // The flag is raised before the request is placed, so taps made while it starts are
        // already refused; onSuccess 844 and onError lower it.
        isRequestPending = true;
        placeRequest(requestType, context, listener, params);

    }

    private void resetTasks() {
        try {
            // Cancels every outstanding lookup and empties the list, so removeTask can no longer
            // reach the post. Any exception while cancelling is swallowed so the toast still
            // shows.
            for (int i = 0; i < friendRequestCollection.size(); i++) {
                friendRequestCollection.get(i).cancel(true);
            }
            friendRequestCollection.clear();
        } catch (Exception e) {
        }
        showToast("Facebook returned error while requesting friends details. Please try again later");
    }

    @Override
    public void onError(int requestCode, String errorMessage) {
        super.onError(requestCode, errorMessage);
        // A failure of any request also unblocks the screen.
        isRequestPending = false;
        // The spinner is only hidden when there is a message to show.
        if (errorMessage != null && errorMessage.length() > 0) {
            showProgress(false);
            showToast(errorMessage);
        }
        if (requestCode == 845) {
            resetTasks();
        }
        // For the friend-fetch codes the loader is restarted anyway, so onLoadFinished still
        // counts the source down and any cached rows appear. If none exist, error makes insert
        // show the failure text.
        if (requestCode == 300
                || requestCode == 302
                || requestCode == 301) {
            error = true;
            getSupportLoaderManager().restartLoader(requestCode, null, this);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click is ignored with a wait message while a lookup or post is pending.
        if (!isRequestPending) {
            if (view.getId() == R.id.search_edit) {
                mSearchText.clearFocus();
                mSearchText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchText, 0);

            } else if (view.getId() == R.id.add_btn) {
                mTextEntered = mEmailText.getText().toString().trim();
                // The container is made visible before adding. addView returning null is treated
                // as a duplicate address, and the typed text is kept in that case so the user can
                // edit it.
                if (emailValidation(mTextEntered)) {
                    emailContainer.setVisibility(View.VISIBLE);
                    if (emailContainer.addView(mTextEntered) == null) {
                        showToast("\""
                                + mTextEntered.toLowerCase(Locale.getDefault())
                                + "\" already exists!");
                    } else {
                        mEmailText.setText("");
                    }
                    // After any valid address, duplicate or not, the field loses its error
                    // background and the instruction line is hidden.
                    mEmailText.setBackgroundResource(R.drawable.textbox);
                    mInstructionText.setVisibility(View.GONE);
                } else {
                    mEmailText
                            .setBackgroundResource(R.drawable.textbox_error);
                    showToast("Please type the Valid Email Id");
                }
            } else if (view.getId() == R.id.search_btn) {
                searchFriend();
            }
        } else {
            showToast(getString(R.string.please_wait));
        }
    }

    @Override
    public void placeRequest(int requestType, Context context,
            DownloadListener listner, Object params) {
        // The base class handles the request first; this override then starts the work that
        // belongs to each code, with 844 building the add post and 845 passing params as a
        // Facebook id string.
        super.placeRequest(requestType, context, listner, params);
        if (requestType == 844) {
            requestAddFriends(context, params);
        } else if (requestType == 300) {
            FacebookHelper.getInstance(context).getFriends(this);
        } else if (requestType == 301) {
            TwitterWorker.getInstance(context).getMyFriends(this, this);
        } else if (requestType == 845) {
            FacebookHelper.getInstance(this).getFriendInfo(this, params + "");
        } else if (requestType == 845) {
            FacebookHelper.getInstance(this).getFriendInfo(this, params + "");
        }
    }

    private JSONArray getCirclesArray() {
        // A one-element array naming the target circle, for example [{"id":"7"}]; null if the put
        // fails.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", mCircleId);
            jsonArray.put(jsonObj);
        } catch (JSONException e) {
            jsonArray = null;
        }
        return jsonArray;
    }

    private void requestAddFriends(Context context, Object params) {
        // The body has two parts: the selected people under "friendships" and the circle under
        // "circles". Code 844 routes the reply back to onSuccess.
        map = new WeakHashMap<String, Object>();
        map.put("friendships", writeJsonArray(params, false));
        map.put("circles", getCirclesArray());
        placeServerRequest("http://api.sample-host.example/api/friendships", map, 0,
                "JSON", context, true,
                844);
    }

    private JSONArray writeJsonArray(Object dataset, boolean isMultipleCircle) {
        // Each selection becomes one object. The id key follows the identifier: 200 gives fb_id
        // plus the user's saved Facebook e-mail, 201 gives tw_id, and 202 gives fl_id.
        ArrayList<CircleFriendsModel> data = (ArrayList<CircleFriendsModel>) dataset;
        JSONArray jsonArray = new JSONArray();

        try {
            for (int i = 0; i < data.size(); i++) {
                CircleFriendsModel tempModel = data.get(i);
                JSONObject jso = new JSONObject();
                if (tempModel.getIdentifier() == 200) {
                    jso.put("fb_id", tempModel.getFriendId());
                    jso.put("email", SavedPreferences.getInstance(this)
                            .getFbEmailName());
                    if (tempModel.getFbEmailId() != null) {
                        jso.put("email_id", tempModel.getFbEmailId());
                    }
                } else if (tempModel.getIdentifier() == 201) {
                    jso.put("tw_id", tempModel.getFriendId());
                } else if (tempModel.getIdentifier() == 202) {
                    jso.put("fl_id", tempModel.getFriendId());
                } else {
                    jso.put("email_id", tempModel.getFbEmailId());
                }
                jso.put("email_id", tempModel.getFbEmailId());
                jso.put("url", tempModel.getProfileUrl());
                jso.put("name", tempModel.getFriendName());
                jsonArray.put(jso);
                // With isMultipleCircle true only the first object is returned; requestAddFriends
                // passes false.
                if (isMultipleCircle)
                    return jsonArray;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private void searchFriend() {
        // The keyboard is hidden first so the result list is not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        String searchItem = mSearchText.getText().toString().trim();

        if (!searchItem.equals("")) {
            searchFriends.clear();
            // The match is a case-insensitive substring test on display names, so "an" matches
            // both "Anna" and "Dan". A null mFriendsList simply yields no matches.
            for (int i = 0; mFriendsList != null && i < mFriendsList.size(); i++) {
                if (mFriendsList
                        .get(i)
                        .getName()
                        .toLowerCase(Locale.getDefault())
                        .contains(
                                searchItem.toLowerCase(Locale.getDefault()))) {
                    searchFriends.add(mFriendsList.get(i));
                }
            }
            // With no match, or a blank query, only a toast appears and the current list stays as
            // it is.
            if (searchFriends.isEmpty()) {
                Toast.makeText(this, "No Friends Found. Try a different Search",
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The search result replaces friendsMap, so the sectioned data now reflects the
                // search until insert rebuilds it.
                friendsMap = createSortedData(searchFriends);
                mSearchAdapter = makeAdapter(friendsMap);
                mFriendsListView.setAdapter(mSearchAdapter);
                mSearchAdapter.notifyDataSetChanged();
                return;
            }
        } else {
            Toast.makeText(this, "No Friends Found. Try a different Search", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public Map<String, ArrayList<FriendsModel>> createSortedData(ArrayList<FriendsModel> friendsArray) {
        Map<String, ArrayList<FriendsModel>> results = new TreeMap<String, ArrayList<FriendsModel>>();
        ArrayList<FriendsModel> friends = null;
        String currletter = null;

        // Sorts the given list in place, then starts a new section each time the first character
        // changes. The sort is what keeps equal letters adjacent. For example, Cara, Bob, Ben
        // gives {"B":[Ben, Bob], "C":[Cara]}.
        Collections.sort(friendsArray, new FriendsComparator());

        for (FriendsModel c : friendsArray) {
            if (!Character.toString(c.getName().charAt(0)).equals(currletter)) {
                friends = new ArrayList<FriendsModel>();
                currletter = Character.toString(c.getName().charAt(0));
                results.put(currletter, friends);
            }
            friends.add(c);
        }
        return results;
    }

    /**
     * Turns each typed address into an e-mail entry (identifier -1), using the address as name, id
     * and e-mail and leaving the social ids blank. Earlier e-mail entries are dropped first, so
     * calling it twice does not add an address twice.
     */
    private void getCollectionForEmails() {
        ArrayList<KeyWordsTagsView> keywordsCollection = emailContainer
                .getTagsCollection();
        // Walking backwards keeps the indices of unvisited entries valid while earlier e-mail
        // entries are removed.
        for (int i = mAddFriends.size() - 1; i >= 0; i--) {
            if (mAddFriends.get(i).getIdentifier() == -1) {
                mAddFriends.remove(i);
            }
        }
        for (int i = 0; i < keywordsCollection.size(); i++) {
            addFriendModel = new CircleFriendsModel();
            addFriendModel.setFriendName(keywordsCollection.get(i)
                    .getKeywordTag());
            addFriendModel.setIdentifier(-1);
            addFriendModel.setCircleId(mCircleId);
            addFriendModel.setEmailId(keywordsCollection.get(i)
                    .getKeywordTag());
            addFriendModel.setFl_id("");
            addFriendModel.setPrimaryAccountId("");
            addFriendModel.setProfileUrl("");
            addFriendModel.setTw_id("");
            addFriendModel.setFb_id("");
            addFriendModel.setFbEmailId(keywordsCollection.get(i)
                    .getKeywordTag());
            addFriendModel.setFriendId(keywordsCollection.get(i)
                    .getKeywordTag());
            mAddFriends.add(addFriendModel);
        }
    }

    private void sendFriendInfoRequest(DownloadListener listener, Context context,
            String friendId) {
        // The task is added to friendRequestCollection before it runs, so removeTask can find it
        // however soon the reply comes back.
        isRequestPending = true;
        showProgress(true);
        getFriendTask = new GetFriendNameTask(listener, context, friendId);
        friendRequestCollection.add(getFriendTask);
        getFriendTask.execute(friendId);
    }

    @Override
    protected void onResume() {
        isActionHapenning = false;
        boolean fbDisabled = false, twDisabled = false;
        // Each source that is logged in and enabled is counted. Its stored-friends flag picks the
        // path: if unset, it downloads, or is uncounted when offline; if set, the stored rows are
        // loaded directly. For example, with both enabled, Facebook stored and Twitter not stored
        // while offline, fetchCount ends at 1, and loader 300 brings it to 0.
        fetchCount = 0;
        if (SavedPreferences.getInstance(getApplicationContext()).isFbLogged()) {
            if (SavedPreferences.getInstance(getApplicationContext())
                    .getFbPreference().equals("ENABLE")) {
                fetchCount++;
                if (!SavedPreferences.getInstance(getApplicationContext())
                        .getFriendsStatus("FACEBOOK_FRIENDS")) {
                    if (isNetworkConnected()) {
                        downloadFbFriends(this);
                    } else {
                        fetchCount--;
                    }
                } else {
                    getSupportLoaderManager().restartLoader(
                            300, null, this);
                }
            } else {
                fbDisabled = true;
            }
        }
        if (SavedPreferences.getInstance(getApplicationContext())
                .isTwitterLogged()) {
            if (SavedPreferences.getInstance(getApplicationContext())
                    .getTwtPreference().equals("ENABLE")) {
                fetchCount++;
                if (!SavedPreferences.getInstance(getApplicationContext())
                        .getFriendsStatus("TWITTER_FRIENDS")) {
                    if (isNetworkConnected()) {
                        downloadTwitterFriends(this);
                    } else {
                        fetchCount--;
                    }
                } else {
                    getSupportLoaderManager().restartLoader(
                            301, null, this);
                }
            } else {
                twDisabled = true;
            }
        }
        // With nothing to wait for, insert runs straight away on whatever list exists (empty after
        // onPause), so the empty view and its message appear.
        if (fetchCount == 0) {
            if (mFriendsList == null) {
                mFriendsList = new ArrayList<FriendsModel>();
            }
            insert(mFriendsList);
        }
        // A source that is logged in but not enabled only produces a hint toast naming the
        // disabled service or services.
        if (fbDisabled && twDisabled) {
            Toast.makeText(
                    this,
                    "Enable Facebook and Twitter from My Accounts in Settings Screen to view your friends here.",
                    Toast.LENGTH_LONG).show();
        } else if (fbDisabled) {
            Toast.makeText(
                    this,
                    "Enable Facebook from My Accounts in Settings Screen to view your Facebook friends here.",
                    Toast.LENGTH_LONG).show();
        } else if (twDisabled) {
            Toast.makeText(
                    this,
                    "Enable Twitter from My Accounts in Settings Screen to view your Twitter followers here.",
                    Toast.LENGTH_LONG).show();
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (isRequestPending) {
            showToast(getString(R.string.please_wait));
            return;
        }
        // The position is shifted down by one before it is stored as the selection index.
        // Deselection matches the friend's id and identifier, since positions differ between adapters.
        position--;
        if (view.getTag() != null && !isFinishing()) {
            FriendsModel friends = (FriendsModel) view.getTag();
            // The database is checked before the check mark, so someone already in the circle can
            // be neither selected nor deselected here.
            if (!(checkAlreadyAdded(friends))) {
                ImageView mSelectedRow = (ImageView) view
                        .findViewById(R.id.friend_selected);
                // A visible check mark means the row is selected, so the tap removes the entries
                // with the same identifier and id from mAddFriends.
                if ((mSelectedRow != null)
                        && (mSelectedRow.getVisibility() == View.VISIBLE)) {
                    friends.setSelected(false);
                    mSelectedRow.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < mAddFriends.size(); i++) {
                        CircleFriendsModel tempModel = mAddFriends.get(i);
                        if (tempModel.getIdentifier() == friends.getIdentifier()
                                && friends.getId().equals(tempModel.getFriendId())) {
                            mAddFriends.remove(i);
                        }
                    }
                } else {
                    friends.setSelected(true);
                    mSelectedRow.setVisibility(View.VISIBLE);
                    CircleFriendsModel mAddFriend = new CircleFriendsModel();
                    mAddFriend.setIndex(position);
                    mAddFriend.setProfileUrl(friends.getProfileUrl());
                    mAddFriend.setIdentifier(friends.getIdentifier());
                    // Twitter picks (201) use the screen name as their display name; others use
                    // the friend's name.
                    if (friends.getIdentifier() == 201) {
                        mAddFriend.setFriendName(friends.getScreenName());
                    } else {
                        mAddFriend.setFriendName(friends.getName());
                    }
                    mAddFriend.setFriendId(friends.getId());
                    mAddFriends.add(mAddFriend);
                }
            } else {
                showToast(friends.getName() + " is already added to the \""
                        + mCircleName + "\" circle!");
            }
        }
    }

    private boolean checkAlreadyAdded(FriendsModel friends) {
        boolean alreadyAdded = false;
        // Scans every circle-friend row of this circle, comparing the friend's id with the fb_id
        // column for 200 rows and the tw_id column for 201 rows. Other identifiers, such as typed
        // e-mails, never match. A null circle id gives false.
        if (mCircleId != null) {
            cursor = getContentResolver().query(
                    ContentProviderUris.URI_CIRCLE_FRIENDS, null,
                    "circle_id"
                            + " = ? ",
                    new String[] {
                        mCircleId
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    switch (cursor.getInt(cursor
                            .getColumnIndex("circle_friend_identifier"))) {
                        case 200:
                            if (friends
                                    .getId()
                                    .equals(cursor.getString(cursor
                                            .getColumnIndex("circle_friend_fb_id")))) {
                                alreadyAdded = true;
                            }
                            break;
                        case 201:
                            if (friends
                                    .getId()
                                    .equals(cursor.getString(cursor
                                            .getColumnIndex("circle_friend_tw_id")))) {
                                alreadyAdded = true;
                            }
                            break;
                        default:
                            break;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return alreadyAdded;
    }

    private boolean emailValidation(String emailId) {
        boolean matches = false;
        if (emailId != null) {
            Pattern pattern = Patterns.EMAIL_ADDRESS;

            Matcher matcher = pattern.matcher(emailId);
            matches = matcher.matches();
        }
        return matches;
    }

    /**
     * One Facebook profile lookup that is its own listener. The profile comes back through
     * onSuccess into parseFriendInfo, which then reports code 845 to the activity passed as
     * mListener.
     */
    private class GetFriendNameTask extends AsyncTask<String, Void, Object> implements DownloadListener {
        private DownloadListener mListener;

        private String friendId;

        public GetFriendNameTask(DownloadListener listener,
                Context context, String friendId) {
            this.mListener = listener;
            this.friendId = friendId;
        }

        public String getCurrentId() {
            return friendId;
        }

        @Override
        public void onResult(ResultVO result) {
            // not required
        }

        @Override
        public void onError(Object error) {
            // not required
        }

        @Override
        public void onProgress(ProgressVO progress) {
            // not required
        }

        @Override
        protected String doInBackground(String... params) {
            // The return value is unused; the profile arrives through this task's onSuccess
            // callback.
            FacebookHelper.getInstance(AddMember.this.getParent()).getFriendInfo(this, params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Shows and clears the first name left by parseFriendInfo for a profile without a
            // username.
            if (namesNotAdded != null) {
                showToast(namesNotAdded + " has not configured his Facebook e-mail" +
                        ", hence cannot be added to circle.");
                namesNotAdded = null;
            }
        }

        private void parseFriendInfo(String data) {
            try {
                if (data != null) {
                    // onSuccess turns a null reply into the text "null", which fails to parse here
                    // and is only logged, so no 845 is reported for that friend.
                    final JSONObject friendObj = new JSONObject(
                            data.toString());
                    CircleFriendsModel addFriend;
                    if (friendObj.has("username")) {
                        for (int i = 0; i < mAddFriends.size(); i++) {
                            addFriend = mAddFriends.get(i);
                            if (addFriend.getFriendId().equals(
                                    friendObj.get("id"))) {
                                addFriend.setFbEmailId(friendObj
                                        .getString("username")
                                        + "@facebook.com");
                                mAddFriends.set(i, addFriend);
                                // The activity's onSuccess touches views and shared lists, so the
                                // report is moved onto the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mListener
                                            .onSuccess(
                                                    845,
                                                    friendObj.get("id"),
                                                    null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Without a username, the first matching selection is dropped from the
                        // post and the first name is kept for the toast; 845 is reported whether
                        // or not a match was found.
                        namesNotAdded = friendObj.getString("first_name");
                        CircleFriendsModel addFriend1;
                        for (int i = 0; i < mAddFriends.size(); i++) {
                            addFriend1 = mAddFriends.get(i);
                            if (addFriend1.getFriendId().equals(
                                    friendObj.get("id"))) {
                                mAddFriends.remove(i);
                                break;
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mListener
                                    .onSuccess(
                                            845,
                                            friendObj.get("id"),
                                            null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("Circles", e.toString());
            }
        }

        @Override
        public void onSuccess(int requestCode, Object data,
                DownloadListener listner) {
            // Any result, including null, is handed on as a string.
            parseFriendInfo(data + "");
        }

        @Override
        public void onError(int requestCode, String errorMessage) {
            // not required
        }

        @Override
        public void showProgress(boolean showHide) {
            // not required
        }
    }

    @Override
    public void onActionBarActionSelection(View v) {
        // The keyboard is hidden first; the flag is cleared so only this press's selections decide
        // whether lookups are needed.
        Utils.getUtils(getApplicationContext()).hideKeyBoard(this);
        containsFb = false;
        if (v.getId() == R.id.second_image) {
            if (isRequestPending) {
                showToast(getString(R.string.please_wait));
                return;
            }
            // Text still in the e-mail field prompts a question first, instead of silently
            // dropping it or sending it.
            if (mEmailText.getText().toString().trim().length() > 0) {
                showDialog(EMAIL);
            } else {
                if (mAddFriends.size() > 0
                        || emailContainer.getTagsCollection().size() > 0) {
                    // Each Facebook pick starts its own lookup when online. If any exist, the post
                    // is left to removeTask; otherwise the typed e-mails are appended and the post
                    // goes out now. When offline, nothing is sent for that part.
                    for (int i = 0; i < mAddFriends.size(); i++) {
                        String friendId = mAddFriends.get(i).getFriendId();
                        if (mAddFriends.get(i).getIdentifier() == 200) {
                            containsFb = true;
                            if (isNetworkConnected()) {
                                sendFriendInfoRequest(this, this, friendId);
                            }
                        }
                    }
                    if (!containsFb) {
                        getCollectionForEmails();
                        if (isNetworkConnected()) {
                            requestAddFriends(
                                    844,
                                    this, this, mAddFriends);
                        }
                    }
                } else {
                    showToast("No friends selected!");
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (dialogId == EMAIL) {
            // "Yes" only closes the dialog, leaving the text for the add button. "No" discards the
            // text and runs the same save flow as the action bar.
            builder.setTitle("Add email?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mEmailText.setText("");
                            if (mAddFriends.size() > 0
                                    || emailContainer.getTagsCollection()
                                            .size() > 0) {
                                for (int i = 0; i < mAddFriends.size(); i++) {
                                    String friendId = mAddFriends.get(i)
                                            .getFriendId();
                                    if (mAddFriends.get(i).getIdentifier() == 200) {
                                        containsFb = true;
                                        if (isNetworkConnected()) {
                                            sendFriendInfoRequest(AddMember.this,
                                                    AddMember.this, friendId);
                                        }
                                    }
                                }
                                if (!containsFb) {
                                    getCollectionForEmails();
                                    if (isNetworkConnected()) {
                                        requestAddFriends(
                                                844,
                                                AddMember.this, AddMember.this, mAddFriends);
                                    }
                                }
                            } else {
                                showToast("No friends selected!");
                            }
                        }
                    })
                    .setMessage(
                            "You have entered an email, but not added to the list yet. Do you want to add the email?");
            dialog = builder.create();
            dialog.show();
        }
        return dialog;
    }

    @Override
    public void showProgress(boolean showHide) {
        super.showProgress(showHide);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The search box is refocused and the soft keyboard requested on touch.
        if (v == mSearchText) {
            mSearchText.clearFocus();
            mSearchText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchText, 0);
        }
        // Returning false lets the EditText handle the touch itself as well, such as cursor
        // placement.
        return false;
    }

    @Override
    protected void onDestroy() {
        if (mFList != null) {
            for (int i = 0; i < mFList.size(); i++) {
                mFList.get(i).setSelected(false);
            }
        }
        // References are dropped before the base class finishes destruction.
        intruptOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onKeyRemoved(int count) {
        // Called by the tag container after a tag is removed; it hides the container and brings
        // the instruction back.
        mInstructionText.setVisibility(View.VISIBLE);
        emailContainer.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is the request code, and it picks the identifier filter: 300 loads rows
        // with identifier 200, 301 loads rows with 201, each sorted by name. Any other id gets no
        // loader.
        switch (id) {
            case 300:
                loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS,
                        null, "friend_identifier" + " = ?"
                                , new String[] {
                            "200"
                        }, "friend_name" + " ASC");
                return loader;
            case 301:
                loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS,
                        null, "friend_identifier" + " = ?"
                        , new String[] {
                            "201"
                        }, "friend_name" + " ASC");
                return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each finished load settles one counted source before its rows are added, so insert sees
        // the updated count.
        fetchCount--;
        makeFriends(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void makeFriends(Cursor cursor) {
        // Rows with a null friend_id are skipped. New rows are appended, so Facebook and Twitter
        // results accumulate in one list before insert regroups it.
        if (mFriendsList == null) {
            mFriendsList = new ArrayList<FriendsModel>();
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                friend = new FriendsModel();
                if (cursor.getString(cursor
                        .getColumnIndex("friend_id")) != null) {
                    friend.setId(cursor.getString(cursor
                            .getColumnIndex("friend_id")));
                    friend.setIdentifier(cursor.getInt(cursor
                            .getColumnIndex("friend_identifier")));
                    friend.setName(cursor.getString(cursor
                            .getColumnIndex("friend_name")));
                    friend.setProfileUrl(cursor
                            .getString(cursor
                                    .getColumnIndex("friend_profile_url")));
                    friend.setScreenName(cursor
                            .getString(cursor
                                    .getColumnIndex("friend_screenname")));
                    friend.setUserName(cursor.getString(cursor
                            .getColumnIndex("friend_username")));
                    mFriendsList.add(friend);
                }
            } while (cursor.moveToNext());
        }
        insert(mFriendsList);
    }

    @Override
    protected void onPause() {
        // Clearing the list here keeps makeFriends from appending the same rows again after the
        // next resume. Work held by the Facebook, Flickr and Twitter helpers is then interrupted.
        mFriendsList = null;
        FacebookHelper.getInstance(this).intruptConnection();
        FlickrController.getInstance(this).cancelFlickrFriends();
        TwitterWorker.getInstance(this).cancelTasks();
        stopRequests();
        super.onPause();
    }

    /*
     * ************************************************************************
     * **************************
     * 
     * This AsyncTask saves friends in database for respective library.
     * 
     * int ssn: service Specific Number constant.
     * 
     * ArrayList<FriendsModel> friendsList:model of friends
     * ************************************
     * *************************************************************
     */
    class InsertFriendsInDB extends AsyncTask<ArrayList<FriendsModel>, Void, Void> {
        private int ssn;

        public InsertFriendsInDB(int ssn) {
            this.ssn = ssn;
        }

        @Override
        protected Void doInBackground(ArrayList<FriendsModel>... params) {
            // An empty or null list writes nothing and leaves the stored flag unset, so the next
            // resume downloads again; onPostExecute still restarts the loader so fetchCount is
            // counted down.
            if (params[0] != null && !params[0].isEmpty()) {
                int i = 0;
                // Local: the Facebook and Twitter tasks run at once, and each one's onPostExecute
                // clears the activity's fields.
                ContentValues[] valuesList = new ContentValues[params[0].size()];
                do {
                    ContentValues values = new ContentValues();
                    values.put("friend_id",
                            params[0].get(i).getId());
                    values.put("friend_identifier",
                            params[0].get(i).getIdentifier());
                    values.put("friend_name",
                            params[0].get(i).getName());
                    values.put("friend_profile_url",
                            params[0].get(i).getProfileUrl());
                    values.put("friend_screenname",
                            params[0].get(i).getScreenName());
                    values.put("friend_username",
                            params[0].get(i).getUserName());
                    valuesList[i] = values;
                    i++;
                } while (i < params[0].size());
                // All rows go in with one bulkInsert. The source is then marked as stored, so
                // later resumes read the table instead of downloading.
                getContentResolver().bulkInsert(ContentProviderUris
                        .URI_FRIENDS, valuesList);
                switch (ssn) {
                    case 300:
                        SavedPreferences.getInstance(getApplicationContext())
                                .setFbFriends(true);
                        break;

                    case 301:
                        SavedPreferences.getInstance(getApplicationContext())
                                .setTwFriends(true);
                        break;

                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            values = null;
            valuesList = null;
            // Restarting with ssn as the loader id selects the matching identifier filter, and the
            // rows arrive in onLoadFinished on the main thread.
            getSupportLoaderManager().restartLoader(ssn, null, AddMember.this);
        }
    }

    private void insert(ArrayList<FriendsModel> friendsList) {
        if (friendsMap == null) {
            friendsMap = new TreeMap<String, ArrayList<FriendsModel>>();
        }
        // Regroups the full list into friendsMap by first character, after a case-insensitive sort
        // in place; this mirrors createSortedData but writes the shared map.
        friendsMap.clear();
        ArrayList<FriendsModel> friends = null;
        String currletter = null;
        Collections.sort(friendsList, new FriendsComparator());
        for (FriendsModel c : friendsList) {
            if (!Character.toString(c.getName().charAt(0))
                    .equals(currletter)) {
                friends = new ArrayList<FriendsModel>();
                currletter = Character.toString(c.getName().charAt(0));
                friendsMap.put(currletter, friends);
            }
            friends.add(c);
        }
        // The list is only touched once no source is outstanding. With no rows, the empty text is
        // the fetch error if one occurred, a Flickr-specific hint if only Flickr is logged in, and
        // the plain no-friends text otherwise.
        if (fetchCount == 0 && friendsMap.isEmpty()) {
            mFriendsListView.setVisibility(View.VISIBLE);
            mFriendsListView.setAdapter(null);
            ((TextView) findViewById(R.id.empty_list))
                    .setVisibility(View.VISIBLE);
            if (error) {
                ((TextView) findViewById(R.id.empty_list))
                        .setText(getString(R.string.error_fetching_friends));
            } else if (SavedPreferences.getInstance(getApplicationContext())
                    .isFlickrLogged()
                    && !SavedPreferences.getInstance(getApplicationContext())
                            .isFbLogged()
                    && !SavedPreferences.getInstance(getApplicationContext())
                            .isTwitterLogged()) {
                ((TextView) findViewById(R.id.empty_list))
                        .setText(getString(R.string.flickr_add_member));
            } else {
                ((TextView) findViewById(R.id.empty_list))
                        .setText(getString(R.string.no_friends));
            }
        } else if (fetchCount == 0) {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
            // A fresh sectioned adapter replaces the old one, so any earlier search view is
            // replaced by the full list.
            adapter = makeAdapter(friendsMap);
            mFriendsListView.setAdapter(adapter);
            mFriendsListView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            mFriendsListView.setVisibility(View.VISIBLE);
        }
    }

    public SeperatedListAdapter makeAdapter(Map<String, ArrayList<FriendsModel>> sortedObjects) {
        // Builds one FriendsAdapter per map entry in key order and adds it as a labelled section;
        // the friendsAdapter field ends up pointing at the last section built. An empty map gives
        // an adapter with no sections.
        Iterator<Map.Entry<String, ArrayList<FriendsModel>>> it = sortedObjects
                .entrySet().iterator();
        SeperatedListAdapter adapter = new SeperatedListAdapter(this);
        ArrayList<FriendsModel> section = new ArrayList<FriendsModel>();
        while (it.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry pairs = (Map.Entry) it.next();
            section = (ArrayList<FriendsModel>) pairs.getValue();
            String label = (String) pairs.getKey();
            friendsAdapter = new FriendsAdapter(this);
            friendsAdapter.setEventType("Add People");
            friendsAdapter.setFriendsFeeds(section);
            adapter.addSection(label, friendsAdapter);
        }
        return adapter;
    }

    class FriendsComparator implements Comparator<FriendsModel> {
        @Override
        public int compare(FriendsModel lhs, FriendsModel rhs) {
            // Orders by name ignoring case, so "bob" comes after "Alice". A null model or name
            // compares equal to anything, which leaves such entries wherever the sort happens to
            // put them.
            if (lhs == null || rhs == null
                    || lhs.getName() == null
                    || rhs.getName() == null) {
                return 0;
            }
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
