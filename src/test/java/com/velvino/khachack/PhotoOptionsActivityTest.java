/*
 * Drives Photo Options through the PhotoHub helpers against the stub server. A guest takes a photo
 * from home's camera button and shares it by email as a small upload; the test checks the stored
 * image, the share record and the mail's link, then that social sharing asks a guest to log in. A
 * Twitter user picks a gallery photo, edits it, tags keywords and uploads it. One more keyword
 * then updates that same photo's tags. A gallery result with no file behind it closes the screen
 * with a toast.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Photo options: take or pick a photo, edit it, save its tags (869, 872), mail its share link (893, 611). */
@RunWith(AppTestRunner.class)
public class PhotoOptionsActivityTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		// Destroying the opened screen after each test keeps one test's Photo Options, and the
		// tags it holds, from carrying into the next test.
		PhotoHub.leave();
	}

	@Test
	public void aGuestTakesAPhotoAndMailsItsShareLink() throws Exception {
		Activity home = App.start();
		home.findViewById(R.id.camera_btn).performClick();
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(shadowOf(home).getNextStartedActivity());
		PhotoHub.take(screen);
		screen.get().findViewById(R.id.first_option).performClick(); // Share
		screen.get().findViewById(R.id.third_option).performClick(); // Email
		PhotoHub.choose(0); // small upload
		Wait.until(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);

		JSONObject photo = server.backend.photos.photos.getJSONObject(0);
		// A guest upload stores the photo with no user_id field at all.
		assertFalse(photo.has("user_id"));
		byte[] image = server.backend.photos.images.get(photo.getString("id"));
		// A JPEG starts with the bytes FF D8, so the second stored byte being 0xD8 shows the
		// backend received JPEG data.
		assertEquals(0xD8, image[1] & 0xFF); // the JPEG the app compressed
		JSONObject share = server.backend.photos.shares.getJSONObject(0);
		assertTrue(share.getBoolean("by_email"));
		Intent mail = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// The mail body must carry the share URL built from the id of the share record the backend
		// stored.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://api.photoshare.example/shares/" + share.getString("id")));

		screen.get().findViewById(R.id.first_option).performClick(); // Social Networks: a guest is asked to log in
		assertEquals("Active session is required to share photo to social networks. Please login into khachack!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, server.graph.uploads.size());
	}

	@Test
	public void anEditedPhotoIsUploadedWithItsKeywordsThenItsTagsUpdated() throws Exception {
		Activity prefs = App.signIn(R.id.twitter_btn);
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(prefs);
		PhotoHub.pick(screen);
		screen.get().findViewById(R.id.third_option).performClick(); // Effects
		Activity editor = App.next(screen.get());
		PhotoHub.back(screen, editor);
		// The editor was given this output Uri to write to; its path is what the tagging screen
		// should now receive as the photo's file.
		String edited = ((Uri) editor.getIntent().getParcelableExtra("output")).getPath();

		Activity tagging = PhotoHub.keywords(screen, "Beach", "Sunset");
		assertEquals(edited, tagging.getIntent().getStringExtra("FILE_ABSLOUTE_PATH")); // the editor's output replaced the photo
		screen.get().findViewById(R.id.save_tags_button).performClick();
		PhotoHub.choose(1); // medium upload
		// Waiting for the save button to turn disabled means saving has begun before the progress
		// bar is inspected.
		Wait.until(() -> !screen.get().findViewById(R.id.save_tags_button).isEnabled());
		// the answer leaves the main thread free while the upload bar runs on to its end
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		Wait.until(() -> !bar.isShowing());
		JSONObject photo = server.backend.photos.photos.getJSONObject(0);
		assertEquals(SavedPreferences.getInstance(prefs).getUserId(), photo.getString("user_id"));
		assertEquals("[Beach, Sunset]", titles(photo));

		PhotoHub.keywords(screen, "Sea");
		screen.get().findViewById(R.id.save_tags_button).performClick();
		Wait.until(() -> !screen.get().findViewById(R.id.save_tags_button).isEnabled());
		// Still one photo on the backend, so the second save changed the uploaded photo's tags
		// instead of uploading it again.
		assertEquals(1, server.backend.photos.photos.length());
		// The photo JSONObject read earlier is checked again, so this passes only if the backend
		// updated that stored object in place.
		assertEquals("[Beach, Sunset, Sea]", titles(photo));
		assertEquals("3", ((TextView) screen.get().findViewById(R.id.tag_keywords_count)).getText().toString());
	}

	@Test
	public void aGalleryItemWithoutAFileClosesWithAMessage() throws Exception {
		Activity home = App.start();
		home.findViewById(R.id.camera_btn).performClick();
		ActivityController<PhotoOptionsActivity> screen = PhotoHub.open(shadowOf(home).getNextStartedActivity());
		PhotoHub.choose(1); // Choose from Gallery
		Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A content Uri with no file behind it makes the screen finish at once, showing the
		// unsupported-format toast.
		assertTrue(screen.get().isFinishing());
		assertEquals("Unsupported file format", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Joins the titles of the photo's tags into one bracketed string; for example, tags Beach and
	 * Sunset give "[Beach, Sunset]", which can be compared in a single assertion.
	 */
	private static String titles(JSONObject photo) throws Exception {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < photo.getJSONArray("tags").length(); i++)
			out.append(i == 0 ? "" : ", ").append(photo.getJSONArray("tags").getJSONObject(i).getString("title"));
		return "[" + out + "]";
	}
}
