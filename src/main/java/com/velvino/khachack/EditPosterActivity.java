/*
 * Loads a poster image by URL through AQuery and hands it to a CroppingTool, together with face
 * rectangles parsed from the launching intent's JSON, so the user can fill each face with a photo
 * from the camera (request 100) or from the gallery or a file browser (request 102). A chosen
 * photo is decoded down-sampled into mCameraBitmap by getThumbnail and then passed to the cropping
 * tool as its target image. After cropping, the user can preview, overlay one SandboxTextView
 * whose font and color come from two Galleries, and save either the cropping tool's preview bitmap
 * or the text frame's drawing cache before opening PhotoOptionsActivity. Screen state is carried
 * by which layouts are visible and by the action bar type, and both back handlers read them to
 * step back one screen. Saving or adding text is gated by comparing the number of crops with the
 * number of face rectangles, with a confirmation dialog when faces are left empty.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.aviary.android.feather.library.utils.BitmapUtils;
import com.velvino.khachack.adapters.ColorsAdapter;
import com.velvino.khachack.adapters.FontsAdapter;
import com.velvino.khachack.base.ActivityCustomTitle;
import com.velvino.khachack.model.FontsModel;
import com.velvino.khachack.model.RectangleFaceModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.viewutils.SBImage;
import com.velvino.khachack.widget.CroppingTool;
import com.velvino.khachack.widget.NoTouchScrollView;
import com.velvino.khachack.widget.SandboxTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DownloadListener so that the AQuery bitmap callback can route the loaded poster into
 * onSuccess; the two item listeners serve both the color Gallery and the font Gallery.
 */
