package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.twitter.TwitterDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Share to circles: the photo is uploaded (871), CirclesList shows the user's
 * circles (836) to pick from, the share screen shares with them (610) and sends the circles'
 * Twitter members a direct message (603).
 */
@RunWith(AppTestRunner.class)
public class CirclesListTest {

	private StubServer server;
	private String friends, empty;
	private Activity signedIn;

	/**
	 * Ann (Twitter 783214) has used the app before: her circles are Friends (Ben, whom she follows
	 * back on Twitter, and Bruno on Facebook) and Empty. She signs in with Twitter.
	 */
	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.backend.users.put(new JSONObject().put("id", "901").put("name", "Ann Lee").put("primary_account_id", "783214")
				.put("tw_id", "783214").put("circles_count", 2));
		friends = Circles.give(server, "901", "Friends", "Ben Ortiz", "tw_id", "6253282", "bruno costa", "fb_id", "100002");
		empty = Circles.give(server, "901", "Empty");
		// a returning user goes on to the posters, whose camera button opens Photo Options
		signedIn = App.signIn(R.id.twitter_btn);
		assertEquals(ChoosePosterActivity.class, signedIn.getClass());
		assertEquals("901", SavedPreferences.getInstance(signedIn).getUserId());
	}

	@After
	public void tearDown() {
		PhotoHub.leave();
	}

	/** Writes the message and sends; returns once the share screen is done. */
	private static void send(Activity share, String message) throws Exception {
		((EditText) share.findViewById(R.id.edit_comments)).setText(message);
		share.findViewById(R.id.btn_send).performClick();
		Wait.until(share::isFinishing);
	}

	/** From the posters: Photo Options with a gallery photo, Share, Circles, a small upload; picks the first circle and shares. */
	private static Activity share(Activity posters) throws Exception {
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(posters);
		PhotoHub.pick(screen);
		screen.get().findViewById(R.id.first_option).performClick(); // Share
		screen.get().findViewById(R.id.second_option).performClick(); // Circles
		PhotoHub.choose(0); // small upload
		Activity list = App.next(screen.get());
		ListView rows = Circles.list(list);
		rows.performItemClick(Views.rows(rows).get(0), 0, 0);
		list.findViewById(R.id.second_image).performClick(); // share
		return App.next(list);
	}

	@Test
	public void aPhotoIsSharedWithACircleAndItsTwitterMembersAreMessaged() throws Exception {
		send(share(signedIn), "Our trip"); // to Friends

		assertEquals("Photo shared successfully!", ShadowToast.getTextOfLatestToast());
		JSONObject photo = server.backend.photos.photos.getJSONObject(0);
		JSONObject shared = server.backend.photos.shares.getJSONObject(0);
		assertEquals(photo.getString("id"), shared.getString("photo_id"));
		assertEquals("[\"" + friends + "\"]", shared.getJSONArray("circles").toString());
		assertEquals("Our trip", shared.getString("message"));
		JSONObject message = server.twitter.messages.get(0);
		assertEquals("benortiz", message.getString("recipient_screen_name"));
		assertEquals("Our trip : https://api.photo-sharing.example/shares/" + shared.getString("id") + " (Sent via Khachack App)",
				message.getString("text"));
	}

	/** A message that begins with the word "Error" is sent like any other, and the share ends. */
	@Test
	public void aMessageBeginningWithErrorIsSentToo() throws Exception {
		send(share(signedIn), "Errors and all, our trip");
		assertEquals("Photo shared successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(server.twitter.messages.get(0).getString("text").startsWith("Errors and all, our trip : "));
	}

	/** A user with Facebook only (no Twitter id at the backend) logs in to Twitter when asked, and the circle's Twitter member gets the message. */
	@Test
	public void aFacebookOnlyUserLogsInToTwitterToMessageTheMembers() throws Exception {
		server.backend.users.put(new JSONObject().put("id", "902").put("name", "Ann Lee").put("primary_account_id", "100001")
				.put("fb_id", "100001").put("circles_count", 1));
		Circles.give(server, "902", "Mates", "Ben Ortiz", "tw_id", "6253282");
		Activity share = share(App.signIn(R.id.facebook_btn));
		((EditText) share.findViewById(R.id.edit_comments)).setText("Hi");
		share.findViewById(R.id.btn_send).performClick();
		Browser.signIn(TwitterDialog.class);
		Wait.until(share::isFinishing);
		assertEquals("benortiz", server.twitter.messages.get(0).getString("recipient_screen_name"));
	}

	@Test
	public void onlyCirclesWithMembersArePickedAndSeveralShareAtOnce() throws Exception {
		server.backend.photos.photos.put(new JSONObject().put("id", "7001").put("user_id", "901").put("tags", new JSONArray()));
		String work = Circles.give(server, "901", "Work", "Dev Patel", "tw_id", "17874544");
		File photo = PhotoHub.jpeg(new File(signedIn.getCacheDir(), "IMG_1.jpg"));
		// the intent Photo Options sends once the photo is uploaded (871)
		Activity list = Robolectric.buildActivity(CirclesList.class, new Intent(signedIn, CirclesList.class)
				.setData(Uri.fromFile(photo)).putExtra("name", photo.getName()).putExtra("exif", 0)
				.putExtra("FILE_ABSLOUTE_PATH", photo.getAbsolutePath()).putExtra("timephotoid", "7001")
				.putExtra("timelinePhoto", "https://api.photoshare.example/photos/7001.jpg").putExtra("poster", false)).setup().get();
		ListView rows = Circles.list(list);
		List<String> titles = Arrays.asList(Views.text(Views.rows(rows).get(0), R.id.circle_name),
				Views.text(Views.rows(rows).get(1), R.id.circle_name), Views.text(Views.rows(rows).get(2), R.id.circle_name));
		assertEquals(Arrays.asList("Friends (2)", "Empty (0)", "Work (1)"), titles);
		rows.performItemClick(Views.rows(rows).get(1), 1, 0);
		assertEquals("Selected Circle has no Friends to Share. Please try different Circle", ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.second_image).performClick();
		assertEquals("No circle selected", ShadowToast.getTextOfLatestToast());

		rows.performItemClick(Views.rows(rows).get(0), 0, 0);
		rows.performItemClick(Views.rows(rows).get(2), 2, 0);
		list.findViewById(R.id.second_image).performClick();
		Activity share = App.next(list);
		assertEquals("2 circles", share.getIntent().getStringExtra("Circle Name"));
		send(share, "");
		JSONObject shared = server.backend.photos.shares.getJSONObject(0);
		assertEquals("[\"" + friends + "\",\"" + work + "\"]", shared.getJSONArray("circles").toString());
		assertEquals(2, server.twitter.messages.size());
		assertFalse(shared.getJSONArray("circles").toString().contains(empty));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("shared"));
	}
}
