/*
 * Checks the New circle screen, opened from My circles' action bar by the newCircle helper. A
 * blank or whitespace-only name is refused with a toast, whether it comes from the save button or
 * the save menu item. The refusal leaves the screen open and the server without circles, while a
 * real name is created for the signed-in user. A second test checks that an apostrophe and
 * quotation marks in the name reach the server unchanged.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** New circle refuses an empty name and creates a named circle (837). */
@RunWith(AppTestRunner.class)
public class NewCircleTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@Test
	public void refusesAnEmptyNameAndCreatesANamedOne() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		final Activity screen = newCircle(prefs);
		TextView name = (TextView) screen.findViewById(R.id.new_circle_edit);

		// Three spaces get the same toast as the empty text below, so a whitespace-only name is
		// refused like an empty one.
		name.setText("   ");
		screen.findViewById(R.id.save_circle).performClick();
		assertEquals("Enter the circle name!", ShadowToast.getTextOfLatestToast());
		name.setText("");
		shadowOf(screen).clickMenuItem(R.id.save_item);
		assertEquals("Enter the circle name!", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(Collections.emptyList(), Circles.titles(server, user));

		name.setText("Work");
		shadowOf(screen).clickMenuItem(R.id.save_item);
		Wait.until(screen::isFinishing);
		assertEquals(Arrays.asList("Work"), Circles.titles(server, user));
		// Besides the server list, the locally saved circle count must read 1 once the screen has
		// finished.
		assertEquals(1, SavedPreferences.getInstance(screen).getCircleCount());
	}

	/** Opens New circle from My circles' action bar. */
	private static Activity newCircle(Activity prefs) throws Exception {
		MyCircles circles = Circles.open(prefs).get();
		circles.findViewById(R.id.second_image).performClick();
		// App.next returns the screen that the click on second_image started.
		return App.next(circles);
	}

	/** A name with quotation marks in it is created as typed. */
	@Test
	public void createsACircleWhoseNameHasQuotationMarks() throws Exception {
		Activity prefs = App.signIn(R.id.facebook_btn);
		String user = SavedPreferences.getInstance(prefs).getUserId();
		final Activity screen = newCircle(prefs);
		((TextView) screen.findViewById(R.id.new_circle_edit)).setText("Mum's \"book club\"");
		shadowOf(screen).clickMenuItem(R.id.save_item);
		Wait.until(screen::isFinishing);
		assertEquals(Arrays.asList("Mum's \"book club\""), Circles.titles(server, user));
	}
}
