/*
 * Builds a three-row picker on the sign-in layout, with one row per network and each button tagged
 * with its network code. setNetwork greys rows from SavedPreferences once, at creation. onClick
 * reads the same preferences again on each tap, so what a tap does follows the current state, not
 * the row's look. A tap on a network that is logged in and enabled starts SharePhotoActivity for a
 * result under SHARE_PHOTO, and onActivityResult acts only on that code.
 */
package com.velvino.khachack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvino.khachack.base.ActivityCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;

/**
 * Picks the network to share a photo to: Facebook (200), Twitter (201) or Flickr (202), shown
 * greyed while not logged in or disabled. It hands the photo's Uri and extras on to
 * SharePhotoActivity and closes once the share is done.
 */
public class SocialNetworksSelectorActivity extends ActivityCustomTitle {

	/**
	 * Request code that lets onActivityResult tell SharePhotoActivity's result from any other.
	 */
	private static final int SHARE_PHOTO = 666;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		super.setCustomTitleBar("Share Photo");
		mActionBar.setValuesForTitleBar("Share Photo", this);
		setNetwork(R.id.facebook_btn, R.id.fb, R.id.fbText, R.string.facebook, 200, R.drawable.facebook_not_signed,
				R.drawable.facebook_disabled);
		setNetwork(R.id.twitter_btn, R.id.tw, R.id.twText, R.string.twitter, 201, R.drawable.twitter_not_signed,
				R.drawable.twitter_disabled);
		setNetwork(R.id.flickr_btn, R.id.fl, R.id.flText, R.string.flickr, 202, R.drawable.flickr_not_signed,
				R.drawable.flicker_disabled);
	}

	/**
	 * When a network is both logged out and disabled, the not-signed icon wins because the login
	 * check comes first; a network that is logged in and enabled keeps the layout's own icon and
	 * colour.
	 */
	private void setNetwork(int button, int icon, int text, int name, int identifier, int notSigned, int disabled) {
		findViewById(button).setTag(Integer.valueOf(identifier));
		findViewById(button).setOnClickListener(this);
		((TextView) findViewById(text)).setText(name);
		if (!isLogged(identifier)) {
			((ImageView) findViewById(icon)).setImageResource(notSigned);
			((TextView) findViewById(text)).setTextColor(getResources().getColor(R.color.grey));
		} else if (!isEnabled(identifier)) {
			((ImageView) findViewById(icon)).setImageResource(disabled);
			((TextView) findViewById(text)).setTextColor(getResources().getColor(R.color.grey));
		}
	}

	private boolean isLogged(int identifier) {
		SavedPreferences preferences = SavedPreferences.getInstance(getApplicationContext());
		// Any code other than 200 or 201 is read as Flickr.
		return identifier == 200 ? preferences.isFbLogged()
				: identifier == 201 ? preferences.isTwitterLogged() : preferences.isFlickrLogged();
	}

	private boolean isEnabled(int identifier) {
		SavedPreferences preferences = SavedPreferences.getInstance(getApplicationContext());
		// The stored preference counts as enabled only when it equals "ENABLE" in any letter case,
		// so "enable" passes as well.
		return (identifier == 200 ? preferences.getFbPreference()
				: identifier == 201 ? preferences.getTwtPreference() : preferences.getFlickrPreference())
				.equalsIgnoreCase("ENABLE");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views without an Integer tag, such as the title bar's, get only the base class's
		// handling.
		if (!(v.getTag() instanceof Integer))
			return;
		int identifier = (Integer) v.getTag();
		if (!isLogged(identifier)) {
			showToast(getString(identifier == 200 ? R.string.not_logged_facebook
					: identifier == 201 ? R.string.not_logged_twitter : R.string.not_logged_flickr));
		} else if (!isEnabled(identifier)) {
			showToast(getString(R.string.disabled));
		} else {
			// putExtras copies the incoming extras first, so item_identifier, set afterwards,
			// replaces any extra of the same name.
			Intent intent = new Intent(this, SharePhotoActivity.class).setData(getIntent().getData())
					.putExtras(getIntent()).putExtra("item_identifier", identifier);
			startActivityForResult(intent, SHARE_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed share also closes this screen.
		if (requestCode == SHARE_PHOTO && resultCode == RESULT_OK) {
			finish();
		}
	}
}
