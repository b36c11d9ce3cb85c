/*
 * Tests TwitterWorker against the stub server. Setup logs out, lets the splash activity store the
 * app configuration and then signs in through the Twitter dialog. Results come back through the
 * screen under a code for each call. The tests cover the account id and screen name, followers
 * listed as friends, photo tweets on the profile and the timeline, favourites and a direct
 * message. Paging on the worker is reset before each listing, with resetProfileTimeline or
 * restTimelinePage.
 */
package com.velvino.khachack.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.velvino.khachack.AppTestRunner;
import com.velvino.khachack.Browser;
import com.velvino.khachack.Screen;
import com.velvino.khachack.SplashActivity;
import com.velvino.khachack.Wait;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class TwitterWorkerTest {

	private StubServer server;
	private Screen screen;
	private TwitterWorker worker;

	/** Signs in as a screen does (820), playing the browser's part for the dialog's WebView. */
	@Before
	public void signIn() throws Exception {
		server = StubServer.start();
		screen = Robolectric.buildActivity(Screen.class).create().get();
		SavedPreferences prefs = SavedPreferences.getInstance(screen);
		// Logging out first drops any saved session, so the sign-in below goes through the dialog.
		prefs.logOut();
		// The splash stores the app's configuration (the Twitter keys among it) from config.xml.
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The analytics id appearing is taken as the sign that the splash has finished storing the
		// configuration.
		Wait.until(() -> prefs.getAnalyticsId() != null);
		worker = TwitterWorker.getInstance(screen);
		// The listener is set before prepareTwitter, so the sign-in result reaches the screen
		// under 820.
		worker.setListener(screen);
		worker.prepareTwitter();
		Browser.signIn(TwitterDialog.class);
		screen.await(820);
		// Once sign-in is done, the dialog must no longer be open.
		assertEquals(null, Browser.dialog(TwitterDialog.class));
	}

	@Test
	public void signInGivesTheIdAndScreenName() throws Exception {
		assertTrue(SavedPreferences.getInstance(screen).isTwitterLogged());
		worker.setData(screen);
		// setData answers with an array holding the user id, then the screen name.
		assertArrayEquals(new String[] { "783214", "annlee_pics" }, (String[]) screen.await(861));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void friendsAreTheFollowersAndOwnPhotosThePhotoTweets() throws Exception {
		worker.getMyFriends(screen, screen);
		List<String> names = new ArrayList<String>();
		for (FriendsModel friend : (List<FriendsModel>) screen.await(301))
			names.add(friend.getName() + "@" + friend.getScreenName());
		// Friends are compared as "name@screenName" in the order delivered.
		assertEquals("[Ben Ortiz@benortiz, Cara mendes@caram, Dev Patel@devshoots]", names.toString());

		worker.resetProfileTimeline();
		worker.getUserMyProfilePhotos(screen);
		List<MediaItem> photos = (List<MediaItem>) screen.await(810);
		// Only the user's one photo tweet is listed, with its media URL as the cover and its text
		// as the album name.
		assertEquals(1, photos.size());
		assertEquals("http://pbs.twimg.com/media/harbour.png", photos.get(0).getCoverPhotoUrl());
		assertEquals("Boats in the harbour this morning", photos.get(0).getAlbumName());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aPhotoTweetShowsInTheTimeline() throws Exception {
		File picture = new File(screen.getCacheDir(), "picked.png");
		Files.write(picture.toPath(), server.file("twitter/garden.png"));
		// The picture is handed over as a Uri parsed from a plain file path, under a .jpg name.
		worker.postMediaTweet(screen, screen, "Evening walk", Uri.parse(picture.getPath()), "picked.jpg", 80);
		// The task reports the text "updated" once the tweet is posted.
		assertEquals("updated", screen.await(602));

		worker.restTimelinePage();
		worker.getUserTimeline(screen);
		List<TimelinePhotoModel> photos = (List<TimelinePhotoModel>) screen.await(810);
		List<String> seen = new ArrayList<String>();
		for (TimelinePhotoModel photo : photos)
			seen.add(photo.getOwner().getName() + ": " + photo.getMessage());
		// The new tweet comes first, its text extended with the app's suffix, followed by the
		// older tweets of the user and of accounts followed.
		assertEquals("[annlee_pics: Evening walk : (Shared via Khachack App), caram: The garden finally bloomed, "
				+ "benortiz: Saturday market colours, annlee_pics: Boats in the harbour this morning]", seen.toString());
		// the uploaded photo (recompressed to JPEG by the task) is served at its media_url
		byte[] posted = new URL(photos.get(0).getUrlSmall()).openStream().readAllBytes();
		// The bytes FF D8 are the JPEG start-of-image marker, which shows the PNG was written out
		// as JPEG.
		assertEquals(0xFF, posted[0] & 0xFF);
		assertEquals(0xD8, posted[1] & 0xFF);
	}

	@Test
	public void favouriteUnfavouriteAndDirectMessage() throws Exception {
		long tweet = 240613546573758464L;
		// Favouriting and unfavouriting report true and false under separate codes, and the
		// server's copy of the tweet must follow each change.
		worker.sendFav(screen, tweet, true);
		assertEquals(true, screen.await(502));
		assertTrue(server.twitter.tweet(tweet).getBoolean("favorited"));
		worker.sendFav(screen, tweet, false);
		assertEquals(false, screen.await(503));
		assertFalse(server.twitter.tweet(tweet).getBoolean("favorited"));

		// The message goes to user id 6253282 and reaches the server addressed to benortiz. Its
		// text joins the message and link with " : " and ends with the app's suffix.
		worker.sendTweet(6253282, "Look at this", "http://drop.velvino.com/p/7", screen);
		screen.await(603);
		JSONObject message = server.twitter.messages.get(0);
		assertEquals("benortiz", message.getString("recipient_screen_name"));
		assertEquals("Look at this : http://drop.velvino.com/p/7 (Sent via Khachack App)", message.getString("text"));
	}
}
