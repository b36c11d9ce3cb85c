package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.velvino.khachack.adapters.TimeLineAdapter;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.flickr.FlickrDialog;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.model.UserModel;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.twitter.TwitterDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The timeline merged from the three networks, for a user signed in to all of them. */
@RunWith(AppTestRunner.class)
public class TimeLineActivityTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	/**
	 * What a new process starts with: the networks' timeline pages (the next Facebook page, the
	 * Twitter max id, the Flickr page) live in singletons that outlive Robolectric's reset between
	 * tests, while the timeline table starts empty.
	 */
	private static void firstPages() {
		FacebookHelper.getInstance(RuntimeEnvironment.getApplication()).resetTimelinePage();
		TwitterWorker.getInstance(RuntimeEnvironment.getApplication()).restTimelinePage();
		FlickrController.getInstance().resetPageCount();
	}

	/** From the first pages: signs in with Facebook, links Twitter and Flickr on the Add Accounts screen, opens the timeline. */
	static TimeLineActivity timeline() throws Exception {
		firstPages();
		Activity accounts = App.signIn(R.id.facebook_btn);
		App.link(accounts, R.id.button1, TwitterDialog.class);
		App.link(accounts, R.id.button2, FlickrDialog.class); // its tick and the posters' start come in one answer (842)
		assertEquals(ChoosePosterActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
		// The posters screen's timeline button starts the timeline this way.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLineActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return Robolectric.buildActivity(TimeLineActivity.class, intent).setup().get();
	}

	/** The names the rows show, read from the list's adapter without building rows. */
	static List<String> titles(Activity timeline) {
		ListView list = (ListView) timeline.findViewById(R.id.timeline_list_loadmore);
		List<String> titles = new ArrayList<String>();
		TimeLineAdapter adapter = (TimeLineAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(adapter.getListData().get(i).getTitle());
		return titles;
	}

	@Test
	public void showsTheThreeNetworksPhotosNewestFirstThenRefreshesAndOpensAProfile() throws Exception {
		TimeLineActivity timeline = timeline();
		Wait.until(() -> titles(timeline).size() == 9);
		// Flickr's from 2014, Facebook's from 2013, Twitter's from 2012, each newest first
		assertEquals(Arrays.asList("carla", "bruno.costa", "bruno.costa", "bruno costa", "Ann Lee", "Ann Lee",
				"cara mendes", "Ben Ortiz", "Ann Lee"), titles(timeline));

		// A friend posts a photo on Facebook; the refresh button brings it to the top
		server.graph.photos.put(new JSONObject().put("id", "300009").put("album", "200003").put("from", "100003")
				.put("name", "Fresh bread").put("file", "facebook/sea.png").put("created_time", "2020-01-01T10:00:00+0000"));
		timeline.findViewById(R.id.second_image).performClick();
		Wait.until(() -> titles(timeline).size() == 10);
		assertEquals("Carla Dias", titles(timeline).get(0));

		ListView list = (ListView) timeline.findViewById(R.id.timeline_list_loadmore);
		Views.row(list, 0).findViewById(R.id.infoContainer).performClick();
		Intent profile = shadowOf(timeline).getNextStartedActivity();
		assertEquals(FriendsProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals("100003", profile.getStringExtra("id"));
	}

	/** More Facebook photos than one page holds: the user drags the list to its end and the next page is listed. */
	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		for (int i = 0; i < 25; i++)
			server.graph.photos.put(new JSONObject().put("id", "3001" + i).put("album", "200003").put("from", "100003")
					.put("name", "Market " + i).put("file", "facebook/sea.png").put("created_time", "2020-01-01T10:" + (10 + i) + ":00+0000"));
		TimeLineActivity timeline = timeline();
		Wait.until(() -> titles(timeline).size() == 31); // 25 of Facebook's 28, Twitter's and Flickr's
		ListView list = (ListView) timeline.findViewById(R.id.timeline_list_loadmore);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
		while (list.getLastVisiblePosition() < list.getCount() - 1)
			drag(list);
		Wait.until(() -> titles(timeline).size() == 34 && timeline.getRequestsSize() == 0);
		assertTrue(titles(timeline).contains("bruno costa")); // Facebook's second page
	}

	/** A tweet written with accents: the photo opened from the timeline carries its text as written. */
	@Test
	public void aTweetsAccentedTextIsKept() throws Exception {
		server.twitter.tweets.add(new JSONObject().put("id", 250000000000000000L).put("user", 6253282).put("text", "Crème brûlée at the café")
				.put("created_at", "Sat Jan 02 09:00:00 +0000 2021").put("photo", "market.png"));
		TimeLineActivity timeline = timeline();
		Wait.until(() -> titles(timeline).size() == 10);
		assertEquals("Ben Ortiz", titles(timeline).get(0)); // the newest photo
		ListView list = (ListView) timeline.findViewById(R.id.timeline_list_loadmore);
		list.performItemClick(Views.row(list, 0), 0, 0);
		assertEquals("Crème brûlée at the café", shadowOf(timeline).getNextStartedActivity().getStringExtra("timeline title"));
	}

	/** A finger drawn up the list, from its bottom to its top. */
	private static void drag(View list) {
		long down = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, list.getHeight() - 10, 0));
		for (int y = list.getHeight() - 30; y > 10; y -= 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Two networks answering at once: each answer is stored by its own task, and none loses a photo. */
	@Test
	public void keepsEveryPhotoOfTwoAnswersStoredAtOnce() throws Exception {
		TimeLineActivity timeline = timeline();
		Wait.until(() -> titles(timeline).size() == 9);
		timeline.insert(photos(200, 60));
		timeline.insert(photos(202, 60));
		Wait.until(() -> titles(timeline).size() == 129);
	}

	private static ArrayList<TimelinePhotoModel> photos(int network, int count) {
		ArrayList<TimelinePhotoModel> photos = new ArrayList<TimelinePhotoModel>();
		for (int i = 0; i < count; i++) {
			TimelinePhotoModel photo = new TimelinePhotoModel();
			UserModel owner = new UserModel();
			owner.setUserId("owner" + i);
			owner.setName("Owner " + i);
			photo.setOwner(owner);
			photo.setIndentifier(network);
			photo.setPicId(network + "-" + i);
			photo.setTitle("Owner " + i);
			photo.setPostedDate("2015-01-01");
			photo.setPostedMilliSeconds(1420070400000L + i);
			photos.add(photo);
		}
		return photos;
	}
}
