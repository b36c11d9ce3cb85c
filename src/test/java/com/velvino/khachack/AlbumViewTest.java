/*
 * Opens AlbumView twice with the extras My profile sends. The first time it shows a Facebook album
 * from the stub graph, seeded with 21 extra photos so that it needs a second page, and scrolling
 * to the end must load that page. The second time it shows the album the backend store holds last
 * after two photos are tagged "Beach". One tagged photo is then deleted through its long-click
 * close button, and the test checks the stored album's photo list.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.velvino.khachack.android.widget.LoadMoreGridView;
import com.velvino.khachack.helper.SavedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** An album's photos page by page (832), a tagged album (875) and deleting an own tagged photo (876). */
@RunWith(AppTestRunner.class)
public class AlbumViewTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** The intent My profile sends for an album of the tab. */
	static Intent fromMyProfile(Activity from, String user, String album, int tab, String name) {
		return new Intent(from, AlbumView.class).putExtra("id", user).putExtra("albumId", album).putExtra("type", tab)
				.putExtra("position", 0).putExtra("albumName", name).putExtra("previousScreen", "My Profile Album View")
				.putExtra("profile_name", "Ann Lee");
	}

	@Test
	public void pagesAFacebookAlbumAndDeletesAnOwnTaggedPhoto() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		// Holidays gets 21 more photos: two pages of 20.
		for (int i = 10; i < 31; i++)
			server.graph.photos.put(new JSONObject().put("id", "3100" + i).put("album", "200001").put("from", "100001").put("name", "Shot " + i)
					.put("file", "facebook/sea.png").put("created_time", "2013-05-04T10:" + i + ":00+0000"));
		final AlbumView holidays = Robolectric.buildActivity(AlbumView.class, fromMyProfile(prefs, user, "200001", 701, "Holidays")).setup().get();
		final LoadMoreGridView photos = (LoadMoreGridView) holidays.findViewById(R.id.photos_grid);
		// Waiting for the first page of 20 to arrive means the scroll below reaches the end of a
		// full page.
		Wait.until(() -> photos.getAdapter() != null && photos.getAdapter().getCount() >= 20);
		// The user scrolls to the last row.
		photos.onScrollStateChanged(photos, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The first visible row is 0, and the visible and total counts both equal the row count,
		// so the last row is on screen after a touch scroll. The wait below expects the next page
		// to follow, bringing the count to 23.
		photos.onScroll(photos, 0, photos.getAdapter().getCount(), photos.getAdapter().getCount());
		Wait.until(() -> photos.getAdapter().getCount() == 23);

		JSONArray beach = new JSONArray().put(new JSONObject().put("title", "Beach"));
		server.backend.albums.tag(user, "p1", "/tagged/ribeira.png", beach);
		server.backend.albums.tag(user, "p2", "/tagged/bridge.png", beach);
		// This is the album the two tag calls leave last in the store; its photos array is read
		// again at the end.
		JSONObject album = server.backend.albums.albums.getJSONObject(server.backend.albums.albums.length() - 1);
		final AlbumView tagged = Robolectric.buildActivity(AlbumView.class, fromMyProfile(prefs, user, album.getString("id"), 704, "Beach")).setup().get();
		final GridView grid = (GridView) tagged.findViewById(R.id.photos_grid);
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Long-clicking row 0 (p1) shows its close button, and clicking that removes p1. The grid
		// drops to one cell, and the stored album keeps only p2.
		grid.getOnItemLongClickListener().onItemLongClick(grid, Views.row(grid, 0), 0, 0);
		Views.row(grid, 0).findViewById(R.id.close).performClick();
		Wait.until(() -> grid.getAdapter().getCount() == 1);
		assertEquals("[\"p2\"]", album.getJSONArray("photos").toString());
	}
}
