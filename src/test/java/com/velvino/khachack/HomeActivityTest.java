/*
 * Starts the app logged out and checks the home screen's two entry points. The camera button opens
 * PhotoOptionsActivity while the preferences still report a logged-out user. The sign-in button
 * opens SignInActivity, which shows its title and the Twitter sign-in text.
 */
package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Home, logged out, opens the photo options as a guest or the sign-in step. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void cameraOpensPhotoOptionsAsGuestAndSignInOpensTheSignInStep() throws Exception {
		Activity home = App.start();
		home.findViewById(R.id.camera_btn).performClick();
		assertEquals(PhotoOptionsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Opening the camera as a guest must leave the user logged out.
		assertTrue(SavedPreferences.getInstance(RuntimeEnvironment.getApplication()).isLoggedOut());

		home.findViewById(R.id.sign_in_btn).performClick();
		Activity signIn = App.next(home);
		assertEquals(SignInActivity.class, signIn.getClass());
		// The title and the Twitter label identify the sign-in step of SignInActivity.
		assertEquals("Sign In", ((TextView) signIn.findViewById(R.id.action_title)).getText().toString());
		assertEquals(signIn.getString(R.string.twitter_sign_in), ((TextView) signIn.findViewById(R.id.twText)).getText().toString());
	}
}
