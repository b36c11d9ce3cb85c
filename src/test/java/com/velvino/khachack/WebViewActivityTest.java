/*
 * Checks that the about page still loads when its URL was never stored. After a sign-in the about
 * URL is cleared from the saved config, the about row is clicked from Settings, and the WebView
 * must end up on the URL from the StubServer's config. The test then fetches that page itself,
 * pulls its first mailto link with a regex and passes it to the WebView's client, expecting a send
 * intent addressed to that link's recipient.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.velvino.khachack.helper.SavedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A page fetches the config first when its URL is not known yet; its mailto links open mail. */
@RunWith(AppTestRunner.class)
public class WebViewActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void aboutFetchesTheConfigFirstAndItsMailtoLinkOpensMail() throws Exception {
		App.signIn(R.id.facebook_btn);
		// As before the config arrived: the about page's URL is not stored yet.
		SavedPreferences p = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
		// All saved config values are written back unchanged except the about URL, which is passed
		// as null, so only that entry is missing.
		p.saveConfigurationDetails(p.getAnalyticsId(), p.getFacebookAppId(), p.getFacebookSecret(), p.getTwitterConsumerKey(),
				p.getTwitterConsumerSecret(), null, p.getTermsUrl(), p.getHelpUrl(), p.getPosterCategoriesUrl(), p.getPosterListingUrl());
		Activity settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		settings.findViewById(R.id.about_layout).performClick();
		final Activity about = App.next(settings);
		final WebView web = (WebView) about.findViewById(R.id.layout_help_options);
		// The page loads only after the config arrives, so the URL is polled for rather than read
		// right after the screen opens.
		Wait.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://config.example/pages/about.html", url);

		// The browser's part: the page's mailto link, tapped.
		try (InputStream page = new URL(url).openStream()) {
			// The \\A delimiter makes Scanner return the whole stream as one token, and the
			// pattern captures the first href that starts with mailto:.
			Matcher link = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(new Scanner(page, "UTF-8").useDelimiter("\\A").next());
			// find must run before group(1); on a page with no such link, group would throw
			// IllegalStateException.
			link.find();
			// shouldOverrideUrlLoading is called directly, as a tap on the link would call it, and
			// it starts the mail activity read below.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		}
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "hello@config.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
