/*
 * Shows two buttons for the social networks not yet linked, runs the chosen network's login, then
 * sends that account's id to the users API so it is attached to the saved primary account. A click
 * stores the network code in tag, sets mIsSNSLoading and goes through onFaceBook, onTwitter or
 * onFlickr into placeRequest. Replies come back through onSuccess, which starts the next step: 824
 * then 825 then 842 for Facebook, 820 and 861 then 842 for Twitter, 819 then 842 for Flickr. A 842
 * reply saves the user and shows a tick; a 842 error wipes the credentials saved for the network
 * in tag.
 */
package com.velvino.khachack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lets the user link the remaining social accounts (Facebook,
 * Twitter, Flickr) to the signed-in user.
 */
public class PreferenceActivity extends ActivityRequestCustomTitle {

	private Button mFirstAccount;
	private Button mSecondAccount;
	private Button mSkipButton;
	/**
	 * Read from the "identifier" extra and 0 when it is absent; updateUI uses it to pick the tick
	 * row for Twitter (200 means the first row, 202 the second).
	 */
	private int mIdentifier;
	private TextView mFirstText;
	private TextView mSecondText;
	private ImageView mFirstTick;
	private ImageView mSecondTick;
	/**
	 * Set in initData from the saved login flags and in updateUI after each confirmed link; when
	 * all three are true, Skip reads Done.
	 */
	private boolean isFacebookSet = false;
	private boolean isTwitterSet = false;
	private boolean isFlickrSet = false;
	/**
	 * Network code of the last accepted click (200 Facebook, 201 Twitter, 202 Flickr); updateUI
	 * and updatePreferences read it when the reply arrives, and clicks are refused while
	 * mIsSNSLoading holds, so it keeps that value.
	 */
	private Integer tag;
	private String mUserId;
	private String mAccountName;

	private SavedPreferences mPreferences;
	/**
	 * Request body for 841 and 842, rebuilt on each call with one "user" entry holding a JSON
	 * string.
	 */
	private Map<String, Object> signIn;
	private JsonParser parser;
	private Utils mUtils;

	public TwitterWorker mTwitter;

	/**
	 * True from a network click until a 842 reply, an empty 842 reply or any error; while it is
	 * set, account clicks only show a wait toast.
	 */
	private boolean mIsSNSLoading = false;

	@Override
	public void intruptOnDestroy() {
		// Runs from onDestroy before the base teardown; clear() is inherited.
		clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		super.setCustomTitleBar("Add Accounts");
		mActionBar.setValuesForTitleBar("Add Accounts", this);
		mSkipButton = (Button) findViewById(R.id.skip);
		mUtils = Utils.getUtils(getApplicationContext());
		mFirstAccount = (Button) findViewById(R.id.button1);
		mSecondAccount = (Button) findViewById(R.id.button2);
		mFirstAccount.setOnClickListener(this);
		mSecondAccount.setOnClickListener(this);
		mFirstText = (TextView) findViewById(R.id.text1);
		mSecondText = (TextView) findViewById(R.id.text2);
		mFirstTick = (ImageView) findViewById(R.id.tick1);
		mSecondTick = (ImageView) findViewById(R.id.tick2);
		mSkipButton.setOnClickListener(this);
		if (getIntent() != null) {
			mIdentifier = getIntent().getIntExtra("identifier", 0);
		}
		mIsSNSLoading = false;
		showProgress(false);
		initData();
	}

