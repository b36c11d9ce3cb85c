/*
 * Lets the user tag one photo with friends or with keywords; the TAG_PHOTOS_TYPE extra picks the
 * mode. In friend mode, onCreate decodes the photo to fit the screen width. It then detects faces,
 * or rebuilds frames saved earlier in the shared photo options model, and places one frame view
 * per face. Touches on the image add manual frames, and touches on a frame move, select or delete
 * it. Picking a friend from the autocomplete list labels the selected frame; friends are read
 * through a loader from a local provider, which a background bulk insert fills after a Facebook
 * download. Save writes frames or keywords back to the shared model and returns an "update" flag,
 * while cancel and back return RESULT_CANCELED.
 */
package com.velvino.khachack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvino.khachack.adapters.AutocompleteFriendsAdapter;
import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.AppConstants;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.viewutils.KeyWordsTagsView;
import com.velvino.khachack.utils.viewutils.SBImage;
import com.velvino.khachack.utils.viewutils.TagPhotoView;
import com.velvino.khachack.utils.viewutils.TagsContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * This class is used to tag photos. It is used for both
 * tagging friends and keywords.
 */
public class TagPhotosActivity extends ActivityRequestBase implements
		ShareDialog.AlertPositiveListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Sent back as the "update" extra; it is set by comparing the old and new collections by
	 * reference, not by content.
	 */
	private boolean updateTags;
	private InputMethodManager imm;
	private AutoCompleteTextView autoCompleteFriendsList;
	private AutocompleteFriendsAdapter autoCompleteAdapter;
	private JsonParser parser;
	private File imageFile;
	private Bitmap resizedBitmap;
	private TextView title;
	/**
	 * Friends built from the provider cursor by makeFriends; onItemClick looks the clicked adapter
	 * item up in this list by identity.
	 */
	private ArrayList<FriendsModel> mFriendsList;
	/**
	 * Keywords held by the shared model at start; used to prefill the tag container and compared
	 * by reference on save.
	 */
	private ArrayList<KeyWordsTagsView> oldKeywords;
	/**
	 * Frames keyed by number, kept in step with tagPhotos: addTagPhtotoView, removeTag and
	 * changeMidpoint update both.
	 */
	private Map<Integer, TagPhotoView> taggedFacesCollection;
	private Map<Integer, TagPhotoView> oldTaggedFacesCollection;
	private Intent returnIntent;
	private FriendsModel friend;
	/**
	 * Scratch buffers filled by InsertFriendsInDB in the background and dropped again in its
	 * onPostExecute.
	 */
	private ContentValues[] valuesList;
	private ContentValues values;
	/**
	 * Set when the user taps the friend field during a download, so a completion toast is shown
	 * once the insert ends.
	 */
	private boolean showDownloadedToast;
	/**
	 * Set by removeTag on ACTION_DOWN over a close button and cleared on the following ACTION_UP,
	 * so lifting the finger hides the friend field instead of selecting the removed frame.
	 */
	private boolean deleted;
	private Button mSave, mCancel;
	private CursorLoader loader;
	private RelativeLayout mainLayout;
	private RelativeLayout.LayoutParams params;
	/**
	 * True from the Facebook request until onSuccess or onError; while true, taps on the friend
	 * field show a wait toast.
	 */
	private boolean downloadingFriends;
	/**
	 * Frames in creation order; peek() is the newest, which lets a tap on the image drop a still
	 * unlabeled manual frame before adding another.
	 */
	private Stack<TagPhotoView> tagPhotos;
	private TagPhotoView tagPhoto;
	/**
	 * Grows by one for each frame added; see the comment in addTagPhtotoView.
	 */
	private int lastTagNumber;
	/**
	 * Touch point in the touched frame's own coordinates, used for the close button hit test.
	 */
	private Point mtouchDownPoint;

	/**
	 * Filled by FaceDetector.findFaces; only the first numberOfFaceDetected entries are valid.
	 */
	private FaceDetector.Face[] mFace;
	private FaceDetector.Face face;
	private PointF mMidPoint;
	float mEyesDistance;
	private FaceDetector mFaceDetect;
	int numberOfFaceDetected;

	private String tagType;
	private String absloutePath;

	/**
	 * Offset between the raw finger position and the frame's margins at ACTION_DOWN, so the
	 * grabbed point stays under the finger while dragging.
	 */
	private int xDelta;
	private int yDelta;
	private Rect hitRect;
	private Bitmap mCloseButton;
	/**
	 * Number of the frame currently selected for labeling; showTagEditText sets it and onItemClick
	 * labels the frame with this id.
	 */
	private int clickedId;
	private TagsContainer tagKeyWordLayout;

	private int imageHeight;
	private int imageWidth;
	/**
	 * Caps both detection results and manual frames; the limit toast in onTouch states the same
	 * 50.
	 */
	private final int MAX_FACES = 50;
	/**
	 * Bitmap shown in the image view; its width and height bound where frames may be placed.
	 */
	protected Bitmap mCBitmap;
	private int mImgOrientation;
	float confidence = 0.0f;
	final public String LOG_TAG = "feather-launcher";
	boolean flag = false;

	@Override
	public void intruptOnDestroy() {

		if (autoCompleteAdapter != null) {
			autoCompleteAdapter.clearData();
			autoCompleteAdapter = null;
		}
		((SBImage) findViewById(R.id.photoImage)).setImageBitmap(null);
		((SBImage) findViewById(R.id.photoImage)).clear();
		mFaceDetect = null;
		mCloseButton = null;

		title = null;
		FacebookHelper.clearContext();
		imm = null;
		this.clear();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photo_option);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mCBitmap = null;
		mainLayout = (RelativeLayout) findViewById(R.id.facesTagsLayout);
		tagKeyWordLayout = (TagsContainer) findViewById(R.id.tagContainer);
		Button save_tag = (Button) findViewById(R.id.save_tags_button);
		save_tag.setVisibility(View.GONE);
		LinearLayout save_cancel = (LinearLayout) findViewById(R.id.save_cancel_layout);
		save_cancel.setVisibility(View.VISIBLE);
		LinearLayout back_navigate = (LinearLayout) findViewById(R.id.back_navigator);
		back_navigate.setOnClickListener(this);
		mSave = (Button) findViewById(R.id.save_button);
		mCancel = (Button) findViewById(R.id.cancel_button);
		title = (TextView) findViewById(R.id.title);
		mSave.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		// The path and mode extras are read only when the launching intent carries a data Uri;
		// getThumbnail decodes the file, shows it and sets mCBitmap.
		if (getIntent().getData() != null) {
			absloutePath = getIntent().getStringExtra(
					"FILE_ABSLOUTE_PATH");
			tagType = getIntent().getStringExtra(
					"TAG_PHOTOS_TYPE");
			getThumbnail(this, absloutePath);
			// Friend mode needs the bitmap for face detection and position bounds, so a failed
			// decode ends the activity; keyword mode goes on without it.
			if (mCBitmap == null && tagType.equals("TAG_PHOTOS_FRIENDS")) {
				showToast("Unable to load this photo");
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
				return;
			}
		}
		if (tagType.equals("TAG_PHOTOS_FRIENDS")) {

			// setAlpha exists from Honeycomb on; Save starts dimmed to 0.4, and addTagPhtotoView
			// restores it to 1.0 with the first frame.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSave.setAlpha((float) 0.4);
			}
			// A non-null collection means frames were saved by an earlier session; these are
			// rebuilt instead of running detection again.
			oldTaggedFacesCollection = AppConstants.getInstance(this).photoOptionsModel
					.getTaggedFacesCollection();

			// The size of this bitmap defines the close hotspot in the top-right corner of each
			// frame; see onTouch.
			mCloseButton = BitmapFactory.decodeResource(getResources(),
					R.drawable.close);
			tagPhotos = new Stack<TagPhotoView>();
			taggedFacesCollection = new HashMap<Integer, TagPhotoView>();
			title.setText("Tag Friends");
			((SBImage) findViewById(R.id.photoImage)).setOnTouchListener(this);

			// set other components GONE
			(((RelativeLayout) findViewById(R.id.bottom_layout)))
					.setVisibility(View.GONE);
			(findViewById(R.id.tagsScrollView)).setVisibility(View.GONE);

			// Must run before any frame is added, because addTagPhtotoView calls showTagEditText,
			// which writes to the autocomplete field this method looks up.
			loadFriends();

			if (oldTaggedFacesCollection == null) {

				// If detection throws, numberOfFaceDetected keeps its value of 0 and only the hint
				// toast below appears.
				detectFaces();
				for (int i = 0; i < numberOfFaceDetected; i++) {
					// Each face supplies the midpoint between its eyes and the eye distance, which
					// set the frame's position and size; such frames are marked auto-detected and
					// cannot be dragged.
					face = mFace[i];
					mMidPoint = new PointF();
					mEyesDistance = face.eyesDistance();
					face.getMidPoint(mMidPoint);
					addTagPhtotoView("Tap to add friend",
							mMidPoint, mEyesDistance, false, true, null);
				}
				if (numberOfFaceDetected == 0) {
					showToast("Tap on face to tag");
				}

			} else {
				// The values are copied into a list so they can be indexed; each is re-added
				// through addTagPhtotoView, which gives it a new number and a new view.
				ArrayList<TagPhotoView> alreadyTaggedViews = new ArrayList<TagPhotoView>();
				alreadyTaggedViews.addAll(oldTaggedFacesCollection.values());
				for (int i = 0; i < oldTaggedFacesCollection.size(); i++) {
					addTagPhtotoView(alreadyTaggedViews.get(i).getPhotoTag(),
							alreadyTaggedViews.get(i).getMidPoint(),
							alreadyTaggedViews.get(i).getEyesDistance(),
							alreadyTaggedViews.get(i).isTagged(),
							alreadyTaggedViews.get(i).isAutoDetected(),
							alreadyTaggedViews.get(i).getFbId());
				}
			}

		} else if (tagType.equals("TAG_PHOTOS_KEYWORDS")) {
			// An empty keyword list is a valid save, so Save is usable at once in this mode.
			mSave.setEnabled(true);
			oldKeywords = AppConstants.getInstance(this).photoOptionsModel
					.getKeywordsCollection();
			title.setText("Tag Keywords");
			findViewById(R.id.transparent_bg).setVisibility(View.VISIBLE);
			(((RelativeLayout) findViewById(R.id.bottom_layout)))
					.setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.buttn_add)).setOnClickListener(this);

			(findViewById(R.id.tagsScrollView)).setVisibility(View.VISIBLE);
			// The keyword scroll view takes the full screen size below the title, inset by
			// getDimension(10) on each side.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getmScreenWidth(),
					getmScreenHeight());
			params.setMargins(getDimension(10), getDimension(10),
					getDimension(10), getDimension(10));
			params.addRule(RelativeLayout.BELOW, R.id.title_layout);
			((ScrollView) findViewById(R.id.tagsScrollView))
					.setLayoutParams(params);

			// setting old Tags
			if (oldKeywords != null) {
				// The container is reset, then each saved keyword's tag text is added again.
				tagKeyWordLayout.init();
				for (int i = 0; i < oldKeywords.size(); i++) {
					tagKeyWordLayout.addView(oldKeywords.get(i)
							.getKeywordTag());
				}
			}
		}
	}

	private void detectFaces() {
		// findFaces needs a bitmap of the size given to the constructor, in RGB_565, which the
		// decoder requests as its preferred config; any exception is only logged.
		try {
			imageWidth = mCBitmap.getWidth();
			imageHeight = mCBitmap.getHeight();
			mFace = new FaceDetector.Face[MAX_FACES];
			mFaceDetect = new FaceDetector(imageWidth, imageHeight, MAX_FACES);
			numberOfFaceDetected = mFaceDetect.findFaces(mCBitmap, mFace);
		} catch (Exception e) {
			Log.d("ED", e.toString());
		}
	}

	private void addTagPhtotoView(String photoTag, PointF mMidPoint,
			float mEyesDistance, boolean tagged, boolean autoDetected,
			String fbId) {

		// The duplicate check compares PointF objects by reference, so it only skips a frame when
		// the same object is passed again; equal coordinates in another object still add one.
		boolean addToCollection = true;
		if (tagPhotos != null && !tagPhotos.isEmpty()) {
			for (TagPhotoView temp : tagPhotos) {
				if (temp.getMidPoint() == mMidPoint) {
					addToCollection = false;
					break;
				}
			}
		}
		if (addToCollection) {
			mSave.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSave.setAlpha((float) 1.0);
			}
			// The view's number and its map key below are the same value, one more than the last
			// number handed out, so numbers are not reused after a frame is removed. After two
			// frames, the next one gets 3 and is stored under key 3.
			tagPhoto = new TagPhotoView(this, mMidPoint, mEyesDistance,
					photoTag, ++lastTagNumber, mCloseButton, tagged,
					autoDetected, fbId);
			tagPhoto.setOnTouchListener(this);
			tagPhotos.add(tagPhoto);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The frame's top-left sits at the midpoint minus the eye distance, shifted a further
			// getDimension(20) left and getDimension(10) up; changeMidpoint reverses these
			// offsets. Midpoint (200,150) with distance 40 gives margins 160 - getDimension(20)
			// and 110 - getDimension(10).
			params.setMargins(
					(int) (mMidPoint.x - mEyesDistance) - getDimension(20),
					(int) (mMidPoint.y - mEyesDistance) - getDimension(10), 0,
					0);
			mainLayout.addView(tagPhoto, params);
			// Keeps the frame layer above the photo so frames receive touches.
			mainLayout.bringToFront();
			mainLayout.invalidate();
			taggedFacesCollection.put(lastTagNumber, tagPhoto);

			// The new view has not been laid out yet, so the right and bottom limits below
			// estimate its size as twice the eye distance plus fixed padding, not from getWidth().
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tagPhoto.getLayoutParams();
			// check bounds for new faces added. If exceeds, bring on screen.
			if(layoutParams.leftMargin <= -getDimension(15)){
				layoutParams.leftMargin = -getDimension(15);
			}
			if(layoutParams.topMargin <= -getDimension(10)){
				layoutParams.topMargin = -getDimension(10);
			}
			// With a bitmap 480 wide and eye distance 50, the left margin is capped at 480 - 100 -
			// getDimension(40) + getDimension(15).
			if (layoutParams.leftMargin >= mCBitmap.getWidth()
					- Math.round((2 * mEyesDistance))
					- getDimension(40) + getDimension(15)
					) {
				layoutParams.leftMargin = mCBitmap.getWidth() - Math.round((2 * mEyesDistance)) - getDimension(40)
							+ getDimension(15);
			}
			if ((layoutParams.topMargin >= mCBitmap.getHeight() - Math.round((2 * mEyesDistance))
					- getDimension(50) + getDimension(30))
			 ) {
				layoutParams.topMargin = mCBitmap.getHeight() - Math.round((2 * mEyesDistance)) - getDimension(50)
							+ getDimension(30);
			}
			tagPhoto.setLayoutParams(layoutParams);
			mainLayout.invalidate();
			// Recomputes the stored midpoint from the clamped margins, so a saved frame reopens
			// where it was drawn rather than where it was requested.
			changeMidpoint(tagPhoto, layoutParams.leftMargin, layoutParams.topMargin);
			// Selects the new frame and opens the friend field for it.
			showTagEditText(tagPhoto);
		}
	}

	private void loadFriends() {
		// initialize list
		autoCompleteFriendsList = (AutoCompleteTextView) findViewById(R.id.friendsList);
		autoCompleteFriendsList.setOnClickListener(this);
		autoCompleteFriendsList.setOnItemClickListener(this);
		// The field stays unfocusable until initFriendsList attaches a list, so taps reach
		// onClick, which explains the wait or the failure.
		autoCompleteFriendsList.setFocusable(false);

		// Friends are only offered with a Facebook login and the preference set to "ENABLE";
		// otherwise the field stays empty and unfocusable.
		if (SavedPreferences.getInstance(getApplicationContext())
				.isFbLogged()
				&& SavedPreferences.getInstance(getApplicationContext())
						.getFbPreference().equals("ENABLE")) {

			// A false status means friends are not stored yet: download them (when online) with
			// request 300, whose result arrives in onSuccess. Otherwise read stored rows through
			// loader 0.
			if (!SavedPreferences.getInstance(getApplicationContext())
					.getFriendsStatus("FACEBOOK_FRIENDS")) {
				if (isNetworkConnected()) {
					downloadingFriends = true;
					downloadFbFriends(this);
				}
			} else {
				getSupportLoaderManager().restartLoader(0, null, this);
			}
		}
	}

	/**
	 * Type 300 also asks FacebookHelper for the friends list with this activity as listener; other
	 * types are handled only by the superclass.
	 */
	@Override
	public void placeRequest(int type, Context context, DownloadListener listener,
			Object extraObject) {
		super.placeRequest(type, context, listener, extraObject);
		if (type == 300) {
			FacebookHelper.getInstance(context).getFriends(this);
		}
	}

	/**
	 * Each network's request is placed only when that service is logged in and its flag is true;
	 * the listener is passed through unchanged.
	 */
	public void downloadMyFriends(Context context, DownloadListener listner,
			boolean downloadFBFriends, boolean downloadTwFriends,
			boolean downloadFFriends) {
		if (SavedPreferences.getInstance(this).isFlickrLogged()
				&& downloadFFriends) {
			downloadFlickrFriends(listner);
		}
		if (SavedPreferences.getInstance(this).isFbLogged()
				&& downloadFBFriends) {

			downloadFbFriends(listner);
		}

		if (SavedPreferences.getInstance(this).isTwitterLogged()
				&& downloadTwFriends) {
			downloadTwitterFriends(listner);
		}
	}

	private void downloadTwitterFriends(DownloadListener listner) {
		placeRequest(301, this,
				listner, null);
	}

	private void downloadFbFriends(DownloadListener listner) {
		placeRequest(300, this,
				listner, null);
	}

	private void downloadFlickrFriends(DownloadListener listner) {
		placeRequest(302, this,
				listner, null);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == ((LinearLayout) findViewById(R.id.back_navigator))) {
			onBackPressed();
		} else if (v == autoCompleteFriendsList) {
			if (downloadingFriends) {
				showDownloadedToast = true;
				showToast("Downloading Facebook friends....Please wait!");
			} else {
				if (!autoCompleteFriendsList.isFocusable()) {

					showToast("There was some problem in fetching Facebook friends...Please try again!");
				}
			}
		} else if (v.getId() == R.id.buttn_add) {
			String text = ((EditText) findViewById(R.id.add_tag)).getText()
					.toString().trim();
			if (text.length() > 0) {
				// A null return means the container rejected the text as an existing tag; the
				// field is cleared only on success.
				if (tagKeyWordLayout.addView(text) == null) {
					showToast("\"" + text.toLowerCase(Locale.getDefault())
							+ "\" tag already exists!");
				} else {
					((EditText) findViewById(R.id.add_tag)).setText("");
				}
			} else {
				showToast("Tag cannot be left empty");
			}
		} else if (v.getId() == R.id.save_button) {
			// Any frame without a friend opens the confirmation dialog instead of saving.
			if (tagType.equals("TAG_PHOTOS_FRIENDS")) {
				boolean untagged = false;
				if (tagPhotos != null && !tagPhotos.isEmpty()) {
					for (TagPhotoView temp : tagPhotos) {
						if (!temp.isTagged()) {
							untagged = true;
							break;
						}
					}
				}
				if (untagged) {
					showSureDialog();
				} else {
					// return the changes of back saving the tagged Faces
					AppConstants
							.getInstance(this).photoOptionsModel
							.setFacesTag(new HashMap<Integer, TagPhotoView>(
									taggedFacesCollection));
					if (oldTaggedFacesCollection == taggedFacesCollection) {
						updateTags = false;

					} else {
						updateTags = true;
					}
					returnIntent = new Intent();
					// With no frames left, the result is RESULT_CANCELED without the "update"
					// extra.
					if (taggedFacesCollection.size() > 0) {
						returnIntent.putExtra("update",
								updateTags);
						setResult(Activity.RESULT_OK, returnIntent);
					} else {
						setResult(Activity.RESULT_CANCELED, returnIntent);

					}

					finish();
				}
			} else {
				// In keyword mode the result is always RESULT_OK, even with no keywords; the flag
				// compares the old list with what the model returns now, by reference.
				AppConstants.getInstance(this).photoOptionsModel
						.setKeywords(new ArrayList<KeyWordsTagsView>(
								tagKeyWordLayout.getTagsCollection()));
				if (oldKeywords == AppConstants
						.getInstance(this).photoOptionsModel
						.getKeywordsCollection()) {
					updateTags = false;
				} else {
					updateTags = true;
				}
				returnIntent = new Intent();
				returnIntent.putExtra("update", updateTags);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		} else if (v.getId() == R.id.cancel_button) {
			returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
		}
	}

	@Override
	public void onPositiveClick(int from) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Frames and the photo share this listener: the first branch handles drags, selection and
		// deletion of a frame, the second adds frames from taps on the photo.
		if (view instanceof TagPhotoView) {

			// getX/getY are relative to the frame for the hit test, while dragging uses raw screen
			// coordinates, which stay steady as the frame itself moves.
			mtouchDownPoint = new Point((int) event.getX(),
					(int) event.getY());
			final float xDown = event.getRawX();
			final float yDown = event.getRawY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A 1x1 rectangle at the touch point is intersected with the close-bitmap-sized
				// area in the frame's top-right corner; a hit removes the frame from both
				// collections and from the layout.
				hitRect = new Rect(mtouchDownPoint.x, mtouchDownPoint.y,
						mtouchDownPoint.x + 1, mtouchDownPoint.y + 1);
				if (hitRect.intersect(new Rect(view.getWidth()
						- mCloseButton.getWidth(), 0, view.getWidth(),
						mCloseButton.getHeight()))) {
					removeTag((TagPhotoView) view);
					mainLayout.removeView(view);
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				xDelta = (int) (xDown - params.leftMargin);
				yDelta = (int) (yDown - params.topMargin);

				break;
			case MotionEvent.ACTION_UP:
				// After a deletion the lift only hides the friend field; otherwise it brings the
				// frame forward and selects it.
				if (deleted) {
					title.setText("Tag Friends");
					autoCompleteFriendsList.setVisibility(View.GONE);
					autoCompleteFriendsList.setText("");

				} else {
					view.bringToFront();
					showTagEditText((TagPhotoView) view);
				}
				deleted = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only manual frames move; auto-detected frames stay on the face found.
				if (!((TagPhotoView) view).isAutoDetected()) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					layoutParams.leftMargin = (int) (xDown - xDelta);
					layoutParams.topMargin = (int) (yDown - yDelta);
					if(layoutParams.leftMargin <= -getDimension(15)){
						layoutParams.leftMargin = -getDimension(15);
					}
					if(layoutParams.topMargin <= -getDimension(10)){
						layoutParams.topMargin = -getDimension(10);
					}
					// Here the view has been laid out, so its real width and height bound the
					// drag, unlike the estimate used when a frame is added.
					if (layoutParams.leftMargin >= mCBitmap.getWidth() - view.getWidth() + getDimension(15)  ){
						layoutParams.leftMargin = mCBitmap.getWidth() - view.getWidth() + getDimension(15);
					}
					if ((layoutParams.topMargin >= mCBitmap.getHeight()
							- view.getHeight() + getDimension(30)) ) {
						layoutParams.topMargin = mCBitmap.getHeight()
								- view.getHeight() + getDimension(30);
					}
					view.setLayoutParams(layoutParams);
				}
				break;
			default:
				break;
			}
			mainLayout.invalidate();
			// After every action the midpoint is recomputed from the current margins; for a frame
			// just removed, changeMidpoint finds no match and does nothing.
			changeMidpoint((TagPhotoView) view,
					((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin,
					((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin);
			return false;
		} else {
			if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
				if (tagPhotos != null && !tagPhotos.isEmpty()) {
					// At most one unlabeled manual frame exists at a time: tapping elsewhere on
					// the photo discards it before the new frame is placed.
					if (!tagPhotos.peek().isTagged()
							&& !tagPhotos.peek().isAutoDetected()) {
						mainLayout.removeView(tagPhotos.peek());
						mainLayout.invalidate();
						taggedFacesCollection.remove(tagPhotos.peek().getId());
						tagPhotos.remove(tagPhotos.peek());
					}
				}
				mMidPoint = new PointF(event.getX(), event.getY());
				// Manual frames use a fixed eye distance of 50, so a tap at (300,200) gives
				// margins 250 - getDimension(20) and 150 - getDimension(10) before clamping.
				mEyesDistance = 50;
				if (tagPhotos.size() < MAX_FACES) {
					addTagPhtotoView("Tap to add friend",
							mMidPoint, mEyesDistance, false, false, null);
				} else {
					showToast("You can add a maximum of only 50 tags!");
				}
				// Returning true on the photo claims the whole gesture, so later events of it come
				// back to this listener.
				return true;
			} else {
				return true;
			}
		}
	}

	private void showTagEditText(TagPhotoView view) {
		// The frame's view tag is parsed as its number; a null tag leaves clickedId at the
		// previous selection.
		try {
			clickedId = Integer.parseInt(view.getTag().toString());
		} catch (NullPointerException e) {

		}
		if (tagPhotos != null && !tagPhotos.isEmpty()) {
			int i = 0;
			for (TagPhotoView temp : tagPhotos) {
				if (temp.getId() == clickedId) {
					if (temp.isTagged()) {
						// i counts the loop position, so tagPhotos.get(i) is the matching frame; a
						// labeled frame prefills its name.
						autoCompleteFriendsList.setText(tagPhotos.get(i)
								.getPhotoTag());
					} else {
						autoCompleteFriendsList.setText("");
					}
					title.setText("Tag...");
					autoCompleteFriendsList.setVisibility(View.VISIBLE);
					break;
				}
				i++;
			}
		}
	}

	/**
	 * Removes the frame from the stack by index and from the map by id, and sets deleted for the
	 * following ACTION_UP.
	 */
	private void removeTag(TagPhotoView view) {
		int i = 0;
		for (TagPhotoView temp : tagPhotos) {
			if (temp.getId() == view.getId()) {
				tagPhotos.remove(i);
				taggedFacesCollection.remove(view.getId());
				deleted = true;
				// Stopping right after the removal keeps the loop from advancing over the changed
				// stack, which would throw a ConcurrentModificationException.
				break;
			}
			i++;
		}
	}

	/**
	 * Inverse of the placement offsets in addTagPhtotoView: a left margin of 100 with eye distance
	 * 50 gives x = 150 + getDimension(20). The frame is put back at the same stack index and under
	 * its id in the map.
	 */
	private void changeMidpoint(TagPhotoView view, int xMargin, int yMargin) {
		int i = 0;
		for (TagPhotoView temp : tagPhotos) {
			if (temp.getId() == view.getId()) {
				view.setMidPoint(new PointF(xMargin + getDimension(20)
						+ view.getEyesDistance(), yMargin + getDimension(10)
						+ view.getEyesDistance()));

				tagPhotos.remove(i);
				tagPhotos.add(i, view);
				taggedFacesCollection.put(view.getId(), view);
				break;
			}
			i++;
		}
	}

	@Override
	protected void onResume() {

		// Reset before super.onResume so the base class starts each resume with no action marked
		// as running.
		isActionHapenning = false;
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		int i;

		// The adapter holds the friends of mFriendsList, so i is left at the friend the user
		// clicked, even where two friends share a name, and used below.
		for (i = 0; i < mFriendsList.size(); i++) {
			if (autoCompleteAdapter.getItem(position) == mFriendsList.get(i)) {
				break;
			}
		}

		// A friend may label only one frame: any frame already carrying this friend's id blocks
		// the label and shows a toast.
		boolean addToCollection = true;
		ArrayList<TagPhotoView> temp;
		if (taggedFacesCollection.values() != null) {
			temp = new ArrayList<TagPhotoView>(taggedFacesCollection.values());

			for (int j = 0; j < taggedFacesCollection.size(); j++) {

				if (temp.get(j).getFbId() != null) {
					if (temp.get(j).getFbId()
							.equals(mFriendsList.get(i).getId())) {
						addToCollection = false;
						break;
					}

				}

			}
			temp.clear();
		}
		if (addToCollection) {
			// Labels the frame selected by showTagEditText, hides the field and keyboard, and
			// marks the frame tagged, which is what Save checks.
			for (TagPhotoView tempView : tagPhotos) {
				if (tempView.getId() == clickedId) {
					title.setText("Tag Friends");
					autoCompleteFriendsList.setVisibility(View.GONE);
					autoCompleteFriendsList.setText("");
					imm.hideSoftInputFromWindow(
							autoCompleteFriendsList.getWindowToken(), 0);
					tempView.setPhotoTag(mFriendsList.get(i).getName());
					tempView.setFbId(mFriendsList.get(i).getId());
					tempView.setTagged(true);

					break;
				}
			}

		} else {
			showToast(mFriendsList.get(i).getName()
					+ " is already tagged in this photo!");
		}
	}

	@Override
	public void onSuccess(int type, Object object, DownloadListener listener) {

		super.onSuccess(type, object, listener);
		// Cleared for any request type, so the friend field stops showing the wait toast; only
		// type 300 is parsed and stored.
		downloadingFriends = false;
		if (type == 300) {
			if (parser == null) {

				parser = new JsonParser();
			}
			new InsertFriendsInDB().execute(parser.parseFriendsList(object
					.toString()));

		}

	}

	private void initFriendsList(ArrayList<FriendsModel> friendsList) {

		// The adapter gets a new list holding the same FriendsModel objects as mFriendsList, which
		// the identity lookup in onItemClick relies on; the field then becomes focusable and opens
		// its suggestions.
		autoCompleteAdapter = new AutocompleteFriendsAdapter(this,
				R.layout.friends_item, new ArrayList<FriendsModel>(
						mFriendsList));
		autoCompleteFriendsList.setAdapter(autoCompleteAdapter);
		autoCompleteFriendsList.setFocusable(true);
		autoCompleteFriendsList.setFocusableInTouchMode(true);
	}

	@Override
	public void onError(int requestCode, String msg) {

		super.onError(requestCode, msg);
		downloadingFriends = false;
		// Left unfocusable, so a tap on the field shows the fetch-failure toast.
		autoCompleteFriendsList.setFocusable(false);
		showToast(msg);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	private void showSureDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Untagged People!")
				.setMessage(
						"There are some people that are yet to be tagged! Do you want to tag them now?")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							// Yes keeps the activity open with an empty field, so the user can
							// keep tagging.
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								autoCompleteFriendsList.setText("");
							}
						})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// remove all TagPhotoViews which were not tagged
						ArrayList<TagPhotoView> temp = new ArrayList<TagPhotoView>(
								taggedFacesCollection.values());
						int i;
						ArrayList<Integer> removeIndex = new ArrayList<Integer>();
						// Frames still showing the placeholder label are collected by id first and
						// removed afterward; the stack keeps them, but only the map is saved.
						for (i = 0; i < taggedFacesCollection.size(); i++) {
							if (temp.get(i).getPhotoTag()
									.equals("Tap to add friend")) {
								removeIndex.add(temp.get(i).getId());
							}
						}
						for (i = 0; i < removeIndex.size(); i++) {
							taggedFacesCollection
									.remove(removeIndex.get(i));
						}

						temp.clear();
						// return the changes of back saving the tagged Faces
						AppConstants
								.getInstance(TagPhotosActivity.this).photoOptionsModel
								.setFacesTag(new HashMap<Integer, TagPhotoView>(
										taggedFacesCollection));
						// Saving then follows the same rules as the direct path in onClick.
						if (oldTaggedFacesCollection == AppConstants
								.getInstance(TagPhotosActivity.this).photoOptionsModel
								.getTaggedFacesCollection()) {
							updateTags = false;
						} else {
							updateTags = true;
						}
						returnIntent = new Intent();
						if (taggedFacesCollection.size() > 0) {
							returnIntent.putExtra("update",
									updateTags);
							setResult(Activity.RESULT_OK, returnIntent);
						} else {
							setResult(Activity.RESULT_CANCELED, returnIntent);
						}
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		// Back discards all changes, just as Cancel does.
		returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();

	}

	public void getThumbnail(Context context, String currentPath) {

		try {
			// The file is resolved only once; later calls reuse the first path.
			if (imageFile == null) {
				imageFile = new File(currentPath);
			}

			// The sample size is derived from the screen size, not from the two 150 values.
			mCBitmap = decodeSampledBitmapFromFile(imageFile, 150, 150, true);

		} catch (Exception e) {

			Log.e("TagPhotosActivity", e.getMessage());
		}

	}

	public synchronized Bitmap decodeSampledBitmapFromFile(File pathName,
			int reqWidth, int reqHeight, boolean isTabItems) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {

			// The previous bitmap is recycled before decoding a new one, so each decode replaces
			// it.
			if (mCameraBitmap != null) {

				if (mCameraBitmap != null) {
					mCameraBitmap.recycle();
					mCameraBitmap = null;
				}
			}
			// The first pass reads only the bounds into options, and calculateInSampleSize turns
			// them into a power-of-two reduction for the second pass.
			BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);

			BitmapFactory.Options options2 = new BitmapFactory.Options();

			options2.inSampleSize = calculateInSampleSize(options,
					getmScreenWidth(), getmScreenHeight());
			options2.inJustDecodeBounds = false;
			options2.inPreferredConfig = Bitmap.Config.RGB_565;
			options2.inPurgeable = true;

			mCameraBitmap = BitmapFactory.decodeFile(
					pathName.getAbsolutePath(), options2);
			// The bitmap is rotated to the file's orientation, then scaled down to screen width if
			// still wider.
			mImgOrientation = rotationForImage(getApplicationContext(),
					imageFile);
			mCameraBitmap = Utils.setImage(mImgOrientation, mCameraBitmap);
			if (mCameraBitmap.getWidth() > getmScreenWidth()) {
				mCameraBitmap = getResizedBitmap(mCameraBitmap,
						getmScreenWidth());
			}

			if (isTabItems) {

				((SBImage) findViewById(R.id.photoImage))
						.setImageBitmap(mCameraBitmap);
			}
		} catch (Exception e) {

		}
		// Exceptions are swallowed, so the result can be null when decoding fails after the old
		// bitmap was recycled.
		return mCameraBitmap;
	}

	@Override
	protected Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
		// Keeps the aspect ratio: 1000x750 scaled to width 480 gives ratio 1.333 and height 360, a
		// factor of 0.48 on both axes. The input bitmap is recycled, so callers must use only the
		// returned one.
		int width = bm.getWidth();
		int height = bm.getHeight();

		float aspectRatio = (float) width / (float) height;

		float scaleWidth = (float) newWidth;
		float scaleHeight = scaleWidth / aspectRatio;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth / width, scaleHeight / height);

		resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		bm.recycle();

		return resizedBitmap;
	}

	@Override
	protected void onDestroy() {

		// Bitmaps are recycled before intruptOnDestroy detaches the image view.
		if (mCBitmap != null) {
			mCBitmap.recycle();
			mCBitmap = null;
		}

		if (resizedBitmap != null) {
			resizedBitmap.recycle();
			resizedBitmap = null;
		}

		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {

		super.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Selects stored friends whose friend_identifier is "200", sorted by name; loader ids 0
		// and 300 both run this same query.
		loader = new CursorLoader(this, ContentProviderUris.URI_FRIENDS, null,
				"friend_identifier" + " = ?", new String[] {
						"200",

				}, "friend_name" + " ASC");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// An empty or null cursor leaves the friend list and field unchanged.
		makeFriends(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Turns parsed friends into one ContentValues per friend for a single bulkInsert, then marks
	 * them as stored so later loadFriends calls read the provider instead of downloading.
	 */
	class InsertFriendsInDB extends AsyncTask<ArrayList<FriendsModel>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<FriendsModel>... params) {

			if (params[0] != null && !params[0].isEmpty()) {

				valuesList = new ContentValues[params[0].size()];

				int i = 0;
				// The do-while is safe because the list was checked to be non-empty above.
				do {
					values = new ContentValues();
					values.put("friend_id", params[0].get(i).getId());
					values.put("friend_identifier", params[0].get(i)
							.getIdentifier());
					values.put("friend_name", params[0].get(i).getName());
					values.put("friend_profile_url", params[0].get(i)
							.getProfileUrl());
					values.put("friend_screenname", params[0].get(i)
							.getScreenName());
					values.put("friend_username", params[0].get(i)
							.getUserName());

					valuesList[i] = values;
					i++;
				} while (i < params[0].size());

				getContentResolver().bulkInsert(ContentProviderUris.URI_FRIENDS,
						valuesList);

				SavedPreferences.getInstance(getApplicationContext())
						.setFbFriends(true);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			values = null;
			valuesList = null;
			if (showDownloadedToast) {
				showToast("Your Facebook friends have been downloaded...Start tagging them now!");
			}
			// Reloading through the loader replaces the friend list with the rows just inserted.
			getSupportLoaderManager().restartLoader(300, null,
					TagPhotosActivity.this);
		}

	}

	private void makeFriends(Cursor cursor) {

		if (cursor != null && cursor.moveToFirst()) {
			// The list is cleared first, so each load replaces the rows of the previous one.
			if (mFriendsList == null) {
				mFriendsList = new ArrayList<FriendsModel>();
			}
			mFriendsList.clear();
			do {
				friend = new FriendsModel();

				// A row without friend_id is skipped.
				if (cursor.getString(cursor.getColumnIndex("friend_id")) != null) {
					friend.setId(cursor.getString(cursor
							.getColumnIndex("friend_id")));
					friend.setIdentifier(cursor.getInt(cursor
							.getColumnIndex("friend_identifier")));
					friend.setName(cursor.getString(cursor
							.getColumnIndex("friend_name")));
					friend.setProfileUrl(cursor.getString(cursor
							.getColumnIndex("friend_profile_url")));
					friend.setScreenName(cursor.getString(cursor
							.getColumnIndex("friend_screenname")));
					friend.setUserName(cursor.getString(cursor
							.getColumnIndex("friend_username")));
					mFriendsList.add(friend);
				}
			} while (cursor.moveToNext());
			// The adapter is rebuilt from the refreshed list on each load.
			initFriendsList(mFriendsList);

		}

	}
}
