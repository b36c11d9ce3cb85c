/*
 * Drives a photo screen that gets one image from a "file" extra, the camera or the gallery, shows
 * a downsampled preview, and offers three option slots whose meaning changes between a primary
 * menu (share, tag, effects), a share menu (social networks, circles, email) and a tag menu
 * (friends, keywords). Three mode flags pick what initOptionsLayout draws and what onClick does.
 * Uploads start from a size dialog that compresses mCameraBitmap into baos, build a numbered
 * multipart map with writeDataIntoMap, and go through the placeRequest override, which dispatches
 * by request code. onSuccess stores the returned photo id, image URL and share link in fields that
 * later shares reuse, and endResponse waits for the simulated progress bar before opening the
 * follow-up screen. Tag data lives in the shared AppConstants photoOptionsModel, which the tag
 * screens fill and this activity reads, counts and clears when it is destroyed.
 */
package com.velvino.khachack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.aviary.android.feather.library.providers.FeatherContentProvider;
import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.HashMapItem;
import com.velvino.khachack.model.PhotoOptionModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.AppConstants;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.viewutils.SBImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI work and the request callbacks are handled here, while the TimerTask started in
 * showProgressDialog runs on the Timer's own thread and writes valuePer and the progress bar from
 * there.
 */
public class PhotoOptionsActivity extends ActivityRequestBase implements
		View.OnKeyListener {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Per-activity model that only receives the image Uri after each OK result; keywords, face
	 * tags and the Facebook share flag are read from the shared AppConstants model instead.
	 */
	private PhotoOptionModel mPhotoOptionsModel;
	private LinearLayout backlayout;
	/**
	 * After onResume exactly one of these is true; onClick moves between them and onBackPressed
	 * returns to the primary menu, and initOptionsLayout must run after each change to redraw the
	 * slots.
	 */
	private boolean mPrimaryOptions, mShareOptions, mTagOptions;
	/**
	 * Blocks showProgressDialog from building a second progress dialog and timer while one upload
	 * bar is running; reset when the bar completes or the upload is cancelled.
	 */
	private boolean dialogShown;
	private static final int PHOTO_DIALOG = 666, PHOTO_OPTIONS_EXIT_KEYWORDS = 667,
			PHOTO_OPTIONS_EXIT_TAGS = 668, PHOTO_OPTIONS_EXIT_ALL = 669,
			CANCEL_UPLOAD = 670, SAVE_PHOTO = 671, 
			SAVE_TAGS = 672, SAVE_PHOTO_EMAIL = 673;
	/**
	 * Set from the keyword tagging screen's "update" extra or after an edited image returns with
	 * keywords; cleared by any successful response carrying data, and read by checkForTags to warn
	 * before leaving.
	 */
	private boolean updateKeywordsTags;
	/**
	 * Set from the friend tagging screen's "update" extra; cleared together with
	 * updateKeywordsTags in onSuccess.
	 */
	private boolean updateFaceTags;
	private TextView mTaggedKeywordsCount, mTaggedFacesCount;
	private Button mSaveTags;
	/**
	 * Recomputed by calculateTagSize from the shared model collections each time the options
	 * layout is drawn.
	 */
	private int mTagKeywordsCount, mTagFacesCount;
	
	/**
	 * Target file handed to FeatherActivity; the OK result sends it to the media scanner, and a
	 * cancelled edit deletes it.
	 */
	private String mOutputFilePath;
	private Uri selectedImageUri;
	/**
	 * Path of the current image file; the camera result only loads a preview while this is
	 * non-null and then clears it, and galleryAddPic reads it, so the scan must happen before the
	 * clear.
	 */
	private String mCurrentPhotoPath;
	private File mGalleryFolder;
	/**
	 * Set once an edited image comes back; while it is true, Save Tags uploads the whole image
	 * again through the size dialog instead of only updating tags on the existing photo.
	 */
	private boolean aviaryUpdate;
	private String mSessionId;
	/**
	 * True when the activity started with a "file" extra; forwarded to the share and circles
	 * screens as the "poster" extra.
	 */
	private boolean isPoster;
	private String poster_name;
	private String poster_category;
	/**
	 * Activity request codes: TAKE_PICTURE_CODE and PICK_PICTURE_CODE come from the source dialog,
	 * ACTION_REQUEST_FEATHER from the editor.
	 */
	private final int TAKE_PICTURE_CODE = 100, PICK_PICTURE_CODE = 102,
			ACTION_REQUEST_FEATHER = 101, EXTERNAL_STORAGE_UNAVAILABLE = 1;
	public final String LOG_TAG = "feather-launcher";

	/**
	 * Simulated upload percentage shared by the timer task and cancelProgressDialog; 0 means no
	 * upload bar has run, which cancelProgressDialog treats as already finished.
	 */
	private int valuePer;
	private Timer timer;
	private Random r;
	/**
	 * Server id and image URL of the current photo, filled by parseUploadedPhotoResponse; a null
	 * uploadedId means circles and email sharing must upload the image first, and every new image
	 * resets both to null.
	 */
	private String uploadedId, uploadedUrl;
	/**
	 * Email share link from a response's "share_url"; once it is non-empty, sharePhotoToEmail
	 * skips the request and goes straight to sendEmail.
	 */
	private String shareUrl;
	private String mFilePath;
	/**
	 * Last path segment of the current image, sent to the share and circles screens as the "name"
	 * extra.
	 */
	private String mFilename;
	private SBImage imageSbImage;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only this marker flag is added to the saved state; no photo, mode or tag fields are
		// written here.
		outState.putBoolean("TEST", true);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called from onDestroy after the bitmap is recycled; drops view and dialog references and
	 * stops the upload timer so no TimerTask keeps running after the activity is gone.
	 */
	@Override
	public void intruptOnDestroy() {
		imageFile = null;
		if(imageSbImage!=null){
			imageSbImage.clear();
			imageSbImage.setImageBitmap(null);
		}
		imageSbImage = null;
		mPhotoOptionsModel = null;
		mAlbumStorageDirFactory = null;
		mTaggedFacesCount = null;
		mTaggedKeywordsCount = null;
		mProgressDialog = null;
		mSaveTags = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Resets the shared model so the next photo screen starts without the keywords, face tags
		// or pending Facebook share collected for this image.
		AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.setFacesTag(null);
		AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.setKeywords(null);
		AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.setShareToFb(false);
		clear();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_option);
		mPhotoOptionsModel = new PhotoOptionModel();
		((TextView) findViewById(R.id.title)).setText("Photo Options");
		((LinearLayout) findViewById(R.id.options_layout))
				.setVisibility(View.VISIBLE);
		findViewById(R.id.options_background).setVisibility(View.VISIBLE);
		findViewById(R.id.top_white).setVisibility(View.VISIBLE);
		backlayout = (LinearLayout) findViewById(R.id.back_navigator);
		backlayout.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setOnClickListener(this);
		mSaveTags = ((Button) findViewById(R.id.save_tags_button));
		// setAlpha exists only from API 11, so older devices keep the button fully opaque; 0.4 is
		// the greyed look that 1.0 undoes once there is something to save.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSaveTags.setAlpha(0.4f);
		}
		mSaveTags.setOnClickListener(this);
		mTaggedKeywordsCount = (TextView) findViewById(R.id.tag_keywords_count);
		mTaggedFacesCount = (TextView) findViewById(R.id.tag_faces_count);
		((RelativeLayout) findViewById(R.id.first_option))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.second_option))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.third_option))
				.setOnClickListener(this);
		// Cleared before any decode so decodeSampledBitmapFromFile has no earlier bitmap to
		// recycle.
		mCameraBitmap = null;
		imageSbImage = (SBImage) findViewById(R.id.photoImage);
		findViewById(R.id.tagContainer).setVisibility(View.GONE);
		// Picks where camera photos are stored: the public Pictures directory from API 8,
		// otherwise dcim under external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		try {
			mFilePath = getIntent().getStringExtra("file");
			if (mFilePath != null && mFilePath.length() > 0) {
				poster_name = getIntent().getStringExtra("poster_name");
				poster_category = getIntent().getStringExtra("poster_category");
				// imageFile is set before getThumbnail so that method reuses it instead of
				// building a File from the Uri.
				imageFile = new File(mFilePath);
				// Parsing a bare absolute path gives a Uri with no scheme whose getPath is the
				// path itself, which is then used for the file name and the preview.
				selectedImageUri = Uri.parse(imageFile.getAbsolutePath());
				mFilePath = selectedImageUri.getPath();
				extractFilePath(mFilePath);
				getThumbnail(this, selectedImageUri, false, true);
				// Clears any earlier upload id so circles and email sharing upload this file
				// first.
				setUploadedData(null, null, null, null);
				selectedImageUri = Uri.fromFile(imageFile);
				isPoster = true;
			} else {
				isPoster = false;
				showDialog(PHOTO_DIALOG);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			showDialog(PHOTO_DIALOG);
		}
		// Moves the title layout to the end of its parent's child order so it is drawn over the
		// preview.
		findViewById(R.id.title_layout).bringToFront();
	}

	/**
	 * Only the id and image URL are kept; the title and thumbnail URL arguments are not stored,
	 * and passing all nulls marks the current image as not uploaded.
	 */
	public void setUploadedData(String uploadedId, String uploadedTitle,
			String uploadedUrl, String uploadedThumbUrl) {
		this.uploadedId = uploadedId;
		this.uploadedUrl = uploadedUrl;
	}

	private AlertDialog dialog;

	/**
	 * The key picks one of four messages; any other key shows the dialog with only its title. The
	 * dialog is kept in a field so onPause can dismiss it.
	 */
	private void showNotLoggedInDialog(final String item) {
		dialog = new AlertDialog.Builder(this).setTitle(
				"Login into Khachack").create();
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		if (item.equals("Share Photo")) {
			dialog.setMessage("Active session is required to share photo to social networks. Please login into khachack!");
		} else if(item.equals("circle")){
			dialog.setMessage("Active session is required to share photo to circles. Please login into khachack!");
		}else if(item.equals("Khachack")){
			dialog.setMessage("Active session is required to tag photos. Please login into khachack!");
		}else if(item.equals("The user did not configure ")){
			dialog.setMessage("Active session is required to share photo to social networks, circles or tag photos. Please login into Khachack!");
		}
		dialog.setCancelable(true);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view.getId() == R.id.back_navigator || view.getId() == R.id.title) {
			onBackPressed();
		} else if (view.equals(mSaveTags)) {
			// Without a network connection the Save Tags press does nothing.
			if (isNetworkConnected()) {
				// If the image was edited or never uploaded and keywords changed, the whole image
				// is uploaded with its tags (request 869 via the size dialog); otherwise only the
				// tag list of the existing photo is sent as request 872.
				if ((aviaryUpdate || uploadedId == null) && updateKeywordsTags) {
					showDialog(SAVE_TAGS);
				} else {
					showDialog("Updating the tags...Please wait!");
					placeRequest(872, PhotoOptionsActivity.this,
							PhotoOptionsActivity.this, null);
				}
			}
		} else if (view.getId() == R.id.first_option) {
			// Primary mode: the first slot opens the share menu.
			if (mPrimaryOptions) {
				mShareOptions = true;
				mTagOptions = false;
				mPrimaryOptions = false;
				initOptionsLayout();
			} else if (mShareOptions) {
				if (SavedPreferences
						.getInstance(getApplicationContext()).isLoggedOut()) {
					showNotLoggedInDialog("Share Photo");
				} else {
					shareView();
				}
			} else if (mTagOptions) {
				if (SavedPreferences
						.getInstance(getApplicationContext()).isFbLogged()) {
					if (SavedPreferences
							.getInstance(getApplicationContext())
							.getFbPreference().equals("ENABLE")) {
						tagView("TAG_PHOTOS_FRIENDS");
					} else {
						showToast("Enable Facebook from the My Accounts section in Settings Screen to tag Facebook friends.");
					}
				} else {
					showToast("Login into Facebook to tag Facebook friends.");
				}
			}
		} else if (view.getId() == R.id.second_option) {
			// Primary mode: the second slot opens the tag menu, but only for logged-in users.
			if (mPrimaryOptions) {
				if (SavedPreferences
						.getInstance(getApplicationContext()).isLoggedOut()) {
					showNotLoggedInDialog("Khachack");
				} else {
					mShareOptions = false;
					mTagOptions = true;
					mPrimaryOptions = false;
					initOptionsLayout();
				}
			} else if (mShareOptions) {
				if (SavedPreferences
						.getInstance(getApplicationContext()).isLoggedOut()) {
					showNotLoggedInDialog("circle");
				} else {
					// Circles need a server photo id; without one the size dialog uploads the
					// image first (request 871), and endResponse then opens the circles list with
					// the new id.
					if (uploadedId == null) {
						if (isNetworkConnected()) {
							showDialog(SAVE_PHOTO);
						}
					} else {
						startActivityForResult(
								new Intent(PhotoOptionsActivity.this,
										CirclesList.class)
										.setData(selectedImageUri)
										.putExtra("name", mFilename)
										.putExtra("exif",
												mImgOrientation)
										.putExtra(
												"FILE_ABSLOUTE_PATH",
												imageFile
														.getAbsolutePath())
										.putExtra("timephotoid", uploadedId)
										.putExtra("timelinePhoto", uploadedUrl),
								666);
					}
				}
			} else if (mTagOptions) {
				tagView("TAG_PHOTOS_KEYWORDS");
			}
		} else if (view.getId() == R.id.third_option) {
			if (mPrimaryOptions) {
				effectsView();
			} else if (mShareOptions) {
				// Email sharing also needs a server photo id; without one the size dialog uploads
				// the image as request 893, whose response continues into sharePhotoToEmail.
				if (uploadedId == null) {
					if (isNetworkConnected()) {
						showDialog(SAVE_PHOTO_EMAIL);
					}
				} else {
					sharePhotoToEmail(true);
				}
			}
		}
	}

	/**
	 * Gets the email share link for the uploaded photo: a cached shareUrl goes straight to
	 * sendEmail, otherwise request 611 asks the photo's share endpoint for it, and the response
	 * reaches sendEmail through onSuccess and endResponse.
	 */
	private void sharePhotoToEmail(boolean showDialog) {
		if (uploadedId != null) {
			if (TextUtils.isEmpty(shareUrl)) {
				// A new map replaces the shared map field, so the parameters of the previous
				// request are no longer held.
				map = new WeakHashMap<String, Object>();
				map.put("client_app", "android");
				if (SavedPreferences
						.getInstance(getApplicationContext())
						.isLoggedOut()) {
					map.put("guest_user", true);
				} else {
					map.put("guest_user", false);
				}
				map.put("client_app", "android");
				map.put("shared_by_email", true);
				if (isNetworkConnected()) {
					// Registers 611 with the base class before sending; the override has no branch
					// for 611, so the server call is made here.
					super.placeRequest(611, this, this, null);
					// Only the boolean passed to placeServerRequest differs between guest and
					// logged-in users.
					if (SavedPreferences.getInstance(
							getApplicationContext()).isLoggedOut()) {
						placeServerRequest(
								"https://api.photoshare.example/api/photos/" + uploadedId
										+ "/share", map, 0,
								"JSON",
								PhotoOptionsActivity.this, false,
								611);
					} else {
						placeServerRequest(
								"https://api.photoshare.example/api/photos/" + uploadedId
										+ "/share", map, 0,
								"JSON",
								PhotoOptionsActivity.this, true,
								611);
					}
					// Called with false from parseUploadedPhotoResponse after an 893 upload,
					// because the upload's progress bar is still on screen; cancelling this dialog
					// stops the pending requests.
					if (showDialog) {
						mEmailDialog = new ProgressDialog(
								PhotoOptionsActivity.this);
						mEmailDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										stopRequests();
									}
								});
						mEmailDialog.setMessage("Fetching email share link...");
						mEmailDialog.show();
					}
				}
			} else {
				sendEmail();
			}
		} else {
			// Without an upload id, request 611 is registered and then reported as failed with a
			// retry message.
			super.placeRequest(611, this, this, null);
			updateControllerOnError(611,
					"Image not Uploaded. Please try again.");
		}
	}

	@Override
	public void placeRequest(int requestType, Context context,
			DownloadListener listner, Object params) {
		// The base version always runs first; codes not listed below, such as 611, do nothing more
		// here.
		super.placeRequest(requestType, context, listner, params);
		// 869-871: photo upload with tags, 872: tag update, 893: upload for email share
		if (requestType == 869
				|| requestType == 870
				|| requestType == 871) {
			saveTags(context, requestType, params);
		} else if (requestType == 872) {
			updateTags(context, requestType, params);
		}else  if (requestType == 893) {
			savePhotoEmail(context, requestType, params);
		}
	}

	/**
	 * params must be the map built by writeDataIntoMap; it is posted to the photos endpoint, with
	 * the boolean argument chosen by login state as in sharePhotoToEmail.
	 */
	private void savePhotoEmail(Context context, int requestType, Object params) {
		map = (Map<String, Object>) params;
		if(SavedPreferences.getInstance(getApplicationContext()).isLoggedOut()){
			placeServerRequest("https://api.photoshare.example/api/photos",
					map, 5, "JSON", context, false,
					requestType);
		}else{
			placeServerRequest("https://api.photoshare.example/api/photos",
					map, 5, "JSON", context, true,
					requestType);
		}
	}

	@Override
	protected void onDialogCancelled() {
		super.onDialogCancelled();
		onUploadRequestCancelled();
	}

	public void onUploadRequestCancelled() {
		onError(871, "Share to circles cancelled.");
	}

	/**
	 * Sends the current tag list as a JSON array under "albums" for the existing photo id; it does
	 * not re-send the image, so uploadedId must already be set.
	 */
	private void updateTags(Context context, int requestType, Object params) {
		map = new WeakHashMap<String, Object>();
		map.put("albums", writeTagsJsonArray());
		placeServerRequest("https://api.photoshare.example/api/photos/" + uploadedId, map,
				3, "JSON", context, true,
				872);
	}

	/**
	 * Keyword entries come first with tag_by true; face entries follow with tag_by false, and each
	 * is split on "-----", so "name-----id" becomes title "name" and fb_id "id".
	 */
	private JSONArray writeTagsJsonArray() {
		String[] tags;
		JSONArray jsonArray = new JSONArray();
		if (AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.getKeywords() != null) {
			for (int i = 0; i < AppConstants.getInstance(
					PhotoOptionsActivity.this).photoOptionsModel.getKeywords()
					.size(); i++) {
				JSONObject keywordObject = new JSONObject();
				try {
					keywordObject.put("tag_by", true);
					keywordObject
							.put("title", AppConstants
									.getInstance(PhotoOptionsActivity.this)
									.photoOptionsModel.getKeywords().get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(keywordObject);
			}
		}
		if (AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.getTaggedFaces() != null) {
			for (int i = 0; i < AppConstants.getInstance(
					PhotoOptionsActivity.this)
					.photoOptionsModel.getTaggedFaces().size(); i++) {
				JSONObject keywordObject = new JSONObject();
				try {
					keywordObject.put("tag_by", false);
					// Each face entry must contain the separator: tags[1] is read without a length
					// check, and an ArrayIndexOutOfBoundsException is not caught by the
					// JSONException handler.
					tags = AppConstants
							.getInstance(PhotoOptionsActivity.this)
							.photoOptionsModel.getTaggedFaces().get(i)
							.split("-----");
					keywordObject.put("title", tags[0]);
					keywordObject.put("fb_id", tags[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(keywordObject);
			}
		}
		return jsonArray;
	}

	/**
	 * Used for requests 869, 870 and 871; params must be the map from writeDataIntoMap, posted
	 * unchanged as the request body.
	 */
	private void saveTags(Context context, int requestType, Object params) {
		map = (Map<String, Object>) params;
		placeServerRequest("https://api.photoshare.example/api/photos", map, 5,
				"JSON", context, true, requestType);
	}

	/**
	 * Needs imageFile to be set, since its absolute path is read for the extra.
	 */
	public void shareView() {
		startActivity(new Intent(this, SocialNetworksSelectorActivity.class)
				.setData(selectedImageUri).putExtra("name", mFilename)
				.putExtra("exif", mImgOrientation)
				.putExtra("FILE_ABSLOUTE_PATH", imageFile.getAbsolutePath())
				.putExtra("poster", isPoster));
	}

	private void sendEmail() {
		// The literal "null" is rejected because org.json's getString returns that text when the
		// server sends a JSON null for share_url.
		if (!TextUtils.isEmpty(shareUrl) && !shareUrl.equals("null")) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
					.getString(R.string.email_share_sub));
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Hey,\n\n" + "Click on the link below to see the picture\n"
							+ shareUrl
							+ "\n\nShared via Khachack app\n"
							+ "Get the app from www.photoshare.example");
			// The "message/rfc822" type together with the chooser offers email apps for the
			// prepared subject and body.
			startActivity(Intent.createChooser(sendIntent, "Share via:"));
		} else {
			showToast("There was some problem in fetching the share link...Please try again!");
		}
	}

	@Override
	public void onBackPressed() {
		if (mShareOptions || mTagOptions) {
			mShareOptions = false;
			mTagOptions = false;
			mPrimaryOptions = true;
			initOptionsLayout();
		} else if (updateFaceTags || updateKeywordsTags) {
			checkForTags();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The local dialogShown shadows the field and only records whether an exit warning was raised
	 * here.
	 */
	private void checkForTags() {
		boolean dialogShown = false;
		// The checks run in order: unsaved keywords and faces together, then keywords alone, then
		// faces only while a Facebook share is pending. If updateFaceTags is set but the face list
		// is empty, no branch matches and the activity simply finishes.
		if (updateFaceTags
				&& updateKeywordsTags
				&& AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getKeywords() != null
				&& !AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getKeywords().isEmpty()
				&& AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getTaggedFacesCollection() != null
				&& !AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getTaggedFacesCollection().isEmpty()) {
			dialogShown = true;
			showDialog(PHOTO_OPTIONS_EXIT_ALL);
		} else if (updateKeywordsTags
				&& AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getKeywords() != null
				&& !AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getKeywords().isEmpty()) {
			dialogShown = true;
			showDialog(PHOTO_OPTIONS_EXIT_KEYWORDS);
		} else if (updateFaceTags
				&& AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getTaggedFacesCollection() != null
				&& !AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getTaggedFacesCollection().isEmpty()
				&& AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.isShareToFb()) {
			dialogShown = true;
			showDialog(PHOTO_OPTIONS_EXIT_TAGS);
		}
		if (!dialogShown) {
			finish();
		}
	}

	/**
	 * Friend tagging returns with request code 868 and keyword tagging with 867; nothing starts
	 * without an image file or while the activity is finishing.
	 */
	public void tagView(String tagType) {
		if (imageFile != null && !isFinishing()) {
			if (tagType.equals("TAG_PHOTOS_FRIENDS")) {
				startActivityForResult(
						new Intent(PhotoOptionsActivity.this,
								TagPhotosActivity.class)
								.setData(selectedImageUri)
								.putExtra("TAG_PHOTOS_TYPE", tagType)
								.putExtra("FILE_ABSLOUTE_PATH",
										imageFile.getAbsolutePath()), 868);
			} else {
				startActivityForResult(
						new Intent(PhotoOptionsActivity.this,
								TagPhotosActivity.class)
								.setData(selectedImageUri)
								.putExtra("TAG_PHOTOS_TYPE", tagType)
								.putExtra("FILE_ABSLOUTE_PATH",
										imageFile.getAbsolutePath()), 867);
			}
		}
	}

	/**
	 * The output folder is created before the editor starts because getNextFileName returns null
	 * unless it exists.
	 */
	public void effectsView() {
		mGalleryFolder = createFolders();
		startFeather(selectedImageUri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 867 and 868 come from the keyword and friend tagging screens.
		if (resultCode == RESULT_OK) {
			if (requestCode == 867) {
				// A missing "update" extra counts as no change, so the Save Tags button stays as
				// it was.
				updateKeywordsTags = data.getBooleanExtra("update", false);
				if (updateKeywordsTags) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mSaveTags.setAlpha(1.0f);
					}
					mSaveTags.setEnabled(true);
				}
			} else if(requestCode==868){
				updateFaceTags = data.getBooleanExtra("update", false);
				if(updateFaceTags){
					// Marks face tags as waiting for a Facebook share, which checkForTags uses for
					// its exit warning.
					AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel.setShareToFb(true);
				}
			}else if (requestCode == ACTION_REQUEST_FEATHER) {

				/**
				 * Aviary - Response code (-1)
				 */
				imageFile = null;
				selectedImageUri = data.getData();
				AppConstants
						.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.setImageUri(selectedImageUri);
				// The edited file is handed to the media scanner so it appears in the gallery.
				updateMedia(mOutputFilePath);

				extractFilePath(selectedImageUri.getPath());
				getThumbnail(this, selectedImageUri, false, true);
				// A non-null bitmap means the edited image was decoded, so the save toast is shown
				// only then.
				if (mCameraBitmap != null) {
					showToast("Photo saved to khachack folder in gallery");
				}
				// Guests cannot save tags; for logged-in users existing keywords must be sent
				// again with the edited image, so the button is enabled and the keyword update
				// flag is set.
				if (SavedPreferences.getInstance(getApplicationContext())
						.isLoggedOut()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mSaveTags.setAlpha(0.4f);
					}
					mSaveTags.setEnabled(false);
				} else {
					if (AppConstants
							.getInstance(PhotoOptionsActivity.this).photoOptionsModel
							.getKeywords() != null
							&& AppConstants
									.getInstance(PhotoOptionsActivity.this).photoOptionsModel
									.getKeywords().size() > 0) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mSaveTags.setAlpha(1.0f);
						}
						mSaveTags.setEnabled(true);
						updateKeywordsTags = true;
					}
				}
				aviaryUpdate = true;
			} else if (requestCode == TAKE_PICTURE_CODE) {
				// The camera result carries no data; the target file, path and Uri were all set
				// before launch, and getThumbnail reuses that imageFile.
				setUploadedData(null, null, null, null);
				try {
					if (mCurrentPhotoPath != null) {
						getThumbnail(PhotoOptionsActivity.this,
								selectedImageUri, false, true);
						galleryAddPic();
						if (SavedPreferences.getInstance(
								getApplicationContext()).isLoggedOut()) {
							showNotLoggedInDialog("The user did not configure ");
						}
						mCurrentPhotoPath = null;
						// The storage state is checked after the preview load; if storage is no
						// longer mounted the activity shows a message and closes.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							showToast(getString(R.string.image_saved));
						} else {
							showToast(getString(R.string.external_storage_na_message));
							finish();
						}
					}
				} catch (Exception e) {
					showToast("Failed to load image!");
					Log.e("Camera", e.toString());
				}
			} else if (requestCode == PICK_PICTURE_CODE) {
				setUploadedData(null, null, null, null);
				selectedImageUri = data.getData();
				// file Uris are read by path and content Uris go through the MediaStore lookup in
				// getPath; any other scheme loads no preview.
				String scheme = selectedImageUri.getScheme();
				if (scheme != null && scheme.equals("file")) {
					prepareImage(selectedImageUri, true, false, false);
				} else if (scheme != null && scheme.equals("content")) {
					prepareImage(selectedImageUri, true, false, true);
				}
			}
			// Runs for every OK result, including the tagging screens, so the model always holds
			// the latest image Uri.
			mPhotoOptionsModel.setImageUri(selectedImageUri);
		}
		if (resultCode == RESULT_CANCELED) {
			// A cancelled edit deletes the editor session when there is one and removes the unused
			// output file.
			if (requestCode == ACTION_REQUEST_FEATHER) {
				if (mSessionId != null) {
					deleteSession(mSessionId);
				}
				if (mOutputFilePath != null) {
					deleteFileNoThrow(mOutputFilePath);
					mOutputFilePath = null;
				}
			} else if (requestCode == TAKE_PICTURE_CODE
					|| requestCode == PICK_PICTURE_CODE) {
				finish();
			}
		}

	}

	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	private String getAlbumName() {
		return getString(R.string.album_name);
	}

	/**
	 * Returns null when the album folder can neither be created nor found, and also when external
	 * storage is not mounted; mkdirs returns false for an existing folder, which is why exists is
	 * checked before failing.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}
		} else {
			Log.v(getString(R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}
		return storageDir;

	}

	private final String JPEG_FILE_PREFIX = "IMG_";
	private final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * Names follow IMG_yyyyMMdd_HHmmss_ plus the random digits added by createTempFile and the
	 * .jpg suffix; a null album folder makes createTempFile use the default temporary directory.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
				albumF);
	}

	private File setUpPhotoFile() throws IOException {
		File mFile = createImageFile();
		mCurrentPhotoPath = mFile.getAbsolutePath();
		Log.e("PHOTO", mCurrentPhotoPath);
		return mFile;
	}

	/**
	 * Broadcasts a media scan for mCurrentPhotoPath, so it must be called while that path is still
	 * set.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(
				"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		File mFile = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(mFile);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Works on selectedImageUri; getPath chooses between reading the file path directly and the
	 * MediaStore lookup. An unsupported image closes the activity, and a usable one reminds guests
	 * to log in.
	 */
	private void prepareImage(Uri imageUri, boolean setImage,
			boolean sendBroadCast, boolean getPath) {
		extractFilePath(selectedImageUri.getPath());
		if (!getThumbnail(this, selectedImageUri, getPath, true)) {
			showToast("Unsupported file format");
			finish();
		} else {
			if (SavedPreferences.getInstance(getApplicationContext())
					.isLoggedOut()) {
				showNotLoggedInDialog("The user did not configure ");
			}
		}
	}

	/**
	 * Accepts only .jpg, .png and .jpeg, ignoring case, judged by extension. A path without a dot
	 * compares the whole path and is rejected. An existing imageFile is reused, so callers clear
	 * it to switch images. An exception, such as a content Uri whose file path cannot be found, is
	 * logged and returns false.
	 */
	public boolean getThumbnail(Context mContext, Uri uri, boolean getPath,
			boolean setImage) {
		try {
			if (imageFile == null) {
				imageFile = getPath ? new File(getPath(uri)) : new File(
						uri.getPath());
			}
			if (imageFile.getAbsolutePath()
					.substring(
							imageFile.getAbsolutePath().lastIndexOf(".") + 1)
					.equalsIgnoreCase("jpg")
					|| imageFile
							.getAbsolutePath()
							.substring(
									imageFile.getAbsolutePath().lastIndexOf(
											".") + 1).equalsIgnoreCase("png")
					|| imageFile
							.getAbsolutePath()
							.substring(
									imageFile.getAbsolutePath().lastIndexOf(
											".") + 1).equalsIgnoreCase("jpeg")) {
				// Recorded so a camera result sees a loaded image.
				mCurrentPhotoPath = imageFile.getAbsolutePath();
				decodeSampledBitmapFromFile(imageFile,
						150, 150, setImage);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Keys "0", "1", "2" and so on, in a LinkedHashMap, keep insertion order and let the repeated
	 * albums[] field names coexist, since each HashMapItem carries its own field name. Example:
	 * one keyword, one face, an image and a logged-in user give title, tag_by true, title, tag_by
	 * false, title, fb_id, image, guest_user false and client_app, nine entries with keys "0" to
	 * "8".
	 */
	private Map<String, Object> writeDataIntoMap(boolean writeImage,
			boolean writeTags, boolean guestUser) {
		int data = 0;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (writeImage) {
			map.put(String.valueOf(data++), new HashMapItem("photo[title]",
					"Title of the photo"));
		}
		if (writeTags) {
			if (AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
					.getKeywords() != null) {
				for (int i = 0; i < AppConstants
						.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getKeywords().size(); i++) {
					map.put(String.valueOf(data++), new HashMapItem(
							"albums[][tag_by]", "true"));
					map.put(
							String.valueOf(data++),
							new HashMapItem(
									"albums[][title]",
									AppConstants.getInstance(
											PhotoOptionsActivity.this).photoOptionsModel
											.getKeywords().get(i)));
				}
			}
			if (AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
					.getTaggedFaces() != null) {
				for (int i = 0; i < AppConstants
						.getInstance(PhotoOptionsActivity.this).photoOptionsModel
						.getTaggedFaces().size(); i++) {
					map.put(String.valueOf(data++), new HashMapItem(
							"albums[][tag_by]", "false"));
					String[] tags = AppConstants
							.getInstance(PhotoOptionsActivity.this).photoOptionsModel
							.getTaggedFaces().get(i).split("-----");
					map.put(String.valueOf(data++), new HashMapItem(
							"albums[][title]", tags[0]));
					map.put(String.valueOf(data++), new HashMapItem(
							"albums[][fb_id]", tags[1]));
				}
			}
		}
		// baos must already hold the compressed JPEG from the size dialog when writeImage is true.
		if (writeImage) {
			map.put(String.valueOf(data++),
					new HashMapItem("image", baos.toByteArray()));
		}
		if (guestUser) {
			map.put(String.valueOf(data++),
					new HashMapItem("guest_user", true));
		} else {
			map.put(String.valueOf(data++),
					new HashMapItem("guest_user", false));
		}
		// Poster fields are added only for images opened through the "file" extra that carried
		// them.
		if (!TextUtils.isEmpty(poster_name)) {
			map.put(String.valueOf(data++), new HashMapItem(
					"photo[poster_title]", poster_name));
		}
		if (!TextUtils.isEmpty(poster_category)) {
			map.put(String.valueOf(data++), new HashMapItem(
					"photo[poster_category]", poster_category));
		}
		map.put(String.valueOf(data++), new HashMapItem("photo[client_app]",
				"android"));
		return map;
	}

	/**
	 * Looks up the DATA column for a content Uri; a null cursor gives a null path, and an empty
	 * cursor makes getString throw, which getThumbnail catches and reports as false.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		String filePath = null;
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
		}
		return filePath;
	}

	/**
	 * Keeps the text after the last slash, so "/pics/a.jpg" gives "a.jpg" and a path without a
	 * slash is kept whole; an empty path leaves mFilename unchanged.
	 */
	private void extractFilePath(String path) {
		if (path.length() > 0) {
			mFilename = path.substring(path.lastIndexOf("/") + 1, path.length());
			Log.e("File name", mFilename);
		}
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a sample
	 * size fitted to the screen dimensions rather than the two int arguments. RGB_565 uses 2 bytes
	 * per pixel, the image is rotated by its orientation, and a result wider than the screen is
	 * scaled to screen width.
	 */
	public synchronized void decodeSampledBitmapFromFile(File file,
			int reqWidth, int reqHeight, boolean setImage) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			// The old bitmap is recycled first, so after a failed decode mCameraBitmap can be null
			// and the size dialog then shows 0 and uploads nothing.
			if (mCameraBitmap != null) {
				mCameraBitmap.recycle();
				mCameraBitmap = null;
			}
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = calculateInSampleSize(options, getmScreenWidth(),
					getmScreenHeight());
			options2.inJustDecodeBounds = false;
			options2.inPreferredConfig = Bitmap.Config.RGB_565;
			options2.inPurgeable = true;
			mCameraBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
					options2);
			mImgOrientation = rotationForImage(getApplicationContext(),
					imageFile);
			mCameraBitmap = Utils.setImage(mImgOrientation, mCameraBitmap);
			if (mCameraBitmap.getWidth() > getmScreenWidth()) {
				mCameraBitmap = getResizedBitmap(mCameraBitmap, getmScreenWidth());
			}
			if (setImage)
				imageSbImage.setImageBitmap(mCameraBitmap);
		} catch (Exception io) {
			Log.e(TAG, io.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent() != null) {
			// Later getIntent calls see an empty Intent, so the "file" extra is only read in
			// onCreate.
			setIntent(new Intent());
		}
		// Every resume, including the return from a share or tag screen, shows the primary menu
		// again.
		mPrimaryOptions = true;
		mShareOptions = false;
		mTagOptions = false;
		initOptionsLayout();
	}

	/**
	 * Redraws the three slots for the current mode; logged-out users keep clickable slots with
	 * disabled icons, and onClick answers those clicks with the login dialog.
	 */
	private void initOptionsLayout() {
		if (mPrimaryOptions) {
			((RelativeLayout) findViewById(R.id.first_option)).setEnabled(true);
			((RelativeLayout) findViewById(R.id.second_option)).setEnabled(true);
			((RelativeLayout) findViewById(R.id.third_option)).setEnabled(true);
			if (SavedPreferences.getInstance(getApplicationContext())
					.isLoggedOut()) {
				((ImageView) findViewById(R.id.second_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.tags_disabled));
			} else {
				((RelativeLayout) findViewById(R.id.second_option))
						.setEnabled(true);
				((ImageView) findViewById(R.id.second_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.tag_selector));
			}
			((RelativeLayout) findViewById(R.id.third_option))
					.setVisibility(View.VISIBLE);
			findViewById(R.id.second_splitter).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.first_option_image))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.share_selector));
			((ImageView) findViewById(R.id.third_option_image))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.effects_selector));
			((TextView) findViewById(R.id.first_option_text)).setText("Share");
			((TextView) findViewById(R.id.second_option_text)).setText("Tag");
			((TextView) findViewById(R.id.third_option_text)).setText("Effects");
			mTaggedFacesCount.setVisibility(View.GONE);
			calculateTagSize();
			// The primary menu shows one badge with the total, so 2 keywords and 1 face tag show
			// "3".
			if (mTagFacesCount + mTagKeywordsCount > 0) {
				mTaggedKeywordsCount.setVisibility(View.VISIBLE);
				mTaggedKeywordsCount.setText(String.valueOf(mTagFacesCount
						+ mTagKeywordsCount));
			} else {
				mTaggedKeywordsCount.setVisibility(View.GONE);
			}
		} else if (mShareOptions) {
			if (SavedPreferences.getInstance(getApplicationContext())
					.isLoggedOut()) {
				((ImageView) findViewById(R.id.first_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.share_disabled));
				((ImageView) findViewById(R.id.second_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.share_disabled));
			} else {
				((RelativeLayout) findViewById(R.id.first_option))
						.setEnabled(true);
				((RelativeLayout) findViewById(R.id.second_option))
						.setEnabled(true);
				((ImageView) findViewById(R.id.first_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.sn_selector));
				((ImageView) findViewById(R.id.second_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.circles_selector));
			}
			((RelativeLayout) findViewById(R.id.third_option))
					.setVisibility(View.VISIBLE);
			findViewById(R.id.second_splitter).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.third_option_image))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.email_selector));
			((TextView) findViewById(R.id.first_option_text))
					.setText("Social Networks");
			((TextView) findViewById(R.id.second_option_text)).setText("Circles");
			((TextView) findViewById(R.id.third_option_text)).setText("Email");
			mTaggedKeywordsCount.setVisibility(View.GONE);
			mTaggedFacesCount.setVisibility(View.GONE);
		} else if (mTagOptions) {
			if (SavedPreferences.getInstance(getApplicationContext())
					.isFbLogged()
					&& SavedPreferences
							.getInstance(getApplicationContext())
							.getFbPreference().equals("ENABLE")) {
				((ImageView) findViewById(R.id.first_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.tag_friends_selector));
			} else {
				((ImageView) findViewById(R.id.first_option_image))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.tagfriends_disabled));
			}
			((RelativeLayout) findViewById(R.id.third_option))
					.setVisibility(View.GONE);
			// The tag menu has only two slots, so the third slot and its splitter are hidden and
			// each count gets its own badge.
			findViewById(R.id.second_splitter).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.second_option_image))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.share_selector));
			((TextView) findViewById(R.id.first_option_text))
					.setText("Tag Friends");
			((TextView) findViewById(R.id.second_option_text))
					.setText("Tag Keywords");
			calculateTagSize();
			if (mTagFacesCount > 0) {
				mTaggedFacesCount.setVisibility(View.VISIBLE);
				mTaggedFacesCount.setText(String.valueOf(mTagFacesCount));
			} else {
				mTaggedFacesCount.setVisibility(View.GONE);
			}
			if (mTagKeywordsCount > 0) {
				mTaggedKeywordsCount.setVisibility(View.VISIBLE);
				mTaggedKeywordsCount.setText(String.valueOf(mTagKeywordsCount));
			} else {
				mTaggedKeywordsCount.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Counts come from the keyword and face collections of the shared model; a null collection
	 * counts as 0.
	 */
	private void calculateTagSize() {
		mTagKeywordsCount = 0;
		mTagFacesCount = 0;
		if (AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.getKeywordsCollection() != null) {
			mTagKeywordsCount = AppConstants
					.getInstance(PhotoOptionsActivity.this).photoOptionsModel
					.getKeywordsCollection().size();
		}
		if (AppConstants.getInstance(PhotoOptionsActivity.this).photoOptionsModel
				.getTaggedFacesCollection() != null) {
			mTagFacesCount = AppConstants
					.getInstance(PhotoOptionsActivity.this).photoOptionsModel
					.getTaggedFacesCollection().size();
		}
	}

	@Override
	protected void onDestroy() {
		// The bitmap is recycled before intruptOnDestroy drops the preview view.
		if (mCameraBitmap != null) {
			mCameraBitmap.recycle();
			mCameraBitmap = null;
		}
		dialog = null;
		mOutputFilePath = null;
		intruptOnDestroy();
		super.onDestroy();
	}

	/**
	 * Returns false for a null path, a missing file or a failed delete; new File(null) throws the
	 * NullPointerException caught here.
	 */
	private boolean deleteFileNoThrow(String path) {
		File file;
		boolean deleted = false;
		try {
			file = new File(path);
		} catch (NullPointerException e) {
			return deleted;
		}
		if (file.exists()) {
			deleted = file.delete();
		}
		return deleted;
	}

	@Override
	protected void onPause() {
		// Dismisses the login dialog whenever the activity pauses, including when a share or tag
		// screen opens on top.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		if (id == PHOTO_DIALOG) {
			final CharSequence[] optionDialogItems = { "Take Photo",
					"Choose from Gallery" };
			dialog = builder.setTitle("Upload Photo")
					.setItems(optionDialogItems, mOnItemClickListener).create();
			// Both the Cancel button and the back key close the activity, since there is no image
			// to work with yet.
			dialog.setButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		} else if (id == CANCEL_UPLOAD) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("Cancel Photo Upload?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Confirming stops the requests, resets the bar to 0 and stops
									// the timer; declining or backing out shows the progress
									// dialog again only if the bar had started.
									stopRequests();
									valuePer = 0;
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
									dialog.dismiss();
									dialogShown = false;
									if (timer != null) {
										timer.cancel();
									}
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									if (mProgressDialog != null
											&& valuePer > 0) {
										mProgressDialog.show();
									}
								}
							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgressDialog != null && valuePer > 0) {
						mProgressDialog.show();
					}
				}
			});
			builder.setMessage("Are you sure you want to cancel the uploading of the photo?");
			dialog = builder.create();
			dialog.show();
		} else if (id == SAVE_PHOTO || id == SAVE_TAGS ||
				id == SAVE_PHOTO_EMAIL) {
			// The size is the decoded bitmap's memory size, not a file size. Example: a 480x640
			// RGB_565 bitmap is 614400 bytes, giving Small 202.75 KB, Medium 405.5 KB and Actual
			// 614 KB, because mb / 1000 is integer division.
			int mb = getBitmapSize();
			final CharSequence[] optionDialogItems = {
					"Small ("
							+ new DecimalFormat("#####.##").format((mb * .33)
									/ 1000) + " KB)",
					"Medium ("
							+ new DecimalFormat("#####.##").format((mb * .66)
									/ 1000) + " KB)",
					"Actual Size ("
							+ new DecimalFormat("#####.##").format(mb / 1000)
							+ " KB)" };
			builder.setTitle(getString(R.string.upload_title));
			builder.setItems(optionDialogItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list index picks JPEG quality 33, 66 or 100; the result stays in
							// baos for writeDataIntoMap, and nothing is uploaded when there is no
							// decoded bitmap.
							baos = new ByteArrayOutputStream();
							if (mCameraBitmap != null) {
								if (which == 0) {
									mCameraBitmap.compress(
											Bitmap.CompressFormat.JPEG, 33,
											baos);
								} else if (which == 1) {
									mCameraBitmap.compress(
											Bitmap.CompressFormat.JPEG, 66,
											baos);
								} else {
									mCameraBitmap.compress(
											Bitmap.CompressFormat.JPEG, 100,
											baos);
								}
								// SAVE_PHOTO uploads as 871 for circles, SAVE_TAGS as 869, and
								// SAVE_PHOTO_EMAIL as 893 with guest_user set from the login
								// state.
								if (id == SAVE_PHOTO) {
									showProgressDialog();
									placeRequest(871,
											PhotoOptionsActivity.this,
											PhotoOptionsActivity.this,
											writeDataIntoMap(true, true, false));
								} else if (id == SAVE_TAGS) {
									showProgressDialog();
									placeRequest(869,
											PhotoOptionsActivity.this,
											PhotoOptionsActivity.this,
											writeDataIntoMap(true, true, false));
								} else if (id == SAVE_PHOTO_EMAIL) {
									showProgressDialog();
									if (SavedPreferences.getInstance(getApplicationContext()).isLoggedOut()) {
										placeRequest(893,
												PhotoOptionsActivity.this,
												PhotoOptionsActivity.this,
												writeDataIntoMap(true, true, true));
									}else{
										placeRequest(893,
												PhotoOptionsActivity.this,
												PhotoOptionsActivity.this,
												writeDataIntoMap(true, true, false));
									}
								}
							}
						}
					});
			dialog = builder.create();
			dialog.show();
		} else {
			// Any other id is one of the exit confirmations; Yes closes the activity and the
			// message matches the kind of unsaved tags.
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("Exit Photo Options?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			if (id == PHOTO_OPTIONS_EXIT_ALL) {
				builder.setMessage("You have unsaved keywords and face tags on this photo. Are you sure you want to exit photo options without saving the tags to the server or sharing to Facebook?");
			} else if (id == PHOTO_OPTIONS_EXIT_KEYWORDS) {
				builder.setMessage("You have unsaved keywords tags on this photo. Are you sure you want to exit photo options without saving the tags to the server?");
			} else if (id == PHOTO_OPTIONS_EXIT_TAGS) {
				builder.setMessage("You have not shared the Facebook tags on this photo. Are you sure you want to exit photo options without sharing the tags to Facebook?");
			}
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}

	@SuppressLint("NewApi")
	private int getBitmapSize() {
		if (mCameraBitmap == null) {
			return 0;
		} else {
			// getByteCount needs API 12; before that rowBytes times height gives the same byte
			// count.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? mCameraBitmap.getRowBytes()
					* mCameraBitmap.getHeight() : mCameraBitmap.getByteCount();
		}
	}

	private void updateMedia(String filepath) {
		MediaScannerConnection.scanFile(this.getApplicationContext(),
				new String[] { filepath }, null, null);
	}

	/**
	 * Returns null when the output folder does not exist, which startFeather reports with an
	 * alert.
	 */
	private File getNextFileName() {
		if (mGalleryFolder != null && mGalleryFolder.exists()) {
			return new File(mGalleryFolder, "aviary_" + System.currentTimeMillis()
					+ ".jpg");
		}
		return null;
	}

	private boolean isExternalStorageAvilable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles the two source choices; the camera branch creates the target file before launching
	 * so onActivityResult can find the photo, since that result carries no data.
	 */
	private DialogInterface.OnClickListener mOnItemClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int item) {
			/**
			 * if the user selects the first option ( camera ) just call the
			 * system camera application
			 */
			if (item == 0) {
				imageFile = null;
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					imageFile = setUpPhotoFile();
					mCurrentPhotoPath = imageFile.getAbsolutePath();
					selectedImageUri = Uri.fromFile(imageFile);
					// "output" is the key MediaStore reads as EXTRA_OUTPUT, so the camera writes
					// straight into the prepared file.
					intent.putExtra("output", selectedImageUri);
					intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					startActivityForResult(intent, TAKE_PICTURE_CODE);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					imageFile = null;
					mCurrentPhotoPath = null;
					showToast("SD Card missing");
					finish();
				}

			} else if (item == 1) {
				try {
					// Cleared so getThumbnail builds the File from the picked Uri.
					imageFile = null;
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							PICK_PICTURE_CODE);
				} catch (Exception e) {
					if (e.getMessage() != null) {
						Toast.makeText(getApplicationContext(),
								e.getMessage(), Toast.LENGTH_LONG).show();
					}
					finish();
					Log.e(TAG, e.getMessage());
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}

			}
		}

	};

	/**
	 * Launches FeatherActivity with the chosen tools, a JPEG output at quality 85 written to a new
	 * file in the Khachack folder, and a size limit of the smaller screen side, for example 720 on
	 * a 720x1280 screen.
	 */
	private void startFeather(Uri uri) {
		Log.d(LOG_TAG, "uri: " + uri);
		if (!isExternalStorageAvilable()) {
			showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
		} else {
			File selectedFile = getNextFileName();
			if (selectedFile == null) {
				new AlertDialog.Builder(this)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage("Failed to create a new File").show();
			} else {
				// Stored so the result handler can scan the edited file or delete it on cancel.
				mOutputFilePath = selectedFile.getAbsolutePath();
				Intent newIntent = new Intent(this, FeatherActivity.class);
				newIntent.setData(uri);
				newIntent.putExtra("output", Uri.parse("file://"
						+ mOutputFilePath));

				newIntent.putExtra("output-format",
						Bitmap.CompressFormat.JPEG.name());
				newIntent.putExtra("output-quality", 85);
				newIntent
						.putExtra(
								"tools-list",
								new String[] { FilterLoaderFactory.Filters.ENHANCE.name(),
										FilterLoaderFactory.Filters.EFFECTS.name(),
										FilterLoaderFactory.Filters.ADJUST.name(),
										FilterLoaderFactory.Filters.CROP.name(),
										FilterLoaderFactory.Filters.BRIGHTNESS.name(),
										FilterLoaderFactory.Filters.CONTRAST.name(),
										FilterLoaderFactory.Filters.SATURATION.name(),
										FilterLoaderFactory.Filters.SHARPNESS.name(),
										FilterLoaderFactory.Filters.DRAWING.name(),
										FilterLoaderFactory.Filters.MEME.name(),
										FilterLoaderFactory.Filters.TEXT.name(),
										FilterLoaderFactory.Filters.RED_EYE.name(), FilterLoaderFactory.Filters.WHITEN.name(),
										FilterLoaderFactory.Filters.BLEMISH.name(), FilterLoaderFactory.Filters.COLORTEMP.name()});
				newIntent.putExtra("tools-vibration-disabled", true);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int max_size = Math
						.min(metrics.widthPixels, metrics.heightPixels);
				max_size = (int) (double) max_size;
				Log.d(LOG_TAG, "max-image-size: " + max_size);
				newIntent.putExtra("max-image-size", max_size);
				newIntent.putExtra("effect-enable-borders", true);
				startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
				
			}
		}
	}

	/**
	 * Uses the public Pictures directory from API 8, otherwise the external storage root, and
	 * falls back to that root when the base is null or the Khachack folder cannot be created.
	 */
	private File createFolders() {

		File baseDir;

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}

		if (baseDir == null)
			return Environment.getExternalStorageDirectory();

		File aviaryFolder = new File(baseDir, "Khachack");

		if (aviaryFolder.exists())
			return aviaryFolder;

		if (aviaryFolder.mkdirs())
			return aviaryFolder;

		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Removes the editor session row through FeatherContentProvider's sessions Uri for that id.
	 */
	private void deleteSession(String session_id) {
		final Uri uri = FeatherContentProvider.SessionsDbColumns
				.getContentUri(session_id);
		getContentResolver().delete(uri, null, null);
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the default handling.
		return false;
	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		super.onSuccess(requestCode, data, listner);
		hideDialog();
		if (requestCode == 869 || 
				requestCode == 872 || requestCode == 871
				|| requestCode == 870 || requestCode == 893) {
			parseUploadedPhotoResponse(data.toString(), requestCode);
		}
		if (data != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSaveTags.setAlpha(0.4f);
			}
			mSaveTags.setEnabled(false);
			updateKeywordsTags = false;
			updateFaceTags = false;
			aviaryUpdate = false;
		}
		// Uploads for circles or social networks wait for the bar to finish before their
		// follow-up; 869 only finishes the bar.
		if (requestCode == 869
				|| requestCode == 871 || requestCode == 870) {
			endResponse(requestCode, true);
		}
		// The share link response closes the link dialog, stores share_url and then opens the
		// email chooser. After an 893 upload this is the second step: 893 stores the id,
		// parseUploadedPhotoResponse requests 611, and its reply leads here.
		if (requestCode == 611) {
			if (mEmailDialog != null && mEmailDialog.isShowing()) {
				mEmailDialog.dismiss();
				mEmailDialog = null;
			}
			parseUploadedPhotoResponse(data.toString(), requestCode);
			endResponse(requestCode, true);
		}
		Log.e("Request code", new StringBuilder(String.valueOf(requestCode)).toString());
	}
	
	/**
	 * Checks every 500 ms, posted to the main thread so it stays free, until cancelProgressDialog
	 * reports done. valuePer rises on every pass, so the checks always end, and the first one is
	 * done at once when no upload bar ran (valuePer 0, as on the email-link path). Only then does
	 * the follow-up action for the request code start.
	 */
	private void endResponse(final int requestCode, final boolean success) {
		// keep advancing the upload progress until the dialog is closed
		if (!cancelProgressDialog()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					endResponse(requestCode, success);
				}
			}, 500);
			return;
		}
		// Follow-ups: 871 opens the circles list with the new id and URL, 870 opens the social
		// network picker, and 611 logs the share and opens the email chooser.
		if (success) {
			if (requestCode == 871) {
				startActivity(new Intent(PhotoOptionsActivity.this,
						CirclesList.class).setData(selectedImageUri)
						.putExtra("name", mFilename)
						.putExtra("exif", mImgOrientation)
						.putExtra("FILE_ABSLOUTE_PATH",
								imageFile.getAbsolutePath())
						.putExtra("timephotoid", uploadedId)
						.putExtra("timelinePhoto", uploadedUrl)
						.putExtra("poster", isPoster));
			} else if (requestCode == 870) {
				shareView();
			}else if (requestCode == 611) {
				sendCustomGATarck("Share via : Email");
				sendEmail();
			}
		}
	}

	/**
	 * Reads photo.id and photo.image_url, then share_url from the top level; each missing key
	 * leaves its field unchanged, so {"photo":{"id":"7","image_url":"u"}} sets the id and URL but
	 * keeps the earlier share link.
	 */
	private void parseUploadedPhotoResponse(String uploaded, int requestCode) {
		JSONObject uploadedJsonObject = null;
		try {
			uploadedJsonObject = new JSONObject(uploaded).getJSONObject("photo");
			try {
				uploadedId = uploadedJsonObject.getString("id");
			} catch (JSONException e) {
			}
			uploadedUrl = uploadedJsonObject.getString("image_url");
		} catch (JSONException e) {
		}
		try {
			shareUrl = new JSONObject(uploaded).getString("share_url");
		} catch (JSONException e) {
		}
		// An email upload continues straight into fetching the share link, with no extra dialog
		// because the upload bar is still showing.
		if(requestCode == 893){
			sharePhotoToEmail(false);
		}
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		super.onError(requestCode, errorMessage);
		hideDialog();
		showToast(errorMessage);
		// The timer is created together with mProgressDialog in showProgressDialog, so both are
		// stopped here.
		if (mProgressDialog != null) {
			timer.cancel();
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Supplies the album root: BaseAlbumDirFactory gives dcim/<album> under external storage and
	 * FroyoAlbumDirFactory gives <album> under the public Pictures directory.
	 */
	abstract class AlbumStorageDirFactory {
		public abstract File getAlbumStorageDir(String albumName);
	}

	public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

		private final String CAMERA_DIR = "/dcim/";

		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File(Environment.getExternalStorageDirectory()
					+ CAMERA_DIR + albumName);
		}
	}

	public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {
		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					albumName);
		}
	}

	/**
	 * Returns true when the bar is finished. valuePer 0 counts as done at once; 100 or more
	 * dismisses the bar, the cancel dialog and the timer; otherwise the bar moves up by 1-4 while
	 * 80-99 points remain, 5-9 while 50-79 remain and 10-14 below that. Example: the timer stops
	 * at 95, leaving 5, so one pass adds 10-14 and the next pass finishes.
	 */
	private boolean cancelProgressDialog() {
		int i = 100 - valuePer;
		if (i != 100) {
			if (valuePer >= 100) {
				try {
					removeDialog(CANCEL_UPLOAD);
				} catch (Exception e) {
				}
				mProgressDialog.setProgress(100);
				mProgressDialog.dismiss();
				dialogShown = false;
				timer.cancel();
				valuePer = 0;
				return true;
			} else {
				if (i >= 80 && i < 100) {
					valuePer = valuePer + (r.nextInt(4) + 1);
				} else if (i >= 50 && i < 80) {
					valuePer = valuePer + (r.nextInt(5) + 5);
				} else if (i < 50) {
					valuePer = valuePer + (r.nextInt(5) + 10);
				}
				mProgressDialog.setProgress(valuePer);
			}
		} else {
			return true;
		}
		return false;
	}

	private ProgressDialog mProgressDialog;

	/**
	 * The timer starts at once and ticks every second: below 50 it adds 5-14, from 50 to 84 it
	 * adds 1-4, from 85 to 94 it adds 1, and from 95 it only redraws, so the bar never passes 95
	 * until endResponse pushes it to 100.
	 */
	private void showProgressDialog() {
		if (!dialogShown) {
			dialogShown = true;
			mProgressDialog = new ProgressDialog(this);
			timer = new Timer();
			r = new Random();
			mProgressDialog = new ProgressDialog(PhotoOptionsActivity.this);
			mProgressDialog.setTitle("Uploading Image");
			// Backing out of the upload bar asks for confirmation through CANCEL_UPLOAD instead of
			// stopping the upload right away.
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showDialog(CANCEL_UPLOAD);
						}
					});
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (valuePer < 50) {
						mProgressDialog.setProgress(valuePer);
						valuePer += r.nextInt(10) + 5;
					} else if (valuePer >= 50 && valuePer < 85) {
						mProgressDialog.setProgress(valuePer);
						valuePer += r.nextInt(4) + 1;
					} else if (valuePer >= 85 && valuePer < 95) {
						mProgressDialog.setProgress(valuePer);
						valuePer += 1;
					} else {
						mProgressDialog.setProgress(valuePer);
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * Filled by the size dialog and read by writeDataIntoMap, so a compress must happen before
	 * each upload that includes the image.
	 */
	private ByteArrayOutputStream baos;
	private ProgressDialog mEmailDialog;
	/**
	 * Holds the parameters of the most recent request built here or passed to placeRequest.
	 */
	private Map<String, Object> map;
	/**
	 * The current image file; getThumbnail reuses it while it is non-null, so every path that
	 * switches images sets it to null first or assigns the new file.
	 */
	private File imageFile = null;

}