	private void initData() {

		// Each logged network assigns the other two networks to the buttons. The checks run in
		// sequence, so the last true one wins: with Facebook and Flickr both logged, Facebook ends
		// up in row one and Twitter in row two.
		if (SavedPreferences.getInstance(getApplicationContext()).isFbLogged()) {
			isFacebookSet = true;
			mFirstAccount.setBackgroundResource(R.drawable.tw_selector);
			mFirstAccount.setTag(Integer.valueOf(201));
			mFirstText.setText("Twitter");
			mSecondAccount.setBackgroundResource(R.drawable.fl_selector);
			mSecondAccount.setTag(Integer.valueOf(202));
			mSecondText.setText("Flickr");
		}
		if (SavedPreferences.getInstance(getApplicationContext()).isTwitterLogged()) {
			isTwitterSet = true;
			mFirstAccount.setBackgroundResource(R.drawable.fb_selector);
			mFirstAccount.setTag(Integer.valueOf(200));
			mFirstText.setText("Facebook");
			mSecondAccount.setBackgroundResource(R.drawable.fl_selector);
			mSecondAccount.setTag(Integer.valueOf(202));
			mSecondText.setText("Flickr");
		}
		if (SavedPreferences.getInstance(getApplicationContext()).isFlickrLogged()) {
			isFlickrSet = true;
			mFirstAccount.setBackgroundResource(R.drawable.fb_selector);
			mFirstAccount.setTag(Integer.valueOf(200));
			mFirstText.setText("Facebook");
			mSecondAccount.setBackgroundResource(R.drawable.tw_selector);
			mSecondAccount.setTag(Integer.valueOf(201));
			mSecondText.setText("Twitter");
		}
	}

	@Override
	public void onClick(View v) {

		// Buttons with a tag dispatch by network code; Skip is matched by id outside the loading
		// check, so it still works during a login.
		if (v.getTag() != null) {
			if (!mIsSNSLoading) {
				// Stored before the login starts because the reply handlers read it later.
				tag = ((Integer) v.getTag());

				if (tag == 200) {
					onFaceBook(v);
				} else if (tag == 201) {
					onTwitter(v);
				} else if (tag == 202) {
					onFlickr(v);
				}
			} else {
				showToast(getString(R.string.please_wait));
			}
		}
		if (v.getId() == R.id.skip) {
			onSkip(v);
		}
	}

	/**
	 * This method will perform the operation to be performed when the
	 * Facebook-Sign In button is clicked.
	 * 
	 * @param v
	 */
	public void onFaceBook(View v) {
		// Without a network connection only a toast is shown and mIsSNSLoading stays false;
		// otherwise the flag and spinner are set before the overload taking a DownloadListener
		// places request 824.
		if (!mUtils.isNetworkAvailable(this)) {
			mUtils.showToast(getString(R.string.no_network));
		} else {
			mIsSNSLoading = true;
			showProgress(true);
			onFaceBook(this);
		}
	}

	private void onTwitter(View v) {
		// Same gate as Facebook, then the listener overload places request 820.
		if (!mUtils.isNetworkAvailable(this)) {
			mUtils.showToast(getString(R.string.no_network));
		} else {
			mIsSNSLoading = true;
			showProgress(true);
			onTwitter(this);
		}
	}

	private void onFlickr(View v) {
		// Same gate, then the listener overload uses the saved Flickr token or starts request 819.
		if (!mUtils.isNetworkAvailable(this)) {
			mUtils.showToast(getString(R.string.no_network));
		} else {
			mIsSNSLoading = true;
			showProgress(true);
			onFlickr(this);
		}
	}

	/**
	 * This method will perform the operation to be performed when the Skip
	 * button is clicked.
	 * 
	 * @param v
	 */
	public void onSkip(View v) {
		// FROMPREF true is passed along, and finish keeps this screen off the back stack.
		startActivity(new Intent(this, ChoosePosterActivity.class).putExtra("FROMPREF", true));
		finish();
	}

	@Override
	public void onResume() {
		// Runs on every resume so the buttons follow any login saved while the activity was away.
		initData();
		super.onResume();
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		OAuth savedToken = FlickrController.getInstance(this).getOAuth(this);
		// Returning from the Flickr OAuth callback without a stored token yet
		if ("flickrj-android-sample-oauth".equals(scheme) && (savedToken == null || savedToken.getUser() == null)) {
			Uri uri = intent.getData();
			// The callback's query string is passed unparsed to fetchToken, with this activity as
			// listener.
			String query = uri.getQuery();
			FlickrController.getInstance(this).fetchToken(this, query, this);
		}
	}

