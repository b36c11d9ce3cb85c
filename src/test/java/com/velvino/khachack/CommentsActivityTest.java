/*
 * Drives the comments screen of timeline photos end to end against a stub server that is started
 * fresh before each test. open reaches the screen through the full-screen gallery helper, and rows
 * reads the shown rows back as text. Each test first waits for the lists, which load
 * asynchronously. It then triggers a like, an unfavourite or a reply, and checks both the toast
 * and what the stub server recorded for the photo or tweet.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A photo's comments and likes, a like, a Twitter reply. */
@RunWith(AppTestRunner.class)
public class CommentsActivityTest {

	/**
	 * Kept so the tests can inspect the likes, favourites and tweets that the stub Graph, Flickr
	 * and Twitter endpoints recorded after an action.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/** Opens the comments of the timeline photo at that row, through its full-screen view. */
	static CommentsActivity open(int row) throws Exception {
		// The gallery helper waits for the photo to load, so the comment button is clicked on a
		// view that is fully set up.
		FullScreenGalleryView gallery = FullScreenGalleryViewTest.open(row);
		gallery.findViewById(R.id.comment_btn).performClick();
		// App.next returns the activity the click started, and it is cast because the comment
		// button is expected to open CommentsActivity.
		return (CommentsActivity) App.next(gallery);
	}

	/** The texts of a list's rows. */
	static List<String> rows(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		// The loop stops at getCount minus the footer views, so footer rows are never read as
		// comments. A list with no adapter yet gives an empty result, so callers can poll it
		// before data arrives.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(Views.text(Views.row(list, i), R.id.tv_comments));
		return rows;
	}

	@Test
	public void listsAFacebookPhotosCommentsAndLikesThenLikesIt() throws Exception {
		CommentsActivity comments = open(5); // Beach
		// Each list fills asynchronously, so its size is awaited before its first row is read.
		Wait.until(() -> rows(comments, R.id.comments_list).size() == 1);
		assertEquals("bruno costa : Great light", rows(comments, R.id.comments_list).get(0));
		// The comments_tab click switches to the likes list, which is read from likes_list and not
		// from comments_list.
		comments.findViewById(R.id.comments_tab).performClick();
		Wait.until(() -> rows(comments, R.id.likes_list).size() == 1);
		assertEquals("Carla Dias", rows(comments, R.id.likes_list).get(0));

		ImageView like = (ImageView) comments.findViewById(R.id.like_image);
		like.performClick();
		Wait.until(() -> "Liked".equals(ShadowToast.getTextOfLatestToast()));
		// The like adds a second id after the one already stored, and the exact string comparison
		// also pins their order.
		assertEquals("[\"100003\",\"100001\"]", server.graph.photos.getJSONObject(0).getJSONArray("likes").toString());
		// The pressed drawable shows that the button's state changed, not just that the request
		// was sent.
		assertEquals(R.drawable.comment_like_pressed, shadowOf(like.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void listsAFlickrPhotosCommentsAndFavouritesThenUnfavouritesIt() throws Exception {
		CommentsActivity comments = open(2); // the iron bridge, a favourite already
		Wait.until(() -> rows(comments, R.id.comments_list).size() == 1);
		assertEquals("carla : Lovely light on the water!", rows(comments, R.id.comments_list).get(0));
		comments.findViewById(R.id.comments_tab).performClick();
		Wait.until(() -> rows(comments, R.id.likes_list).size() == 2);
		// Favourites are compared as an ordered list, so the screen must keep the order of names
		// it received.
		assertEquals(Arrays.asList("carla", "annaflick"), rows(comments, R.id.likes_list));

		comments.findViewById(R.id.like_image).performClick();
		Wait.until(() -> "Unfavourited".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.flickr.favorites.stream().filter(f -> f.optString("photo_id").equals("5101")).count());
	}

	@Test
	public void repliesToATweet() throws Exception {
		CommentsActivity comments = open(6); // cara's garden
		TextView text = (TextView) comments.findViewById(R.id.edit_comments);
		// The reply box starts with the author's handle and a trailing space, so appending
		// "Beautiful!" gives "@caram Beautiful!".
		assertEquals("@caram ", text.getText().toString());
		text.append("Beautiful!");
		comments.findViewById(R.id.btn_send).performClick();
		Wait.until(() -> "Tweeted".equals(ShadowToast.getTextOfLatestToast()));
		// The newest tweet the stub received is the last one in its list.
		JSONObject reply = server.twitter.tweets.get(server.twitter.tweets.size() - 1);
		assertEquals("@caram Beautiful!", reply.getString("text"));
		// The reply must carry the original tweet's id in in_reply_to, otherwise the post would
		// not be tied to that tweet.
		assertEquals(240859602684612608L, reply.getLong("in_reply_to"));
	}
}
