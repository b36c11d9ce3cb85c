/*
 * Exercises tagging of a picked photo: friends placed on frames by tapping the image, duplicate
 * checks for friends and keywords, and what reaches the StubServer when the tags are saved.
 * PhotoHub supplies the steps in order: open the options screen, pick a photo, open friend
 * tagging, tap and choose a friend, save back to the options screen. PhotoHub.leave runs after
 * each test. The tags helper turns the stored JSON array into a sorted string, so the order in
 * which the app sends tags does not matter.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.utils.viewutils.TagPhotoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Tag Facebook friends on frames the user adds (each friend once) and keywords; the tags go up with the photo (869). */
@RunWith(AppTestRunner.class)
public class TagPhotosActivityTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		PhotoHub.leave();
	}

	@Test
	public void friendsAreTaggedOnceEachAndSavedWithTheKeywords() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(prefs);
		PhotoHub.pick(screen);
		Activity tagging = PhotoHub.friends(screen);
		PhotoHub.tag(tagging, 60, 50, "Bruno costa");
		// Tagging a friend who is already tagged, on a second spot, is refused with a toast. The
		// count below therefore holds two friends, not three.
		PhotoHub.tag(tagging, 180, 110, "Bruno costa");
		assertEquals("Bruno costa is already tagged in this photo!", ShadowToast.getTextOfLatestToast());
		// The second friend is chosen here, and together with the first friend's tag that gives
		// the count of 2 read below.
		PhotoHub.pickFriend(tagging, "Carla Dias");
		PhotoHub.save(screen, tagging);
		assertEquals("2", ((TextView) screen.get().findViewById(R.id.tag_keywords_count)).getText().toString());

		// Keywords that differ only in case are duplicates: the toast quotes the second, and the
		// stored tags below keep only the first, Beach.
		PhotoHub.keywords(screen, "Beach", "beach");
		assertEquals("\"beach\" tag already exists!", ShadowToast.getTextOfLatestToast());
		screen.get().findViewById(R.id.save_tags_button).performClick();
		PhotoHub.choose(0);
		// The upload finishes on its own thread, so the test polls until the server holds exactly
		// one photo before reading its tags.
		Wait.until(() -> server.backend.photos.photos.length() == 1);
		JSONArray tags = server.backend.photos.photos.getJSONObject(0).getJSONArray("tags");
		// One keyword and two friends, each friend listed once with its Facebook id appended, in
		// sorted order.
		assertEquals("[Beach, Bruno costa 100002, Carla Dias 100003]", tags(tags));
	}

	@Test
	public void aFrameAddedAfterRemovingAnEarlierOneKeepsTheOtherFramesTag() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(prefs);
		PhotoHub.pick(screen);
		Activity tagging = PhotoHub.friends(screen);
		PhotoHub.tag(tagging, 60, 50, "Bruno costa");
		PhotoHub.tag(tagging, 180, 110, "Carla Dias");
		// The first frame is closed with its close button, and Bruno is tagged on a new frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the frames out
		// The first frame added carries view tag 1.
		View first = tagging.findViewById(R.id.facesTagsLayout).findViewWithTag(1);
		// A tap one pixel in from the frame's top-right corner hits its close button and removes
		// the first friend's frame.
		PhotoHub.tap(first, first.getWidth() - 1, 1);
		// Once that frame is gone, tagging the same friend on a new frame must be accepted, and
		// with the other friend's tag kept the count is 2.
		PhotoHub.tag(tagging, 100, 130, "Bruno costa");
		tagging.findViewById(R.id.save_button).performClick();
		// Saving finishes the tagging screen at once, and PhotoHub.back then passes its result to
		// the options screen.
		assertTrue(tagging.isFinishing());
		PhotoHub.back(screen, tagging);
		assertEquals("2", ((TextView) screen.get().findViewById(R.id.tag_keywords_count)).getText().toString());
	}

	@Test
	public void theFriendClickedIsTaggedWhereTwoShareAName() throws Exception {
		// A second friend with an existing name is added to the graph, listing the signed-in user
		// as a friend, and the first user entry lists it back. The friend list then shows two
		// entries with one name.
		server.graph.users.put(new JSONObject().put("id", "100004").put("name", "Carla Dias").put("friends", new JSONArray().put("100001")));
		server.graph.users.getJSONObject(0).getJSONArray("friends").put("100004");
		Activity prefs = App.signIn(R.id.facebook_btn);
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(prefs);
		PhotoHub.pick(screen);
		Activity tagging = PhotoHub.friends(screen);
		PhotoHub.tap(tagging.findViewById(R.id.photoImage), 60, 50);
		// Index 1 picks the second of the same-named entries, and the frame must carry that
		// entry's id rather than the first match by name.
		FriendsModel second = PhotoHub.pickFriend(tagging, "Carla Dias", 1);
		View frame = tagging.findViewById(R.id.facesTagsLayout).findViewWithTag(1);
		assertEquals(second.getId(), ((TagPhotoView) frame).getFbId());
	}

	/**
	 * Native graphics mode makes Robolectric decode real image data, so a deleted file really
	 * fails to load.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoThatCannotBeReadClosesFriendTaggingWithAMessage() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(prefs);
		// The file is deleted after it is picked, so reading it from the tagging screen fails.
		PhotoHub.pick(screen).delete(); // the photo is deleted from the gallery meanwhile
		// The tagging screen is reached by hand here, through the second option and then the
		// first, instead of through PhotoHub.friends.
		screen.get().findViewById(R.id.second_option).performClick();
		screen.get().findViewById(R.id.first_option).performClick();
		Activity tagging = App.next(screen.get());
		// After a tap on the image the screen must be finishing and must have shown the toast.
		PhotoHub.tap(tagging.findViewById(R.id.photoImage), 60, 50);
		assertTrue(tagging.isFinishing());
		assertEquals("Unable to load this photo", ShadowToast.getTextOfLatestToast());
	}

	/** The stored tags as "title" (a keyword) or "title fb_id" (a Facebook friend), sorted. */
	private static String tags(JSONArray tags) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = tags.getJSONObject(i);
			// tag_by true marks a keyword, listed by its title alone. False marks a friend, listed
			// as the title followed by its fb_id.
			out.add(tag.getString("title") + (tag.getBoolean("tag_by") ? "" : " " + tag.getString("fb_id")));
		}
		// Sorting makes the result independent of the order the tags were stored in.
		Collections.sort(out);
		return out.toString();
	}
}
