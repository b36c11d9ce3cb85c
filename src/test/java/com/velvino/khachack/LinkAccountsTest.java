/*
 * Runs LinkAccounts for Bruno, a Facebook friend, after signing in with Facebook and linking
 * Twitter, so the list offers Twitter friends to tie to him. profile opens his FriendsProfile and
 * waits for its requests, and open follows its Link menu item and waits for the list. tap presses
 * a named friend's button and returns the text the button showed. The tests link an account and
 * then swap it, refuse a second account of one network, and search before the download ends; the
 * stub's links collection shows what was stored.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.android.widget.PullHeadersList;
import com.velvino.khachack.twitter.TwitterDialog;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Linking a Facebook friend's Twitter account (855), then changing the link (857). */
@RunWith(AppTestRunner.class)
public class LinkAccountsTest {

	/**
	 * Read to check the stored link records.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void linksAFriendThenChangesTheLink() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		App.link(prefs, R.id.button1, TwitterDialog.class);
		LinkAccounts screen = open(profile(prefs));
		ListView list = (ListView) screen.findViewById(R.id.link_list);
		assertEquals(Arrays.asList("Ben Ortiz", "Cara mendes", "Dev Patel"), FriendsListTest.names(list));
		assertEquals("Link", tap(list, "Ben Ortiz"));
		// second_image confirms the selection, after which the screen finishes with RESULT_OK.
		screen.findViewById(R.id.second_image).performClick();
		// The result code and the stored link are read only after the screen is finishing.
		Wait.until(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The first stored link pairs Bruno's Facebook id with Ben's Twitter id.
		JSONObject link = server.backend.links.links.getJSONObject(0);
		assertEquals("100002", link.getString("fb_id"));
		assertEquals("6253282", link.getString("tw_id"));

		// Bruno's profile now has the link (846). His Twitter tab shows the linked account's photos,
		// and Add to Circles and Link still hand on his own id.
		final FriendsProfile bruno = profile(prefs);
		bruno.findViewById(R.id.tw_tab).performClick();
		Wait.until(() -> bruno.getRequestsSize() == 0);
		bruno.findViewById(R.id.addCircles).performClick();
		// Add to Circles still receives his Facebook id, not the linked Twitter id.
		assertEquals("100002", shadowOf(bruno).getNextStartedActivity().getStringExtra("id"));
		screen = open(bruno);
		list = (ListView) screen.findViewById(R.id.link_list);
		// Ben is already linked, so his button reads Unlink; unlinking him first lets Cara be
		// linked without the same-network refusal.
		assertEquals("Unlink", tap(list, "Ben Ortiz"));
		assertEquals("Link", tap(list, "Cara mendes"));
		screen.findViewById(R.id.second_image).performClick();
		Wait.until(screen::isFinishing);
		// The count stays at one, and the earlier reference now shows Cara's Twitter id, so the
		// record was changed in place.
		assertEquals(1, server.backend.links.links.length());
		assertEquals("100002", link.getString("fb_id"));
		assertEquals("15983724", link.getString("tw_id"));
	}

	@Test
	public void refusesTwoAccountsOfOneNetwork() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		App.link(prefs, R.id.button1, TwitterDialog.class);
		LinkAccounts screen = open(profile(prefs));
		ListView list = (ListView) screen.findViewById(R.id.link_list);
		tap(list, "Ben Ortiz");
		tap(list, "Cara mendes");
		// A second Twitter friend tapped while Ben is selected brings this toast, and Cara's
		// button keeps its Link text.
		assertEquals("You cannot link two accounts of same social network to your friend account!", ShadowToast.getTextOfLatestToast());
		assertEquals("Link", tap(list, "Cara mendes"));
	}

	@Test
	public void searchesWhileTheFriendsStillLoad() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		App.link(prefs, R.id.button1, TwitterDialog.class);
		FriendsProfile bruno = profile(prefs);
		shadowOf(bruno).clickMenuItem(R.id.common_item);
		LinkAccounts screen = Robolectric.buildActivity(LinkAccounts.class, shadowOf(bruno).getNextStartedActivity()).setup().get();
		final PullHeadersList list = (PullHeadersList) screen.findViewById(R.id.link_list);
		// The user searches at once, while the friends still download.
		list.getSearchEditText().setText("ben");
		list.findViewById(R.id.search_btn).performClick();
		Wait.until(() -> list.getVisibility() == View.VISIBLE);
		list.findViewById(R.id.search_btn).performClick();
		assertEquals(Arrays.asList("Ben Ortiz"), FriendsListTest.names(list));
	}

	/** Opens Bruno's profile and waits for his data (846). */
	private static FriendsProfile profile(Activity from) throws Exception {
		final FriendsProfile profile = Robolectric.buildActivity(FriendsProfile.class, FriendsProfileTest.fromFriends(from, "100002", "Bruno costa")).setup().get();
		Wait.until(() -> profile.getRequestsSize() == 0);
		return profile;
	}

	/** Opens the profile's Link Accounts; waits for the friends list. */
	private static LinkAccounts open(FriendsProfile profile) throws Exception {
		shadowOf(profile).clickMenuItem(R.id.common_item);
		final LinkAccounts screen = Robolectric.buildActivity(LinkAccounts.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		// The list becomes visible once its friends are in.
		Wait.until(() -> screen.findViewById(R.id.link_list).getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Taps the friend's Link or Unlink button; returns the text it had. */
	private static String tap(ListView list, String name) {
		// Rows without a name view are headers and are skipped. An unknown name returns null, so
		// any assertion on the result fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = Views.row(list, i);
			TextView friend = (TextView) row.findViewById(R.id.friend_profile_name);
			if (friend != null && name.equals(friend.getText().toString())) {
				Button button = (Button) row.findViewById(R.id.linkButton);
				String text = button.getText().toString();
				button.performClick();
				return text;
			}
		}
		return null;
	}
}
