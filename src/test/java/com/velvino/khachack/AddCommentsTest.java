package com.velvino.khachack;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** Job 14: a comment added to a photo is stored at its network and listed. */
@RunWith(AppTestRunner.class)
public class AddCommentsTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** Opens the photo's comments, taps the comment field, sends the text from the add-comment screen. */
	private AddComments comment(int row, int comments, String text) throws Exception {
		CommentsActivity screen = CommentsActivityTest.open(row);
		Wait.until(() -> CommentsActivityTest.rows(screen, R.id.comments_list).size() == comments);
		screen.findViewById(R.id.edit_comments).performClick();
		AddComments add = (AddComments) App.next(screen);
		((TextView) add.findViewById(R.id.edit_comments)).setText(text);
		add.findViewById(R.id.btn_send).performClick();
		Wait.until(() -> CommentsActivityTest.rows(add, R.id.comments_list).size() == comments + 1);
		return add;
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
}
