/*
 * Checks the friends screen against the stub server. A Facebook sign-in plus a linked Twitter
 * account give one alphabetical friend list, the search box filters it, and tapping a result
 * starts FriendsProfile with the friend's extras. A second test cuts the network before the first
 * download and expects the empty-list text. names reads only rows that hold a friend name view, so
 * header rows drop out of every comparison.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.khachack.android.widget.PullHeadersList;
import com.velvino.khachack.twitter.TwitterDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** The friends of the signed-in networks (300, 301), searched by name, open a friend's profile. */
@RunWith(AppTestRunner.class)
public class FriendsListTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void listsSearchesAndOpensAFriend() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		App.link(prefs, R.id.button1, TwitterDialog.class);
		// My profile's friends button.
		final FriendsList screen = Robolectric.buildActivity(FriendsList.class, new Intent(prefs, FriendsList.class)).setup().get();
		final PullHeadersList list = (PullHeadersList) screen.findViewById(R.id.friends_list);
		// Visibility is used as the sign that the friends have been downloaded and bound.
		Wait.until(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Ben Ortiz", "Bruno costa", "Cara mendes", "Carla Dias", "Dev Patel"), names(list));

		// The query is upper case, yet it still matches "Bruno costa", so the assertion below also
		// pins case-insensitive matching.
		list.getSearchEditText().setText("BRU");
		list.findViewById(R.id.search_btn).performClick();
		assertEquals(Arrays.asList("Bruno costa"), names(list));
		// With a single match, Bruno's row sits at position 2, behind two header rows, the first
		// being the search header.
		list.performItemClick(Views.row(list, 2), 2, 0); // 0 is the search header
		Intent friend = shadowOf(screen).getNextStartedActivity();
		assertEquals(FriendsProfile.class.getName(), friend.getComponent().getClassName());
		// 200 is the identifier for a Facebook friend, the same value
		// FriendsProfileTest.fromFriends puts on its intent.
		assertEquals(200, friend.getIntExtra("identifier", 0));
		assertEquals("100002", friend.getStringExtra("id"));
		assertEquals("Bruno costa", friend.getStringExtra("name"));
	}

	@Test
	public void offlineBeforeTheFirstFetchShowsTheEmptyText() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		// The device goes offline before the friends were ever downloaded.
		shadowOf((ConnectivityManager) prefs.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final FriendsList screen = Robolectric.buildActivity(FriendsList.class, new Intent(prefs, FriendsList.class)).setup().get();
		Wait.until(() -> screen.getString(R.string.no_friends).equals(Views.text(screen, R.id.empty_list)));
	}

	/** The names the list shows, without its search and section headers. */
	static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// Header rows lack friend_profile_name, so a null lookup skips them instead of failing on
		// the cast.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) Views.row(list, i).findViewById(R.id.friend_profile_name);
			if (name != null)
				out.add(name.getText().toString());
		}
		return out;
	}
}
