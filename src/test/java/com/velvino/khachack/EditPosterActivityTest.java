package com.velvino.khachack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;

import com.velvino.khachack.helper.SavedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * A poster with two cut-outs gets a camera photo and a gallery photo (the second one
 * pinched, turned and dragged), a text in another font and colour, and is saved to a file that
 * PhotoOptionsActivity opens.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPosterActivityTest {

	private static final int BLUE = 0xff1565c0, YELLOW = 0xfffdd835;
	private File picked;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A photo the user has. Decoding it here through its descriptor, as AQuery's image loader does on its
		// own thread, makes native graphics look up their JNI classes (JniConstants) on the main thread first.
		picked = photo(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.png"));
		FileInputStream in = new FileInputStream(picked);
		BitmapFactory.decodeFileDescriptor(in.getFD());
		in.close();
		// Android hands a camera's file:// output to the media scanner first, which gives it a content Uri.
		Robolectric.setupContentProvider(PhotoHub.Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void putsPhotosIntoTheCutOutsAddsATextAndSavesThePoster() throws Exception {
		SavedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserId("1000");
		Activity choose = App.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		final GridView grid = (GridView) choose.findViewById(R.id.posters_grid_view);
		Wait.until(() -> grid.getVisibility() == View.VISIBLE);
		grid.performItemClick(null, 1, 0); // "Duo": cut-outs at x 15 and 70, y 40, 35x45 (poster 120x160)
		final EditPosterActivity edit = (EditPosterActivity) App.next(choose);
		Wait.until(() -> edit.findViewById(R.id.progressLayout).getVisibility() == View.GONE);

		View tool = edit.findViewById(R.id.crop_tool);
		float s = tool.getHeight() / 160f, left = (tool.getWidth() - (int) (120 * s)) / 2;
		// First cut-out: a photo from the camera, written where the capture intent asks
		PhotoHub.tap(tool, left + 32 * s, 62 * s);
		PhotoHub.choose(0);
		Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		photo(PhotoHub.Media.scanned.get((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
		edit.findViewById(R.id.cropButton).performClick();

		// Second cut-out: a photo from the gallery, pinched, turned and dragged to the right
		PhotoHub.tap(tool, left + 87 * s, 62 * s);
		PhotoHub.choose(1);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		float cx = tool.getWidth() / 2f, cy = tool.getHeight() / 2f;
		touch(tool, MotionEvent.ACTION_DOWN, cx - 40, cy);
		touch(tool, MotionEvent.ACTION_MOVE, cx - 40, cy);
		touch(tool, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 40, cy, cx + 40, cy);
		touch(tool, MotionEvent.ACTION_MOVE, cx - 60, cy - 5, cx + 60, cy + 5);
		touch(tool, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 60, cy - 5, cx + 60, cy + 5);
		touch(tool, MotionEvent.ACTION_MOVE, cx + 60, cy - 5);
		touch(tool, MotionEvent.ACTION_UP, cx + 60, cy - 5);
		edit.findViewById(R.id.previewButton).performClick();
		edit.onBackPressed();
		edit.findViewById(R.id.cropButton).performClick();

		// A white text in the font "28 Days Later"
		edit.findViewById(R.id.first_image).performClick();
		((EditText) edit.findViewById(R.id.add_text_edit)).setText("Hi");
		edit.findViewById(R.id.done_button).performClick();
		edit.findViewById(R.id.fontButton).performClick();
		((Gallery) edit.findViewById(R.id.fontList)).performItemClick(null, 3, 0);
		edit.findViewById(R.id.common_item).performClick();
		edit.findViewById(R.id.colorButton).performClick();
		((Gallery) edit.findViewById(R.id.colorList)).performItemClick(null, 19, 0);
		edit.findViewById(R.id.common_item).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the text frame out

		edit.findViewById(R.id.second_image).performClick();
		Intent options = shadowOf(edit).getNextStartedActivity();
		assertEquals(PhotoOptionsActivity.class.getName(), options.getComponent().getClassName());
		assertEquals("Duo", options.getStringExtra("poster_name")); // sent with the upload as the poster's title
		assertEquals("Movies", options.getStringExtra("poster_category"));
		// The saved picture: the poster (green) with the camera photo's blue half in its first cut-out,
		// the gallery photo dragged so that its blue half fills the second one, and the white text
		Bitmap saved = BitmapFactory.decodeFile(options.getStringExtra("file"));
		s = saved.getHeight() / 160f;
		left = (saved.getWidth() - (int) (120 * s)) / 2;
		assertColour(0xff2e7d32, saved.getPixel((int) (left + 8 * s), (int) (150 * s)));
		assertColour(BLUE, saved.getPixel((int) (left + 32 * s), (int) (62 * s)));
		assertColour(BLUE, saved.getPixel((int) (left + 75 * s), (int) (62 * s)));
		boolean white = false;
		for (int y = 0; y < 60; y++)
			for (int x = saved.getWidth() / 2 - 30; x < saved.getWidth() / 2 + 30; x++)
				white |= Color.red(saved.getPixel(x, y)) > 230 && Color.green(saved.getPixel(x, y)) > 230 && Color.blue(saved.getPixel(x, y)) > 230;
		assertTrue(white);
	}

	private static void assertColour(int expected, int pixel) {
		int off = Math.abs(Color.red(expected) - Color.red(pixel)) + Math.abs(Color.green(expected) - Color.green(pixel))
				+ Math.abs(Color.blue(expected) - Color.blue(pixel));
		assertTrue(String.format("%06x is not %06x", pixel & 0xffffff, expected & 0xffffff), off < 60);
	}

	private File photo(File file) throws Exception {
		Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		paint.setColor(BLUE);
		canvas.drawRect(0, 0, 50, 100, paint);
		paint.setColor(YELLOW);
		canvas.drawRect(50, 0, 100, 100, paint);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
