/*
 * Checks the account-linking screen reached after a Facebook sign-in, against the stub server. One
 * test links Twitter and Flickr through App.link, then checks the ticks, the Done label, the start
 * of the poster screen and the network ids stored on the backend user. Another repeats the Twitter
 * link after removing the stub's plain-http context. The third ties the Twitter id to another
 * backend user first, so the link is refused with a toast. The local login and tick are then
 * rolled back, and skip still moves on to the posters.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.velvino.khachack.flickr.FlickrDialog;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.twitter.TwitterDialog;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** After a Facebook sign-in, link Twitter and Flickr to the new user (842 PUT). */
@RunWith(AppTestRunner.class)
public class PreferenceActivityTest {

	private StubServer server;
	private SavedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// Reads the same preferences the app writes, through the application context, to check
		// login state, keys and the user id.
		preferences = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void linksTheOtherTwoNetworksThenGoesOnToThePosters() throws Exception {
		Activity accounts = App.signIn(R.id.facebook_btn);
		App.link(accounts, R.id.button1, TwitterDialog.class);
		// the tick shows in the same answer (842) that starts the posters
		App.link(accounts, R.id.button2, FlickrDialog.class);

		assertEquals(View.VISIBLE, accounts.findViewById(R.id.tick2).getVisibility());
		assertEquals("Done", ((Button) accounts.findViewById(R.id.skip)).getText().toString());
		assertEquals(ChoosePosterActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
		JSONObject user = server.backend.user(preferences.getUserId());
		assertEquals("100001", user.getString("fb_id"));
		assertEquals("783214", user.getString("tw_id"));
		assertEquals("10001@N01", user.getString("fl_id"));
	}

	/** The config, with the app's keys, and the user's sign-in and links go over TLS: they work with plain http off. */
	@Test
	public void signsInAndLinksWithPlainHttpOff() throws Exception {
		HttpServer http = (HttpServer) System.getProperties().get("stubserver.http");
		// Removing the root context leaves the plain http server with no handler for any path, so
		// a request still sent over http would fail.
		http.removeContext("/");
		try {
			Activity accounts = App.signIn(R.id.facebook_btn);
			App.link(accounts, R.id.button1, TwitterDialog.class);
			assertEquals("783214", server.backend.user(preferences.getUserId()).getString("tw_id"));
			assertEquals("stub-twitter-key", preferences.getTwitterConsumerKey());
		} finally {
			// The finally block puts the stub back as the root handler, so plain http works again
			// even if an assertion above failed.
			http.createContext("/", server);
		}
	}

	@Test
	public void aNetworkOwnedByAnotherUserIsRefusedAndRolledBack() throws Exception {
		final Activity accounts = App.signIn(R.id.facebook_btn);
		// Ann's Twitter account was tied to Bruno's user earlier.
		server.backend.user("900").put("tw_id", "783214");
		accounts.findViewById(R.id.button1).performClick();
		Browser.signIn(TwitterDialog.class);
		Wait.until(() -> "tw_id has already been taken".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(preferences.isTwitterLogged());
		assertEquals(View.INVISIBLE, accounts.findViewById(R.id.tick1).getVisibility());
		// The refusal must leave the signed-in user without a tw_id on the backend, not only
		// locally.
		assertFalse(server.backend.user(preferences.getUserId()).has("tw_id"));
		accounts.findViewById(R.id.skip).performClick();
		assertEquals(ChoosePosterActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
	}
}
