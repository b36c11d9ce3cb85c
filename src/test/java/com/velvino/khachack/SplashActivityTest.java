/*
 * Starts the splash on its own against a freshly started StubServer and reports which activity it
 * launches next. Each test first logs out, so it begins with no saved user. The first test also
 * checks that the config the server serves was copied into SavedPreferences. The others save a
 * user id, alone or with a Twitter flag, and expect the posters screen instead of Home.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.velvino.khachack.helper.SavedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The start: the splash stores the stand-in's config, then opens Home or the posters. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

	private SavedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		preferences = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
		// Logging out before each test stops a user id saved by an earlier test from sending the
		// splash to the posters.
		preferences.logOut();
	}

	@Test
	public void storesTheConfigAndOpensHomeWhenLoggedOut() throws Exception {
		assertEquals(HomeActivity.class.getName(), nextScreenAfterSplash());
		assertEquals("UA-00000000-1", preferences.getAnalyticsId());
		assertEquals("100000000000001", preferences.getFacebookAppId());
		assertEquals("stub-twitter-key", preferences.getTwitterConsumerKey());
		assertEquals("http://config.example/posters/categories", preferences.getPosterCategoriesUrl());
		assertEquals("http://config.example/pages/terms.html", preferences.getTermsUrl());
	}

	@Test
	public void opensChoosePosterWhenAUserIdIsSaved() throws Exception {
		preferences.saveUserId("1000");
		assertEquals(ChoosePosterActivity.class.getName(), nextScreenAfterSplash());
	}

	@Test
	public void opensChoosePosterWhenTwitterIsLoggedButItsTokenIsGone() throws Exception {
		preferences.saveUserId("1000");
		// The flag says Twitter is logged in while no token is stored, and the splash must still
		// go on to the posters.
		preferences.saveTwitterToken(true);
		assertEquals(ChoosePosterActivity.class.getName(), nextScreenAfterSplash());
	}

	private String nextScreenAfterSplash() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The wait covers both the started activity and the analytics id. Whichever of the two
		// happens first, the config is stored before the caller reads it.
		Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null && preferences.getAnalyticsId() != null);
		// Unlike the peek in the wait, getNextStartedActivity removes the intent it returns.
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}
}
