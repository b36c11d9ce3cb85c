/*
 * Drives AddToCircles, opened with the extras a friend's profile sends, and then checks the stub
 * server's circle store. The first test starts with Bruno in no circle, creates Family through the
 * screen's create button, ticks it and saves. The second seeds a Family circle holding Bruno and
 * an empty Work circle, then moves him from one to the other. Each test first signs in with
 * Facebook so the app holds a user id, and reads the results back through Circles.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** A friend's profile puts the friend into circles (849) or changes the friend's circles (850). */
@RunWith(AppTestRunner.class)
public class AddToCirclesTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** The intent a friend's profile (FriendsProfile.startAddToCircle) sends for Bruno, a Facebook friend. */
	private static Intent fromProfile(Activity from, String isMember) {
		return new Intent(from, AddToCircles.class).putExtra("id", "100002").putExtra("username", "bruno costa")
				.putExtra("identifier", 200).putExtra("from_screen", "friend_profile").putExtra("isMember", isMember)
				.putExtra("IMAGE", "https://graph.facebook.com/100002/picture");
	}

	@Test
	public void createsACircleAndPutsTheFriendInIt() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		ActivityController<AddToCircles> controller = Robolectric.buildActivity(AddToCircles.class, fromProfile(prefs, "no")).setup();
		final AddToCircles screen = controller.get();
		screen.findViewById(R.id.create_circle).performClick();
		final Activity newCircle = App.next(screen);
		((TextView) newCircle.findViewById(R.id.new_circle_edit)).setText("Family");
		newCircle.findViewById(R.id.save_circle).performClick();
		Wait.until(newCircle::isFinishing);
		// Pausing and resuming runs the screen's onResume again after the new-circle screen has
		// finished, and the test then expects Family as row 0 of the list.
		controller.pause().resume();
		ListView list = Circles.list(screen);

		list.performItemClick(Views.rows(list).get(0), 0, 0);
		screen.findViewById(R.id.save_added_friends).performClick();
		Wait.until(screen::isFinishing);
		String circle = Circles.last(server);
		assertEquals(Arrays.asList("bruno costa"), Circles.members(server, circle));
		// The result intent must carry count 1. If the extra were missing, getIntExtra would
		// return the fallback 0 and the check would fail.
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("count", 0));
	}

	@Test
	public void movesAMemberToTheChosenCircles() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		String family = Circles.give(server, user, "Family", "bruno costa", "fb_id", "100002");
		String work = Circles.give(server, user, "Work");
		Circles.open(prefs); // AddToCircles fetches the circles only when the saved circle count (set by My Circles) is above 0
		final AddToCircles screen = Robolectric.buildActivity(AddToCircles.class, fromProfile(prefs, "yes")
				.putExtra("Circle Id", new String[] { family }).putExtra("Friend id", family + "f0")).setup().get();
		ListView list = Circles.list(screen);

		// Row 0 is Family, already ticked through Circle Id, so this click unticks it; the next
		// click ticks Work. Saving must then leave Family empty and Bruno in Work.
		list.performItemClick(Views.rows(list).get(0), 0, 0);
		list.performItemClick(Views.rows(list).get(1), 1, 0);
		screen.findViewById(R.id.save_added_friends).performClick();
		Wait.until(screen::isFinishing);
		assertEquals(Collections.emptyList(), Circles.members(server, family));
		assertEquals(Arrays.asList("bruno costa"), Circles.members(server, work));
	}
}
