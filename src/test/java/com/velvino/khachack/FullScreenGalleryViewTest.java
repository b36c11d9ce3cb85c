/*
 * Exercises the full-screen gallery. photoAt taps a row of the nine-item timeline and captures the
 * intent it starts. open builds the gallery from that intent and waits for its zoomable picture;
 * CommentsActivityTest reuses both helpers. The tests like a Facebook photo and save it to the
 * public Pictures folder, recreate the activity to check that the current page is rebuilt with its
 * photo and click listener, and share the first photo of a tagged album.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.widget.SBZoomableImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A timeline photo full screen, liked on its network. */
@RunWith(AppTestRunner.class)
public class FullScreenGalleryViewTest {

	/**
	 * Read to check the recorded likes, to seed tagged albums and to fetch the served bytes of a
	 * photo.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** Clicks the timeline photo at that row and returns the intent that opens it full screen. */
	static Intent photoAt(int row) throws Exception {
		TimeLineActivity timeline = TimeLineActivityTest.timeline();
		// Nine titles mark that the timeline has loaded before any row is tapped.
		Wait.until(() -> TimeLineActivityTest.titles(timeline).size() == 9);
		ListView list = (ListView) timeline.findViewById(R.id.timeline_list_loadmore);
		// The row number is passed as both position and id.
		list.performItemClick(Views.row(list, row), row, row);
		// The full-screen activity may be started after the click returns, so it is peeked until
		// present and only then consumed.
		Wait.until(() -> shadowOf(timeline).peekNextStartedActivity() != null);
		return shadowOf(timeline).getNextStartedActivity();
	}

	/** Opens the timeline photo at that row full screen and waits for its picture. */
	static FullScreenGalleryView open(int row) throws Exception {
		// The photo view does not exist until the pager builds its page, hence the null check
		// before isLoaded.
		FullScreenGalleryView gallery = Robolectric.buildActivity(FullScreenGalleryView.class, photoAt(row)).setup().get();
		Wait.until(() -> gallery.findViewById(R.id.fullscreen_photo_posted) != null
				&& ((SBZoomableImage) gallery.findViewById(R.id.fullscreen_photo_posted)).isLoaded());
		return gallery;
	}

	@Test
	public void likesAFacebookPhotoThenSavesItToTheGallery() throws Exception {
		FullScreenGalleryView gallery = open(5); // Beach, on Facebook
		ImageView like = (ImageView) gallery.findViewById(R.id.like_btn);
		like.performClick();
		Wait.until(() -> "Liked".equals(ShadowToast.getTextOfLatestToast()));
		// The like adds a second id after the stored one, and the exact string comparison pins
		// their order.
		assertEquals("[\"100003\",\"100001\"]", server.graph.photos.getJSONObject(0).getJSONArray("likes").toString());
		assertEquals(R.drawable.full_like_pressed, shadowOf(like.getDrawable()).getCreatedFromResId());

		// External storage is mounted only here, just before the download, since the like does not
		// need it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its card in
		gallery.findViewById(R.id.download_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Khachack");
		// The save runs asynchronously, so the folder is polled until it holds exactly one file;
		// list returns null while the folder does not exist yet.
		Wait.until(() -> saved.list() != null && saved.list().length == 1);
		assertTrue(saved.listFiles()[0].length() > 0);
	}

	/** Turned sideways, the gallery makes its pages anew: the page shown still loads its photo and takes taps. */
	@Test
	public void aPageMadeAnewAfterRotationShowsItsPhoto() throws Exception {
		// The controller is kept so that recreate can rebuild the activity the way a rotation
		// does.
		ActivityController<FullScreenGalleryView> gallery = Robolectric.buildActivity(FullScreenGalleryView.class, photoAt(5)).setup();
		gallery.recreate();
		ViewPager pager = (ViewPager) gallery.get().findViewById(R.id.full_screen_gallery);
		// Pages are tagged with their position, so the current item's tag finds the page made
		// after recreation.
		Wait.until(() -> pager.findViewWithTag(pager.getCurrentItem()) != null
				&& ((SBZoomableImage) pager.findViewWithTag(pager.getCurrentItem())).isLoaded());
		// A click listener on the rebuilt page shows it was wired like the first page.
		assertTrue(pager.findViewWithTag(pager.getCurrentItem()).hasOnClickListeners());
	}

	/** The first photo of a tagged album, shared: the picture handed on is the one shown, not its neighbour. */
	@Test
	public void sharesThePhotoItShows() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		JSONArray beach = new JSONArray().put(new JSONObject().put("title", "Beach"));
		// Two photos are tagged under one title, so the album holds neighbours and a share of the
		// wrong page would be detected.
		server.backend.albums.tag(user, "p1", "/tagged/ribeira.png", beach);
		server.backend.albums.tag(user, "p2", "/tagged/bridge.png", beach);
		// The tagged album is the last one the stub appended.
		JSONObject album = server.backend.albums.albums.getJSONObject(server.backend.albums.albums.length() - 1);
		AlbumView tagged = Robolectric.buildActivity(AlbumView.class, AlbumViewTest.fromMyProfile(prefs, user, album.getString("id"), 704, "Beach")).setup().get();
		GridView grid = (GridView) tagged.findViewById(R.id.photos_grid);
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(Views.row(grid, 0), 0, 0);
		FullScreenGalleryView gallery = (FullScreenGalleryView) App.next(tagged);
		View pager = gallery.findViewById(R.id.full_screen_gallery);
		// Both pages are awaited, so the shown photo and its neighbour are loaded before sharing,
		// which makes a mix-up between them observable.
		Wait.until(() -> pager.findViewWithTag(0) != null && ((SBZoomableImage) pager.findViewWithTag(0)).isLoaded()
				&& pager.findViewWithTag(1) != null && ((SBZoomableImage) pager.findViewWithTag(1)).isLoaded());

		shadowOf(gallery).clickMenuItem(R.id.social_networks);
		Intent share = shadowOf(gallery).getNextStartedActivity();
		// The shared file's bytes must equal the first tagged photo as the server serves it, not
		// the second.
		assertArrayEquals(server.file("web/tagged/ribeira.png"), Files.readAllBytes(Paths.get(share.getStringExtra("FILE_ABSLOUTE_PATH"))));
	}
}
