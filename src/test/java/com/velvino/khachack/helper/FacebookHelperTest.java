/*
 * Tests FacebookHelper against the stub server's graph handler, and every test starts signed in
 * through setUp's login and dialog step. Most listings go through screen.request with a URL built
 * by the helper, and the reply is handed to JsonParser. Each of those checks therefore covers both
 * the URL the helper builds and how the parser reads the reply. Paging state lives on the helper
 * in albumPhotosNextPageURL and commentsNextPageURL. Tests reset it with restCommentsAndLikes, or
 * by nulling it, before a listing whose paging they check.
 */
package com.velvino.khachack.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.velvino.khachack.AppTestRunner;
import com.velvino.khachack.Browser;
import com.velvino.khachack.Screen;
import com.velvino.khachack.Wait;
import com.velvino.khachack.facebook.FbDialog;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.model.LikesModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class FacebookHelperTest {

	private StubServer server;
	private Screen screen;
	private FacebookHelper fb;

	/** Signs in as the screens do; the test plays the browser the sign-in dialog stands for. */
	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		fb = FacebookHelper.getInstance(screen, false);
		// Login and await share the code 824, so setup blocks until that result arrives.
		fb.login(screen, screen, 824);
		Browser.signIn(FbDialog.class);
		screen.await(824);
	}

	@Test
	public void signInStoresTheTokenAndTheUserThenLogoutDropsIt() throws Exception {
		SavedPreferences prefs = SavedPreferences.getInstance(screen);
		// The saved token must be one the server issued for user 100001, looked up in its token
		// map.
		assertEquals("100001", server.graph.tokens.get(prefs.getFbToken()));
		fb.getCurrentUserInfo(screen, 825);
		// The parser's return value is ignored; the asserts that follow read the details back from
		// the preferences.
		new JsonParser().parseCurrentUserInfo(screen.await(825).toString());
		assertEquals("100001", prefs.getFbUserId());
		assertEquals("Ann Lee", prefs.getFBUserName());
		assertEquals("ann.lee@example.com", prefs.getFbEmailId());
		assertEquals("Lisbon, Portugal", prefs.getFbLocation());

		// Logging out must clear the logged-in flag seen through the same preferences instance.
		fb.logout(screen);
		assertFalse(prefs.isFbLogged());
	}

	@Test
	public void listsFriendsAlbumsAndAnAlbumsPhotos() throws Exception {
		fb.getFriends(screen);
		List<FriendsModel> friends = new JsonParser().parseFriendsList(screen.await(300).toString());
		assertEquals(2, friends.size());
		assertEquals("Bruno costa", friends.get(0).getName());

		// The request uses a null body, type 1 and JSON format, and the reply is delivered under
		// 830. That same code is passed to parseGalleryItems, and its result is cast by code:
		// media items for 830 and 831, gallery items for 832.
		screen.request(fb.getAlbums(null, "me"), null, 1, "JSON", 830);
		List<MediaItem> albums = new ArrayList<MediaItem>((List<MediaItem>) new JsonParser().parseGalleryItems((JSONObject) screen.await(830), 830));
		assertEquals(1, albums.size()); // the empty album has no cover and is left out
		assertEquals("Holidays", albums.get(0).getAlbumName());
		assertEquals("2", albums.get(0).getPhotosCount());

		// Cleared so that the value checked at the end comes from this listing alone; after this
		// album's photos it reads COMPLETE.
		fb.albumPhotosNextPageURL = null;
		screen.request(fb.getAlbumPhotos(null, albums.get(0).getAlbumId()), null, 1, "JSON", 832);
		List<GalleryItem> photos = (List<GalleryItem>) new JsonParser().parseGalleryItems((JSONObject) screen.await(832), 832);
		assertEquals("Beach", photos.get(0).getAlbumName());
		assertEquals(2, photos.size());
		assertEquals("COMPLETE", fb.albumPhotosNextPageURL);
	}

	@Test
	public void postsACommentThenListsIt() throws Exception {
		fb.postCommentOnPhoto(screen, "300001", "Lovely colours");
		screen.await(400);
		// Comment paging is reset before the list is read, and after the full list the next-page
		// URL is left empty.
		fb.restCommentsAndLikes();
		fb.getCommentsInfo(screen, "300001", "comments");
		List<CommentsModel> comments = new JsonParser().parseCommentsById(screen.await(827).toString());
		assertEquals(2, comments.size());
		assertEquals("Lovely colours", comments.get(1).getComment());
		assertEquals("Ann Lee", comments.get(1).getName());
		assertEquals("", fb.commentsNextPageURL);
	}

	@Test
	public void likesThenUnlikesAPhoto() throws Exception {
		// Each like change is awaited under its own code before likers reads the likes again. Ann
		// Lee, the signed-in user, is listed after the existing liker.
		fb.postLike(screen, "300001");
		screen.await(834);
		assertEquals("[Carla Dias, Ann Lee]", likers());
		fb.deleteLike(screen, "300001");
		screen.await(863);
		assertEquals("[Carla Dias]", likers());
	}

	private String likers() throws Exception {
		// Paging is reset on every call, so each read starts from the first page of likes.
		fb.restCommentsAndLikes();
		fb.getCommentsInfo(screen, "300001", "likes");
		List<String> names = new ArrayList<String>();
		for (LikesModel like : new JsonParser().parseLikesId(screen.await(833).toString()))
			names.add(like.getLikesName());
		return names.toString();
	}

	@Test
	public void uploadsAPhotoThatIsServedBackAndTagsAFriendOnIt() throws Exception {
		File file = new File(System.getProperty("stubs.dir"), "data/facebook/beach.png");
		// The upload arguments 90, 480, 1 and 0 are passed again to decodeSampledBitmapFromFile
		// below, so the expected bytes are produced with the same settings.
		fb.clear();
		fb.postImageonWall(screen, "At the beach", Uri.fromFile(file), 90, 480, 1, 0);
		// The upload result is JSON text whose id names the new photo.
		String id = new JSONObject(screen.await(600).toString()).getString("id");

		fb.albumPhotosNextPageURL = null;
		screen.request(fb.getAlbums(null, "me"), null, 1, "JSON", 830);
		List<MediaItem> albums = (List<MediaItem>) new JsonParser().parseGalleryItems((JSONObject) screen.await(830), 830);
		screen.request(fb.getAlbumPhotos(null, albums.get(1).getAlbumId()), null, 1, "JSON", 832); // the uploads album
		GalleryItem photo = ((List<GalleryItem>) new JsonParser().parseGalleryItems((JSONObject) screen.await(832), 832)).get(0);
		assertEquals(id, photo.getPictureId());
		assertEquals("At the beach", photo.getAlbumName());
		try (InputStream in = new URL(photo.getAlbumPhotosUrlBig()).openStream()) {
			// The server must serve back exactly the bytes the helper produces from the same file
			// and settings.
			assertArrayEquals(fb.decodeSampledBitmapFromFile(file, 90, false, 480, 1, 0).toByteArray(), in.readAllBytes());
		}

		// Tag strings join fields with "-----": the photo id with 600 and 400, and each friend id
		// with 150 and 100.
		fb.tagPhoto(screen, id + "-----600-----400", new String[] { "100002-----150-----100" });
		screen.await(860);
		// Listing the photos tagged with friend 100002 must now include the new photo, second in
		// the list.
		screen.request(fb.getFriendsTaggedPhotos(null, "100002"), null, 1, "JSON", 831);
		List<MediaItem> tagged = (List<MediaItem>) new JsonParser().parseGalleryItems((JSONObject) screen.await(831), 831);
		assertEquals(id, tagged.get(1).getPictureId());
		// The expected "25" equals 150 out of 600 expressed as a percentage.
		assertEquals("25", server.graph.photos.getJSONObject(3).getJSONArray("tags").getJSONObject(0).get("x"));
	}

	@Test
	public void aGraphErrorReachesOnError() throws Exception {
		// a token the stand-in never handed out, e.g. one kept from an earlier session
		SavedPreferences.getInstance(screen).saveFacebookDetails("100001", "EAAB0123456789abcdef", "Ann Lee");
		// An error is expected instead of a result, so the test polls the errors map under 300
		// rather than calling await.
		fb.getFriends(screen);
		Wait.until(() -> screen.errors.containsKey(300));
		assertEquals("Invalid OAuth access token.", screen.errors.get(300));
	}
}
