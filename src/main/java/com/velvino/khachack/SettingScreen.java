/*
 * Settings screen that shows the location switch and circle count and opens the circles, accounts,
 * about, help and terms screens. It also runs a confirmed logout that wipes the stored session and
 * cached data. Taps arrive in onClick, the switch change in onSwitchChanged, and both read or
 * write the shared SavedPreferences singleton. Each onResume refreshes the circle count and closes
 * the screen once preferences report a logged-out state. On destroy, view and helper references
 * are released before the base class tears down.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.utils.Switcher;
import com.velvino.khachack.utils.Utils;

public class SettingScreen extends
		ActivityRequestCustomTitle implements
		Switcher.OnSwitchListener {

	/**
	 * Request code for the circles screen; the displayed count is not read from a result but
	 * reloaded from preferences in onResume when this screen comes back.
	 */
	private static final int CIRCLES_COUNT = 666;

	private Intent intent;
	private Switcher locationSwitcher;
	/**
	 * Set only after a confirmed logout with network; from then on onClick ignores every tap, so
	 * no other screen can be opened while the session is being cleared.
	 */
	private boolean isLOggOutClicked = false;

	private TextView mNoOfCircles;

	private SavedPreferences mPreferences;

	private RelativeLayout mCircleRow;
	private Utils mUtils;
	private RelativeLayout mMyAccountsRow;

	@Override
	public void intruptOnDestroy() {
		mPreferences = null;
		mCircleRow = null;
		mUtils = null;
		mMyAccountsRow = null;
		clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		super.setCustomTitleBar("Settings");

		mActionBar.setValuesForTitleBar("Settings", this);

		mUtils = Utils.getUtils(getApplicationContext());
		mNoOfCircles = (TextView) findViewById(R.id.circle_count);

		setLocationSwitcher();

		mCircleRow = (RelativeLayout) findViewById(R.id.circles);
		mCircleRow.setOnClickListener(this);

		mMyAccountsRow = (RelativeLayout) findViewById(R.id.accounts);
		mMyAccountsRow.setOnClickListener(this);

		mPreferences = SavedPreferences.getInstance(getApplicationContext());

		((RelativeLayout) findViewById(R.id.about_layout))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.help_layout))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.terms_layout))
				.setOnClickListener(this);

	}

	private void setLocationSwitcher() {
		locationSwitcher = (Switcher) findViewById(R.id.location_switcher);
		locationSwitcher.setOnSwitchListener(this);
		// The switch starts at the stored location setting, so it matches what onSwitchChanged
		// last saved.
		locationSwitcher.setChecked(SavedPreferences
				.getInstance(getApplicationContext()).isLocationEnabled());
	}

	private void setCircleCount() {
		mNoOfCircles.setVisibility(View.VISIBLE);

		// Prefixing an empty string turns the int count into text; passing the bare int to setText
		// would make Android treat it as a string resource id.
		mNoOfCircles.setText(""
				+ SavedPreferences.getInstance(getApplicationContext())
						.getCircleCount());
	}

	@Override
	public void onClick(View v) {
		if (!isLOggOutClicked) {
			switch (v.getId()) {
			case R.id.circles:
				intent = new Intent(this, MyCircles.class);
				intent.putExtra("from_screen", "SETTINGS");
				startActivityForResult(intent, CIRCLES_COUNT);
				break;
			case R.id.accounts:
				startActivity(new Intent(this, MyAccounts.class));
				break;

			case R.id.about_layout:

				// About always launches the web view, even when no URL is stored yet; in that case
				// the boolean extra is true and a waiting toast is shown first.
				intent = new Intent(this, WebViewActivity.class).putExtra(
						"STRING_URL", mPreferences.getAboutUsUrl()).putExtra(
						"WEBURL_TYPE", "About");

				// Extra tells the web view whether the config still has to be fetched
				if (mPreferences.getAboutUsUrl() != null)
					intent.putExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", false);
				else {
					intent.putExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", true);
					showToast("Fetching info...Please wait!");
				}
				startActivity(intent);

				break;
			case R.id.help_layout:

				intent = new Intent(this, WebViewActivity.class).putExtra(
						"STRING_URL", mPreferences.getHelpUrl()).putExtra(
						"WEBURL_TYPE", "Help");
				// Help and Terms launch the web view only when their URL is already stored;
				// otherwise the intent is built with the extra set to true and only the toast
				// appears.
				if (mPreferences.getHelpUrl() != null) {
					intent.putExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", false);
					startActivity(intent);
				} else {
					intent.putExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", true);
					showToast("Fetching info...Please wait!");
				}
				break;
			case R.id.terms_layout:

				intent = new Intent(this, WebViewActivity.class).putExtra(
						"STRING_URL", mPreferences.getTermsUrl()).putExtra(
						"WEBURL_TYPE", "Terms and Conditions");
				if (mPreferences.getTermsUrl() != null) {
					intent.putExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", false);
					startActivity(intent);
				} else {
					intent.putExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", true);
					showToast("Fetching info...Please wait!");
				}
				break;

			case R.id.logout_button:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder
						.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialogBuilder.setTitle("Logout");
				alertDialogBuilder.setMessage(getString(R.string.log_out_sure));
				alertDialogBuilder.setPositiveButton(
						getString(R.string.log_out),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Logout is refused without network, leaving all state untouched
								// and the flag unset, so the user can try again.
								if (!mUtils.isNetworkAvailable(SettingScreen.this)) {
									mUtils.showToast(getString(R.string.no_network));
								} else {
									BitmapAjaxCallback.clearCache();
									// The flag is raised before any clearing so that taps arriving
									// while the progress indicator is up are ignored.
									isLOggOutClicked = true;
									showProgress(true);
									FlickrController.getInstance().clear();
									FlickrController.getInstance()
											.setIsflickrLoaded(false);
									mPreferences.setCircleCount(0);
									mPreferences
											.clearTwitterOAuth(SettingScreen.this);
									mPreferences.setTwitterSecret(null);
									mPreferences.setTwitterToken(null);
									mPreferences.saveTwitterToken(false);
									CookieManager
											.getInstance().removeAllCookie();
									mPreferences
											.clearOAuthToken(SettingScreen.this);
									mPreferences.logOut();
									// Local tables are emptied after the preferences logout and
									// before the Facebook session is dropped; finish then closes
									// this screen.
									clearDBTables();
									FacebookHelper
											.getInstance(
													getApplicationContext())
											.logout(getApplicationContext());
									FacebookHelper
											.getInstance(
													getApplicationContext())
											.clearFBDataOnLogout();
									finish();
								}

							}
						});
				alertDialogBuilder.setNegativeButton(
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				break;
			}
		}
	}

	private void clearDBTables() {
		// A null selection and null arguments delete every row behind each of the ten URIs.
		getContentResolver().delete(ContentProviderUris.URI_ALBUM, null, null);
		getContentResolver().delete(ContentProviderUris.URI_CIRCLE_FRIENDS,
				null, null);
		getContentResolver().delete(ContentProviderUris.URI_CIRCLES, null, null);
		getContentResolver().delete(ContentProviderUris.URI_FACEBOOK, null,
				null);
		getContentResolver().delete(ContentProviderUris.URI_FLICKR, null, null);
		getContentResolver().delete(ContentProviderUris.URI_FRIENDS, null, null);
		getContentResolver().delete(ContentProviderUris.URI_TAGGED, null, null);
		getContentResolver().delete(ContentProviderUris.URI_TIMELINE, null,
				null);
		getContentResolver().delete(ContentProviderUris.URI_TWITTER, null, null);
		getContentResolver().delete(ContentProviderUris.URI_LIKES, null, null);
		// The three friends flags are reset together with the deleted rows, so preferences no
		// longer report friends for Facebook, Twitter or Flickr.
		mPreferences.setFbFriends(false);
		mPreferences.setTwFriends(false);
		mPreferences.setFlFriends(false);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// The count is shown again on every resume, for example after returning from the circles
		// screen. If preferences report a logged-out state, the screen finishes before
		// super.onResume runs.
		setCircleCount();
		if (SavedPreferences.getInstance(getApplicationContext())
				.isLoggedOut())
			finish();
		super.onResume();
	}

	@Override
	public void showProgress(boolean showHide) {
		super.showProgress(showHide);
	}

	@Override
	protected void onDestroy() {
		// References are dropped first and the base class destroy runs last.
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onSwitchChanged(Switcher source, boolean onOff) {
		// Any toggle, on or off, sets the location-dialog flag to true and then stores the new
		// state; the method always returns true.
		SavedPreferences.getInstance(getApplicationContext())
				.setEnableLocationDialog(true);
		SavedPreferences.getInstance(getApplicationContext()).setLocationEnabled(onOff);
	return true;
	}
	
}
