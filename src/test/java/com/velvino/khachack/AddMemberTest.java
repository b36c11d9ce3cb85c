/*
 * Drives the add-people screen, reached from a circle's members screen, against a stub server
 * started before each test. The tests sign in with Facebook, have Circles.give set up a circle
 * named Friends for the user's id, open it and tap the members screen's second_image button. They
 * then check the friend rows shown, any toast, and the circle's members as the server holds them.
 * The field circle is set only by addPeople; the first test keeps its own local instead.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.twitter.TwitterDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Add members lists Facebook and Twitter friends, searches them and adds friends and e-mail addresses (844). */
@RunWith(AppTestRunner.class)
public class AddMemberTest {

	private StubServer server;
	private String circle;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void searchesSelectsAndAddsFriendsAndAddresses() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		// Linking Twitter as well brings Ben Ortiz, Cara mendes and Dev Patel into the list; the
		// Facebook-only tests see just two friends.
		App.link(prefs, R.id.button1, TwitterDialog.class);
		SavedPreferences preferences = SavedPreferences.getInstance(prefs);
		String circle = Circles.give(server, preferences.getUserId(), "Friends");
		MyCircles circles = Circles.open(prefs).get();
		ListView circleList = Circles.list(circles);
		circleList.performItemClick(Views.rows(circleList).get(0), 0, 0);
		Activity members = App.next(circles);
		members.findViewById(R.id.second_image).performClick();
		final Activity screen = App.next(members);
		final ListView list = (ListView) screen.findViewById(R.id.search_list);
		Wait.until(() -> list.getAdapter() != null);
		// Friends from both networks appear in one list, ordered by name.
		assertEquals(Arrays.asList("Ben Ortiz", "Bruno costa", "Cara mendes", "Carla Dias", "Dev Patel"), names(list));

		((TextView) screen.findViewById(R.id.search_edit)).setText("car");
		screen.findViewById(R.id.search_btn).performClick();
		// The search for "car" keeps the two names that begin with Car.
		assertEquals(Arrays.asList("Cara mendes", "Carla Dias"), names(list));
		// Only rows tagged with a FriendsModel are friends; other rows are skipped.
		for (View row : Views.rows(list))
			if (row.getTag() instanceof FriendsModel)
				list.performItemClick(row, list.indexOfChild(row), 0);
		((TextView) screen.findViewById(R.id.email_edit)).setText("dana@example.com");
		screen.findViewById(R.id.add_btn).performClick();
		screen.findViewById(R.id.second_image).performClick();

		Wait.until(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Cara mendes, who comes only with the Twitter link, is stored as "caram". Carla Dias is
		// stored by her shown name and the address as typed.
		assertEquals(Arrays.asList("caram", "Carla Dias", "dana@example.com"), Circles.members(server, circle));
		// Hands the result back to the members screen, which then lists the three new members.
		shadowOf(members).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		ListView shown = (ListView) members.findViewById(R.id.members_list);
		Wait.until(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 3);
	}

	/** Opens Add People for a new circle "Friends" of a user signed in with Facebook. */
	private Activity addPeople() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		circle = Circles.give(server, SavedPreferences.getInstance(prefs).getUserId(), "Friends");
		MyCircles circles = Circles.open(prefs).get();
		ListView circleList = Circles.list(circles);
		circleList.performItemClick(Views.rows(circleList).get(0), 0, 0);
		Activity members = App.next(circles);
		members.findViewById(R.id.second_image).performClick();
		return App.next(members);
	}

	/** Taps the friend's row. */
	private static void tap(ListView list, String name) {
		for (View row : Views.rows(list))
			if (row.getTag() instanceof FriendsModel && Views.text(row, R.id.friend_profile_name).equals(name))
				list.performItemClick(row, list.indexOfChild(row), 0);
	}

	@Test
	public void searchingBeforeTheFriendsArriveFindsNoneAndTheListStillComes() throws Exception {
		final Activity screen = addPeople();
		((TextView) screen.findViewById(R.id.search_edit)).setText("car");
		screen.findViewById(R.id.search_btn).performClick();
		// The search runs before the friends have loaded, so it finds none and shows a toast. The
		// full list still arrives afterwards.
		assertEquals("No Friends Found. Try a different Search", ShadowToast.getTextOfLatestToast());
		final ListView list = (ListView) screen.findViewById(R.id.search_list);
		Wait.until(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Bruno costa", "Carla Dias"), names(list));
	}

	@Test
	public void aFriendUnselectedInTheSearchIsNotAdded() throws Exception {
		final Activity screen = addPeople();
		final ListView list = (ListView) screen.findViewById(R.id.search_list);
		Wait.until(() -> list.getAdapter() != null);
		// Carla Dias is selected here, then tapped again in the search results, which unselects
		// her. So only the typed address reaches the circle.
		tap(list, "Carla Dias");
		((TextView) screen.findViewById(R.id.search_edit)).setText("car");
		screen.findViewById(R.id.search_btn).performClick();
		tap(list, "Carla Dias");
		((TextView) screen.findViewById(R.id.email_edit)).setText("dana@example.com");
		screen.findViewById(R.id.add_btn).performClick();
		screen.findViewById(R.id.second_image).performClick();

		Wait.until(screen::isFinishing);
		assertEquals(Arrays.asList("dana@example.com"), Circles.members(server, circle));
	}

	private static List<String> names(ListView list) {
		List<String> out = new java.util.ArrayList<String>();
		for (View row : Views.rows(list))
			if (row.getTag() instanceof FriendsModel)
				out.add(Views.text(row, R.id.friend_profile_name));
		return out;
	}
}
