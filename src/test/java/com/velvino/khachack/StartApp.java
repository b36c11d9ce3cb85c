package com.velvino.khachack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvino.khachack.helper.SavedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the app the way the device would (README, "Start"): the stand-in server, then the
 * manifest's launcher activity. Once the splash has passed it prints the screen that opened, the
 * texts it shows and the config the splash stored. Its name keeps it out of the test runs.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity splash = Robolectric.buildActivity(screen(launch), launch).setup().get();
		final SavedPreferences preferences = SavedPreferences.getInstance(app);
		Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null && preferences.getAnalyticsId() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(screen(next), next).setup().get();

		System.out.println("Launcher: " + splash.getClass().getSimpleName());
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
		System.out.println("Config stored: googleanalyticsid=" + preferences.getAnalyticsId() + ", facebookAppId="
				+ preferences.getFacebookAppId() + ", twitterConsumerKey=" + preferences.getTwitterConsumerKey()
				+ ", postersCategories=" + preferences.getPosterCategoriesUrl());
	}

	private static Class<? extends Activity> screen(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
