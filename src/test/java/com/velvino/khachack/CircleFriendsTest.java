/*
 * Seeds a Family circle with a Facebook friend and an email contact, opens it from My Circles, and
 * removes both members one at a time, checking the stub server's store after each removal. The
 * empty circle then shows the no-friends text. Both the action bar button and the menu item must
 * start AddMember with the circle id. Their intents are read in click order, since
 * getNextStartedActivity returns the oldest started one and removes it.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.velvino.khachack.helper.SavedPreferences;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** A circle's members (839), removing them (843) and adding people from the action bar or the menu. */
@RunWith(AppTestRunner.class)
public class CircleFriendsTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void listsAndRemovesMembersAndOpensAddPeople() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		// Each friend is given as a name, a network key and an id: Bruno under fb_id, Dana under
		// email_id.
		String circle = Circles.give(server, SavedPreferences.getInstance(prefs).getUserId(), "Family",
				"bruno costa", "fb_id", "100002", "dana@example.com", "email_id", "dana@example.com");
		MyCircles circles = Circles.open(prefs).get();
		ListView list = Circles.list(circles);
		list.performItemClick(Views.rows(list).get(0), 0, 0);
		final Activity screen = App.next(circles);
		final ListView members = (ListView) screen.findViewById(R.id.members_list);
		Wait.until(() -> members.getAdapter() != null);
		assertEquals("bruno costa", Views.text(Views.rows(members).get(0), R.id.member_name));
		assertEquals("dana@example.com", Views.text(Views.rows(members).get(1), R.id.member_name));

		// The long click shows the row's remove button, and clicking it removes Bruno both on the
		// server and in the list.
		members.getOnItemLongClickListener().onItemLongClick(members, Views.rows(members).get(0), 0, 0);
		Views.rows(members).get(0).findViewById(R.id.remove).performClick();
		Wait.until(() -> members.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("dana@example.com"), Circles.members(server, circle));
		members.getOnItemLongClickListener().onItemLongClick(members, Views.rows(members).get(0), 0, 0);
		Views.rows(members).get(0).findViewById(R.id.remove).performClick();
		// After the last removal the screen clears the list's adapter rather than leaving an empty
		// one, so the wait is for null.
		Wait.until(() -> members.getAdapter() == null);
		assertEquals(Collections.emptyList(), Circles.members(server, circle));
		assertEquals(screen.getString(R.string.no_friends_added), Views.text(screen, R.id.members_empty_list));

		screen.findViewById(R.id.second_image).performClick();
		Intent bar = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).clickMenuItem(R.id.common_item);
		Intent menu = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddMember.class.getName(), bar.getComponent().getClassName());
		assertEquals(circle, bar.getStringExtra("Circle Id"));
		// The menu path sends the circle id too, so AddMember can post the new members.
		assertEquals(circle, menu.getStringExtra("Circle Id"));
	}
}
