/*
 * Drives the My profile screen, built directly with an identifier extra, against the stub server.
 * The first test checks the Facebook album and tagged photo in the grid and the friends count. It
 * then switches to the tagged albums stored on the backend, opens one in AlbumView, deletes it
 * with a long press and the close button, and checks which screens the action buttons start. The
 * second test signs in with Flickr and finds a set among four grid items. The third removes the
 * tagged album on the server first, so the delete is refused and the item stays.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** My profile shows Facebook albums and tagged photos (830/831), friends, the backend's tagged albums (818), deletes one (874). */
@RunWith(AppTestRunner.class)
public class MyProfileTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void showsAlbumsAndFriendsAndDeletesATaggedAlbum() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		// Stores a tagged album titled Beach for this user before the screen opens, so the tagged
		// view has exactly one item to show.
		server.backend.albums.tag(user, "p1", "/tagged/ribeira.png", new JSONArray().put(new JSONObject().put("title", "Beach")));
		// The timeline's profile button sends the primary network.
		final MyProfile screen = Robolectric.buildActivity(MyProfile.class, new Intent(prefs, MyProfile.class).putExtra("identifier", 200)).setup().get();
		final GridView grid = (GridView) screen.findViewById(R.id.photos_grid);
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Each grid cell's tag joins a kind, an id and a title with five dashes between them, so
		// one string check covers order, kind and title.
		assertEquals("album-----200001-----Holidays", Views.row(grid, 0).getTag());
		assertEquals("photo-----300003-----Tram 28", Views.row(grid, 1).getTag());
		Wait.until(() -> "2".equals(((TextView) screen.findViewById(R.id.friends_count)).getText().toString()));

		screen.findViewById(R.id.tagged_layout).performClick();
		// Only the title suffix is matched because this test does not fix the id the backend gives
		// the tagged album.
		Wait.until(() -> grid.getVisibility() == View.VISIBLE && Views.row(grid, 0).getTag().toString().endsWith("-----Beach"));
		grid.performItemClick(Views.row(grid, 0), 0, 0);
		Intent album = shadowOf(screen).getNextStartedActivity();
		assertEquals(AlbumView.class.getName(), album.getComponent().getClassName());
		assertEquals(704, album.getIntExtra("type", 0));

		grid.getOnItemLongClickListener().onItemLongClick(grid, Views.row(grid, 0), 0, 0);
		Views.row(grid, 0).findViewById(R.id.close).performClick();
		// Deleting the only tagged album hides the grid, and the configure text then shows the
		// no-photos message in its place.
		Wait.until(() -> grid.getVisibility() == View.GONE);
		assertFalse(server.backend.albums.albums.toString().contains("Beach"));
		assertEquals(screen.getString(R.string.no_photos), ((TextView) screen.findViewById(R.id.configure_text)).getText().toString());

		screen.findViewById(R.id.second_image).performClick();
		assertEquals(SettingScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.poster).performClick();
		assertEquals(ChoosePosterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.camera).performClick();
		assertEquals(PhotoOptionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsTheFlickrPhotosAndSetsBesideAnEmptySet() throws Exception {
		// Adds a photo-less set beside the stub's own sets; the grid must still reach four items
		// and must still include the Lisbon set.
		server.flickr.photosets.add(new JSONObject().put("id", "7002").put("owner", "10001@N01").put("title", "Drafts")
				.put("primary", "5001").put("photos", new JSONArray()));
		Activity prefs = App.signIn(R.id.flickr_btn);
		final MyProfile screen = Robolectric.buildActivity(MyProfile.class, new Intent(prefs, MyProfile.class).putExtra("identifier", 202)).setup().get();
		final GridView grid = (GridView) screen.findViewById(R.id.photos_grid);
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < 4; i++)
			tags.add(Views.row(grid, i).getTag());
		assertTrue(tags.contains("album-----7001-----Lisbon"));
	}

	@Test
	public void aRefusedDeleteKeepsTheAlbumAndLetsTheUserGoBack() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		server.backend.albums.tag(user, "p1", "/tagged/ribeira.png", new JSONArray().put(new JSONObject().put("title", "Beach")));
		final MyProfile screen = Robolectric.buildActivity(MyProfile.class, new Intent(prefs, MyProfile.class).putExtra("identifier", 200)).setup().get();
		final GridView grid = (GridView) screen.findViewById(R.id.photos_grid);
		screen.findViewById(R.id.tagged_layout).performClick();
		Wait.until(() -> grid.getVisibility() == View.VISIBLE && Views.row(grid, 0).getTag().toString().endsWith("-----Beach"));
		// Removed from another device meanwhile: the server refuses (874).
		server.backend.albums.albums.remove(server.backend.albums.albums.length() - 1);
		grid.getOnItemLongClickListener().onItemLongClick(grid, Views.row(grid, 0), 0, 0);
		Views.row(grid, 0).findViewById(R.id.close).performClick();
		Wait.until(() -> "Album not found".equals(ShadowToast.getTextOfLatestToast()));
		// The refused delete leaves the one album in the grid, and back still finishes the screen.
		assertEquals(1, grid.getAdapter().getCount());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