public class EditPosterActivity extends ActivityCustomTitle implements
		DownloadListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Activity responsible for adding faces to the poster
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Holds the poster, the face rectangles, the selected image URI, the cached image file and the
	 * current photo path, so most of the image state shared between the methods below lives in
	 * this object.
	 */
	private CroppingTool croppingTool;
	private String imageUrl;
	private RelativeLayout fontLayout, colorLayout;
	private Button colorButton, fontButton, mDone;
	private LinearLayout btnContainer;
	/**
	 * Parsed from the FACES_RECT extra by setRectangles; its size becomes mHollowFaces.
	 */
	private ArrayList<RectangleFaceModel> rectangles;
	private RectangleFaceModel rect;
	private JSONObject rectJsonObject;
	private JSONArray rectJsonArray;
	/**
	 * Boxed scratch values for one rectangle while parsing; each falls back to 0 when its string
	 * is not an integer.
	 */
	private Integer x, y, w, h;
	private ArrayList<FontsModel> fontsModel;
	private EditText mAddText;
	/**
	 * Color to restore when the user backs out of the color picker, and the color given to a newly
	 * created text view; starts as black.
	 */
	private int oldColor;
	/**
	 * Font to restore when the user backs out of the font picker, and the font given to a newly
	 * created text view; starts as the default typeface.
	 */
	private Typeface oldFont;
	private Toast mToast;
	private SandboxTextView mTextView;
	private Gallery colorList, fontList;
	private ColorsAdapter mColorAdapter;
	private FontsAdapter mFontsAdapter;
	private FrameLayout finalFrame;
	/**
	 * Set by prepareImage when the extension check fails, so that onActivityResult skips its
	 * second, generic toast; it is reset right after that check.
	 */
	private boolean unsupportedFormat;
	/**
	 * Palette indexed directly by Gallery position in onItemClick and onItemSelected, so the color
	 * adapter must keep this order.
	 */
	private int[] colors;
	private Utils mUtils;
	private View inBetweenView;
	private LinearLayout fontColor;
	private RelativeLayout mAddTextLayout;
	private NoTouchScrollView scrollView;
	private String text, mPosterTitle, mPosterCategory;
	private SBImage imageLoader;
	private ApplicationData appState;
	/**
	 * Weak reference to the last preview bitmap; the bitmap is recycled before a new preview
	 * replaces it and when leaving the preview with back.
	 */
	private WeakReference<Bitmap> bmp;
	/**
	 * mFacesSet counts crop clicks; mHollowFaces is the number of parsed face rectangles, and
	 * checkTextEnability compares the two.
	 */
	private int mFacesSet, mHollowFaces;
	/**
	 * Once addText has run this stays true, so later save or add-text actions skip the empty-faces
	 * dialog.
	 */
	private boolean textAdded;
	private AQuery aQuery;

	/**
	 * Drops adapters, bitmaps, listeners and view references during onDestroy. It dereferences
	 * fontButton, colorButton and the Galleries without null checks, so it relies on onCreate
	 * having run setTextParams.
	 */
	@Override
	public void intruptOnDestroy() {

		if (mFontsAdapter != null) {
			mFontsAdapter.clear();
			mFontsAdapter = null;
		}

		if (mColorAdapter != null) {
			mColorAdapter.clear();
			mColorAdapter = null;
		}
		fontsModel = null;
		if (imageLoader != null)
			imageLoader.clear();

		imageLoader = null;

		// A decoded photo that was never handed to the cropping tool is still owned here and gets
		// recycled.
		if (mCameraBitmap != null) {
			mCameraBitmap.recycle();
			mCameraBitmap = null;
		}

		fontButton.setOnClickListener(null);
		colorButton.setOnClickListener(null);
		colorList.setOnItemClickListener(null);
		fontList.setOnItemClickListener(null);
		mUtils = null;
		scrollView = null;
		fontLayout = null;
		colorLayout = null;

		finalFrame = null;

		fontList = null;
		colorList = null;

		mAddTextLayout = null;
		fontColor = null;

		((SBImage) findViewById(R.id.textImage)).setImageBitmap(null);
		((SBImage) findViewById(R.id.textImage)).clear();
		((SBImage) findViewById(R.id.rreviewIMage)).setImageBitmap(null);
		((SBImage) findViewById(R.id.rreviewIMage)).clear();

		if (mDone != null) {
			mDone.setOnClickListener(null);
			mDone = null;
		}

		mAddText = null;
		btnContainer = null;
		colorButton = null;
		inBetweenView = null;
		colors = null;
		fontButton = null;

		if (rectangles != null)
			rectangles.clear();

		if (rectJsonArray != null)
			rectJsonArray = null;

		fontButton = null;
		mTextView = null;

		rectJsonObject = null;

		rectangles = null;

		appState = null;
		// Runs the base class cleanup after this activity's own references are released.
		clear();
	}

	public ImageOptions aqOptions = new ImageOptions();

	/**
	 * Order matters: the layout must be set before any findViewById, and the done and text buttons
	 * stay disabled until onSuccess enables them once the poster has loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_poster);
		super.setCustomTitleBar("Add Photo");
		aQuery = new AQuery(this);

		aqOptions = new ImageOptions();
		aqOptions.memCache = true;
		aqOptions.fileCache = true;

		mActionBar.setValuesForTitleBar("Add Photo", this);

		mActionBar.disableDoneButton();
		mActionBar.disableTextButton();
		// First get variables from previous intent

		mPosterTitle = getIntent().getStringExtra("POSTER_TITLE");
		mPosterCategory = getIntent().getStringExtra("POSTER_CATEGORY");

		croppingTool = (CroppingTool) findViewById(R.id.crop_tool);

		finalFrame = (FrameLayout) findViewById(R.id.textFinalFrame);

		scrollView = (NoTouchScrollView) findViewById(R.id.scrollView);
		colorLayout = (RelativeLayout) findViewById(R.id.colorButtonLayout);
		fontLayout = (RelativeLayout) findViewById(R.id.fontButtonLayout);
		btnContainer = (LinearLayout) findViewById(R.id.buttonContainers);
		inBetweenView = findViewById(R.id.inBetweenView);
		// Initial style for the first text view created in onTextDone.
		oldColor = Color.BLACK;
		oldFont = Typeface.DEFAULT;
		colors = new int[] { Color.RED, 0xFFFF5500, 0xFFFFA300, Color.YELLOW,
				0xFF65CE00, 0xff008903, 0xff007c53, 0xff00c3ff, 0xff0049ff,
				0xff001b8c, 0xff8900a5, 0xffd30060, 0xff693300, 0xff7a6946,
				0xff486d7c, 0xffffb8cb, Color.BLACK, 0xff545454, 0xffa8a8a8,
				Color.WHITE };

		mUtils = Utils.getUtils(this.getApplicationContext());

		// Face rectangles are parsed and given to the cropping tool before the poster starts
		// loading; setRectangles also sets mHollowFaces as a side effect.
		croppingTool.setRectvalues(setRectangles(getIntent().getStringExtra(
				"FACES_RECT")));

		// The progress indicator stays up until onSuccess hides it; if the poster never loads it
		// is not hidden here.
		showProgress(true);
		setTextParams();

		imageUrl = getIntent().getStringExtra("poster");

		imageLoader = (SBImage) findViewById(R.id.imageLoader);
		appState = ((ApplicationData) getApplication());
		appState.setPosterCache();
		// Forwards only a non-null bitmap to onSuccess with result code -1; a failed load leaves
		// the screen in its loading state.
		cb = new BitmapAjaxCallback() {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				if (bm != null) {
					EditPosterActivity.this.onSuccess(-1, bm, null);
				}
			}
		};

		// The callback is configured with memory and file caching, a fade-in and a 1.0 aspect
		// ratio, and the progress view R.id.progressBar is attached for the duration of the
		// request.
		cb.url(imageUrl).animation(AQuery.FADE_IN).ratio(1.0f);
		cb.fileCache(true);
		cb.memCache(true);

		aQuery.id(imageLoader).progress(R.id.progressBar).image(cb);

	}

	/**
	 * Kept as a field so that finish() can abort the poster request.
	 */
	private BitmapAjaxCallback cb;

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		super.onSaveInstanceState(savedInstanceState);
		// The camera writes to the cropping tool's current photo path; saving it lets a recreated
		// activity find the file when the request 100 result arrives.
		savedInstanceState.putString("PhotoPath", croppingTool.getmCurrentPhotoPath());
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.

		if (savedInstanceState != null) {
			String myString = savedInstanceState.getString("PhotoPath");
			// A null or empty saved path is ignored, leaving the cropping tool's own value in
			// place.
			if (myString != null && myString.length() > 0)
				croppingTool.setmCurrentPhotoPath(myString);
		}

	}

	private void showCutoutToast() {

		// Shown once the poster is loaded, offset downward from the top by getDimension(42).
		mToast = Toast
				.makeText(getApplicationContext(), getString(R.string.tap_cutout), Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				getDimension(42));
		mToast.show();
	}

	/**
	 * Wires the text-entry widgets. setCallbackDuringFling(false) makes each Gallery report
	 * onItemSelected only when a fling settles rather than for every item it passes.
	 */
	private void setTextParams() {
		mAddTextLayout = (RelativeLayout) findViewById(R.id.add_text_layout);

		mAddText = (EditText) findViewById(R.id.add_text_edit);
		mDone = (Button) findViewById(R.id.done_button);
		mDone.setOnClickListener(this);

		fontColor = (LinearLayout) findViewById(R.id.fontColor);
		fontButton = (Button) findViewById(R.id.fontButton);
		fontButton.setOnClickListener(this);
		colorButton = (Button) findViewById(R.id.colorButton);
		colorButton.setOnClickListener(this);

		colorList = (Gallery) findViewById(R.id.colorList);
		colorList.setOnItemClickListener(this);
		colorList.setOnItemSelectedListener(this);
		colorList.setCallbackDuringFling(false);

		fontList = (Gallery) findViewById(R.id.fontList);
		fontList.setOnItemClickListener(this);
		fontList.setOnItemSelectedListener(this);
		fontList.setCallbackDuringFling(false);
		// Adapters are filled here, so the Galleries have items before any listener fires.
		getFonts();

		// The IME Done action mirrors the done_button branch of onClick: empty or blank text only
		// shows a toast, otherwise onTextDone runs and the title changes.
		mAddText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					text = mAddText.getText().toString().trim();
					if (text.equals("")) {
						showToast("Please enter some text!");
					} else {
						onTextDone();
						mActionBar.setValuesForTitleBar("Manage Text",
								EditPosterActivity.this);
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Both adapters are built from the same collections that the item listeners index into
	 * (fontsModel and colors), which keeps positions aligned.
	 */
	private void getFonts() {
		mFontsAdapter = new FontsAdapter(this);
		mFontsAdapter.setListdata(loadFonts());
		fontList.setAdapter(mFontsAdapter);
		mColorAdapter = new ColorsAdapter(this);
		mColorAdapter.setColors(colors);
		colorList.setAdapter(mColorAdapter);
	}

	/**
	 * Three system typefaces come first, then the fonts from the Fonts asset folder. Each add sits
	 * in its own try, so a font that fails to load is only logged and left out; later entries
	 * shift up, which stays consistent because the adapter and the listeners share this list.
	 */
	private ArrayList<FontsModel> loadFonts() {
		fontsModel = new ArrayList<FontsModel>();

		try {
			fontsModel.add(new FontsModel("Default", Typeface.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Default");
		}

		try {
			fontsModel.add(new FontsModel("Serif", Typeface.SERIF));
		} catch (Exception e) {
			Log.e(TAG, "Serif");
		}

		try {
			fontsModel.add(new FontsModel("Monospace", Typeface.MONOSPACE));
		} catch (Exception e) {
			Log.e(TAG, "Monospace");
		}

		try {
			fontsModel.add(new FontsModel("28 Days Later", Typeface
					.createFromAsset(getAssets(), "Fonts/28 Days Later.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "28 Days Later");
		}

		try {
			fontsModel.add(new FontsModel("BILLO", Typeface.createFromAsset(
					getAssets(), "Fonts/BILLO__.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "BILLO");
		}

		try {
			fontsModel.add(new FontsModel("Blade 2", Typeface.createFromAsset(
					getAssets(), "Fonts/Blade 2.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "Blade 2");
		}

		try {
			fontsModel.add(new FontsModel("BLADRMF", Typeface.createFromAsset(
					getAssets(), "Fonts/BLADRMF.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "BLADRMF");
		}

		try {
			fontsModel.add(new FontsModel("GrinchedRegular", Typeface
					.createFromAsset(getAssets(), "Fonts/GrinchedRegular.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "GrinchedRegular");
		}

		try {
			fontsModel.add(new FontsModel("MTCORSVA", Typeface.createFromAsset(
					getAssets(), "Fonts/MTCORSVA.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "MTCORSVA");
		}

		try {
			fontsModel.add(new FontsModel("Roboto-Regular", Typeface
					.createFromAsset(getAssets(), "Fonts/Roboto-Regular.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "Roboto-Regular");
		}

		try {
			fontsModel.add(new FontsModel("ROCKEB", Typeface.createFromAsset(
					getAssets(), "Fonts/ROCKEB_0.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "ROCKEB");
		}

		try {
			fontsModel.add(new FontsModel("SAMARN", Typeface.createFromAsset(
					getAssets(), "Fonts/SAMARN_.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SAMARN");
		}

		try {
			fontsModel.add(new FontsModel("SAMARO", Typeface.createFromAsset(
					getAssets(), "Fonts/SAMARO_.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SAMARO");
		}

		try {
			fontsModel.add(new FontsModel("SF Fedora",
					Typeface.createFromAsset(getAssets(), "Fonts/SF Fedora.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SF Fedora");
		}

		try {
			fontsModel
					.add(new FontsModel("SF Fedora Outline", Typeface
							.createFromAsset(getAssets(),
									"Fonts/SF Fedora Outline.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SF Fedora Outline");
		}

		try {
			fontsModel
					.add(new FontsModel("SF Fedora Shadow", Typeface
							.createFromAsset(getAssets(),
									"Fonts/SF Fedora Shadow.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SF Fedora Shadow");
		}

		try {
			fontsModel
					.add(new FontsModel("SF Fedora Symbols", Typeface
							.createFromAsset(getAssets(),
									"Fonts/SF Fedora Symbols.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SF Fedora Symbols");
		}

		try {
			fontsModel
					.add(new FontsModel("SF Fedora Titles", Typeface
							.createFromAsset(getAssets(),
									"Fonts/SF Fedora Titles.ttf")));
		} catch (Exception e) {
			Log.e(TAG, "SF Fedora Titles");
		}

		try {
			fontsModel.add(new FontsModel("TrajanP0", Typeface.createFromAsset(
					getAssets(), "Fonts/TrajanP0.otf")));
		} catch (Exception e) {
			Log.e(TAG, "TrajanP0");
		}

		try {
			fontsModel.add(new FontsModel("TrajanP2", Typeface.createFromAsset(
					getAssets(), "Fonts/TrajanP2.otf")));
		} catch (Exception e) {
			Log.e(TAG, "TrajanP2");
		}

		try {
			fontsModel.add(new FontsModel("TrajanPro-Regular", Typeface
					.createFromAsset(getAssets(), "Fonts/TrajanPro-Regular.otf")));
		} catch (Exception e) {
			Log.e(TAG, "TrajanPro-Regular");
		}

		return fontsModel;
	}

	/**
	 * The first call creates the text view (half the screen width by getDimension(50)), styles it
	 * with oldColor and oldFont, puts the cropping tool's preview bitmap behind it and adds it to
	 * finalFrame; later calls only swap visibilities and replace the text.
	 */
	private void onTextDone() {
		hideKeyboard();
		if (mTextView == null) {
			mTextView = new SandboxTextView(this, text,
					getmScreenWidth() / 2, getDimension(50));
			mTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mTextView.setTextColor(oldColor);
			mTextView.setTextFont(oldFont);
			// The background image for the text frame is taken only on this first call; the else
			// branch keeps whatever image was set then.
			Bitmap bmp = croppingTool.onPreviewClick();

			if (bmp != null) {
				((SBImage) findViewById(R.id.textImage))
						.setImageBitmap(bmp);

			}

			finalFrame.addView(mTextView);
			finalFrame.setVisibility(FrameLayout.VISIBLE);
			scrollView.setVisibility(View.GONE);
			mAddTextLayout.setVisibility(View.GONE);
			fontColor.setVisibility(View.VISIBLE);
		} else {

			finalFrame.setVisibility(FrameLayout.VISIBLE);
			scrollView.setVisibility(View.GONE);
			fontColor.setVisibility(View.VISIBLE);
			mAddTextLayout.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(text);

		}
	}

	/**
	 * Without a focused view that has a window token there is no keyboard to hide, so nothing is
	 * done.
	 */
	private void hideKeyboard() {
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Dispatches the crop, preview, done, font and color buttons; the crop and preview listeners
	 * are attached only in onSuccess.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.cropButton:
				// The crop button is disabled after each crop and re-enabled only when a new image
				// is loaded in onActivityResult, so each loaded photo adds at most one to
				// mFacesSet.
				croppingTool.onCropClick();
				((Button) findViewById(R.id.cropButton)).setEnabled(false);
				mFacesSet++;

				break;

			case R.id.previewButton:
				// The previous preview bitmap is recycled before a new one is requested so that
				// two full previews are not held at once.
				if (bmp != null && bmp.get() != null) {
					bmp.get().recycle();
					bmp = null;
				}
				bmp = new WeakReference<Bitmap>(croppingTool.onPreviewClick());
				if (bmp != null) {

					scrollView.setVisibility(View.VISIBLE);
					mActionBar.setValuesForTitleBar("Preview", this);
					croppingTool.setVisibility(View.GONE);
					btnContainer.setVisibility(View.GONE);
					((FrameLayout) findViewById(R.id.textFrame))
							.setVisibility(FrameLayout.GONE);
					((SBImage) findViewById(R.id.rreviewIMage))
							.setVisibility(View.VISIBLE);
					((SBImage) findViewById(R.id.rreviewIMage))
							.setImageBitmap(bmp.get());
				}
				break;
			case R.id.done_button:
				// Same validation as the IME Done action, and this path also enables the text
				// button in the action bar.
				text = mAddText.getText().toString().trim();
				if (text.equals("")) {
					showToast("Please enter some text!");
				} else {
					onTextDone();
					mActionBar.setValuesForTitleBar("Manage Text", EditPosterActivity.this);
					mActionBar.enableTextButton();
				}

				break;

			case R.id.fontButton:
				// Snapshot of the current font so that back can undo live changes; setSelection
				// then moves the Gallery to that font's position.
				oldFont = mTextView.getFont();
				colorLayout.setVisibility(View.GONE);
				fontLayout.setVisibility(View.GONE);
				inBetweenView.setVisibility(View.GONE);
				findViewById(R.id.fontLayout).setVisibility(View.VISIBLE);
				mActionBar.setValuesForTitleBar("Change Font",
						EditPosterActivity.this);
				fontList.setSelection(mFontsAdapter.getPositionFont(oldFont));

				break;
			case R.id.colorButton:
				// Snapshot of the current color for undo, and the color Gallery is moved to its
				// position.
				oldColor = mTextView.getColor();
				colorLayout.setVisibility(View.GONE);
				fontLayout.setVisibility(View.GONE);
				inBetweenView.setVisibility(View.GONE);
				findViewById(R.id.colorLayout).setVisibility(View.VISIBLE);
				mActionBar.setValuesForTitleBar("Change Color",
						EditPosterActivity.this);
				colorList.setSelection(mColorAdapter.getPositionColor(oldColor));
				break;
		}

	}

	/**
	 * True when there were at least as many crops as face rectangles, e.g. 2 rectangles and 2
	 * crops gives true, 2 rectangles and 1 crop gives false; with no rectangles it is always true.
	 */
	private boolean checkTextEnability() {

		return mFacesSet >= mHollowFaces;
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column; returns null when
	 * the query yields no cursor or the column value is null, and the cursor is closed in every
	 * case.
	 */
	public String getPath(Uri uri) {

		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		String cursorStringPath;
		String filePath = null;
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(projection[0]);
				cursorStringPath = cursor.getString(columnIndex);
				if (cursorStringPath != null) {
					filePath = cursorStringPath;
				}
			} finally {
				cursor.close();
			}
		}
		return filePath;
	}

	/**
	 * Any decoded photo left from an earlier attempt is recycled first so that it is not leaked
	 * when mCameraBitmap is replaced.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (mCameraBitmap != null) {
			mCameraBitmap.recycle();
			mCameraBitmap = null;
		}

		// 100: photo taken with the camera
		if (requestCode == 100) {
			showProgress(false);
			try {
				// The camera branch depends on the photo path set on the cropping tool before the
				// camera was launched, or restored in onRestoreInstanceState.
				if (croppingTool.getmCurrentPhotoPath() != null) {

					if (mCameraBitmap != null) {
						if (mCameraBitmap != null) {
							mCameraBitmap.recycle();
							mCameraBitmap = null;
						}
					}
					getThumbnail(EditPosterActivity.this, croppingTool.selectedImageUri, true, true);
					// Only with a decoded bitmap and mounted external storage is the photo scanned
					// into the gallery and handed to the cropping tool; nulling mCameraBitmap
					// afterwards transfers ownership so later cleanup here does not recycle the
					// tool's image.
					if (mCameraBitmap != null
							&& Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						galleryAddPic();

						croppingTool.setmTargetImage(mCameraBitmap);
						mCameraBitmap = null;
						((Button) findViewById(R.id.cropButton)).setEnabled(true);
						btnContainer.setVisibility(View.VISIBLE);
					} else {
						showToast("No Image to use. Please try again");
					}
					// Clearing the path keeps a later camera result from reusing this photo.
					croppingTool.setmCurrentPhotoPath(null);
				}else{
					showToast("Unable to load image. Please try again");
				}
				showProgress(false);
			} catch (Exception e) {
				showToast("Failed to load image!");
				Log.e("Camera", e.toString());
			}
		} else if (requestCode == 102) {
			// 102: image picked from the gallery or a file browser
			showProgress(false);
			try {
				// If the result carries no data this throws, and the catch below turns it into a
				// toast.
				croppingTool.selectedImageUri = data.getData();
				String scheme = croppingTool.selectedImageUri.getScheme();
				// By File browsing
				if (scheme != null && scheme.equals("file")) {
					prepareImage(croppingTool.selectedImageUri, true, false, false);
				} else if (scheme != null && scheme.equals("content")) {
					prepareImage(croppingTool.selectedImageUri, true, false, true);

				}

				if (mCameraBitmap != null) {
					Log.d("PHOTO", "Tagget Image : " + mCameraBitmap);
					croppingTool.setmTargetImage(mCameraBitmap);
					Log.i("PHOTOS", "OnACtivitytResult");
					mCameraBitmap = null;
					((Button) findViewById(R.id.cropButton)).setEnabled(true);
					btnContainer.setVisibility(View.VISIBLE);
				} else {
                    showProgress(false);
					// When prepareImage already reported an unsupported format, the generic
					// message is skipped and the flag is reset for the next pick.
					if (!unsupportedFormat) {
						showToast("Unable to load image. Please try again");
					}
					unsupportedFormat = false;
				}
			} catch (Exception e) {

				if (mCameraBitmap != null) {
					if (mCameraBitmap != null) {
						mCameraBitmap.recycle();
						mCameraBitmap = null;
					}
				}
				showProgress(false);
				showToast("Unable to load image. Please try again");

			}catch (OutOfMemoryError e){
				showProgress(false);
				showToast("Unable to load image. Please try again");
			}
		}

	}

	/**
	 * Broadcasts a media-scanner request for the camera photo's path so that the file is indexed
	 * by the system media store.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(croppingTool.getmCurrentPhotoPath());
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * Only a false result from getThumbnail (an unsupported extension) is reported here; setImage
	 * and sendBroadCast do not change what the method does.
	 */
	private void prepareImage(Uri imageUri, boolean setImage,
							  boolean sendBroadCast, boolean getPath) {
		if (!getThumbnail(EditPosterActivity.this,
				croppingTool.selectedImageUri, getPath, true)) {
			unsupportedFormat = true;
			showToast("Unsupported file format");
		}
	}

	/**
	 * The file is resolved once and cached on the cropping tool; later calls reuse that file
	 * regardless of the URI passed in. Returns false only for an extension other than jpg, png or
	 * jpeg; an exception is logged and still returns true, with mCameraBitmap left null.
	 */
	private boolean getThumbnail(Context mContext, Uri uri, boolean getPath,
								 boolean setImage) {
		File imageFile;
		try {
			if (croppingTool.getImageFile() == null) {
				if (getPath)
					imageFile = new File(getPath(uri));
				else
					imageFile = new File(uri.getPath());
				croppingTool.setImageFile(imageFile);
			} else {
				imageFile = croppingTool.getImageFile();
			}

			// The check is case-sensitive on the text after the last dot: "/a/photo.jpeg" gives
			// "jpeg" and passes, "/a/photo.JPG" gives "JPG" and fails, and a path with no dot
			// compares the whole path because lastIndexOf returns -1.
			if (imageFile
					.getAbsolutePath()
					.substring(
							imageFile.getAbsolutePath().lastIndexOf(".") + 1)
					.equals("jpg")
					|| imageFile
					.getAbsolutePath()
					.substring(
							imageFile.getAbsolutePath().lastIndexOf(".") + 1)
					.equals("png")
					|| imageFile
					.getAbsolutePath()
					.substring(
							imageFile.getAbsolutePath().lastIndexOf(".") + 1)
					.equals("jpeg")) {
				croppingTool.setmCurrentPhotoPath(imageFile.getAbsolutePath());
				if (mCameraBitmap != null) {
					mCameraBitmap.recycle();
				}
				// Any previous bitmap is recycled above before this decode replaces it, and the
				// decode targets the screen size.
				mCameraBitmap = decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), getmScreenWidth(), getmScreenHeight());
			} else {
				return false;
			}
		} catch (Exception e) {
			if (mCameraBitmap != null) {
				mCameraBitmap.recycle();
				mCameraBitmap = null;
			}
			Log.e(TAG, e.toString());
		}

		return true;
	}

	/**
	 * Two passes: the first reads only the image bounds, the second decodes using a sample size
	 * computed from them. RGB_565 stores 2 bytes per pixel instead of 4.
	 */
	public Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = calculateInSampleSize1(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Starts from the smaller of the rounded height and width ratios, then raises the sample size
	 * until the pixel count fits twice the requested area. Example: 4000x3000 into 1080x1920 gives
	 * ratios 2 and 4, so 2; then 12,000,000 / 4 = 3,000,000, which is within the 4,147,200 cap, so
	 * the result is 2. An image within both limits keeps 1.
	 */
	public int calculateInSampleSize1(
			final BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
				inSampleSize++;
			}
			return inSampleSize;
		}
		return inSampleSize;
	}

	/**
	 * Rotates only for 90, 180 or 270 degrees; any other angle returns the bitmap unchanged.
	 */
	public static Bitmap setImage(int rotationAngle, Bitmap mGalleryBitmap) {
		switch (rotationAngle) {
			case 90:
				mGalleryBitmap = BitmapUtils.rotate(mGalleryBitmap,
						rotationAngle, true);
				break;
			case 180:
				mGalleryBitmap = BitmapUtils.rotate(mGalleryBitmap,
						rotationAngle, true);
				break;
			case 270:
				mGalleryBitmap = BitmapUtils.rotate(mGalleryBitmap,
						rotationAngle, true);
				break;
		}

		return mGalleryBitmap;
	}

	/**
	 * Opens the stream twice because the bounds pass consumes the first one. The target size is
	 * the screen less getDimension(10) on each side; a missing file shows a toast, and that or an
	 * out-of-memory error returns null.
	 */
	public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {

		Bitmap bm = null;

		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = true;

			InputStream boundsStream = getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(boundsStream, null, options);
			} finally {
				Utils.close(boundsStream);
			}

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, getmScreenWidth() - getDimension(10), getmScreenHeight() - getDimension(10));

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;

			InputStream decodeStream = getContentResolver().openInputStream(uri);
			try {
				bm = BitmapFactory.decodeStream(decodeStream, null, options);
			} finally {
				Utils.close(decodeStream);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showToast(e.toString());
		}catch (OutOfMemoryError e){
            Log.d("OEM", "EditPosterActivity");
		}

		return bm;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses the cropping tool's dialog while paused so that it is not left attached to a
		// window that may be destroyed.
		if (croppingTool != null && croppingTool.dialog != null) {
			croppingTool.dialog.dismiss();
			int[] location = new int[2];
			croppingTool.getLocationOnScreen(location);

		}
	}

	@Override
	protected void onDestroy() {
		// If the poster never finished loading, its partial cache file is deleted, the request is
		// cancelled and the URL is invalidated, so the next visit fetches it again.
		if (!isImageLoaded) {
			File cachedFile = aQuery.getCachedFile(imageUrl);
			if (cachedFile != null) {
				cachedFile.delete();
			}
			aQuery.ajaxCancel();
			aQuery.invalidate(imageUrl);
		}
		// AQuery trims its file cache once it passes the first size (in bytes), down to the
		// second.
		AQUtility.cleanCacheAsync(this, 110000, 100000);
		appState.clearCacheDir();

		if (croppingTool != null && croppingTool.dialog != null) {
			croppingTool.dialog.dismiss();
		}
		if (croppingTool != null) {
			croppingTool.resetDatasets();
		}
		iseditPoster = true;
		// The cropping tool is dropped before intruptOnDestroy, which does not use it.
		croppingTool = null;
		intruptOnDestroy();

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Builds and shows the alert itself for both empty-face ids, then returns the base result.
		// Yes continues with saving or adding text depending on the id, and No only cancels.
		if (id == EMPTY_FACES || id == EMPTY_FACES_TEXT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("Empty faces")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (id == EMPTY_FACES)
								savePhotoContinue();
							else if (id == EMPTY_FACES_TEXT)
								addText();

						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.setMessage("There are some empty faces left in the poster. Are you sure you want to continue without adding those faces?");
			AlertDialog alert = builder.create();
			alert.show();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Dialog ids; they only need to be distinct from each other.
	 */
	private static final int EMPTY_FACES = 666;
	private static final int EMPTY_FACES_TEXT = 667;

	/**
	 * second_image saves and first_image adds text, both gated by the face check. common_item
	 * confirms the open picker and keeps the live choice, while back_navigator restores oldColor
	 * or oldFont. With no picker open, back leaves the preview or else finishes.
	 */
	@Override
	public void onActionBarActionSelection(View view) {

		if (view.getId() == R.id.second_image) {
			if (textAdded || checkTextEnability())
				savePhotoContinue();
			else
				showDialog(EMPTY_FACES);
		} else if (view.getId() == R.id.first_image) {
			if (textAdded || checkTextEnability()) {
				addText();
			} else
				showDialog(EMPTY_FACES_TEXT);
		} else if (view.getId() == R.id.common_item) {
			// Get the common item i.e text color & fonts
			if (findViewById(R.id.colorLayout).getVisibility() == View.VISIBLE) {
				fontLayout.setVisibility(View.VISIBLE);
				colorLayout.setVisibility(View.VISIBLE);
				inBetweenView.setVisibility(View.VISIBLE);
				findViewById(R.id.colorLayout).setVisibility(View.GONE);
				mActionBar.setValuesForTitleBar("Manage Text",
						EditPosterActivity.this);
				mActionBar.enableTextButton();
			} else if (findViewById(R.id.fontLayout).getVisibility() == View.VISIBLE) {
				fontLayout.setVisibility(View.VISIBLE);
				colorLayout.setVisibility(View.VISIBLE);
				inBetweenView.setVisibility(View.VISIBLE);
				findViewById(R.id.fontLayout).setVisibility(View.GONE);
				mActionBar.setValuesForTitleBar("Manage Text",
						EditPosterActivity.this);
				mActionBar.enableTextButton();
			}

		} else if (view.getId() == R.id.back_navigator) {
			// back button
			if (findViewById(R.id.colorLayout).getVisibility() == View.VISIBLE) {
				mTextView.setTextColor(oldColor);
				fontLayout.setVisibility(View.VISIBLE);
				colorLayout.setVisibility(View.VISIBLE);
				inBetweenView.setVisibility(View.VISIBLE);
				findViewById(R.id.colorLayout).setVisibility(View.GONE);
				mActionBar.setValuesForTitleBar("Manage Text",
						EditPosterActivity.this);
			} else if (findViewById(R.id.fontLayout).getVisibility() == View.VISIBLE) {
				mTextView.setTextFont(oldFont);
				fontLayout.setVisibility(View.VISIBLE);
				colorLayout.setVisibility(View.VISIBLE);
				inBetweenView.setVisibility(View.VISIBLE);
				findViewById(R.id.fontLayout).setVisibility(View.GONE);
				mActionBar.setValuesForTitleBar("Manage Text",
						EditPosterActivity.this);
			} else {
				// Back from the preview screen returns to the cropping view instead of closing the
				// activity.
				if (mActionBar != null
						&& mActionBar.getType().equals("Preview")) {
					scrollView.setVisibility(View.GONE);
					croppingTool.setVisibility(View.VISIBLE);
					btnContainer.setVisibility(View.VISIBLE);
					((SBImage) findViewById(R.id.rreviewIMage))
							.setVisibility(View.GONE);
					mActionBar.setValuesForTitleBar("Add Photo",
							EditPosterActivity.this);
					mActionBar.enableTextButton();
				} else
					finish();
			}
		}
	}

	/**
	 * All done with faces
	 */
	private void savePhotoContinue() {
		// Without a text view the cropping tool's preview bitmap is saved; with one, its boundary
		// is removed and the drawing cache of finalFrame (enabled in onSuccess) is saved. A
		// returned string starting with "Unable" is treated as an error message to show, anything
		// else as the saved file path.
		if (mTextView == null) {
			Bitmap bmp = croppingTool.onPreviewClick();
			if (bmp != null) {
				// Save the scaled bitmap
				String file_path = mUtils.savePhoto(EditPosterActivity.this, bmp);
				if (!file_path.startsWith("Unable")) {
					showToast(getString(R.string.poster_saved));
					setResult(RESULT_OK, new Intent());
					startActivity(new Intent(EditPosterActivity.this,
							PhotoOptionsActivity.class).putExtra("file",
							file_path)
							.putExtra("poster_name", mPosterTitle)
							.putExtra("poster_category", mPosterCategory));

					finish();
				} else
					showToast(file_path);
			}
		} else {
			mTextView.removeBoundary();
			String file_path = mUtils.savePhoto(EditPosterActivity.this, finalFrame.getDrawingCache());
			if (!file_path.startsWith("Unable")) {
				showToast(getString(R.string.poster_saved));
				setResult(RESULT_OK, new Intent());
				finish();
				startActivity(new Intent(EditPosterActivity.this,
						PhotoOptionsActivity.class).putExtra("file", file_path)
						.putExtra("poster_name", mPosterTitle)
						.putExtra("poster_category", mPosterCategory));
			} else
				showToast(file_path);
		}
	}

	private void addText() {
		// Set first, so that after this every gated action skips the empty-faces dialog.
		textAdded = true;
		if (mTextView == null) {
			// The first time, the composed preview is shown behind the text-entry layout and the
			// keyboard opens.
			Bitmap bmp = croppingTool.onPreviewClick();
			if (bmp != null) {
				mActionBar.setValuesForTitleBar("Add Text",
						EditPosterActivity.this);
				croppingTool.setVisibility(View.GONE);
				btnContainer.setVisibility(View.GONE);
				((SBImage) findViewById(R.id.rreviewIMage))
						.setVisibility(View.VISIBLE);
				((SBImage) findViewById(R.id.rreviewIMage))
						.setImageBitmap(bmp);
				scrollView.setVisibility(View.VISIBLE);
				finalFrame.setVisibility(View.GONE);
				mAddTextLayout.setVisibility(View.VISIBLE);
				mAddTextLayout.bringToFront();
				
				showKeyboard();
			}

		} else {
			fontColor.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			finalFrame.setVisibility(View.GONE);
			// Current style is snapshot before the text view is hidden, so a new text view is not
			// needed and editing starts again from the existing one.
			oldColor = mTextView.getColor();
			oldFont = mTextView.getFont();
			mTextView.setVisibility(View.GONE);
			mAddTextLayout.setVisibility(View.VISIBLE);
			mActionBar.setValuesForTitleBar("Add Text",
					EditPosterActivity.this);
			
			showKeyboard();
		}
	}

	private void showKeyboard() {
		// Clearing focus before requesting it makes the request take effect even when the field is
		// already focused.
		mAddText.clearFocus();
		mAddText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mAddText, 0);
	}

	/**
	 * Mirrors the back_navigator branch of onActionBarActionSelection, additionally recycling the
	 * preview bitmap when leaving the preview and deferring to the system back behavior otherwise.
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.colorLayout) != null
				&& findViewById(R.id.colorLayout).getVisibility() == View.VISIBLE) {
			mTextView.setTextColor(oldColor);
			fontLayout.setVisibility(View.VISIBLE);
			colorLayout.setVisibility(View.VISIBLE);
			inBetweenView.setVisibility(View.VISIBLE);
			findViewById(R.id.colorLayout).setVisibility(View.GONE);
			mActionBar.setValuesForTitleBar("Manage Text",
					EditPosterActivity.this);
			mActionBar.enableTextButton();
		} else if ((findViewById(R.id.fontLayout) != null && findViewById(
				R.id.fontLayout).getVisibility() == View.VISIBLE)) {
			mTextView.setTextFont(oldFont);
			fontLayout.setVisibility(View.VISIBLE);
			colorLayout.setVisibility(View.VISIBLE);
			inBetweenView.setVisibility(View.VISIBLE);
			findViewById(R.id.fontLayout).setVisibility(View.GONE);
			mActionBar.setValuesForTitleBar("Manage Text",
					EditPosterActivity.this);
			mActionBar.enableTextButton();
		} else {
			if (mActionBar.getType().equals("Preview")) {
				scrollView.setVisibility(View.GONE);
				croppingTool.setVisibility(View.VISIBLE);
				btnContainer.setVisibility(View.VISIBLE);
				((SBImage) findViewById(R.id.rreviewIMage))
						.setVisibility(View.GONE);
				mActionBar
						.setValuesForTitleBar("Add Photo", EditPosterActivity.this);
				if (bmp != null) {
					if (bmp.get() != null) {
						bmp.get().recycle();
						bmp = null;
					}
				}
				mActionBar.enableTextButton();
			} else
				super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onSuccess(int resultCode, Object resultObj,
						  DownloadListener downloadListener) {
		// Called from the AQuery callback with result code -1 and the poster bitmap as resultObj.
		super.onSuccess(resultCode, resultObj, downloadListener);
		sendCustomGATarck("Poster : " + mPosterTitle);
		findViewById(R.id.progressLayout).setVisibility(View.GONE);

		// Marks the poster as loaded, which onDestroy and the options menu check.
		isImageLoaded = true;
		showProgress(false);
		croppingTool.setScreenWidth(getmScreenWidth());
		croppingTool.setScreenHeight(getmScreenHeight());
		// The cropping tool receives the screen size before the poster bitmap.
		croppingTool.setmPosterImage((Bitmap) resultObj);

		((Button) findViewById(R.id.cropButton)).setOnClickListener(this);
		((Button) findViewById(R.id.previewButton)).setOnClickListener(this);

		// The drawing cache is enabled here so savePhotoContinue can read finalFrame's rendering
		// later.
		finalFrame.setDrawingCacheEnabled(true);
		finalFrame.buildDrawingCache();
		// Actions that need the poster become available only now.
		mActionBar.enableDoneButton();
		mActionBar.enableTextButton();
		// Show information text
		showCutoutToast();
	}

	/**
	 * False until onSuccess; while false, onDestroy discards the partial download and the menu
	 * hides the add-text item.
	 */
	private boolean isImageLoaded = false;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Position indexes colors or fontsModel directly. This needs mTextView, which exists once
		// onTextDone has run, since the pickers are shown only from the text screen.
		if (arg0 == colorList) {
			mTextView.setTextColor(colors[arg2]);
		} else if (arg0 == fontList) {
			mTextView.setTextFont(fontsModel.get(arg2).getFontStyle());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// custom xml for menu
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shared menu item is relabeled as add text and shown only after the poster has
		// loaded.
		menu.findItem(R.id.common_item).setIcon(R.drawable.menu_add);
		menu.findItem(R.id.common_item).setTitle("Add text");
		if (isImageLoaded)
			menu.findItem(R.id.common_item).setVisible(true);
		else
			menu.findItem(R.id.common_item).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle the selection on menu item
		switch (item.getItemId()) {
			// The common_item case has no break and falls into default, so every selection returns
			// true.
			case R.id.common_item:
				// add text functionality
				if (isImageLoaded)
					if (textAdded || checkTextEnability()) {
						addText();
					} else
						showDialog(EMPTY_FACES_TEXT);
				else {
					showToast("Image not loaded");
				}
			default:
				return true;
		}
	}

	@Override
	public void finish() {
		// The pending poster request is aborted before the activity finishes.
		cb.abort();
		super.finish();
	}

	/**
	 * set rectangles value from the intent
	 *
	 * @param rectValue : JSON array of the face rectangles
	 */
	private ArrayList<RectangleFaceModel> setRectangles(String rectValue) {

		// A fresh list is built on every call. A null argument yields an empty list; on a JSON
		// error, rectangles parsed before it are kept and the rest are skipped. Example:
		// [{"x":"10","y":"20","w":"a","h":"50"}] gives one rectangle (10, 20, 0, 50).
		rectangles = new ArrayList<RectangleFaceModel>();
		if (rectValue != null) {
			try {
				rectJsonArray = new JSONArray(rectValue);

				for (int j = 0; j < rectJsonArray.length(); j++) {

					rectJsonObject = rectJsonArray.getJSONObject(j);
					try {
						// getString also returns numeric JSON values as text, so 10 becomes "10",
						// but 10.5 becomes "10.5" and fails integer parsing, falling back to 0.
						x = Integer.valueOf(rectJsonObject.getString("x"));
					} catch (NumberFormatException e) {
						x = 0;
					}
					try {
						y = Integer.valueOf(rectJsonObject.getString("y"));
					} catch (NumberFormatException e) {
						y = 0;
					}
					try {
						w = Integer.valueOf(rectJsonObject.getString("w"));
					} catch (NumberFormatException e) {
						w = 0;
					}
					try {
						h = Integer.valueOf(rectJsonObject.getString("h"));
					} catch (NumberFormatException e) {
						h = 0;
					}

					rect = new RectangleFaceModel(x, y, w, h);

					rectangles.add(rect);
				}

			} catch (JSONException e) {
				Log.e("JsonParsing Error", rectValue);
			}
		}

		// The number of parsed rectangles is the number of faces checkTextEnability expects to be
		// cropped.
		mHollowFaces = rectangles.size();
		return rectangles;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
							   long arg3) {

		// Also fires when setSelection moves a Gallery in the font and color branches of onClick,
		// which reapplies the snapshot style; otherwise it previews the item the Gallery settled
		// on.
		if (arg0 == colorList) {
			mTextView.setTextColor(colors[arg2]);
		} else if (arg0 == fontList) {
			mTextView.setTextFont(fontsModel.get(arg2).getFontStyle());
		}
	}

	/**
	 * Losing the selection leaves the current style unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

}
