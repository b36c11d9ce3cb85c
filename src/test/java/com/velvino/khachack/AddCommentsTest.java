package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** A comment added to a photo is stored at its network and listed. */
@RunWith(AppTestRunner.class)
public class AddCommentsTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** Opens the photo's comments and adds the text from the add-comment screen. */
	private AddComments comment(int row, int comments, String text) throws Exception {
		CommentsActivity screen = CommentsActivityTest.open(row);
		Wait.until(() -> CommentsActivityTest.rows(screen, R.id.comments_list).size() == comments);
		return send(screen, comments, text).get();
	}

	/** Taps the comments screen's comment field; the add-comment screen lists the comments, then sends the text. */
	private static ActivityController<AddComments> send(CommentsActivity screen, int comments, String text) throws Exception {
		screen.findViewById(R.id.edit_comments).performClick();
		ActivityController<AddComments> controller = Robolectric.buildActivity(AddComments.class, shadowOf(screen).getNextStartedActivity()).setup();
		AddComments add = controller.get();
		assertEquals(comments, CommentsActivityTest.rows(add, R.id.comments_list).size());
		((TextView) add.findViewById(R.id.edit_comments)).setText(text);
		add.findViewById(R.id.btn_send).performClick();
		Wait.until(() -> CommentsActivityTest.rows(add, R.id.comments_list).size() == comments + 1);
		return controller;
	}

	/** Back from Add Comment and in again: the second visit still lists every comment. */
	@Test
	public void aSecondVisitListsEveryComment() throws Exception {
		CommentsActivity screen = CommentsActivityTest.open(5); // Beach
		Wait.until(() -> CommentsActivityTest.rows(screen, R.id.comments_list).size() == 1);
		send(screen, 1, "So blue!").pause().stop().destroy();
		AddComments add = send(screen, 2, "And calm").get();
		assertEquals(Arrays.asList("bruno costa : Great light", "Ann Lee : So blue!", "Ann Lee : And calm"),
				CommentsActivityTest.rows(add, R.id.comments_list));
	}

	@Test
	public void commentsOnAFacebookPhoto() throws Exception {
		AddComments add = comment(5, 1, "So blue!"); // Beach
		assertEquals(Arrays.asList("bruno costa : Great light", "Ann Lee : So blue!"), CommentsActivityTest.rows(add, R.id.comments_list));
		JSONObject stored = server.graph.photos.getJSONObject(0).getJSONArray("comments").getJSONObject(1);
		assertEquals("100001", stored.getString("from"));
		assertEquals("So blue!", stored.getString("message"));
	}

	@Test
	public void commentsOnAFlickrPhoto() throws Exception {
		AddComments add = comment(2, 1, "Wonderful"); // the iron bridge
		assertEquals(Arrays.asList("carla : Lovely light on the water!", "annaflick : Wonderful"), CommentsActivityTest.rows(add, R.id.comments_list));
		JSONObject stored = server.flickr.comments.get(server.flickr.comments.size() - 1);
		assertEquals("5101", stored.getString("photo_id"));
		assertEquals("10001@N01", stored.getString("author"));
		assertEquals("Wonderful", stored.getString("text"));
	}

	/** A comment with a dashed line in it is posted and listed whole. */
	@Test
	public void commentsWithADashedLineOnAFlickrPhoto() throws Exception {
		AddComments add = comment(2, 1, "Sky ----- water"); // the iron bridge
		assertEquals(Arrays.asList("carla : Lovely light on the water!", "annaflick : Sky ----- water"), CommentsActivityTest.rows(add, R.id.comments_list));
		assertEquals("Sky ----- water", server.flickr.comments.get(server.flickr.comments.size() - 1).getString("text"));
	}
}
