/*
 * Shares a picked photo from the photo options screen to each social network and checks what the
 * StubServer recorded: a Facebook post with its friend tag, a tweet with its media, and a Flickr
 * upload with its description. The shareTo helper walks the screens in order (options, network
 * selector, share screen), waits on the upload progress dialog, then hands the share's result back
 * to the selector by hand. It pauses and resumes the options screen at the end, so one test can
 * call it twice on the same screen. PhotoHub.leave runs after each test.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.velvino.khachack.flickr.FlickrDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Share to a social network: the network selector opens the share screen, which posts the
 * photo to Facebook and tags the friends on it (600, 860), tweets it (602) or uploads it to Flickr (601).
 */
@RunWith(AppTestRunner.class)
public class SharePhotoActivityTest {

	/**
	 * Kept so the tests can read what the server recorded for each network.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		PhotoHub.leave();
	}

	/** Share, Social Networks, the network's button: the share screen for that network. */
	private static Activity shareTo(ActivityController<PhotoOptionsActivity> screen, int network, String caption) throws Exception {
		// The same option is clicked twice: the first click opens Share and the second chooses
		// Social Networks on the menu that replaces it.
		screen.get().findViewById(R.id.first_option).performClick();
		screen.get().findViewById(R.id.first_option).performClick();
		Activity selector = App.next(screen.get());
		selector.findViewById(network).performClick();
		Activity share = App.next(selector);
		((EditText) share.findViewById(R.id.edit_comments)).setText(caption);
		share.findViewById(R.id.btn_send).performClick();
		PhotoHub.choose(2); // actual size
		// the answer leaves the main thread free while the upload bar runs on past 95 to its end
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The wait ends when the bar passes 95 or when it closes, and the next assertion tells the
		// two apart. A bar that closed before passing 95 therefore fails the test instead of
		// leaving it waiting.
		Wait.until(() -> bar.getProgress() > 95 || !bar.isShowing());
		assertTrue(bar.isShowing());
		Wait.until(share::isFinishing);
		// The share's result code and intent are handed to the selector explicitly, and the next
		// assertion relies on the selector finishing once it receives them.
		shadowOf(selector).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		assertTrue(selector.isFinishing()); // a done share closes the selector too
		// Pausing and resuming returns the options screen to the foreground. That lets a second
		// shareTo on it, as in the tweet-then-Flickr test, start from the same place.
		screen.pause().resume();
		return share;
	}

	@Test
	public void aPhotoIsPostedToFacebookWithItsTaggedFriend() throws Exception {
		// The tagging steps run before sharing, so the post reaches the server with a friend tag
		// attached.
		Activity prefs = App.signIn(R.id.facebook_btn);
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(prefs);
		PhotoHub.pick(screen);
		Activity tagging = PhotoHub.friends(screen);
		PhotoHub.tag(tagging, 60, 50, "Bruno costa");
		PhotoHub.save(screen, tagging);

		shareTo(screen, R.id.facebook_btn, "At the beach");
		assertEquals("Photo shared successfully!", ShadowToast.getTextOfLatestToast());
		// The newest post is read as the last entry of the recorded photos.
		JSONObject photo = server.graph.photos.getJSONObject(server.graph.photos.length() - 1);
		assertEquals("100001", photo.getString("from"));
		assertEquals("At the beach", photo.getString("name"));
		assertEquals("100002", photo.getJSONArray("tags").getJSONObject(0).getString("tag_uid"));
		// JPEG data starts with 0xFF 0xD8, so byte 1 being 0xD8 checks that the upload is a JPEG.
		// The & 0xFF turns the signed byte into 0..255 before comparing it with 216.
		assertEquals(0xD8, server.graph.uploads.get(photo.getString("id"))[1] & 0xFF);
	}

	@Test
	public void aPhotoIsTweetedThenUploadedToFlickr() throws Exception {
		Activity accounts = App.signIn(R.id.twitter_btn);
		// Flickr is linked on the accounts screen after the Twitter sign-in, so both networks are
		// available to the two shares below.
		App.link(accounts, R.id.button2, FlickrDialog.class); // add Flickr
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(accounts);
		PhotoHub.pick(screen);

		shareTo(screen, R.id.twitter_btn, "Evening light");
		JSONObject tweet = server.twitter.tweets.get(server.twitter.tweets.size() - 1);
		// The stored text is the caption with the app's own suffix appended.
		assertEquals("Evening light : (Shared via Khachack App)", tweet.getString("text"));
		// The tweet's photo key must name an entry in the uploaded media, which ties the post to
		// an actual file.
		assertTrue(server.twitter.media.containsKey(tweet.getString("photo")));

		shareTo(screen, R.id.flickr_btn, "Harbour walk");
		JSONObject upload = server.flickr.photos.get(server.flickr.photos.size() - 1);
		assertEquals("Harbour walk", upload.getString("description"));
		assertTrue(server.flickr.uploads.containsKey(upload.getString("id")));
	}
}
