/*
 * Drives FriendsProfile for Facebook friends. fromFriends builds the same intent the friends list
 * sends, and each test waits until the profile has no pending requests before reading it. The
 * first test seeds a circle that holds Bruno, checks the album and photo tiles on each tab, then
 * follows Add to Circles, the Link menu item and, for a friend who has not joined, the e-mail
 * invite. The second test checks that Link is refused with a toast when only one network is signed
 * in.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.twitter.TwitterDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A friend's profile (846) with a tab per network, adding the friend to circles, linking, inviting by e-mail. */
@RunWith(AppTestRunner.class)
public class FriendsProfileTest {

	/**
	 * Needed to seed a circle through Circles.give before the profile opens.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** The intent the friends list sends for a Facebook friend. */
	static Intent fromFriends(Activity from, String id, String name) {
		// Mirrors the extras the friends list sends, so the profile opens as a Facebook friend
		// with identifier 200 and that id's picture url.
		return new Intent(from, FriendsProfile.class).putExtra("identifier", 200).putExtra("id", id).putExtra("name", name)
				.putExtra("url", "https://graph.facebook.com/" + id + "/picture");
	}

	@Test
	public void showsAFriendsTabsAndOpensCirclesLinksAndInvite() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		App.link(prefs, R.id.button1, TwitterDialog.class);
		// The circle is created before the profile opens, so its name can appear on the Add to
		// Circles button once loaded.
		String circle = Circles.give(server, SavedPreferences.getInstance(prefs).getUserId(), "Family", "bruno costa", "fb_id", "100002");
		final FriendsProfile bruno = Robolectric.buildActivity(FriendsProfile.class, fromFriends(prefs, "100002", "Bruno costa")).setup().get();
		final GridView grid = (GridView) bruno.findViewById(R.id.photos_grid);
		final Button circles = (Button) bruno.findViewById(R.id.addCircles);
		// Both conditions are needed: the button showing the circle's name, and no request left in
		// flight, so the grid is read only after every load.
		Wait.until(() -> "Family".equals(circles.getText().toString()) && bruno.getRequestsSize() == 0);
		// Grid tiles are tagged with kind, id and title joined by five dashes, which tells an
		// album tile from a photo tile.
		assertEquals("album-----200003-----Porto", Views.row(grid, 0).getTag());
		assertEquals("photo-----300001-----Beach", Views.row(grid, 1).getTag());
		bruno.findViewById(R.id.tagged_tab).performClick();
		assertEquals("album-----801-----Porto", Views.row(grid, 0).getTag());
		bruno.findViewById(R.id.tw_tab).performClick();
		// Bruno has no Twitter link yet, so the Twitter tab shows this text instead of photos.
		assertEquals("The user did not configure Twitter yet", Views.text(bruno, R.id.invite_text));

		circles.performClick();
		Intent add = shadowOf(bruno).getNextStartedActivity();
		assertEquals(AddToCircles.class.getName(), add.getComponent().getClassName());
		// The friend id handed on is the seeded circle's id with "f0" appended, and the circle ids
		// are passed as an array.
		assertEquals(circle + "f0", add.getStringExtra("Friend id"));
		assertArrayEquals(new String[] { circle }, add.getStringArrayExtra("Circle Id"));
		// The common_item menu entry opens LinkAccounts with the friend's Facebook id as user_id.
		shadowOf(bruno).clickMenuItem(R.id.common_item);
		Intent link = shadowOf(bruno).getNextStartedActivity();
		assertEquals(LinkAccounts.class.getName(), link.getComponent().getClassName());
		assertEquals("100002", link.getStringExtra("user_id"));

		// Carla has not joined: her tagged tab offers an invitation.
		final FriendsProfile carla = Robolectric.buildActivity(FriendsProfile.class, fromFriends(prefs, "100003", "Carla Dias")).setup().get();
		Wait.until(() -> carla.getRequestsSize() == 0);
		carla.findViewById(R.id.tagged_tab).performClick();
		assertEquals(carla.getString(R.string.not_joined), Views.text(carla, R.id.invite_text));
		// The invite wraps a message/rfc822 intent in a chooser, which lets the user pick a mail
		// app.
		carla.findViewById(R.id.invite).performClick();
		Intent mail = shadowOf(carla).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void linkingNeedsAnotherNetwork() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		final FriendsProfile bruno = Robolectric.buildActivity(FriendsProfile.class, fromFriends(prefs, "100002", "Bruno costa")).setup().get();
		Wait.until(() -> bruno.getRequestsSize() == 0);
		// With only Facebook signed in, the same menu item shows a toast and starts nothing.
		shadowOf(bruno).clickMenuItem(R.id.common_item);
		assertEquals(bruno.getString(R.string.othe_logins), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(bruno).getNextStartedActivity());
	}
}
