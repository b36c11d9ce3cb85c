package com.velvino.khachack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.velvino.khachack.model.FriendsModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The photo hub as a user walks it: Photo Options opened with a picture from the gallery or the
 * camera (the test plays their part and writes a real JPEG), its dialogs answered, the screens it
 * starts for a result built and their results handed back.
 */
public class PhotoHub {

	private static ActivityController<PhotoOptionsActivity> opened;

	/** Opens Photo Options with the intent a screen sent, external storage mounted as on a device. */
	public static ActivityController<PhotoOptionsActivity> open(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return opened = Robolectric.buildActivity(PhotoOptionsActivity.class, intent).setup();
	}

	/** The user leaves Photo Options: it forgets the photo's tags (they live on the app-wide model). */
	public static void leave() {
		if (opened != null)
			opened.pause().stop().destroy();
		opened = null;
	}

	/** Opens Photo Options as the signed-in user's poster screen (ChoosePosterActivity) does with its camera button. */
	public static ActivityController<PhotoOptionsActivity> open(Activity signedIn) {
		return open(new Intent(signedIn.getApplicationContext(), PhotoOptionsActivity.class));
	}

	/** Chooses "Choose from Gallery" and answers the pick with a photo the gallery holds. */
	public static File pick(ActivityController<PhotoOptionsActivity> screen) throws Exception {
		choose(1);
		ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
		shadowOf(screen.get()).getNextStartedActivity();
		File photo = jpeg(new File(screen.get().getCacheDir(), "gallery_beach.jpg"));
		shadowOf(screen.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		screen.pause().resume();
		return photo;
	}

	/**
	 * Chooses "Take Photo"; the camera writes its JPEG where it was asked to (Android hands an app
	 * of this target a media-store Uri for the file it named).
	 */
	public static File take(ActivityController<PhotoOptionsActivity> screen) throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		choose(0);
		ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		shadowOf(screen.get()).getNextStartedActivity();
		File photo = jpeg(Media.scanned.get((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(screen.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		screen.pause().resume();
		return photo;
	}

	/** Writes a photo as a camera or gallery app does (a 240x160 JPEG). */
	public static File jpeg(File file) throws Exception {
		Bitmap picture = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Clicks an item of the dialog shown last (the photo source, the upload size). */
	public static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	/** Hands the finished screen's result back to the screen that started it, which resumes. */
	public static void back(ActivityController<? extends Activity> to, Activity finished) throws Exception {
		Wait.until(finished::isFinishing);
		shadowOf(to.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		to.pause().resume();
	}

	/** Tag, then Tag Keywords: adds the keywords on the tagging screen and saves them; returns that screen. */
	public static Activity keywords(ActivityController<PhotoOptionsActivity> screen, String... words) throws Exception {
		screen.get().findViewById(R.id.second_option).performClick();
		screen.get().findViewById(R.id.second_option).performClick();
		Activity tags = App.next(screen.get());
		for (String word : words) {
			((EditText) tags.findViewById(R.id.add_tag)).setText(word);
			tags.findViewById(R.id.buttn_add).performClick();
		}
		save(screen, tags);
		return tags;
	}

	/** Tag, then Tag Friends: opens the tagging screen once it holds the user's Facebook friends (300). */
	public static Activity friends(ActivityController<PhotoOptionsActivity> screen) throws Exception {
		screen.get().findViewById(R.id.second_option).performClick();
		screen.get().findViewById(R.id.first_option).performClick();
		Activity tagging = App.next(screen.get());
		Wait.until(tagging.findViewById(R.id.friendsList)::isFocusable);
		return tagging;
	}

	/** Adds a frame where the user taps the photo and picks the friend for it from the list. */
	public static void tag(Activity tagging, float x, float y, String name) throws Exception {
		tap(tagging.findViewById(R.id.photoImage), x, y);
		pickFriend(tagging, name);
	}

	/** Picks the friend from the list for the frame being tagged. */
	public static void pickFriend(Activity tagging, String name) throws Exception {
		pickFriend(tagging, name, 0);
	}

	/**
	 * Types the name and clicks the nth suggestion of that name (0 for the first) once the list
	 * shows the matches; returns that friend.
	 */
	public static FriendsModel pickFriend(Activity tagging, String name, int nth) throws Exception {
		AutoCompleteTextView friends = (AutoCompleteTextView) tagging.findViewById(R.id.friendsList);
		friends.setText(name);
		ListAdapter list = friends.getAdapter();
		Wait.until(() -> {
			for (int i = 0; i < list.getCount(); i++)
				if (!((FriendsModel) list.getItem(i)).getName().toLowerCase().startsWith(name.toLowerCase()))
					return false;
			return true;
		});
		for (int i = 0; i < list.getCount(); i++)
			if (((FriendsModel) list.getItem(i)).getName().equals(name) && nth-- == 0) {
				FriendsModel friend = (FriendsModel) list.getItem(i);
				friends.getOnItemClickListener().onItemClick(null, null, i, i);
				return friend;
			}
		throw new AssertionError("no suggestion " + name);
	}

	/** Saves the tags and goes back to Photo Options. */
	public static void save(ActivityController<PhotoOptionsActivity> screen, Activity tagging) throws Exception {
		tagging.findViewById(R.id.save_button).performClick();
		back(screen, tagging);
	}

	/** Taps the view at (x, y) as a finger does. */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The device's media store as far as a camera intent needs it: a scanned file gets its content Uri. */
	public static class Media extends ContentProvider {

		static final Map<Uri, File> scanned = new HashMap<Uri, File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (scanned.size() + 1));
			scanned.put(uri, new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