	@Override
	public void onSuccess(int requestType, Object data, DownloadListener listner) {

		// Code 822 only hides the spinner. location is read once here for the Twitter and Flickr
		// update bodies.
		if (requestType != 822) {
			String location=SavedPreferences.getInstance(getApplicationContext()).getFbLocation();
			if (requestType == 842) {
				// A null or empty reply clears loading without saving anything; a parse failure
				// returns after onError has already reset the state.
				if (data != null && !"".equals(data)) {
					if (!parseSignInData(data, requestType)) {
						return;
					}
					updateUI();
					showProgress(false);
					// Once all three networks are saved as logged in, nothing is left to add, so
					// it moves on as Skip does.
					if (SavedPreferences.getInstance(getApplicationContext()).isFbLogged()
							&& SavedPreferences.getInstance(getApplicationContext()).isTwitterLogged()
							&& SavedPreferences.getInstance(getApplicationContext()).isFlickrLogged()) {
						startActivity(new Intent(this, ChoosePosterActivity.class).putExtra("FROMPREF", true));
						finish();
					}
				} else {
					mIsSNSLoading = false;
					showProgress(false);
				}
			} else if (requestType == 819) { 
				mUserId = FlickrController.getInstance(this).getUserId();
				mAccountName = FlickrController.getInstance(this).getUserName();
				// Icon address built from the saved icon farm and server plus the user id; for
				// example, farm 3, server 12 and id u1 give host farm3 and a path ending
				// "/12/buddyicons/u1.jpg".
				String avatar = "http://farm"
						+ SavedPreferences.getInstance(getApplicationContext()).getFlickrIconFarm()
						+ ".staticflickr.com/"
						+ SavedPreferences.getInstance(getApplicationContext()).getFlickrIconServer()
						+ "/buddyicons/" + mUserId + ".jpg";
				SavedPreferences.getInstance(getApplicationContext()).saveFlickrAccountName(mAccountName);
				SavedPreferences.getInstance(getApplicationContext()).saveFlickrUserID(mUserId);
				SavedPreferences.getInstance(getApplicationContext()).saveFlickrAvatar(avatar);
				showProgress(true);
				// Flickr passes an empty email, so signInJson leaves the email key out.
				updateUserData(getApplicationContext(), mUserId, mAccountName , "", avatar,location,202, this);
			} else if (requestType == 824) { 
				// Facebook login succeeded; the profile is requested next as 825 without the share
				// flag.
				requestUserInfo(false, this);
				showProgress(true);

			} else if (requestType == 825) { 
				if (parser == null) {
					parser = new JsonParser();
				}
				if (data != null) {
					parser.parseCurrentUserInfo((data.toString()));
				}
				// Id, name, email and location are read back from SavedPreferences after the reply
				// is parsed.
				mUserId = SavedPreferences.getInstance(getApplicationContext()).getFbUserId();
				mAccountName = SavedPreferences.getInstance(getApplicationContext()).getFBUserName();
				// Graph picture address built from the Facebook id.
				String avatar = "https://graph.facebook.com/" + mUserId + "/picture?type=large";
				SavedPreferences.getInstance(getApplicationContext()).saveFBavatar(avatar);
				updateUserData(getApplicationContext(), mUserId, mAccountName, SavedPreferences.getInstance(getApplicationContext()).getFbEmailId(), avatar,
						SavedPreferences.getInstance(getApplicationContext()).getFbLocation(), 200, this);
			} else if (requestType == 820) { 
				// Twitter connect finished; setData gets this activity as listener, and the 861
				// reply carries the account on.
				TwitterWorker.getInstance(this).setData(this);
				showProgress(true);
			} else if (requestType == 861) { 
				// Id and screen name come from the TwitterWorker singleton; the avatar address is
				// built from the screen name.
				mUserId = TwitterWorker.getInstance(getApplicationContext()).getUserId();
				mAccountName = TwitterWorker.getInstance(getApplicationContext()).getUsername();
				String avatar = "https://api.twitter.com/1/users/profile_image?screen_name=" + mAccountName+ "&size=normal";
				SavedPreferences.getInstance(getApplicationContext()).saveTwitterAvatar(avatar);
				SavedPreferences.getInstance(getApplicationContext()).saveTwitterUserName(mAccountName);
				SavedPreferences.getInstance(getApplicationContext()).saveTwitterId(mUserId);
				showProgress(true);
				updateUserData(getApplicationContext(), mUserId, mAccountName , "", avatar,location,201, this);
			}
		} else {
			showProgress(false);
		}
	}

