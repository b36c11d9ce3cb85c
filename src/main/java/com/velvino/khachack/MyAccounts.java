/*
 * Shows the user's three social networks on one screen and runs login, enable/disable and deletion
 * for each of them. The primary network is in the first row, and the other two rows carry tags
 * 200, 201 or 202 to name their network. User actions lead to placeRequest with a request code,
 * which starts a Facebook, Twitter or Flickr login or sends a user update or delete to the server;
 * results come back through onSuccess or onError under the same code. A network login is followed
 * by an 842 user update, and onSuccess reads previousResponseCode to tell which network that
 * update belonged to. The flags isActionHapenning, isLongClicked and mIsSNSLoading are shared by
 * the click, switch, dialog and callback paths, and each path must clear them when it ends or the
 * screen stops taking input.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.Switcher;
import com.velvino.khachack.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the switch listener for rows two and three and as the long-click listener for all three
 * rows; onClick, placeRequest, onSuccess, onError and the dialog methods override the base
 * activity.
 */
public class MyAccounts extends ActivityRequestCustomTitle implements Switcher.OnSwitchListener,
		View.OnLongClickListener {

	/**
	 * map holds the body of the latest delete request and signIn the body of the latest 842
	 * update; each is rebuilt for every request, with the JSON under the key user.
	 */
	private Map<String, Object> map, signIn;
	/**
	 * fromEnabled is true when the launch intent's ENABLE extra is 887; fromMyProfile is true
	 * whenever the intent had extras at all. Together with mType they decide whether a finished
	 * login or enable closes this screen.
	 */
	private boolean fromEnabled, fromMyProfile;
	private TextView mFirstUserName, mSecondUserName, mThirdUserName;
	/**
	 * mUserId and mAccountName hold the id and name of the network being signed in. toastMessage
	 * is built once in getAccountDetails and shown after a login or enable that does not close the
	 * screen.
	 */
	private String mUserId, mAccountName, toastMessage, socialNetwork;
	private TextView mFirstSns, mSecondSns, mThirdSns;
	private ImageView mFirstImage, mSecondImage, mThirdImage;
	/**
	 * Assigned only in startTwitterConnect; the other Twitter calls in this class go to
	 * TwitterWorker.getInstance directly.
	 */
	public TwitterWorker mTwitter;
	private SavedPreferences mPreferences;
	/**
	 * Set by prepareDialog and dismissed by removeDialog. It is separate from the base
	 * showProgress indicator, so both are hidden at the end of a login or error.
	 */
	private ProgressDialog mProgressDialog;
	private RelativeLayout mPrimaryAccount;
	private RelativeLayout mSecondAccount;
	/**
	 * Each switch gets the same tag as its row in setAccounts; onSwitchChanged, onError and the
	 * 842 handling read that tag to find the network a switch stands for.
	 */
	private Switcher mSecondAccSwitcher;
	private Switcher mThirdAccSwitcher;
	private RelativeLayout mThirdAccount;
	/**
	 * mButton is the raw ENABLE extra and mType the identifier extra (701 Facebook, 702 Twitter,
	 * 703 Flickr, as mapped in getAccountDetails). previousResponseCode is the code of the last
	 * onSuccess that ran to its end; onError resets it to -1 after its cleanup.
	 */
	private int mButton, mType, previousResponseCode;
	private JsonParser parser;
	/**
	 * Set when Facebook details are wiped, so that the next setAccounts blanks the Facebook name
	 * in row two once and then resets the flag.
	 */
	private boolean clearFbName;
	/**
	 * Network of the first row, read from preferences in setAccounts: 200 Facebook, 201 Twitter,
	 * 202 Flickr.
	 */
	private int mPrimaryAccIdentifier;
	/**
	 * isSecondAccount records which row a long press came from, so the 877 success blanks that
	 * row. mIsSNSLoading blocks a second login while one is running. isLongClicked keeps onClick
	 * from acting while a delete dialog is open.
	 */
	private boolean isSecondAccount = false, mIsSNSLoading = false, isLongClicked = false;
	/**
	 * Network of the row last long-pressed. enableCheck sets it, and showLinkedDialog,
	 * deleteLinkedAccount and the 877 success read it.
	 */
	private int identifier;

	@Override
	public void intruptOnDestroy() {
		mPreferences = null;
		if (parser != null) {
			parser.clear();
			parser = null;
		}
		TwitterWorker.getInstance(this).cancelTasks();
		clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mPreferences is assigned before initData because setAccounts, which runs at the end of
		// initData, reads it at once. getAccountDetails runs first so the intent flags are ready
		// before any switch or callback needs them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_accounts);
		super.setCustomTitleBar("My Accounts");
		mActionBar.setValuesForTitleBar("My Accounts", this);
		mUtils = Utils.getUtils(getApplicationContext());
		mPreferences = SavedPreferences.getInstance(getApplicationContext());
		mIsSNSLoading = false;
		getAccountDetails();
		initData();
		// The hint about long press is shown on every create, whatever the launch extras are.
		showToast("Long press to delete configured primary and secondary accounts");
	}

	@Override
	public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {
		super.placeRequest(requestType, context, listner, params);
		if (requestType == 824) {
			FacebookHelper.getInstance(this, false).login(this, this, requestType);
		} else if (requestType == 825) {
			// params must be the Boolean that requestUserInfo wraps; it is passed to the helper's
			// getInstance.
			FacebookHelper.getInstance(this, (Boolean) params).getCurrentUserInfo(this, requestType);
		} else if (requestType == 820) {
			startTwitterConnect();
		} else if (requestType == 819) {
			FlickrController.getInstance(this).loginToFlickr(this, listner);
		} else if (requestType == 858) {
			requestDeleteAccount(requestType, context, listner);
		} else if (requestType == 877) {
			requestDeleteLinkedAccount(requestType, context, listner, params);
		} else if (requestType == 842) {
			mPreferences = SavedPreferences.getInstance(this);
			updateUser(context, params);
		}
	}

	@SuppressWarnings("unchecked")
	private void updateUser(Context context, Object params) {
		Map<String, Object> map = new HashMap<String, Object>();
		map = (Map<String, Object>) params;
		placeServerRequest("https://api.service.example/api/users/"
				+ SavedPreferences.getInstance(this).getUserId(), map, 3,
				"JSON", context, false, 842);
	}

	/**
	 * The local identifier shadows the field of the same name; params is the Integer boxed by
	 * deleteLinkedAccount. The body names the one network id to unlink plus the primary account
	 * id, and the reply comes back as 877.
	 */
	private void requestDeleteLinkedAccount(int requestType, Context context, DownloadListener listener, Object params) {
		int identifier = (Integer) params;
		map = new WeakHashMap<String, Object>();
		map.put("user", writeDeleteAccount(identifier));
		placeServerRequest("https://api.service.example/api/users/"
				+ SavedPreferences.getInstance(this).getUserId(), map, 4,
				"JSON", context, false, 877);
	}

	/**
	 * The body holds only the primary account id. The 858 reply then clears every network and all
	 * local tables in onSuccess.
	 */
	private void requestDeleteAccount(int requestType, Context context, DownloadListener listener) {
		map = new WeakHashMap<String, Object>();
		String primaryId = SavedPreferences.getInstance(this).getPrimaryAccountId();
		map.put("user", writeNewCircleJson(primaryId));
		placeServerRequest("https://api.service.example/api/users/"
				+ SavedPreferences.getInstance(this).getUserId(), map, 4,
				"JSON", context, false, 858);

	}

	/**
	 * Builds the unlink body. Identifier 200 adds fb_id, 201 adds tw_id and 202 adds fl_id, each
	 * read from preferences; any other value adds no network id. primary_account_id is added next.
	 * On JSONException the error is printed and the object built so far is returned.
	 */
	private JSONObject writeDeleteAccount(int identifier) {
		JSONObject jObj = new JSONObject();
		try {
			if (identifier == 200) {
				jObj.put("fb_id", SavedPreferences.getInstance(this).getFbUserId());
			} else if (identifier == 201) {
				jObj.put("tw_id", SavedPreferences.getInstance(this).getTwitterId());
			} else if (identifier == 202) {
				jObj.put("fl_id", SavedPreferences.getInstance(this).getFlickrUserId());
			}
			jObj.put("primary_account_id", SavedPreferences.getInstance(this).getPrimaryAccountId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Wraps the given primary account id as the only key; a JSONException is printed and the empty
	 * object returned.
	 */
	private JSONObject writeNewCircleJson(String primaryAccountId) {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("primary_account_id", primaryAccountId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Keeps the Twitter singleton, registers this activity as its listener and starts its
	 * preparation, so the results reach onSuccess or onError here.
	 */
	private void startTwitterConnect() {
		mTwitter = TwitterWorker.getInstance(this);
		mTwitter.setListener(this);
		mTwitter.prepareTwitter();
	}

	/**
	 * Goes through placeRequest so the base request handling runs before the Facebook login
	 * starts; this activity passes itself as the listener.
	 */
	public void onFaceBook(DownloadListener listner) {
		placeRequest(824, this, listner, null);
	}

	/**
	 * Skips a fresh Flickr login when an OAuth with a user already exists and reports success 819
	 * straight to the listener with that OAuth. In that case onSuccess runs the same path it runs
	 * after a new login.
	 */
	private void loginFlickr(DownloadListener listenr) {
		OAuth oauth = FlickrController.getInstance(this).getOAuth(this);
		if (oauth == null || oauth.getUser() == null) {
			placeRequest(819, this, listenr, null);
		} else {
			listenr.onSuccess(819, oauth, null);
		}
	}

	public void onFlickr(DownloadListener listenr) {
		loginFlickr(listenr);
	}

	public void onTwitter(DownloadListener listner) {
		placeRequest(820, this, listner, null);
	}

	/**
	 * Reads the launch extras only when there are extras; otherwise every flag stays false and
	 * toastMessage stays null. For example, identifier 702 with ENABLE 887 gives socialNetwork
	 * Twitter, fromEnabled true and the enable message; ENABLE 886 gives the configure message;
	 * any other ENABLE value gives the login message.
	 */
	private void getAccountDetails() {
		if (getIntent().getExtras() != null) {
			// A missing identifier extra defaults to 701, which the switch below maps to Facebook.
			mType = getIntent().getIntExtra("identifier", 701);
			mButton = getIntent().getIntExtra("ENABLE", 0);
			if (mButton == 887)
				fromEnabled = true;
			else
				fromEnabled = false;

			switch (mType) {
			case 701:
				socialNetwork = "Facebook";
				break;
			case 702:
				socialNetwork = "Twitter";
				break;
			case 703:
				socialNetwork = "Flickr";
				break;
			}
			if (fromEnabled)
				toastMessage = "You came here to enable " + socialNetwork + ". Please consider enabling "
						+ socialNetwork;
			else if (getIntent().getIntExtra("ENABLE", 0) == 886)
				toastMessage = "You came here to configure " + socialNetwork + ". Please consider configuring "
						+ socialNetwork;
			else
				toastMessage = "You came here to login into " + socialNetwork + ". Please consider logging in "
						+ socialNetwork;

			// Set for every launch with extras, whichever of the three messages was built.
			fromMyProfile = true;
		}
	}

	/**
	 * Looks up the row views, makes this activity the click and long-click listener of all three
	 * rows and the switch listener of rows two and three, then fills the rows from preferences.
	 */
	private void initData() {
		mPrimaryAccount = (RelativeLayout) findViewById(R.id.first_acc_layout);
		mSecondAccount = (RelativeLayout) findViewById(R.id.second_acc_layout);
		mThirdAccount = (RelativeLayout) findViewById(R.id.third_acc_layout);
		mSecondAccSwitcher = (Switcher) findViewById(R.id.second_acc_switcher);
		mThirdAccSwitcher = (Switcher) findViewById(R.id.third_acc_switcher);
		mFirstUserName = (TextView) findViewById(R.id.first_username);
		mSecondUserName = (TextView) findViewById(R.id.second_username);
		mThirdUserName = (TextView) findViewById(R.id.third_username);
		mFirstSns = (TextView) findViewById(R.id.first_social_network);
		mSecondSns = (TextView) findViewById(R.id.second_social_network);
		mThirdSns = (TextView) findViewById(R.id.third_social_network);
		mFirstImage = (ImageView) findViewById(R.id.first_acc_image);
		mSecondImage = (ImageView) findViewById(R.id.second_acc_image);
		mThirdImage = (ImageView) findViewById(R.id.third_image);
		mPrimaryAccount.setOnClickListener(this);
		mSecondAccount.setOnClickListener(this);
		mThirdAccount.setOnClickListener(this);
		mPrimaryAccount.setOnLongClickListener(this);
		mSecondAccount.setOnLongClickListener(this);
		mThirdAccount.setOnLongClickListener(this);
		mPrimaryAccount.setOnClickListener(this);
		mSecondAccount.setOnClickListener(this);
		mThirdAccount.setOnClickListener(this);
		mSecondAccSwitcher.setOnSwitchListener(this);
		mThirdAccSwitcher.setOnSwitchListener(this);
		setAccounts();
	}

	/**
	 * Lays out the rows around the primary network. The first row shows it, and when Facebook is
	 * not primary it is always in row two, with the remaining network in row three. Each secondary
	 * row and its switch get that network's identifier as tag; for example, primary 202 tags row
	 * two 200 and row three 201. A secondary switch is checked only if its network is logged in
	 * and its stored preference equals ENABLE, ignoring case; a logged-out row has its switch
	 * unchecked and disabled. An identifier other than 200, 201 or 202 changes nothing.
	 */
	private void setAccounts() {
		mPrimaryAccIdentifier = mPreferences.getPrimaryIdentifier();
		switch (mPrimaryAccIdentifier) {
		case 200:
			// The name is written only when logged in; otherwise the row keeps whatever text it
			// had before.
			if (mPreferences.isFbLogged())
				mFirstUserName.setText(mPreferences.getFBUserName());
			mFirstImage.setImageDrawable(getResources().getDrawable(R.drawable.facebook_sn_white));
			mSecondImage.setImageDrawable(getResources().getDrawable(R.drawable.twitter_sn_white));
			mThirdImage.setImageDrawable(getResources().getDrawable(R.drawable.flickr_sn));
			mFirstSns.setText(getResources().getString(R.string.facebook));
			mSecondSns.setText(getResources().getString(R.string.twitter));
			mThirdSns.setText(getResources().getString(R.string.flickr));
			mSecondAccSwitcher.setTag(201);
			mThirdAccSwitcher.setTag(202);
			mSecondAccount.setTag(201);
			mThirdAccount.setTag(202);
			if (mPreferences.isTwitterLogged()) {
				// Twitter names are shown with a leading @, so user abc appears as @abc.
				mSecondUserName.setText("@" + mPreferences.getTwitterUsername());
				mSecondAccSwitcher.setChecked(mPreferences.getTwtPreference().equalsIgnoreCase("ENABLE") ? true : false);
				mSecondAccSwitcher.setEnabled(true);
				mSecondAccount.setOnLongClickListener(this);
			} else {
				// Without a long-click listener the row cannot open the unlink dialog for a
				// network that is not logged in.
				mSecondAccount.setOnLongClickListener(null);
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
			}
			if (mPreferences.isFlickrLogged()) {
				mThirdUserName.setText(mPreferences.getFlickrUserName());
				mThirdAccSwitcher.setChecked(mPreferences.getFlickrPreference().equalsIgnoreCase("ENABLE") ? true
						: false);
				mThirdAccSwitcher.setEnabled(true);
				mThirdAccount.setOnLongClickListener(this);
			} else {
				mThirdAccount.setOnLongClickListener(null);
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}
			break;
		case 201:
			mFirstImage.setImageDrawable(getResources().getDrawable(R.drawable.twitter_sn_white));
			mSecondImage.setImageDrawable(getResources().getDrawable(R.drawable.facebook_sn_white));
			mThirdImage.setImageDrawable(getResources().getDrawable(R.drawable.flickr_sn));
			mFirstSns.setText(getResources().getString(R.string.twitter));
			mSecondSns.setText(getResources().getString(R.string.facebook));
			mThirdSns.setText(getResources().getString(R.string.flickr));
			if (mPreferences.isTwitterLogged())
				mFirstUserName.setText("@" + mPreferences.getTwitterUsername());
			mSecondAccSwitcher.setTag(200);
			mThirdAccSwitcher.setTag(202);
			mSecondAccount.setTag(200);
			mThirdAccount.setTag(202);
			if (mPreferences.isFbLogged()) {
				mSecondUserName.setText(mPreferences.getFBUserName());
				mSecondAccSwitcher.setChecked(mPreferences.getFbPreference().equalsIgnoreCase("ENABLE") ? true : false);
				mSecondAccSwitcher.setEnabled(true);
				mSecondAccount.setOnLongClickListener(this);
			} else {
				// clearFbName blanks the stale Facebook name once after the Facebook details are
				// wiped. It is then reset, so later redraws leave the text alone.
				if (clearFbName) {
					mSecondUserName.setText("");
					clearFbName = false;
				}
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
				mSecondAccount.setOnLongClickListener(null);
			}
			if (mPreferences.isFlickrLogged()) {
				mThirdUserName.setText(mPreferences.getFlickrUserName());
				mThirdAccSwitcher.setChecked(mPreferences.getFlickrPreference().equalsIgnoreCase("ENABLE") ? true
						: false);
				mThirdAccSwitcher.setEnabled(true);
			} else {
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}
			break;
		case 202:
			mFirstImage.setImageDrawable(getResources().getDrawable(R.drawable.flickr_sn));
			mSecondImage.setImageDrawable(getResources().getDrawable(R.drawable.facebook_sn_white));
			mThirdImage.setImageDrawable(getResources().getDrawable(R.drawable.twitter_sn_white));
			mFirstSns.setText(getResources().getString(R.string.flickr));
			mSecondSns.setText(getResources().getString(R.string.facebook));
			mThirdSns.setText(getResources().getString(R.string.twitter));
			if (mPreferences.isFlickrLogged())
				mFirstUserName.setText(FlickrController.getInstance(getApplicationContext()).getUserName());
			mSecondAccSwitcher.setTag(200);
			mThirdAccSwitcher.setTag(201);
			mSecondAccount.setTag(200);
			mThirdAccount.setTag(201);
			if (mPreferences.isFbLogged()) {
				mSecondAccSwitcher.setChecked(mPreferences.getFbPreference().equalsIgnoreCase("ENABLE") ? true : false);
				mSecondUserName.setText(mPreferences.getFBUserName());
				mSecondAccSwitcher.setEnabled(true);
				mSecondAccount.setOnLongClickListener(this);
			} else {
				if (clearFbName) {
					mSecondUserName.setText("");
					clearFbName = false;
				}
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
				mSecondAccount.setOnLongClickListener(null);
			}
			if (mPreferences.isTwitterLogged()) {
				mThirdUserName.setText("@" + mPreferences.getTwitterUsername());
				mThirdAccSwitcher.setChecked(mPreferences.getTwtPreference().equalsIgnoreCase("ENABLE") ? true : false);
				mThirdAccSwitcher.setEnabled(true);
				mThirdAccount.setOnLongClickListener(this);
			} else {
				mThirdAccount.setOnLongClickListener(null);
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (!isLongClicked && !isActionHapenning && isNetworkConnected()) {
			isActionHapenning = true;
			switch (v.getId()) {
			case R.id.first_acc_layout:
				doSNSLogin(mPrimaryAccIdentifier);
				break;
			case R.id.second_acc_layout:
				doSNSLogin((Integer) mSecondAccount.getTag());
				break;
			case R.id.third_acc_layout:
				doSNSLogin((Integer) mThirdAccount.getTag());
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isActionHapenning) {
			showToast(getString(R.string.please_wait));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Starts a login only for a network that is not yet logged in; it shows progress and sets
	 * mIsSNSLoading until a callback clears it. For a network already logged in it clears
	 * isActionHapenning and hides progress, so the tap does nothing. If a login is already
	 * loading, only a wait message is shown.
	 */
	private void doSNSLogin(int identifier) {
		if (!mIsSNSLoading) {
			switch (identifier) {
			case 200:
				if (!mPreferences.isFbLogged()) {
					showProgress(true);
					mIsSNSLoading = true;
					onFaceBook(this);
				} else {
					isActionHapenning = false;
					showProgress(false);
				}
				break;
			case 201:
				if (!mPreferences.isTwitterLogged()) {
					showProgress(true);
					mIsSNSLoading = true;
					onTwitter(this);
				} else {
					isActionHapenning = false;
					showProgress(false);
				}
				break;
			case 202:
				if (!mPreferences.isFlickrLogged()) {
					showProgress(true);
					mIsSNSLoading = true;
					onFlickr(this);
				} else {
					isActionHapenning = false;
					showProgress(false);
				}
				break;
			}
		} else {
			showToast(getString(R.string.please_wait));
		}
	}

	@Override
	public boolean onLongClick(View v) {
		isLongClicked = true;
		isActionHapenning = true;
		switch (v.getId()) {
		case R.id.first_acc_layout:
			Utils.getUtils(getApplicationContext()).vibrate(50L);
			showDialog(v);
			break;
		case R.id.second_acc_layout:
			// Recorded so the 877 success blanks this row and not the third one.
			isSecondAccount = true;
			Utils.getUtils(getApplicationContext()).vibrate(50L);
			enableCheck(v);
			break;
		case R.id.third_acc_layout:
			isSecondAccount = false;
			Utils.getUtils(getApplicationContext()).vibrate(50L);
			enableCheck(v);
			break;
		}
		// Returning false leaves the long press unconsumed, so the platform may still deliver
		// onClick when the finger lifts. While a dialog is open, the isLongClicked flag set above is
		// what stops onClick from starting a login at that point; enableCheck clears it when none opens.
		return false;
	}

	private void enableCheck(View v) {
		if (v.getTag() != null) {
			identifier = (Integer) v.getTag();
		}
		// If the view has no tag, the identifier from the previous long press is reused. The
		// delete dialog opens only for a network that is logged in; otherwise the long press ends here.
		switch (identifier) {
		case 200:
			if (mPreferences.isFbLogged()) {
				showLinkedDialog(v);
				return;
			}
			break;
		case 201:
			if (mPreferences.isTwitterLogged()) {
				showLinkedDialog(v);
				return;
			}
			break;
		case 202:
			if (mPreferences.isFlickrLogged()) {
				showLinkedDialog(v);
				return;
			}
			break;
		}
		// Reached only when no dialog opened, so both flags are cleared here; otherwise the screen
		// would stay blocked with nothing left to clear them.
		isLongClicked = false;
		isActionHapenning = false;
	}

	/**
	 * Builds the unlink dialog for the field identifier. The title is the network name and its
	 * user name, and the last_account message is added when the other two networks are both logged
	 * out. Delete shows progress and sends 877 while leaving the flags set until onSuccess or
	 * onError; Cancel, and dismissal by back, clear both flags.
	 */
	private void showLinkedDialog(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		if (identifier == 200) {
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.facebook_sn_white));
			alertDialogBuilder.setTitle("Facebook\n" + mPreferences.getFBUserName());
			if (!mPreferences.isFlickrLogged() && !mPreferences.isTwitterLogged())
				alertDialogBuilder.setMessage(getString(R.string.last_account));
		} else if (identifier == 201) {
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.twitter_sn_white));
			alertDialogBuilder.setTitle("Twitter\n" + TwitterWorker.getInstance(this).getUsername());
			if (!mPreferences.isFlickrLogged() && !mPreferences.isFbLogged())
				alertDialogBuilder.setMessage(getString(R.string.last_account));
		} else if (identifier == 202) {
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.flickr_sn));
			alertDialogBuilder.setTitle("Flickr\n" + FlickrController.getInstance(this).getUserName());
			if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged())
				alertDialogBuilder.setMessage(getString(R.string.last_account));
		}

		alertDialogBuilder.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgress(true);
				deleteLinkedAccount();
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				isLongClicked = false;
				isActionHapenning = false;
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isLongClicked = false;
				isActionHapenning = false;
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Boxes the field identifier as params; requestDeleteLinkedAccount casts it back to Integer.
	 */
	protected void deleteLinkedAccount() {
		showProgress(true);
		deleteLinkedAccount(this, this, Integer.valueOf(identifier));
	}

	public void deleteLinkedAccount(Context context, DownloadListener listener, Object params) {
		placeRequest(877, context, listener, params);
	}

	/**
	 * Builds the delete dialog for the primary account. The title shows the network and its user
	 * name, and the name is dropped when it is null or the literal text null. For Twitter and
	 * Flickr the name comes from the live singleton when logged in and from preferences otherwise;
	 * a logged-out Facebook primary gets no title at all.
	 */
	private void showDialog(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		if (mPrimaryAccIdentifier == 200) {
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.facebook_sn_white));
			if (mPreferences.isFbLogged()) {
				if (mPreferences.getFBUserName() != null && !mPreferences.getFBUserName().equals("null"))
					alertDialogBuilder.setTitle("Facebook\n" + mPreferences.getFBUserName());
				else
					alertDialogBuilder.setTitle("Facebook");
			}
		} else if (mPrimaryAccIdentifier == 201) {
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.twitter_sn_white));
			if (mPreferences.isTwitterLogged()) {
				if (TwitterWorker.getInstance(this).getUsername() != null
						&& !TwitterWorker.getInstance(this).getUsername().equals("null"))
					alertDialogBuilder.setTitle("Twitter\n" + TwitterWorker.getInstance(this).getUsername());
				else
					alertDialogBuilder.setTitle("Twitter");
			} else {
				if (mPreferences.getTwitterUsername() != null && !mPreferences.getTwitterUsername().equals("null"))
					alertDialogBuilder.setTitle("Twitter\n" + mPreferences.getTwitterUsername());
				else
					alertDialogBuilder.setTitle("Twitter");
			}
		} else if (mPrimaryAccIdentifier == 202) {
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.flickr_sn));
			if (mPreferences.isFlickrLogged()) {
				if (FlickrController.getInstance(this).getUserName() != null
						&& !FlickrController.getInstance(this).getUserName().equals("null"))
					alertDialogBuilder.setTitle("Flickr\n" + FlickrController.getInstance(this).getUserName());
				else
					alertDialogBuilder.setTitle("Flickr");
			} else {
				if (mPreferences.getFlickrUserName() != null && !mPreferences.getFlickrUserName().equals("null"))
					alertDialogBuilder.setTitle("Flickr\n" + mPreferences.getFlickrUserName());
				else
					alertDialogBuilder.setTitle("Flickr");
			}
		}

		alertDialogBuilder.setMessage(getString(R.string.delete_primary_account));
		alertDialogBuilder.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a network connection the dialog just closes and the flags are cleared,
				// so nothing is left blocked.
				if (isNetworkConnected()) {
					deleteAccount();
				} else {
					isLongClicked = false;
					isActionHapenning = false;
					dialog.dismiss();
				}
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel also redraws the rows from preferences before releasing the flags.
				setAccounts();
				isLongClicked = false;
				isActionHapenning = false;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isLongClicked = false;
				isActionHapenning = false;
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sends request 858 with no params; requestDeleteAccount builds the body from preferences.
	 */
	protected void deleteAccount() {
		showProgress(true);
		deleteAccount(this, this, null);
	}

	public void deleteAccount(Context context, DownloadListener listener, Object params) {
		placeRequest(858, context, listener, null);
	}

	@Override
	public boolean onSwitchChanged(Switcher source, boolean onOff) {
		if (isActionHapenning) {
			return false;
		}
		switch ((Integer) source.getTag()) {
		case 200:
			if (source.getChecked()) {
				source.setChecked(false);
				mPreferences.setFbPreference("DISABLE");
			} else {
				if (mPreferences.isFbLogged()) {
					source.setChecked(true);
					mPreferences.setFbPreference("ENABLE");
					// After enabling, a screen opened to enable this same network (identifier 701
					// with ENABLE 887) closes; otherwise the launch message is shown if one was
					// built.
					if (fromMyProfile) {
						if (mType == 701 && fromEnabled)
							finish();
						else {
							if (toastMessage != null && toastMessage.length() > 0)
								showToast(toastMessage);
						}
					}
				} else {
					if (!mUtils.isNetworkAvailable(this))
						mUtils.showToast(getResources().getString(R.string.no_network));
					else
						onFaceBook(this);
					source.setChecked(false);
				}
			}
			break;
		case 201:
			if (source.getChecked()) {
				source.setChecked(false);
				mPreferences.setTwtPreference("DISABLE");
			} else {
				if (mPreferences.isTwitterLogged()) {
					source.setChecked(true);
					mPreferences.setTwtPreference("ENABLE");
					if (fromMyProfile) {
						if (mType == 702 && fromEnabled)
							finish();
						else {
							if (toastMessage != null && toastMessage.length() > 0)
								showToast(toastMessage);
						}
					}
				} else {
					if (!mUtils.isNetworkAvailable(this))
						mUtils.showToast(getResources().getString(R.string.no_network));
					else
						onTwitter(this);
					source.setChecked(false);
				}
			}
			break;
		case 202:
			if (source.getChecked()) {
				source.setChecked(false);
				mPreferences.setFlickrPreference("DISABLE");
			} else {
				if (mPreferences.isFlickrLogged()) {
					source.setChecked(true);
					mPreferences.setFlickrPreference("ENABLE");
					if (fromMyProfile) {
						if (mType == 703 && fromEnabled)
							finish();
						else {
							if (toastMessage != null && toastMessage.length() > 0)
								showToast(toastMessage);
						}
					}
				} else {
					if (!mUtils.isNetworkAvailable(this))
						mUtils.showToast(getResources().getString(R.string.no_network));
					else
						onFlickr(this);
					source.setChecked(false);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Wraps the flag as a Boolean for request 825; the 824 success calls this with false.
	 */
	public void requestUserInfo(boolean isShareAbout, DownloadListener listner) {
		placeRequest(825, this, listner, Boolean.valueOf(isShareAbout));
	}

	/**
	 * Returns the user JSON as a string. For example, identifier 201, id 123, empty email and
	 * newAccount false give tw_id 123, location and primary_account_id, with no email, avatar_uri
	 * or name keys. updateUserData passes false for newAccount, so this class never sends
	 * avatar_uri or name.
	 */
	private String signInJson(String id, String userName, String primaryId, int identifier, String email,
			String avatarURI, String location, boolean newAccount) {
		JSONObject groupObject = new JSONObject();
		try {
			if (identifier == 200) {
				groupObject.put("fb_id", id);
			} else if (identifier == 201) {
				groupObject.put("tw_id", id);
			} else if (identifier == 202) {
				groupObject.put("fl_id", id);
			}
			if (email.length() > 0)
				groupObject.put("email", email);
			groupObject.put("location", location);
			if (newAccount) {
				groupObject.put("avatar_uri", avatarURI);
				groupObject.put("name", userName);
			}
			groupObject.put("primary_account_id", primaryId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupObject.toString();
	}

	/**
	 * Wraps the JSON under user and routes it through placeRequest as 842, which hands the map to
	 * updateUser; the reply arrives in onSuccess under 842.
	 */
	public void updateUserData(Context context, String userId, String userName, String email, String avatarURI,
			String location, int identifier, DownloadListener listner) {
		signIn = new WeakHashMap<String, Object>();
		String primaryId = SavedPreferences.getInstance(context).getPrimaryAccountId();
		signIn.put("user", signInJson(userId, userName, primaryId, identifier, email, avatarURI, location, false));
		placeRequest(842, this, listner, signIn);
	}

	/**
	 * Parses the server's user reply and saves it to preferences. isActionHapenning is cleared
	 * first, so even a failed parse leaves input unblocked. A reply with errors reports Id already
	 * taken; any exception, including a missing key, goes to onError with Sign in failed. For 842
	 * only the user id and primary id are new, and the other details are saved again from their
	 * stored values.
	 */
	private void parseSignInData(Object data, int requestCode) {
		int identifier = 0;
		isActionHapenning = false;
		try {
			if (data != null) {
				JSONObject jObject = new JSONObject(data.toString());
				if (jObject.has("user")) {
					JSONObject userObj = jObject.getJSONObject("user");
					String userId = userObj.getString("id");
					String primaryId = userObj.getString("primary_account_id");
					String email = userObj.getString("email");
					String avatar = userObj.getString("avatar_uri");
					// circles_count arrives as a string and is parsed here. A non-numeric value
					// throws into the catch below, which reports the error, before any preference
					// is written.
					int circleCount = Integer.valueOf(userObj.getString("circles_count"));
					if (requestCode == 841) {

						String userName = userObj.getString("name");
						String fb_id = userObj.getString("fb_id");
						String tw_id = userObj.getString("tw_id");
						String fl_id = userObj.getString("fl_id");
						// For 841 the primary network is whichever of fb_id, tw_id and fl_id
						// equals primary_account_id, ignoring case and skipping the literal text
						// null. If none matches, identifier stays 0 and 0 is saved.
						if (!fb_id.equals("null") && fb_id.equalsIgnoreCase(primaryId))
							identifier = 200;
						else if (!tw_id.equals("null") && tw_id.equalsIgnoreCase(primaryId))
							identifier = 201;
						else if (!fl_id.equals("null") && fl_id.equalsIgnoreCase(primaryId))
							identifier = 202;
						mPreferences.saveUserId(userId);
						mPreferences.saveUserDetails(primaryId, userName, identifier, email, avatar, circleCount);
						mPreferences.saveAccountDetails(fb_id, tw_id, fl_id);
						if (userObj.has("exist")) {
							boolean exists = userObj.getBoolean("exist");
							mPreferences.saveUserExists(exists);
						}

					} else if (requestCode == 842) {

						mPreferences.saveUserId(userId);
						mPreferences.saveUserDetails(primaryId,
								SavedPreferences.getInstance(this).getUserName(),
								SavedPreferences.getInstance(this).getPrimaryIdentifier(),
								SavedPreferences.getInstance(this).getUserEmail(),
								SavedPreferences.getInstance(this).getUserAvatar(),
								SavedPreferences.getInstance(this).getCircleCount());
					}

				} else if (jObject.has("errors")) {
					updateControllerOnError(requestCode, "Id already taken");
				}
			}
		} catch (Exception ex) {
			onError(requestCode, "Sign in failed");
		}
	}

	@Override
	public void onSuccess(int responseCode, Object data, DownloadListener listner) {
		// Any success ends the long-press state, including the 877 reply that follows a Delete in
		// the unlink dialog.
		isLongClicked = false;
		// Facebook's stored location is sent with the update of every network, not only with
		// Facebook's.
		String location = mPreferences.getFbLocation();
		boolean setAccounts = false;
		if (responseCode == 824) {
			setAccounts = false;
			// A stored Facebook token means the login worked, so the user details are fetched next
			// as 825 behind a login dialog.
			if (mPreferences.getFbToken() != null) {
				prepareDialog("Logging in...");
				showProgress(true);
				requestUserInfo(false, this);
			} else {
				// The login gave no token. If any network is still logged in, the screen stays
				// open, and this return also skips recording previousResponseCode. With no network
				// logged in, the session is logged out and the screen closes.
				if (mPreferences.isFbLogged() || mPreferences.isTwitterLogged() || mPreferences.isFlickrLogged()) {
					mIsSNSLoading = false;
					isActionHapenning = false;
					showProgress(false);
					return;
				}
				mPreferences.logOut();
				finish();
			}
		} else if (responseCode == 820) {
			prepareDialog("Logging in...");
			// Passes this activity to TwitterWorker; the 861 branch below reads the Twitter user
			// id and name back from TwitterWorker.
			TwitterWorker.getInstance(this).setData(this);
			setAccounts = false;
			showProgress(true);
		} else if (responseCode == 819) {
			mUserId = FlickrController.getInstance(this).getUserId();
			mAccountName = FlickrController.getInstance(this).getUserName();
			mPreferences.saveFlickrAccountName(mAccountName);
			mPreferences.saveFlickrUserID(mUserId);
			// The avatar address takes the stored icon farm into the host name and the icon server
			// plus the user id into the path, ending in the user id with .jpg.
			String avatar = "http://farm" + mPreferences.getFlickrIconFarm() + ".staticflickr.com/"
					+ mPreferences.getFlickrIconServer() + "/buddyicons/" + mUserId + ".jpg";
			mPreferences.saveFlickrAvatar(avatar);
			// If a Flickr id is already configured for this user and differs from the one just
			// logged in, ignoring case, the login is undone: cookies and the OAuth token are
			// cleared and no update is sent. A null, empty or literal null configured id counts as
			// none.
			if (mPreferences.getFlickrConfigured() != null && !mPreferences.getFlickrConfigured().equals("null")
					&& mPreferences.getFlickrConfigured().length() > 0
					&& !mPreferences.getFlickrConfigured().equalsIgnoreCase(mUserId)) {
				CookieManager.getInstance().removeAllCookie();
				showToast("Flickr account is linked to different primary account. Please login with your registered Flickr Account!");
				mPreferences.clearOAuthToken(this);
				setAccounts = false;
				mIsSNSLoading = false;
				isActionHapenning = false;
				showProgress(false);
			} else {
				prepareDialog("Logging in...");
				// Flickr sends an empty email, so signInJson leaves the email key out.
				updateUserData(getApplicationContext(), mUserId, mAccountName, "", avatar, location, 202, this);
				showProgress(true);
			}
		} else if (responseCode == 825) {
			// The parser is created on first use and kept for later 825 replies; intruptOnDestroy
			// clears it.
			if (parser == null) {
				parser = new JsonParser();
			}
			if (data != null) {
				parser.parseCurrentUserInfo(data.toString());
			}
			// Id and name are read back from preferences after parsing and are used for the avatar
			// and the update.
			mUserId = mPreferences.getFbUserId();
			mAccountName = mPreferences.getFBUserName();
			String avatar = "https://graph.facebook.com/" + mUserId + "/picture?type=large";
			mPreferences.saveFBavatar(avatar);

			// Same configured-id check as for Flickr above, applied to the Facebook id.
			if (mPreferences.getFbConfigured() != null && !mPreferences.getFbConfigured().equals("null")
					&& mPreferences.getFbConfigured().length() > 0
					&& !mPreferences.getFbConfigured().equalsIgnoreCase(mUserId)) {
				showToast("Facebook account is linked to different primary account. Please login with your registered Facebook Account!");
				removeDialog();
				FacebookHelper.getInstance(getApplicationContext()).logout(getApplicationContext());
				CookieManager.getInstance().removeAllCookie();
				mIsSNSLoading = false;
				showProgress(false);
				// Facebook details are wiped, and clearFbName makes the redraw blank row two's
				// name. If no network is left logged in, the redraw is dropped and the session
				// ends.
				mPreferences.saveFacebookDetails(null, null, null);
				setAccounts = true;
				clearFbName = true;
				isActionHapenning = false;
				CookieManager.getInstance().removeAllCookie();
				FacebookHelper.getInstance(getApplicationContext()).logout(getApplicationContext());
				FacebookHelper.getInstance(getApplicationContext()).clearFBDataOnLogout();
				if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged() && !mPreferences.isFlickrLogged()) {
					setAccounts = false;
					mPreferences.logOut();
					finish();
				}
			} else {
				updateUserData(getApplicationContext(), mUserId, mAccountName, mPreferences.getFbEmailId(), avatar,
						location, 200, this);
				showProgress(true);
			}
		} else if (responseCode == 861) {
			mUserId = TwitterWorker.getInstance(getApplicationContext()).getUserId();
			mAccountName = TwitterWorker.getInstance(getApplicationContext()).getUsername();
			// The Twitter avatar address is built from the screen name; the name and id are saved
			// before the configured-id check below.
			String avatar = "https://api.twitter.com/1/users/profile_image?screen_name=" + mAccountName + "&size=normal";
			mPreferences.saveTwitterAvatar(avatar);
			mPreferences.saveTwitterUserName(mAccountName);
			mPreferences.saveTwitterId(mUserId);
			showProgress(true);
			// Same configured-id check, for Twitter: on a mismatch the Twitter token flag and
			// access token are reset and no update is sent.
			if (mPreferences.getTwtConfigured() != null && !mPreferences.getTwtConfigured().equals("null")
					&& mPreferences.getTwtConfigured().length() > 0
					&& !mPreferences.getTwtConfigured().equalsIgnoreCase(mUserId)) {
				showToast("Twitter account is linked to different primary account. Please login with your registered Twitter Account!");
				CookieManager.getInstance().removeAllCookie();
				mPreferences.saveTwitterToken(false);
				mPreferences.resetAccessToken();
				setAccounts = false;
				mIsSNSLoading = false;
				isActionHapenning = false;
				removeDialog();
				showProgress(false);
			} else {
				updateUserData(getApplicationContext(), mUserId, mAccountName, "", avatar, location, 201, this);
				showProgress(true);
			}
		} else if (responseCode == 842) {
			// Reply to the user update. The network branch is chosen by previousResponseCode, the
			// step that sent this update: 819 Flickr, 825 Facebook, 861 Twitter. The new network's
			// row is found through the tags: row one if it is primary, else row two if its switch
			// has that tag, else row three, whose switch is then checked and enabled.
			showProgress(false);
			if (data != null && data != "") {
				parseSignInData(data, responseCode);
				if (previousResponseCode == 819) {
					mUserId = FlickrController.getInstance(this).getUserId();
					mAccountName = FlickrController.getInstance(this).getUserName();
					if (mPrimaryAccIdentifier == 202) {
						mFirstUserName.setText(FlickrController.getInstance(getApplicationContext()).getUserName());
					} else {
						if ((Integer) mSecondAccSwitcher.getTag() == 202) {
							mSecondAccSwitcher.setChecked(true);
							mSecondAccSwitcher.setEnabled(true);
							mSecondUserName.setText(FlickrController.getInstance(getApplicationContext()).getUserName());
						} else {
							mThirdAccSwitcher.setChecked(true);
							mThirdAccSwitcher.setEnabled(true);
							mThirdUserName.setText(FlickrController.getInstance(getApplicationContext()).getUserName());
						}
					}
					// Enabling, a timeline refresh and a redraw follow. A screen opened for Flickr
					// (mType 703) closes here whatever its ENABLE extra was, unlike the switch
					// path, which also needs fromEnabled.
					mPreferences.setFlickrPreference("ENABLE");
					mPreferences.setRefreshTimeline(true);
					setAccounts = true;
					if (fromMyProfile) {
						if (mType == 703)
							finish();
						else {
							if (toastMessage != null && toastMessage.length() > 0)
								showToast(toastMessage);
						}
					}
					mIsSNSLoading = false;
				} else if (previousResponseCode == 825) {
					mUserId = mPreferences.getFbUserId();
					mAccountName = mPreferences.getFBUserName();
					if (mPrimaryAccIdentifier == 200) {
						mFirstUserName.setText(mPreferences.getFBUserName());
					} else {
						if ((Integer) mSecondAccSwitcher.getTag() == 200) {
							mSecondAccSwitcher.setChecked(true);
							mSecondAccSwitcher.setEnabled(true);
							mSecondUserName.setText(mPreferences.getFBUserName());
						} else {
							mThirdAccSwitcher.setChecked(true);
							mThirdAccSwitcher.setEnabled(true);
							mThirdUserName.setText(mPreferences.getFBUserName());
						}
					}
					mPreferences.setFbPreference("ENABLE");
					mPreferences.setRefreshTimeline(true);
					setAccounts = true;
					if (fromMyProfile) {
						if (mType == 701)
							finish();
						else {
							if (toastMessage != null && toastMessage.length() > 0)
								showToast(toastMessage);
						}
					}
					mIsSNSLoading = false;
				} else if (previousResponseCode == 861) {
					showProgress(false);
					mUserId = TwitterWorker.getInstance(getApplicationContext()).getUserId();
					mAccountName = TwitterWorker.getInstance(getApplicationContext()).getUsername();
					mPreferences.saveTwitterUserName(mAccountName);
					mPreferences.saveTwitterId(mUserId);
					if (mPrimaryAccIdentifier == 201) {
						mFirstUserName.setText("@" + mPreferences.getTwitterUsername());
					} else {
						if ((Integer) mSecondAccSwitcher.getTag() == 201) {
							mSecondAccSwitcher.setChecked(true);
							mSecondAccSwitcher.setEnabled(true);
							mSecondUserName.setText("@" + mPreferences.getTwitterUsername());
						} else {
							mThirdAccSwitcher.setChecked(true);
							mThirdAccSwitcher.setEnabled(true);
							mThirdUserName.setText("@" + mPreferences.getTwitterUsername());
						}
					}
					mPreferences.setTwtPreference("ENABLE");
					mPreferences.setRefreshTimeline(true);
					setAccounts = true;
					if (fromMyProfile) {
						if (mType == 702)
							finish();
						else {
							if (toastMessage != null && toastMessage.length() > 0)
								showToast(toastMessage);
						}
					}
					mIsSNSLoading = false;
				}
				// Hides the login dialog opened by prepareDialog earlier in the chain.
				removeDialog();
			}
		} else if (responseCode == 858) {

			// Primary account deleted: Flickr state, the image cache, preferences, all tokens,
			// every content table and the Facebook session are cleared. logOut has already run, so
			// if every network now reports logged out it runs again and the screen closes instead
			// of redrawing.
			FlickrController.getInstance().clear();
			BitmapAjaxCallback.clearCache();
			showProgress(false);
			FlickrController.getInstance().setIsflickrLoaded(false);
			mPreferences.setCircleCount(0);
			mPreferences.logOut();
			mPreferences.clearTwitterOAuth(this);
			mPreferences.setTwitterSecret(null);
			mPreferences.setTwitterToken(null);
			mPreferences.saveTwitterToken(false);
			mPreferences.clearOAuthToken(this);
			// Clears whole tables, unlike the per-network version used for a single unlink.
			clearDBTables();
			mPreferences.saveFacebookDetails(null, null, null);
			setAccounts = true;
			clearFbName = true;
			isActionHapenning = false;
			CookieManager.getInstance().removeAllCookie();
			FacebookHelper.getInstance(getApplicationContext()).logout(getApplicationContext());
			FacebookHelper.getInstance(getApplicationContext()).clearFBDataOnLogout();
			TwitterWorker.getInstance(getApplicationContext()).restTimelinePage();
			if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged() && !mPreferences.isFlickrLogged()) {
				setAccounts = false;
				mPreferences.logOut();
				finish();
			}
		} else if (responseCode == 877) {
			// One linked account removed. The row recorded in isSecondAccount is blanked first,
			// then that network's tokens, session and data are cleared; for example, identifier
			// 201 clears Twitter OAuth, secret and token and calls clearDBTables(201). If no
			// network is left logged in, the session ends and the screen closes.
			showProgress(false);
			setAccounts = true;
			if (isSecondAccount) {
				mSecondUserName.setText("");
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
			} else {
				mThirdUserName.setText("");
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}

			if (identifier == 200) {
				clearDBTables(200);
				showProgress(false);
				mPreferences.saveFacebookDetails(null, null, null);
				mPreferences.saveFbId(null);
				setAccounts = true;
				clearFbName = true;
				isActionHapenning = false;
				CookieManager.getInstance().removeAllCookie();
				FacebookHelper.getInstance(getApplicationContext()).logout(getApplicationContext());
				FacebookHelper.getInstance(getApplicationContext()).clearFBDataOnLogout();

				if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged() && !mPreferences.isFlickrLogged()) {
					setAccounts = false;
					mPreferences.logOut();
					finish();
				}
			} else if (identifier == 201) {
				isActionHapenning = false;
				mPreferences.clearTwitterOAuth(this);
				mPreferences.saveTwitterToken(false);
				mPreferences.setTwitterSecret(null);
				mPreferences.setTwitterToken(null);
				CookieManager.getInstance().removeAllCookie();
				clearDBTables(201);
				if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged() && !mPreferences.isFlickrLogged()) {
					setAccounts = false;
					mPreferences.logOut();
					finish();
				}
			} else if (identifier == 202) {
				FlickrController.getInstance().clear();
				isActionHapenning = false;
				mPreferences.clearOAuthToken(this);
				CookieManager.getInstance().removeAllCookie();
				clearDBTables(202);
				if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged() && !mPreferences.isFlickrLogged()) {
					setAccounts = false;
					mPreferences.logOut();
					finish();
				}
			}
		}
		// The redraw runs after every preference change above, so the rows show the new state.
		if (setAccounts) {
			setAccounts();
		}

		// Recorded after handling, so the next 842 reply or error can tell which step came before
		// it.
		previousResponseCode = responseCode;
	}

	@Override
	public void removeDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void prepareDialog(String message) {
		// Shows a progress dialog with an empty title that the user cannot cancel. Each call
		// replaces the reference, so removeDialog dismisses only the latest one.
		mProgressDialog = ProgressDialog.show(this, "", message, false, false);
	}

	/**
	 * Deletes every row of each listed content table and resets the three friends flags; used when
	 * the primary account is deleted.
	 */
	private void clearDBTables() {
		getContentResolver().delete(ContentProviderUris.URI_ALBUM, null, null);
		getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS, null, null);
		getContentResolver().delete(ContentProviderUris.URI_CIRCLES, null, null);
		getContentResolver().delete(ContentProviderUris.URI_FACEBOOK, null, null);
		getContentResolver().delete(ContentProviderUris.URI_FLICKR, null, null);
		getContentResolver().delete(ContentProviderUris.URI_FRIENDS, null, null);
		getContentResolver().delete(ContentProviderUris.URI_TAGGED, null, null);
		getContentResolver().delete(ContentProviderUris.URI_TIMELINE, null, null);
		getContentResolver().delete(ContentProviderUris.URI_TWITTER, null, null);
		getContentResolver().delete(ContentProviderUris.URI_LIKES, null, null);
		mPreferences.setFbFriends(false);
		mPreferences.setTwFriends(false);
		mPreferences.setFlFriends(false);

	}

	/**
	 * Removes one network's data: its own table, plus rows tagged with its identifier in the
	 * shared timeline, friends, circle-friends and album tables. For example, ssn 202 deletes the
	 * Flickr table and the rows whose identifier column equals the text 202. Any other value skips
	 * the network table but still runs the four filtered deletes.
	 */
	private void clearDBTables(int ssn) {
		if (ssn == 200) {
			getContentResolver().delete(ContentProviderUris.URI_FACEBOOK, null, null);
			mPreferences.setFbFriends(false);
		} else if (ssn == 201) {
			getContentResolver().delete(ContentProviderUris.URI_TWITTER, null, null);
			mPreferences.setTwFriends(false);
		} else if (ssn == 202) {
			getContentResolver().delete(ContentProviderUris.URI_FLICKR, null, null);
			mPreferences.setFlFriends(false);
		}
		getContentResolver().delete(ContentProviderUris.URI_TIMELINE, "timeline_identifier = ?",
				new String[] { ssn + "" });
		getContentResolver().delete(ContentProviderUris.URI_FRIENDS, "friend_identifier = ?",
				new String[] { ssn + "" });
		getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS, "circle_friend_identifier = ?",
				new String[] { ssn + "" });
		getContentResolver().delete(ContentProviderUris.URI_ALBUM, "album_pic_identifier = ?",
				new String[] { ssn + "" });
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		isActionHapenning = false;
		if (requestCode == 819) {
			// If neither row carries the tag, the network is primary: no switch changes, but the
			// preference is still set to DISABLE.
			if ((Integer) mSecondAccSwitcher.getTag() == 202) {
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
			} else if ((Integer) mThirdAccSwitcher.getTag() == 202) {
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}
			mPreferences.setFlickrPreference("DISABLE");
		} else if (requestCode == 825 || requestCode == 824 || requestCode == 809) {
			// Requests 824, 825 and 809 all count as a Facebook failure. The failed network's
			// switch is found by tag: the second or the third row, whichever carries that tag.
			if ((Integer) mSecondAccSwitcher.getTag() == 200) {
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
			} else if ((Integer) mThirdAccSwitcher.getTag() == 200) {
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}
			mPreferences.setFbPreference("DISABLE");
		} else if (requestCode == 820) {
			if ((Integer) mSecondAccSwitcher.getTag() == 201) {
				mSecondAccSwitcher.setChecked(false);
				mSecondAccSwitcher.setEnabled(false);
			} else if ((Integer) mThirdAccSwitcher.getTag() == 201) {
				mThirdAccSwitcher.setChecked(false);
				mThirdAccSwitcher.setEnabled(false);
			}
			if (mPreferences != null) {
				mPreferences.setTwtPreference("DISABLE");
			}
		}
		mIsSNSLoading = false;
		showToast(errorMessage);

		// Cleanup depends on the previous successful step, not on requestCode. After 861 the
		// Twitter OAuth is dropped, after 819 the Flickr token, and after 825 all Facebook
		// details. The code is then set to -1 so a later error does not repeat the cleanup.
		if (previousResponseCode == 861) {
			CookieManager.getInstance().removeAllCookie();
			mPreferences.clearTwitterOAuth(this);
			mPreferences.saveTwitterToken(false);
			previousResponseCode = -1;
		} else if (previousResponseCode == 819) {
			CookieManager.getInstance().removeAllCookie();
			mPreferences.clearOAuthToken(this);
			previousResponseCode = -1;
		} else if (previousResponseCode == 825) {
			showProgress(false);
			mPreferences.saveFacebookDetails(null, null, null);
			clearFbName = true;
			isActionHapenning = false;
			CookieManager.getInstance().removeAllCookie();
			FacebookHelper.getInstance(getApplicationContext()).logout(getApplicationContext());
			FacebookHelper.getInstance(getApplicationContext()).clearFBDataOnLogout();
			if (!mPreferences.isFbLogged() && !mPreferences.isTwitterLogged() && !mPreferences.isFlickrLogged()) {
				mPreferences.logOut();
				finish();
			}
			previousResponseCode = -1;
		}
		removeDialog();
		showProgress(false);
		// The base handling runs last, after the local flags, dialog and progress have been reset.
		super.onError(requestCode, errorMessage);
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

	@Override
	public void finish() {
		super.finish();
	}
}
