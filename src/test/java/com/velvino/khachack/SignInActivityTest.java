/*
 * Signs in through a network button, then reads both the saved preferences and the user record the
 * StubServer holds. A first Facebook sign-in leads to the preference screen with identifier 200
 * and a stored user whose fields came from Facebook. A second sign-in with Twitter is recognised
 * as the same user and sent on to the posters.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvino.khachack.helper.SavedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Sign in through a network, register at the backend (841), then add accounts or go on. */
@RunWith(AppTestRunner.class)
public class SignInActivityTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void aNewUserIsRegisteredAndAsksForMoreAccounts() throws Exception {
		Activity next = App.signIn(R.id.facebook_btn);
		SavedPreferences preferences = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(PreferenceActivity.class, next.getClass());
		// 0 is only the default for a missing extra, so a screen started without the network
		// identifier fails this check.
		assertEquals(200, next.getIntent().getIntExtra("identifier", 0));
		// The server record is looked up by the id the app saved, so this also checks that the
		// saved id is the registered one.
		JSONObject user = server.backend.user(preferences.getUserId());
		assertEquals("100001", user.getString("fb_id"));
		assertEquals("Ann Lee", user.getString("name"));
		assertEquals("Lisbon, Portugal", user.getString("location")); // parsed from Facebook's answer (825) before 841
		assertFalse(preferences.getUserExists());
	}

	@Test
	public void aReturningUserGoesOnToThePosters() throws Exception {
		App.signIn(R.id.twitter_btn);
		String userId = SavedPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId();
		// Signing in again with the same network is what makes the user a returning one. The id
		// saved the first time must survive it unchanged.
		Activity next = App.signIn(R.id.twitter_btn);
		assertEquals(ChoosePosterActivity.class, next.getClass());
		SavedPreferences preferences = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(userId, preferences.getUserId());
		assertTrue(preferences.getUserExists());
		assertEquals(201, preferences.getPrimaryIdentifier());
	}
}
