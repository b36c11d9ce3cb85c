/*
 * Checks the posters screen that a signed-in user reaches from the splash. It covers the accounts
 * dialog's "don't show again" box, the category gallery and poster grid filled from the stub
 * server and cached in the content provider, and the screens its taps open. Saving a user id
 * before the splash makes the user a returning one. Each started activity is popped with
 * getNextStartedActivity and checked in turn.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.provider.ContentProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The splash opens the posters for a signed-in user; categories and posters come from the server. */
@RunWith(AppTestRunner.class)
public class ChoosePosterActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void listsTheServersCategoriesAndPostersAndOpensOne() throws Exception {
		// With a saved user id, the splash goes on to ChoosePosterActivity; the cast on the next
		// line fails if any other screen opens.
		SavedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserId("1000");
		ChoosePosterActivity screen = (ChoosePosterActivity) App.next(Robolectric.buildActivity(SplashActivity.class).setup().get());

		// The accounts dialog for a user with unlinked networks: "don't show again" is remembered.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.checkBox) != null)
				((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
		assertFalse(SavedPreferences.getInstance(screen).getConfigureDialog());

		final GridView grid = (GridView) screen.findViewById(R.id.posters_grid_view);
		Wait.until(() -> grid.getVisibility() == View.VISIBLE);
		Gallery categories = (Gallery) screen.findViewById(R.id.categories_list);
		assertEquals(2, categories.getAdapter().getCount());
		// Movies' two posters and three empty cells that pad the grid
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("Duo", Views.text(Views.row(grid, 1), R.id.poster_name));
		// Both fetched categories must also be stored as rows under URI_POSTERS_CATEGORY.
		assertEquals(2, rows(ContentProviderUris.URI_POSTERS_CATEGORY));

		categories.performItemClick(null, 1, 0);
		// Choosing the second category reloads the grid, so the wait needs the grid visible again
		// with 4 cells.
		Wait.until(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 4);
		assertEquals("Champion", Views.text(Views.row(grid, 0), R.id.poster_name));
		// The posters table now holds 3 rows: Movies' two and those of the second category.
		assertEquals(3, rows(ContentProviderUris.URI_POSTERS));

		grid.performItemClick(null, 3, 0); // an empty cell that pads the grid: nothing opens, and later taps still do
		grid.performItemClick(null, 0, 0);
		// getNextStartedActivity removes the intent it returns. Had the padding click opened
		// anything, its intent would come out here first and the class check would fail.
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditPosterActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("http://config.example/posters/images/champion.png", edit.getStringExtra("poster"));
		// FACES_RECT carries the poster's face boxes as a JSON array of x, y, w and h values.
		assertEquals("[{\"x\":40,\"y\":20,\"w\":40,\"h\":50}]", edit.getStringExtra("FACES_RECT"));

		screen.findViewById(R.id.camera_shoot).performClick();
		assertEquals(PhotoOptionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.timeline).performClick();
		assertEquals(TimeLineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Counts every row under the URI through the app's content resolver and closes the cursor
	 * before returning.
	 */
	private int rows(android.net.Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
