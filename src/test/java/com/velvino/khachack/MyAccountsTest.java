/*
 * Goes through My Accounts, which open reaches from the settings screen. The stub backend's users
 * show what each action stored, and the preferences show what the app remembers. The first test
 * links Twitter to a Facebook user, turns its switch off, unlinks it and finally removes the user.
 * The others check that a long press on an unlinked row leaves its tap working, and that a
 * Facebook account tied to another user is refused without a progress dialog left showing.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velvino.khachack.facebook.FbDialog;
import com.velvino.khachack.flickr.FlickrDialog;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.twitter.TwitterDialog;
import com.velvino.khachack.utils.Switcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** My Accounts ties a network to the user (842), switches it, unlinks it (877), removes the user (858). */
@RunWith(AppTestRunner.class)
public class MyAccountsTest {

	private StubServer server;
	/**
	 * The preferences the app writes, read for the user id and the login and Twitter flags.
	 */
	private SavedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		preferences = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void linksSwitchesUnlinksAndRemovesAccounts() throws Exception {
		App.signIn(R.id.facebook_btn);
		final String userId = preferences.getUserId();
		final Activity accounts = open();
		assertEquals("Ann Lee", Views.text(accounts, R.id.first_username));
		assertEquals("Twitter", Views.text(accounts, R.id.second_social_network));

		accounts.findViewById(R.id.second_acc_layout).performClick();
		// Goes through the TwitterDialog login started by the row's tap.
		Browser.signIn(TwitterDialog.class);
		Wait.until(() -> "@annlee_pics".equals(Views.text(accounts, R.id.second_username)));
		assertEquals("783214", server.backend.user(userId).getString("tw_id"));
		Switcher twitter = (Switcher) accounts.findViewById(R.id.second_acc_switcher);
		assertTrue(twitter.getChecked());
		// The Switcher is toggled by a raw ACTION_UP touch rather than a click, which turns
		// Twitter off and stores DISABLE.
		twitter.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(twitter.getChecked());
		assertEquals("DISABLE", preferences.getTwtPreference());

		// A long press asks for confirmation first, and confirm presses its positive button.
		accounts.findViewById(R.id.second_acc_layout).performLongClick();
		confirm();
		Wait.until(() -> !server.backend.user(userId).has("tw_id"));
		// The shown username is awaited too, since the screen updates separately from the backend
		// record.
		Wait.until(() -> "".equals(Views.text(accounts, R.id.second_username)));
		assertFalse(preferences.isTwitterLogged());

		// Confirming the long press on the first row removes the user, so the screen finishes and
		// the preferences report logged out.
		accounts.findViewById(R.id.first_acc_layout).performLongClick();
		confirm();
		Wait.until(accounts::isFinishing);
		assertNull(server.backend.user(userId));
		assertTrue(preferences.isLoggedOut());
	}

	/** Twitter first: a long press on the Flickr row, not linked yet, opens nothing and leaves its tap working. */
	@Test
	public void aTapAfterALongPressOnAnUnlinkedRowLogsIn() throws Exception {
		App.signIn(R.id.twitter_btn);
		final String userId = preferences.getUserId();
		final Activity accounts = open();
		accounts.findViewById(R.id.third_acc_layout).performLongClick();
		accounts.findViewById(R.id.third_acc_layout).performClick();
		Browser.signIn(FlickrDialog.class);
		// A non-empty Flickr username marks that the server's answer arrived and the backend can
		// be checked.
		Wait.until(() -> !Views.text(accounts, R.id.third_username).isEmpty()); // the answer (842) is in
		assertTrue(server.backend.user(userId).has("fl_id"));
	}

	/** A user of Twitter whose Facebook is Bruno's: logging in to Ann's Facebook is refused and frees the screen. */
	@Test
	public void aFacebookAccountOfAnotherUserIsRefusedWithoutLeavingTheScreenBlocked() throws Exception {
		// Seeds a user whose primary account is its Twitter id and whose Facebook id is already
		// set, so the later Facebook login is refused.
		server.backend.users.put(new JSONObject().put("id", "901").put("name", "Ann Lee").put("primary_account_id", "783214")
				.put("tw_id", "783214").put("fb_id", "100002"));
		App.signIn(R.id.twitter_btn);
		final Activity accounts = open();
		accounts.findViewById(R.id.second_acc_layout).performClick();
		Browser.signIn(FbDialog.class);
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("Facebook account is linked to different primary account"));
		// Every shown dialog is checked, so that no progress dialog is left open after the
		// refusal.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
	}

	/** Settings (from My Profile's action bar), then its accounts button. */
	private static Activity open() throws Exception {
		// Built directly with no intent extras, then its accounts button opens My Accounts.
		Activity settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		settings.findViewById(R.id.accounts).performClick();
		return App.next(settings);
	}

	private static void confirm() {
		// Presses the positive button of the latest alert, used for both the unlink prompt and the
		// removal prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