	public void requestUserInfo(boolean shareProfile, DownloadListener listner) {
		// shareProfile travels as the param of placeRequest and is unboxed there for
		// FacebookHelper.getInstance.
		placeRequest(825, this, listner, shareProfile);
	}

	/**
	 * Sign-in body: the network id is also sent as primary_account_id, and name and avatar are
	 * included; it is posted as 841.
	 */
	public void requestUserId(Context context, String userId, String userName, String email, String avatarURI , String locaton, int identifier,
			DownloadListener listner) {
		signIn = new WeakHashMap<String, Object>();
		signIn.put("user", signInJson(userId, userName,userId, identifier, email, avatarURI,locaton, true));
		placeRequest(841 , this, listner, signIn);
	}

	public void updateUserData(Context context, String userId,String userName,  String email, String avatarURI, String location,int identifier,
			DownloadListener listner) {
		// Unlike requestUserId, the body names the saved primary account and leaves out name and
		// avatar; it is sent as 842.
		signIn = new WeakHashMap<String, Object>();
		String primaryId = SavedPreferences.getInstance(context).getPrimaryAccountId();
		signIn.put("user", signInJson(userId, userName,primaryId, identifier, email, avatarURI,location, false));
		placeRequest(842, this, listner, signIn);
	}

	private String signInJson(String id, String userName, String primaryId, int identifier, String email, String avatarURI ,String location,
			boolean signInData) {

		// Builds the string stored under "user". It holds one of fb_id, tw_id or fl_id chosen by
		// identifier (none for other codes), email only when it is non-empty, and location always.
		// Name and avatar go in only for sign-in. email must be non-null because length() is
		// called on it. A JSONException leaves only the keys added before it.
		JSONObject groupObject = new JSONObject();
		try {
			if (identifier == 200) {
				groupObject.put("fb_id", id);
			} else if (identifier == 201) {
				groupObject.put("tw_id", id);
			} else if (identifier == 202) {
				groupObject.put("fl_id", id);
			}
			if (email.length() > 0) {
				groupObject.put("email", email);
			}
			
			groupObject.put("location", location);
			
			if (signInData) {
				groupObject.put("avatar_uri", avatarURI);
				groupObject.put("name", userName);
			}
			groupObject.put("primary_account_id", primaryId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return groupObject.toString();
	}

	private void updateUI() {
		// Runs after a parsed 842 reply. Facebook always ticks row one and Flickr row two,
		// matching initData. Twitter's row follows mIdentifier, so with 0 no tick shows.
		if (tag == 200) {
			isFacebookSet = true;
			mFirstTick.setVisibility(View.VISIBLE);
		} else if (tag == 201) {
			isTwitterSet = true;

			if (mIdentifier == 200) {
				mFirstTick.setVisibility(View.VISIBLE);
			} else if (mIdentifier == 202) {
				mSecondTick.setVisibility(View.VISIBLE);
			}
		} else if (tag == 202) {
			isFlickrSet = true;
			mSecondTick.setVisibility(View.VISIBLE);
		}
		if (isFacebookSet && isTwitterSet && isFlickrSet) {
			mSkipButton.setText("Done");
		}

		// Cleared last, so new clicks are accepted again.
		mIsSNSLoading = false;
	}

	@Override
	public void onError(int requestType, String errorString) {

		// Every error resets loading and removes all WebView cookies; a failed 842 also drops the
		// credentials saved for the network in tag.
		mIsSNSLoading = false;
		showProgress(false);
		showToast(errorString);
		CookieManager.getInstance().removeAllCookie();
		if (requestType == 842) {
			updatePreferences();
		}
	}

	private void updatePreferences() {

		// Undoes the login of the network in tag. Facebook details, name and location are nulled
		// and the helper logs out. Flickr's token and account fields are nulled. Twitter's token,
		// secret, flag, OAuth data and profile fields are cleared.
		if (tag == 200) {
			SavedPreferences.getInstance(getApplicationContext()).saveFacebookDetails(null, null, null);
			SavedPreferences.getInstance(this).saveUserName(null, null);
			SavedPreferences.getInstance(this).setFbLocation(null);
			FacebookHelper.getInstance(getApplicationContext())
					.logout(getApplicationContext());
		} else if (tag == 202) {
			SavedPreferences.getInstance(getApplicationContext()).saveOAuthToken(getApplicationContext(),
					null, null, 0, 0, null, null, null);
			SavedPreferences.getInstance(getApplicationContext()).saveFlickrAccountName(null);
			SavedPreferences.getInstance(getApplicationContext()).saveFlickrUserID(null);
			SavedPreferences.getInstance(getApplicationContext()).saveFlickrAvatar(null);
		} else if (tag == 201) {
			SavedPreferences.getInstance(getApplicationContext()).setTwitterToken(null);
			SavedPreferences.getInstance(getApplicationContext()).setTwitterSecret(null);
			SavedPreferences.getInstance(getApplicationContext()).saveTwitterToken(false);
			SavedPreferences.getInstance(getApplicationContext()).clearOAuthToken(getApplicationContext());
			SavedPreferences.getInstance(getApplicationContext()).clearTwitterOAuth(this);
			SavedPreferences.getInstance(getApplicationContext()).saveTwitterAvatar(null);
			SavedPreferences.getInstance(getApplicationContext()).saveTwitterUserName(null);
			SavedPreferences.getInstance(getApplicationContext()).saveTwitterId(null);
		}
	}

	@Override
	public void showProgress(boolean show) {

		super.showProgress(show);
	}

	@Override
	protected void onDestroy() {

		// Local cleanup runs before the base onDestroy.
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void onFaceBook(DownloadListener listner) {

		// FacebookHelper.login is started from placeRequest with this activity as listener;
		// success comes back as 824.
		placeRequest(824 , this, listner, null);
	}

	public void onTwitter(DownloadListener listner) {
		placeRequest(820 , this, listner, null);
	}

	@Override
	public void placeRequest(int requestType, Context context, DownloadListener listner, Object param) {
		// The base placeRequest always runs first. Then each code starts its own work: 819 Flickr
		// login, 824 Facebook login, 825 Facebook profile (param must be a Boolean), 820 Twitter
		// connect, 841 and 842 user API calls (param must be the body map), 881 config fetch.
		// Other codes do nothing more here.
		super.placeRequest(requestType, context, listner, param);
		if (requestType == 819) {
			FlickrController.getInstance(this).loginToFlickr(this, listner);
		} else if (requestType == 824) {
			FacebookHelper.getInstance(this, false).login(this, this, requestType);
		} else if (requestType == 825) {
			FacebookHelper.getInstance(this, (Boolean) param).getCurrentUserInfo(this, requestType);
		} else if (requestType == 820) {
			startTwitterConnect();
		} else if (requestType == 841) {
			// Set here because parseSignInData writes through mPreferences when the reply arrives.
			mPreferences = SavedPreferences.getInstance(this);
			requestSignIn(context, param);
		} else if (requestType == 842) {
			mPreferences = SavedPreferences.getInstance(this);
			updateUser(context, param);
		} else if (requestType == 881) {
			requestPreferences(context);
		}
	}

	private void requestPreferences(Context context) {

		String url = "https://config.example/apps/config/photos-android.xml";
		// Fetched as XML with method code 1 and reply code 881.
		placeServerRequest(url, null, 1, "XML", context, false,881);
	}

	private void requestSignIn(Context context, Object params) {

		Map<String, Object> reqParams = new HashMap<String, Object>();
		// params is cast to the body map and posted to the users endpoint with method code 0 and
		// reply code 841.
		reqParams = (Map<String, Object>) params;
		placeServerRequest("https://api.example/api/users", reqParams, 0,"JSON", context, false, 841);
	}

	private void updateUser(Context context, Object params) {

		Map<String, Object> reqParams = new HashMap<String, Object>();
		reqParams = (Map<String, Object>) params;
		// Puts the saved user id in the path and sends method code 3 with reply code 842.
		placeServerRequest("https://api.example/api/users/" + SavedPreferences.getInstance(this).getUserId(),
				reqParams, 3, "JSON", context, false, 842);
	}

	private void startTwitterConnect() {

		// Keeps the worker singleton in mTwitter and registers this activity so its results come
		// back here.
		mTwitter = TwitterWorker.getInstance(this);
		mTwitter.setListener(this);
		mTwitter.prepareTwitter();
	}

	/**
	 * Saves the user the reply describes; false when the reply could not be read, after onError.
	 */
	protected boolean parseSignInData(Object data, int requestType) {

		// Each field is read with getString, so a missing key throws, which ends in onError and
		// false.
		String userName, userEmail, userAvatarURI, userId, fbId, twId, flId, primaryId;
		int count, identifier=0;
		boolean exists;
		try {
			if (null != data) {
				JSONObject jObject = new JSONObject(data.toString());
				if (jObject.has("user")) {
					JSONObject userObj = jObject.getJSONObject("user");
					userId = userObj.getString("id");
					primaryId = userObj.getString("primary_account_id");
					userEmail = userObj.getString("email");
					userAvatarURI = userObj.getString("avatar_uri");
					// circles_count arrives as a string; non-numeric text throws here.
					count = Integer.valueOf(userObj.getString("circles_count"));
					if (requestType == 841) {
						userName = userObj.getString("name");
						fbId = userObj.getString("fb_id");
						twId = userObj.getString("tw_id");
						flId = userObj.getString("fl_id");
						// The primary network is the one whose id equals primary_account_id,
						// ignoring case and skipping the text "null". For example, fb_id "null",
						// tw_id "42" and primary "42" give 201; no match leaves 0.
						if (!fbId.equals("null")&& fbId.equalsIgnoreCase(primaryId)) {
							identifier = 200;
						} else if (!twId.equals("null")
								&& twId.equalsIgnoreCase(primaryId)) {
							identifier = 201;
						} else if (!flId.equals("null")
								&& flId.equalsIgnoreCase(primaryId)) {
							identifier = 202;
						}
						mPreferences.saveUserId(userId);
						mPreferences.saveUserDetails(primaryId, userName, identifier,
								userEmail, userAvatarURI, count);
						mPreferences.saveAccountDetails(fbId, twId, flId);
						if (userObj.has("exist")) {
							exists = userObj.getBoolean("exist");
							mPreferences.saveUserExists(exists);
						}
					} else if (requestType == 842) {
						// For 842 only the user id and primary id are refreshed; name, identifier,
						// email, avatar and count keep their saved values.
						mPreferences.saveUserId(userId);
						mPreferences.saveUserDetails(primaryId, SavedPreferences.getInstance(this).getUserName(),SavedPreferences.getInstance(this).getPrimaryIdentifier(), 
													SavedPreferences.getInstance(this).getUserEmail(),SavedPreferences.getInstance(this).getUserAvatar(),SavedPreferences.getInstance(this).getCircleCount());
					}
				} else if (jObject.has("errors")) {
					// The error is passed to updateControllerOnError, and the method still returns
					// true.
					updateControllerOnError(requestType, "Id already taken");
				}
			}
		} catch (Exception e) {
			onError(requestType, "Unable to read server response");
			return false;
		}
		return true;
	}

	/**
	 * Handles the Flickr login: if the user is already logged in the saved
	 * oauth token is used, otherwise a Flickr login is started.
	 * 
	 * @param listenr
	 */
	public void onFlickr(DownloadListener listenr) {
		loginFlickr(listenr);
	}

	/**
	 * This method will perform the Flickr-Sign In if user is not
	 * already logged in to Flickr, else it will use the oauth
	 * token of the logged in user.
	 * 
	 * @param listenr
	 */
	private void loginFlickr(DownloadListener listenr) {

		OAuth oauth = FlickrController.getInstance(this).getOAuth(this);
		// A stored token with a user skips the web login: onSuccess(819) is called directly with a
		// null listener, which goes straight to saving the account and the 842 update.
		if (oauth == null || oauth.getUser() == null) {
			placeRequest(819 , this, listenr, null);
		} else {
			onSuccess(819 , oauth, null);
		}
	}
}
