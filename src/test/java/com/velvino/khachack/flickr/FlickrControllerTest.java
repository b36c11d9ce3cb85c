/*
 * Exercises FlickrController against the stub server, with each test first signing in through
 * signIn and then driving one feature. signIn starts the login, lets Browser complete the dialog's
 * page and awaits the OAuth result. Each test then checks the values returned through screen.await
 * against what the server holds. Fields are rebuilt before every test, so each test gets a fresh
 * server and a freshly built activity. names flattens the returned models into strings that
 * compare directly with List.of.
 */
package com.velvino.khachack.flickr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.velvino.khachack.AppTestRunner;
import com.velvino.khachack.Browser;
import com.velvino.khachack.Screen;
import com.velvino.khachack.flickr.task.GetFlickrUserPhotoStreamTask;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class FlickrControllerTest {

	private StubServer server;
	private Screen screen;
	private FlickrController flickr;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		flickr = FlickrController.getInstance(screen);
	}

	/** Signs in as a screen does, playing the browser's part on the dialog's authorization page. */
	private OAuth signIn() throws Exception {
		flickr.loginToFlickr(screen, screen);
		Browser.signIn(FlickrDialog.class);
		return screen.await(819);
	}

	/**
	 * Reduces each model to one comparable string: a friend by name, a timeline photo by picture
	 * id, and anything else as a comment's "name: comment". An item of any other type fails the
	 * CommentsModel cast.
	 */
	private static List<String> names(List<?> items) {
		List<String> out = new ArrayList<String>();
		for (Object item : items)
			out.add(item instanceof FriendsModel ? ((FriendsModel) item).getName()
					: item instanceof TimelinePhotoModel ? ((TimelinePhotoModel) item).getPicId()
					: ((CommentsModel) item).getName() + ": " + ((CommentsModel) item).getComment());
		return out;
	}

	@Test
	public void signInSavesTheUserAndTokenThenListsTheContacts() throws Exception {
		OAuth oauth = signIn();
		SavedPreferences prefs = SavedPreferences.getInstance(screen);
		assertEquals("10001@N01", oauth.getUser().getId());
		assertEquals("10001@N01", flickr.getUserId());
		assertEquals("annaflick", flickr.getUserName());
		// The token saved in preferences and the secret read back through getOAuth must both match
		// the OAuth that sign-in returned.
		assertEquals(oauth.getToken().getOauthToken(), prefs.getFlickrOauthToken());
		assertEquals(oauth.getToken().getOauthTokenSecret(), flickr.getOAuth(screen).getToken().getOauthTokenSecret());
		assertEquals(101, prefs.getFlickrIconServer());

		// Listing contacts uses the session just saved; the order checked is the order delivered,
		// with Bruno.costa first and identifier 202.
		flickr.requestFlickrFriends(screen, screen);
		ArrayList<FriendsModel> friends = screen.await(302);
		assertEquals(List.of("Bruno.costa", "Carla"), names(friends));
		assertEquals(202, friends.get(0).getIdentifier());
	}

	@Test
	public void recentActivityHoldsTheContactsPhotosNewestFirst() throws Exception {
		signIn();
		// The timeline is loaded with the OAuth read back from the controller. The expected ids
		// 5201, 5102, 5101 run from highest to lowest.
		flickr.loadFlickrTimeLine(flickr.getOAuth(screen), screen, screen);
		ArrayList<TimelinePhotoModel> photos = screen.await(811);
		assertEquals(List.of("5201", "5102", "5101"), names(photos));
		assertEquals("carla", photos.get(0).getTitle());
		assertTrue(photos.get(2).getFavourite());
		// The loaded flag is checked only after the result has arrived.
		assertTrue(flickr.isIsflickrLoaded());
	}

	@Test
	public void anUploadedPhotoShowsInThePhotostream() throws Exception {
		signIn();
		File file = new File(screen.getCacheDir(), "sunset.png");
		// The upload reads a real file in the app's cache directory, filled with the server's copy
		// of photo 5201's image.
		Files.write(file.toPath(), server.file("flickr/photos/5201.png"));
		flickr.uploadPhoto(screen, screen, Uri.fromFile(file), "Sunset over the bay", "sunset.png", 80);
		// The upload's result is the new photo's id, used below to find it in the photostream.
		String id = screen.await(601);

		// The photostream task is run directly and awaited under 811, like the timeline; four
		// items are expected, the new upload first.
		new GetFlickrUserPhotoStreamTask(screen).execute(flickr.getOAuth(screen));
		ArrayList<MediaItem> stream = screen.await(811);
		assertEquals(4, stream.size());
		assertEquals(id, stream.get(0).getPictureId());
		assertEquals("Sunset over the bay", stream.get(0).getAlbumName());
		// The cover URL must serve back exactly the bytes the server recorded for this upload id.
		try (InputStream in = new URL(stream.get(0).getCoverPhotoUrl()).openStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			assertArrayEquals(server.flickr.uploads.get(id), bytes.toByteArray());
		}
	}

	@Test
	public void aPostedCommentIsListed() throws Exception {
		signIn();
		flickr.postComment(screen, screen, "5101", "Great shot");
		// The post result is one string whose fields are joined by "-----". Field 1 holds the
		// poster's user name and field 4 the comment text.
		String[] posted = ((String) screen.await(401)).split("-----");
		assertEquals("annaflick", posted[1]);
		assertEquals("Great shot", posted[4]);

		flickr.requestFlickrComments(screen, screen, "5101");
		ArrayList<CommentsModel> comments = screen.await(604);
		// The new comment is listed after the one already on photo 5101.
		assertEquals(List.of("carla: Lovely light on the water!", "annaflick: Great shot"), names(comments));
	}
}
