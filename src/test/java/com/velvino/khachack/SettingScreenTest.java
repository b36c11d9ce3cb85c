/*
 * Drives the settings screen after a Facebook sign-in against a freshly started StubServer. It
 * reads the circle count, flips the location switch with a raw touch, follows the terms row to the
 * next activity and checks the page that activity loads, then confirms logout through its dialog.
 * Every step acts on the same settings activity, so logout has to come last: it finishes that
 * activity.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Settings shows the circle count, switches location, opens the terms page and logs out. */
@RunWith(AppTestRunner.class)
public class SettingScreenTest {

	@Before
	public void setUp() throws Exception {
		// Started before each test so the sign-in and the page requests have a server to answer
		// them.
		StubServer.start();
	}

	@Test
	public void showsCountSwitchesLocationOpensTermsAndLogsOut() throws Exception {
		// The sign-in runs before the screen is built, so the screen starts signed in, the state
		// the logout at the end reverses.
		App.signIn(R.id.facebook_btn);
		SavedPreferences preferences = SavedPreferences.getInstance(RuntimeEnvironment.getApplication());
		// Settings opens from My Profile's action bar.
		Activity settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		TextView count = (TextView) settings.findViewById(R.id.circle_count);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("0", count.getText().toString());

		// The switch gets a single bare ACTION_UP event at (0, 0) rather than a click, and the
		// next assertion expects that one event to enable location.
		settings.findViewById(R.id.location_switcher)
				.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(preferences.isLocationEnabled());

		settings.findViewById(R.id.terms_layout).performClick();
		Activity terms = App.next(settings);
		assertEquals("Terms and Conditions", ((TextView) terms.findViewById(R.id.action_title)).getText().toString());
		assertEquals("http://config.example/pages/terms.html",
				shadowOf((WebView) terms.findViewById(R.id.layout_help_options)).getLastLoadedUrl());

		settings.findViewById(R.id.logout_button).performClick();
		// Logout asks for confirmation first, and only pressing the positive button of the latest
		// dialog goes on with it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The finish is waited for rather than asserted at once: Wait.until runs the main looper
		// in 10 ms steps until the condition holds or 60 seconds pass, and the preference is read
		// only after that.
		Wait.until(settings::isFinishing);
		assertTrue(preferences.isLoggedOut());
	}
}
