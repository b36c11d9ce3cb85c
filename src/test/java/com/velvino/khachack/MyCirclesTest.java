/*
 * Drives the My circles screen through Robolectric against the stub server. One test signs in with
 * Facebook, sees the empty-list message, creates a circle through the New circle screen, sees it
 * listed after a pause and resume, opens it and deletes it with a long press. The other stores
 * four Cyrillic-named circles on the server and checks that the list shows each name. Both tests
 * reach the server's circles through the signed-in user's id, and Wait.until polls for each
 * asynchronous change before asserting.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** My circles lists the user's circles (836), opens one, deletes one (838) and creates one. */
@RunWith(AppTestRunner.class)
public class MyCirclesTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void createsListsOpensAndDeletesACircle() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		// Circles.titles and Circles.give look up the server's circles by this id, so every
		// server-side check below uses it.
		String user = SavedPreferences.getInstance(prefs).getUserId();
		ActivityController<MyCircles> controller = Circles.open(prefs);
		final MyCircles screen = controller.get();
		final TextView empty = (TextView) screen.findViewById(R.id.empty_list);
		// With no circle yet, the empty view shows the no-circle text; the same check at the end
		// shows that deleting the only circle brings it back.
		assertEquals(screen.getString(R.string.no_circle_created), empty.getText().toString());

		screen.findViewById(R.id.second_image).performClick();
		final Activity newCircle = App.next(screen);
		((TextView) newCircle.findViewById(R.id.new_circle_edit)).setText("Family");
		newCircle.findViewById(R.id.save_circle).performClick();
		// Waiting for the new-circle screen to finish before reading the server keeps the title
		// check from racing the save.
		Wait.until(newCircle::isFinishing);
		assertEquals(Arrays.asList("Family"), Circles.titles(server, user));

		// The list is expected to reload on resume, and the wait below needs that reload to see
		// the new circle.
		controller.pause().resume();
		final ListView list = (ListView) screen.findViewById(R.id.circles_list);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Family", Views.text(Views.rows(list).get(0), R.id.circle_name));

		list.performItemClick(Views.rows(list).get(0), 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(CircleFriends.class.getName(), open.getComponent().getClassName());
		assertEquals(Circles.last(server), open.getStringExtra("Circle Id"));
		// The current adapter is kept so that the wait can tell when a new one replaces it after
		// the result is handed back.
		final ListAdapter before = list.getAdapter();
		shadowOf(screen).receiveResult(open, 891, null);
		Wait.until(() -> list.getAdapter() != before);

		list.getOnItemLongClickListener().onItemLongClick(list, Views.rows(list).get(0), 0, 0);
		Views.rows(list).get(0).findViewById(R.id.delete_circle).performClick();
		// Deleting the only circle leaves the list with no adapter at all, so the wait watches for
		// null rather than a count of zero.
		Wait.until(() -> list.getAdapter() == null);
		assertEquals(Collections.emptyList(), Circles.titles(server, user));
		assertEquals(screen.getString(R.string.no_circle_created), empty.getText().toString());
	}

	/** Circles named in Cyrillic are listed with the names given. */
	@Test
	public void listsCirclesNamedInCyrillic() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		for (String title : Arrays.asList("Семья", "Друзья", "Школа", "Коллеги"))
			Circles.give(server, user, title);
		ListView list = Circles.list(Circles.open(prefs).get());
		// Waits for all four stored circles; the HashSet comparison below ignores the order in
		// which the list shows them.
		Wait.until(() -> list.getAdapter().getCount() == 4);
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 4; i++)
			shown.add(Views.text(Views.row(list, i), R.id.circle_name));
		assertEquals(new HashSet<String>(Arrays.asList("Семья", "Друзья", "Школа", "Коллеги")), shown);
	}
}
