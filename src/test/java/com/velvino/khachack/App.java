package com.velvino.khachack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.velvino.khachack.facebook.FbDialog;
import com.velvino.khachack.flickr.FlickrDialog;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.twitter.TwitterDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Walks the app as a user does: the screen an activity starts is built and shown next, and the
 * sign-in goes through Home, the sign-in step, the network's login and the backend registration.
 */
public class App {

	/** Starts the launcher with nobody signed in and returns the screen the splash opens. */
	public static Activity start() throws Exception {
		SavedPreferences.getInstance(RuntimeEnvironment.getApplication()).logOut();
		return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	/** Waits for the screen the activity starts, then creates, starts and resumes it. */
	public static Activity next(final Activity from) throws Exception {
		Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/**
	 * Signs a new user in from the start with the network's button on the sign-in step (R.id.facebook_btn,
	 * twitter_btn or flickr_btn) and returns the screen that follows: PreferenceActivity (Add Accounts)
	 * for a new user, ChoosePosterActivity for a returning one.
	 */
	public static Activity signIn(int networkButton) throws Exception {
		Activity home = start();
		home.findViewById(R.id.sign_in_btn).performClick();
		Activity signIn = next(home);
		signIn.findViewById(networkButton).performClick();
		Class<? extends Dialog> dialog = networkButton == R.id.facebook_btn ? FbDialog.class
				: networkButton == R.id.twitter_btn ? TwitterDialog.class : FlickrDialog.class;
		Browser.signIn(dialog);
		return next(signIn);
	}

	/**
	 * Links another network on the Add Accounts screen: clicks its button (R.id.button1 or button2),
	 * completes the network's sign-in dialog and waits for the button's tick (tick1 or tick2).
	 */
	public static void link(final Activity accounts, int button, Class<? extends Dialog> dialog) throws Exception {
		accounts.findViewById(button).performClick();
		Browser.signIn(dialog);
		final int tick = button == R.id.button1 ? R.id.tick1 : R.id.tick2;
		Wait.until(() -> accounts.findViewById(tick).getVisibility() == View.VISIBLE);
	}
}
