package com.velvino.khachack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

/**
 * Sign-in step: log in with Facebook, Twitter or Flickr, then register with the backend (841).
 * The logins, the 841 request and its parsing are PreferenceActivity's; here a login ends in 841
 * instead of the 842 update, and its answer opens PreferenceActivity for a new user (with the
 * network signed in with) or ChoosePosterActivity for one that exists.
 */
public class SignInActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PreferenceActivity.onCreate has built its own screen; this one takes its place.
		setContentView(R.layout.activity_sign_in);
		mActionBar.setValuesForTitleBar("Sign In", this);
		// PreferenceActivity.onClick starts the login named by the tag.
		findViewById(R.id.facebook_btn).setTag(Integer.valueOf(200));
		findViewById(R.id.twitter_btn).setTag(Integer.valueOf(201));
		findViewById(R.id.flickr_btn).setTag(Integer.valueOf(202));
		findViewById(R.id.facebook_btn).setOnClickListener(this);
		findViewById(R.id.twitter_btn).setOnClickListener(this);
		findViewById(R.id.flickr_btn).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sign_in_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int button = item.getItemId() == R.id.fb_item ? R.id.facebook_btn
				: item.getItemId() == R.id.twitter_item ? R.id.twitter_btn : R.id.flickr_btn;
		onClick(findViewById(button));
		return true;
	}

	/**
	 * A login registers the user (841 POST) rather than updating one.
	 */
	@Override
	public void updateUserData(Context context, String userId, String userName, String email, String avatarURI,
			String location, int identifier, DownloadListener listner) {
		requestUserId(context, userId, userName, email, avatarURI, location, identifier, listner);
	}

	@Override
	public void onSuccess(int requestType, Object data, DownloadListener listner) {
		if (requestType != 841) {
			super.onSuccess(requestType, data, listner);
			return;
		}
		parseSignInData(data, requestType);
		showProgress(false);
		SavedPreferences preferences = SavedPreferences.getInstance(getApplicationContext());
		if (preferences.isLoggedOut())
			return;
		if (preferences.getUserExists()) {
			startActivity(new Intent(this, ChoosePosterActivity.class));
		} else {
			startActivity(new Intent(this, PreferenceActivity.class).putExtra("identifier",
					preferences.getPrimaryIdentifier()));
		}
		finish();
	}
}
