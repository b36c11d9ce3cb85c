/*
 * Base activity that the app's screens extend. It runs a timed banner-advert cycle, reports screen
 * views to analytics when an analytics id is stored, finds a location for ad targeting, and offers
 * shared helpers for toasts, progress dialogs, bitmap sizing and view teardown. The ad cycle uses
 * three Handlers that post three Runnables: request loads an ad and schedules show, show reveals
 * the banner and schedules hide, and hide conceals it and schedules the next request. Each
 * scheduling step first removes all three pending callbacks, so at most one step is pending.
 * finish() and clear() null the handlers and runnables, and onResume rebuilds them when ads are
 * enabled.
 */
package com.velvino.khachack.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.bugsnag.android.Bugsnag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.commons.IMCommonUtil;
import com.velvino.khachack.R;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.utils.GPSUtils;
import com.velvino.khachack.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Implements the download, click and ad-SDK listener interfaces. Most download callbacks are empty
 * defaults that subclasses override. The ad callbacks and onClick steer the banner cycle.
 */
public class ActivityBase extends FragmentActivity implements
		DownloadListener, View.OnClickListener, IMAdListener {

	protected Utils mUtils;
	protected ParamsVO params;
	/**
	 * Read only in onResume, so a subclass must set it before super.onResume() for the ad cycle to
	 * start.
	 */
	protected boolean isAdvsEnabled = false;
	protected IMAdView bannerAdView;
	protected RelativeLayout advsContainer;
	protected ImageView advsClose;
	protected Toast mToast;
	/**
	 * Reset to false on every onResume.
	 */
	protected boolean isActionHapenning = false;
	private IMAdRequest mAdRequest;
	protected GPSUtils backGroundLocationProcessor;
	protected Boolean localCacheEnabled = false;
	protected Boolean localDatabaseEnabled = false;
	protected boolean loginRequired = true;
	private Thread advHideThread, advRequestThread;
	/**
	 * Both values are in milliseconds. The banner stays visible 10 s, a loaded ad waits 10 s
	 * before it is shown, and a hidden banner waits 20 s before the next request.
	 */
	private int advShowTime = 10000, advRequestTime = 20000;
	/**
	 * Created when the activity is constructed, so runnables run on that thread. finish() and
	 * clear() set these to null; the init* methods and onResume create them again on demand.
	 */
	private Handler mHideHandler = new Handler();
	private Handler mAdvertRequestHandler = new Handler();
	private Handler mShowHandler = new Handler();
	protected boolean iseditPoster = false;
	/**
	 * Holds the last result of getResizedBitmap. That bitmap is recycled on the next call or in
	 * clear().
	 */
	private WeakReference<Bitmap> resizedBitmap;
	/**
	 * Zero means not yet measured; getmScreenWidth and getmScreenHeight fill these on first use.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	protected Bitmap mCameraBitmap;
	protected int mImgOrientation;
	protected GoogleAnalytics mAnalyticInstance;
	protected boolean viewReady;
	private LocationListener mLocaListener;
	private LocationManager locMgr;
	protected boolean requestInProgress;
	protected String name;
	/**
	 * 3000 * 1000 ms = 3,000,000 ms, or 50 minutes. A last known fix older than this triggers a
	 * location update request.
	 */
	private static final int LOCATION_UPDATE_THRESHOLD = 3000 * 1000;
	/**
	 * Used by showDialog/hideDialog. progressDialog on the next line belongs to
	 * prepareDialog/removeDialog, so the two dialogs are tracked separately.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog progressDialog;

	/**
	 * ProgressDialog.show builds an indeterminate, non-cancelable dialog with an empty title; only
	 * removeDialog takes it down.
	 */
	public void prepareDialog(String message) {
		progressDialog = ProgressDialog
				.show(this, "", message, false, false);
		if (!isFinishing()) {
			progressDialog.show();

		}
	}

	public void removeDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Tears down ad views, pending ad steps, bitmaps, the location listener and the utils
	 * reference. Runnables are only rebuilt by onResume when ads are enabled, and
	 * isNetworkConnected recreates mUtils lazily.
	 */
	protected void clear() {

		bannerAdView = null;
		advsContainer = null;
		advsClose = null;

		// removeCallbacks matches the Runnable instance, so it must run before the field is set to
		// null.
		if (mHideHandler != null)
			mHideHandler.removeCallbacks(mHideAdvRunnable);
		mHideAdvRunnable = null;
		if (backGroundLocationProcessor != null)
			backGroundLocationProcessor.setLocInterface(null);
		advHideThread = null;
		advRequestThread = null;
		if (mHideHandler != null)
			mHideHandler.removeCallbacks(mHideAdvRunnable);
		if (mShowHandler != null)
			mShowHandler.removeCallbacks(mShowAdvRunnable);
		if (mAdvertRequestHandler != null)
			mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mRequestAdvRunnable = null;
		mAdvertRequestHandler = null;
		// The weak reference may already be cleared, so recycling happens only while the bitmap is
		// still reachable.
		if (resizedBitmap != null && resizedBitmap.get() != null) {
			resizedBitmap.get().recycle();
			resizedBitmap = null;
		}
		if (mCameraBitmap != null) {
			mCameraBitmap.recycle();
			mCameraBitmap = null;
		}
		mAdRequest = null;
		mAdvertRequestHandler = null;
		mShowAdvRunnable = null;
		mRequestAdvRunnable = null;
		mHideAdvRunnable = null;
		mHideHandler = null;
		// Unregisters from the LocationManager before dropping both references, so no fix arrives
		// after teardown.
		if (locMgr != null && mLocaListener != null)
			locMgr.removeUpdates(mLocaListener);
		mLocaListener = null;
		mAdRequest = null;
		locMgr = null;
		curLocation = null;
		mLocaListener = null;
		mUtils = null;
		// Detaches the activity context from the shared EasyTracker.
		EasyTracker.getInstance().setContext(null);
	}

	/**
	 * Measured once and then cached, so a later rotation does not change the returned value.
	 */
	public int getmScreenWidth() {
		if (mScreenWidth == 0)
			mScreenWidth = getScreenWidth();
		return mScreenWidth;
	}

	/**
	 * Same caching rule as the width, using heightPixels.
	 */
	public int getmScreenHeight() {
		if (mScreenHeight == 0)
			mScreenHeight = getScreenHieghiest();
		return mScreenHeight;
	}

	private int getScreenWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	private int getScreenHieghiest() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}

	/**
	 * Converts dp to pixels and rounds down. At density 1.5, 10 dp gives 15 px and 0.7 dp gives
	 * 1.05, floored to 1.
	 */
	public int getDimension(float dp) {
		return (int) Math.floor(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources()
						.getDisplayMetrics()));
	}

	/**
	 * options must already hold outWidth/outHeight, for example from a decode with
	 * inJustDecodeBounds. Example: 4000x3000 with request 1000x800 becomes a 750x600 target.
	 * Halving gives 2000x1500 (size 2), then 1000x750 (size 4), and stops because 500 is not above
	 * 750. Then 750000 / 16 is under the cap of 900000, so the result is 4.
	 */
	public final int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Aims at three quarters of the requested size, so the decode may come out smaller than
		// requested.
		reqWidth = (int) (reqWidth * 0.75);
		reqHeight = (int) (reqHeight * 0.75);
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Halves only while both halved dimensions still exceed the target, so inSampleSize stays
		// a power of two here.
		while ((width / 2) > reqWidth && (height / 2) > reqHeight) {
			height /= 2;
			width /= 2;
			inSampleSize *= 2;
		}

		final float totalPixels = width * height;

		final float totalReqPixelsCap = reqWidth * reqHeight * 2;

		// This second pass can raise the size past a power of two in steps of one, until the pixel
		// count fits the cap.
		while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
			inSampleSize++;
		}

		return inSampleSize;
	}

	// Google Analytics
	@Override
	protected void onStart() {

		// Analytics run only when an analytics id has been saved; onStop uses the same check so
		// start and stop stay paired.
		if (SavedPreferences.getInstance(getApplicationContext())
				.getAnalyticsId() != null) {
			EasyTracker.getInstance().activityStart(this);
		}
		super.onStart();

	}

	@Override
	public void onLowMemory() {
		// Logs and asks the VM to collect garbage before passing the event on.
		Log.e("PHOTOS", "On LOW MEM");
		System.gc();
		super.onLowMemory();
	}

	@Override
	protected void onResume() {

		// The whole ad branch is skipped unless a subclass enabled ads before this call.
		if (isAdvsEnabled) {
			// Handlers and runnables may have been nulled by finish() or clear(); they are rebuilt
			// here so the cycle can restart.
			if (mHideHandler == null)
				mHideHandler = new Handler();
			if (mAdvertRequestHandler == null)
				mAdvertRequestHandler = new Handler();

			if (mHideAdvRunnable == null) {
				mHideAdvRunnable = new Runnable() {

					@Override
					public void run() {
						hideAdv();
					}
				};
			}
			if (mRequestAdvRunnable == null) {
				mRequestAdvRunnable = new Runnable() {

					@Override
					public void run() {
						requestAdvert();
					}
				};
			}
			if (mShowAdvRunnable == null) {
				mShowAdvRunnable = new Runnable() {

					@Override
					public void run() {
						showAdvertView();

					}
				};
			}
			// On a normal resume the ad loads at once. isFirstAdv makes onAdRequestCompleted show
			// the banner and start the hide timer.
			if (!isAdvDismissed) {
				initAd();

				isFirstAdv = true;

				// A banner that was hidden is made visible again without a hide timer; the timer
				// starts when the new request completes.
				if (isAdvertHiden)
					showAdvertViewOnResume();
			} else {
				advsClose = (ImageView) this.findViewById(R.id.closeAdv);
				if (advsClose != null) {
					advsClose.setVisibility(View.GONE);
				}
				bannerAdView = (IMAdView) this.findViewById(R.id.imAdview);
				if (bannerAdView != null) {
					bannerAdView.setVisibility(View.GONE);
				}
				advsContainer = (RelativeLayout) this
						.findViewById(R.id.advscontainer);
				if (advsContainer != null) {
					advsContainer.setVisibility(View.GONE);
				}

				isAdvDismissed = false;
				initRequestThread();
			}
		}
		if (SavedPreferences.getInstance(getApplicationContext())
				.getAnalyticsId() != null) {
			// Unknown class names map to null, and sendAnalytics skips null, so only listed
			// screens are reported on resume.
			sendAnalytics(getMeaningfulName(getClass().getSimpleName()));
		}
		isActionHapenning = false;
		super.onResume();
	}

	/**
	 * Lets a subclass report any screen name, gated on a stored analytics id like the resume path.
	 */
	protected void sendCustomGATarck(String name) {
		if (SavedPreferences.getInstance(getApplicationContext())
				.getAnalyticsId() != null) {
			sendAnalytics(name);
		}
	}

	/**
	 * Maps activity simple names to readable screen labels through a chain of ternaries; any name
	 * not listed yields null.
	 */
	private String getMeaningfulName(String activityName) {
		return activityName.equals("AddComments") ? "Post comment"
				: activityName.equals("AddMember") ? "Add friends to circle"
						: activityName.equals("AddToCircles") ? "Add friend to circles"
								: activityName.equals("AlbumView") ? "Album view"
										: activityName
												.equals("ChoosePosterActivity") ? "Select poster"
												: activityName
														.equals("CircleFriends") ? "Circle friends"
														: activityName
																.equals("CirclesList") ? "Circles list"
																: activityName
																		.equals("CommentsActivity") ? "View Comments"
																		: activityName
																				.equals("EditPosterActivity") ? "Edit poster"
																				: activityName
																						.equals("FriendsList") ? "Friends list"
																						: activityName
																								.equals("FriendsProfile") ? "Friends profile"
																								: activityName
																										.equals("FullScreenGalleryView") ? "Friends profile"
																										: activityName
																												.equals("HomeActivity") ? "Home"
																												: activityName
																														.equals("LinkAccounts") ? "Link accounts"
																														: activityName
																																.equals("MyAccounts") ? "My accounts"
																																: activityName
																																		.equals("MyCircles") ? "My circles"
																																		: activityName
																																				.equals("MyProfile") ? "My profile"
																																				: activityName
																																						.equals("NewCircle") ? "Create new circle"
																																						: activityName
																																								.equals("PreferenceActivity") ? "Add accounts"
																																								: activityName
																																										.equals("SettingScreen") ? "Settings screen"
																																										: activityName
																																												.equals("SharePhotoActivity") ? "Share photo"
																																												: activityName
																																														.equals("SignInActivity") ? "Sign in"
																																														: activityName
																																																.equals("SocialNetworksSelectorActivity") ? "Select social network"
																																																: activityName
																																																		.equals("TagPhotosActivity") ? "Tag photo"
																																																		: activityName
																																																				.equals("TimeLineActivity") ? "Timeline"
																																																				: null;
	}

	/**
	 * The stored analytics id is used as the tracker id. Callers check that it exists before
	 * calling.
	 */
	protected void sendAnalytics(String screenName) {
        mAnalyticInstance = GoogleAnalytics.getInstance(this);
        if (mAnalyticInstance != null && screenName != null) {
            Tracker tracker = mAnalyticInstance.getTracker(SavedPreferences
                    .getInstance(getApplicationContext()).getAnalyticsId());
            if (tracker != null) {
                tracker.sendView(screenName);
            }
        }
	}

	// Google Analytics
	@Override
	protected void onStop() {
		if (SavedPreferences.getInstance(getApplicationContext())
				.getAnalyticsId() != null) {
			EasyTracker.getInstance().activityStop(this);
		}
		super.onStop();
	}

	/**
	 * mUtils is restored here because clear() can null it. A missing network also shows a toast,
	 * so callers need not report it.
	 */
	protected boolean isNetworkConnected() {
		if (mUtils == null)
			mUtils = Utils.getUtils(getApplicationContext());
		boolean connected = mUtils.isNetworkAvailable(this);
		if (!connected) {
			showToast(getString(R.string.no_network));
		}
		return connected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failed crash-reporter registration is only logged, so onCreate still completes.
		try {
			Bugsnag.register(this, "YOUR_BUGSNAG_API_KEY");
		} catch (Exception exep) {
		    Log.e("BUGSNAG", exep.toString());
		    exep.printStackTrace();
		}
		mUtils = Utils.getUtils(getApplicationContext());
	}

	/**
	 * Clears every pending step and then schedules the hide 10 s (advShowTime) later.
	 */
	private void initHideThread() {
		if (mAdvertRequestHandler == null)
			mAdvertRequestHandler = new Handler();
		if (mHideHandler == null)
			mHideHandler = new Handler();
		if (mShowHandler == null)
			mShowHandler = new Handler();

		mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mHideHandler.removeCallbacks(mHideAdvRunnable);
		mShowHandler.removeCallbacks(mShowAdvRunnable);

		mHideHandler.postDelayed(mHideAdvRunnable, advShowTime);
	}

	private void initRequestThread() {

		// Marks the banner as hidden so onResume knows to show it again.
		isAdvertHiden = true;
		if (mAdvertRequestHandler == null)
			mAdvertRequestHandler = new Handler();
		if (mHideHandler == null)
			mHideHandler = new Handler();
		if (mShowHandler == null)
			mShowHandler = new Handler();

		mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mHideHandler.removeCallbacks(mHideAdvRunnable);
		mShowHandler.removeCallbacks(mShowAdvRunnable);

		// The next ad request runs 20 s (advRequestTime) after this call.
		mAdvertRequestHandler.postDelayed(mRequestAdvRunnable, advRequestTime);
	}

	private void initShowThread() {
		if (mAdvertRequestHandler == null)
			mAdvertRequestHandler = new Handler();
		if (mHideHandler == null)
			mHideHandler = new Handler();
		if (mShowHandler == null)
			mShowHandler = new Handler();

		mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mHideHandler.removeCallbacks(mHideAdvRunnable);
		mShowHandler.removeCallbacks(mShowAdvRunnable);

		// Gives the freshly requested ad 10 s before the banner is revealed.
		mShowHandler.postDelayed(mShowAdvRunnable, advShowTime);
	}

	/**
	 * Schedules the next request before hiding the views. The views are looked up again because
	 * clear() may have nulled the fields.
	 */
	private void hideAdv() {
		if (advHideThread != null)
			advHideThread.interrupt();
		initRequestThread();
		if (advsClose != null) {
			advsClose.setVisibility(View.GONE);
		}
		bannerAdView = (IMAdView) this.findViewById(R.id.imAdview);
		if (bannerAdView != null) {
			bannerAdView.setVisibility(View.GONE);
		}
		advsContainer = (RelativeLayout) this.findViewById(R.id.advscontainer);
		if (advsContainer != null) {
			advsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads a new ad and schedules its reveal. Later completions do not show the banner
	 * themselves, because isFirstAdv is already false.
	 */
	private void requestAdvert() {
		if (advRequestThread != null)
			advRequestThread.interrupt();
		initAd();
		initShowThread();
	}

	/**
	 * Reveals the banner and starts its hide timer, closing the loop back to hideAdv.
	 */
	private void showAdvertView() {
		isAdvertHiden = false;
		advsClose = (ImageView) this.findViewById(R.id.closeAdv);
		if (advsClose != null) {
			advsClose.setVisibility(View.VISIBLE);
		}
		bannerAdView = (IMAdView) this.findViewById(R.id.imAdview);
		if (bannerAdView != null) {
			bannerAdView.setVisibility(View.VISIBLE);
		}
		advsContainer = (RelativeLayout) this.findViewById(R.id.advscontainer);
		if (advsContainer != null) {
			advsContainer.setVisibility(View.VISIBLE);
		}
		initHideThread();
	}

	/**
	 * Same reveal as showAdvertView but with no hide timer. The timer comes from
	 * onAdRequestCompleted for the request made in onResume.
	 */
	private void showAdvertViewOnResume() {
		isAdvertHiden = false;
		advsClose = (ImageView) this.findViewById(R.id.closeAdv);
		if (advsClose != null) {
			advsClose.setVisibility(View.VISIBLE);
		}
		bannerAdView = (IMAdView) this.findViewById(R.id.imAdview);
		if (bannerAdView != null) {
			bannerAdView.setVisibility(View.VISIBLE);
		}
		advsContainer = (RelativeLayout) this.findViewById(R.id.advscontainer);
		if (advsContainer != null) {
			advsContainer.setVisibility(View.VISIBLE);
		}
	}

	public boolean isAdvsEnabled() {
		return isAdvsEnabled;
	}

	public void setAdvsEnabled(boolean isAdvsEnabled) {
		this.isAdvsEnabled = isAdvsEnabled;
	}

	/**
	 * Cancels the previous toast so messages replace each other instead of queuing. Matching is
	 * case-insensitive under the default locale.
	 */
	protected void showToast(String message) {
		if (mToast != null)
			mToast.cancel();

		// Any message containing "invalid user" is replaced with a re-login prompt before
		// filtering.
		if (message != null
				&& message.toLowerCase(Locale.getDefault()).contains(
						"invalid user")) {
			message = "There was some server problem…Please logout of the app and login again to continue enjoying Khachack!";

		}
		// Empty messages and known network or certificate errors are dropped. "contains" checks
		// match inside longer text, while "equals" checks match only the whole message. "Unable to
		// resolve host" is suppressed, but "No route to host (x)" would still show.
		if (message != null
				&& message.length() > 0
				&& !message.toLowerCase(Locale.getDefault()).contains("aborted")
				&& !message.toLowerCase(Locale.getDefault()).contains(
						"invalid oauth access token")
				&& !message.toLowerCase(Locale.getDefault()).contains(
						"peer certificate")
				&& !message.toLowerCase(Locale.getDefault()).equals(
						"graph.facebook.com")
				&& !message.toLowerCase(Locale.getDefault()).equals(
						"no route to host")
				&& !message.toLowerCase(Locale.getDefault()).equals(
						"service not available")
				&& !message.toLowerCase(Locale.getDefault()).contains(
						"java.security.cert")
				&& !message.toLowerCase(Locale.getDefault()).contains(
						"unable to resolve")
				&& !message.toLowerCase(Locale.getDefault()).contains(
						"read error")) {
			mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			mToast.show();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void placeRequest(int requestType) {
	}

	/**
	 * On the first run the prompt flag is cleared before the dialog appears, so the user is asked
	 * once. Both dialog buttons call initAd again, which then takes the else branch.
	 */
	protected void initAd() {
		if (SavedPreferences.getInstance(getApplicationContext())
				.requestLocationDialog()) {
			SavedPreferences.getInstance(getApplicationContext())
					.setRequestLocationDialog(false);
			showRequestLoactionDialog();
		} else {
			if (SavedPreferences.getInstance(getApplicationContext())
					.isLocationEnabled()) {
				// getCurrentLocation may return an old or null fix. If it registers a listener, a
				// second queryAd follows when a fresh fix arrives.
				queryAd(getCurrentLocation());
			} else {
				queryAd(null);
			}
		}
	}

	public void showAds() {

	}

	private Location curLocation = null;

	/**
	 * Uses the first enabled non-passive provider. The return value is the last known fix, even
	 * when it is older than the threshold or null while an update is pending.
	 */
	private Location getCurrentLocation() {

		long curTime = System.currentTimeMillis();

		locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final String provider = getProvider(locMgr);

		if (provider != null) {
			curLocation = locMgr.getLastKnownLocation(provider);

			// A recent enough last known fix is used directly; otherwise wait for an update.
			if (curLocation != null
					&& curTime - curLocation.getTime() <= LOCATION_UPDATE_THRESHOLD) {
				if (mLocaListener != null)
					locMgr.removeUpdates(mLocaListener);
			} else {
				setLocationListener(provider, locMgr);
			}
		} else {
			// With no usable provider, the enable-location dialog shows only while the location
			// preference is on.
			if (SavedPreferences.getInstance(getApplicationContext())
					.isLocationEnabled()) {
				SavedPreferences.getInstance(getApplicationContext())
						.setEnableLocationDialog(false);
				showEnableLocationDialog();
			}

		}
		return curLocation;
	}

	/**
	 * Cancel, or dismissing with back, turns the location preference off, so neither initAd nor
	 * getCurrentLocation offers this dialog again. "Open Settings" leaves the preference on.
	 */
	private void showEnableLocationDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Enable location");
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		alertDialogBuilder
				.setMessage("Please enable your location provider settings.");

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SavedPreferences
								.getInstance(getApplicationContext())
								.setLocationEnabled(false);
						dialog.dismiss();

					}
				});

		alertDialogBuilder.setPositiveButton("Open Settings",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));

					}
				});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SavedPreferences.getInstance(getApplicationContext())
						.setLocationEnabled(false);

			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Showing a dialog on a finishing activity is skipped to avoid a window error.
		if (!this.isFinishing())
			alertDialog.show();
	}

	/**
	 * Not cancelable, so the user must choose. Each button stores the choice and reruns initAd,
	 * which then loads an ad with or without a location.
	 */
	private void showRequestLoactionDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Share location");
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setMessage("Khachack would like to use your current location.");
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setNegativeButton("Dont Allow",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					    SavedPreferences.getInstance(getApplicationContext())
						.setLocationEnabled(false);
				dialog.dismiss();
				initAd();

					}
				});

		alertDialogBuilder.setPositiveButton("Allow",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					    SavedPreferences.getInstance(getApplicationContext())
						.setLocationEnabled(true);
				dialog.dismiss();
				initAd();

					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		if (!this.isFinishing())
			alertDialog.show();
	}

	/**
	 * Sets the SDK log level to debug on every call. It also rebinds the close button to this
	 * activity's onClick.
	 */
	protected void queryAd(Location location) {
		IMCommonUtil.setLogLevel(IMCommonUtil.LOG_LEVEL.DEBUG);

		advsContainer = (RelativeLayout) this.findViewById(R.id.advscontainer);
		advsClose = (ImageView) this.findViewById(R.id.closeAdv);
		if (advsClose != null)
			advsClose.setOnClickListener(this);
		bannerAdView = (IMAdView) this.findViewById(R.id.imAdview);

		mAdRequest = null;
		// A fresh request is built each time; the location is attached only when one is known.
		mAdRequest = new IMAdRequest();
		if (location != null)
			mAdRequest.setCurrentLocation(location);
		// A layout without the banner view loads nothing, and no listener callbacks follow.
		if (bannerAdView != null) {
			bannerAdView.setIMAdRequest(mAdRequest);
			bannerAdView.loadNewAd(mAdRequest);
			bannerAdView.setIMAdListener(this);
		}
	}

	/**
	 * Returns the first enabled provider in the order the manager lists them, skipping the passive
	 * provider. Returns null if only passive or none is enabled.
	 */
	private String getProvider(LocationManager mgr) {
		List<String> providers = mgr.getProviders(true);
		String provider = null;
		for (String p : providers) {
			if (!p.equals(LocationManager.PASSIVE_PROVIDER)) {
				provider = p;
				break;
			}
		}
		return provider;
	}

	/**
	 * Removes any earlier listener first, so at most one is registered.
	 */
	private void setLocationListener(String provider,
			final LocationManager locMgr) {
		try {
			if (mLocaListener != null)
				locMgr.removeUpdates(mLocaListener);
			mLocaListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
					// Unregisters when the provider is turned off, so no further update is
					// expected.
					locMgr.removeUpdates(this);
				}

				@Override
				public void onLocationChanged(Location location) {

					// One-shot: the first fix reloads the ad with that location and then
					// unregisters.
					queryAd(location);
					locMgr.removeUpdates(this);
				}
			};
			// Minimum 10000 ms between updates and no minimum distance. An exception here is
			// caught and ignored, leaving the ad on the fix already returned.
			locMgr.requestLocationUpdates(provider, 10000, 0, mLocaListener);
		} catch (Exception excp) {
		}

	}

	/**
	 * Initial runnables; finish() and clear() null them and onResume recreates equivalent ones.
	 */
	private Runnable mHideAdvRunnable = new Runnable() {

		@Override
		public void run() {
			hideAdv();
		}
	};

	private Runnable mRequestAdvRunnable = new Runnable() {

		@Override
		public void run() {
			requestAdvert();
		}
	};

	private Runnable mShowAdvRunnable = new Runnable() {

		@Override
		public void run() {
			showAdvertView();
		}
	};

	@Override
	public void onProgress(ProgressVO progress) {

	}

	/**
	 * A subclass overriding onClick must forward to this method to keep the close-button
	 * behaviour.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.closeAdv) {
			if (advHideThread != null)
				advHideThread.interrupt();
			// Cancelling every pending step before hiding stops an already scheduled show from
			// bringing the banner back.
			mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
			mHideHandler.removeCallbacks(mHideAdvRunnable);
			mShowHandler.removeCallbacks(mShowAdvRunnable);
			advsClose.setVisibility(View.GONE);
			bannerAdView.setVisibility(View.GONE);
			advsContainer.setVisibility(View.GONE);
			// After a manual close, the next ad is requested 20 s later.
			initRequestThread();

		}
	}

	public int getInputType() {
		return 0;
	}

	@Override
	public void onBackPressed() {
		// finish() also runs the handler cleanup in the overridden finish().
		super.onBackPressed();
		finish();
	}

	/**
	 * Any dialog already showing is dismissed first, so only one dialog from this pair is open.
	 */
	protected void showDialog(String msg) {
		hideDialog();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog.setMessage(msg);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with back calls the onDialogCancelled hook, which is empty here for
				// subclasses to override.
				onDialogCancelled();
			}
		});
		if (!isFinishing())
			mProgressDialog.show();
	}

	protected void onDialogCancelled() {
	}

	protected void hideDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onError(Object error) {
	}

	@Override
	public void onSuccess(int requestCode, Object data,
			DownloadListener listner) {
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
	}

	@Override
	public void showProgress(boolean showHide) {
	}

	/**
	 * Returns 0 when the file cannot be read or carries no rotation tag.
	 */
	protected int rotationForImage(Context context, File imageFile) {
		int val = 0;
		try {
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			val = exifRotateInfo(orientation);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Only the three pure rotations map to degrees. Flipped or transposed orientations give 0.
	 */
	private int exifRotateInfo(int exifOrientation) {
		int rotate = 0;
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			rotate = 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			rotate = 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			rotate = 270;
		}
		return rotate;
	}

	/**
	 * Scales to newWidth and keeps the aspect ratio. Example: 1600x1200 at newWidth 800 gives
	 * aspect 1.333 and height 600, a scale of 0.5 on both axes.
	 */
	protected Bitmap getResizedBitmap(Bitmap bitmap, int newWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float aspect = (float) width / height;
		float scaleWidth = newWidth;
		float scaleHeight = scaleWidth / aspect;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth / width, scaleHeight / height);
		// The previous result is recycled here, so a caller may only use the latest bitmap
		// returned.
		if (resizedBitmap != null && resizedBitmap.get() != null) {
			resizedBitmap.get().recycle();
			resizedBitmap.clear();
			resizedBitmap = null;
		}
		resizedBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(bitmap, 0,
				0, width, height, matrix, true));
		// The input bitmap is recycled, so the caller must not draw or reuse it after this call.
		bitmap.recycle();
		return resizedBitmap.get();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Does nothing when the layout has no view with id main, because releaseCallBack returns
		// on null.
		releaseCallBack((ViewGroup) findViewById(R.id.main));
		if (locMgr != null && mLocaListener != null)
			locMgr.removeUpdates(mLocaListener);
		
		// Unless the poster-editing flag is set, the file cache is trimmed asynchronously. It is
		// cut back to 2,000,000 bytes once it exceeds 3,000,000 bytes.
		if (!iseditPoster) {
			long triggerSize = 3000000;
			long targetSize = 2000000;
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}

		System.gc();
	}

	/**
	 * Cancels and nulls every handler and runnable so no ad step runs after finishing. The ad
	 * callbacks that return early when finishing rely on this.
	 */
	@Override
	public void finish() {
		if (mAdvertRequestHandler != null) {
			mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
			mAdvertRequestHandler = null;
			mRequestAdvRunnable = null;
		}
		if (mHideHandler != null) {
			mHideHandler.removeCallbacks(mHideAdvRunnable);
			mHideHandler = null;
			mHideAdvRunnable = null;
		}
		if (mShowHandler != null) {
			mShowHandler.removeCallbacks(mShowAdvRunnable);
			mShowHandler = null;
			mShowAdvRunnable = null;
		}
		super.finish();
	}

	public void intruptOnDestroy() {
	}

	@Override
	public void onResult(ResultVO result) {
	}

	/**
	 * Set true when a request is scheduled and false when the banner is revealed; onResume reads
	 * it.
	 */
	boolean isAdvertHiden = false;

	/**
	 * A full-screen ad opened. The flag makes the next onResume hide the banner and delay the next
	 * request.
	 */
	@Override
	public void onShowAdScreen(IMAdView adView) {
		isAdvDismissed = true;
	}

	private boolean isAdvDismissed = false;

	@Override
	public void onDismissAdScreen(IMAdView adView) {
		// After finish() the handlers are null, so this returns early instead of using them.
		if (isFinishing())
			return;
		mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mHideHandler.removeCallbacks(mHideAdvRunnable);
		mShowHandler.removeCallbacks(mShowAdvRunnable);
		advsClose.setVisibility(View.GONE);
		bannerAdView.setVisibility(View.GONE);
		advsContainer.setVisibility(View.GONE);
		// The cycle continues with a new request 20 s later.
		initRequestThread();

	}

	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		// Uses the same finishing guard as onDismissAdScreen.
		if (isFinishing())
			return;
		// Pending steps are cancelled and none is scheduled, so the cycle stays idle until
		// onResume starts it again.
		mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mHideHandler.removeCallbacks(mHideAdvRunnable);
		mShowHandler.removeCallbacks(mShowAdvRunnable);
		advsClose.setVisibility(View.GONE);
		bannerAdView.setVisibility(View.GONE);
		advsContainer.setVisibility(View.GONE);

	}

	/**
	 * Only the first completed request after onResume reveals the banner directly; later requests
	 * are revealed by the show runnable.
	 */
	private boolean isFirstAdv = true;

	@Override
	public void onAdRequestCompleted(IMAdView adView) {
		if (isFirstAdv) {
			isFirstAdv = false;
			advsClose.setVisibility(View.VISIBLE);
			bannerAdView.setVisibility(View.VISIBLE);
			advsContainer.setVisibility(View.VISIBLE);
			initHideThread();
		}
	}

	@Override
	public void onLeaveApplication(IMAdView adView) {
		// Stops the cycle while the user is outside the app; onResume loads a fresh ad on return.
		mAdvertRequestHandler.removeCallbacks(mRequestAdvRunnable);
		mHideHandler.removeCallbacks(mHideAdvRunnable);
		mShowHandler.removeCallbacks(mShowAdvRunnable);

	}

	// Walks the view tree and detaches drawables so their bitmaps can be freed.
	public void releaseCallBack(ViewGroup parentView) {

		// Stops the recursion for a missing root or a child that is not a ViewGroup.
		if (parentView == null)
			return;
		Drawable db = null;
		int count = parentView.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = parentView.getChildAt(i);
			// For image views, the drawable's callback is detached and the image cleared, so the
			// drawable no longer holds the view.
			if (v instanceof ImageView) {
				if (v == null || ((ImageView) v).getDrawable() == null)
					continue;
				((ImageView) v).getDrawable().setCallback(null);
				((ImageView) v).setImageBitmap(null);
				((ImageView) v).setImageDrawable(null);
				db = ((ImageView) v).getDrawable();
				if (db instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					bitmap.recycle();
				}
				v = null;
				db = null;
			}
			if (v instanceof ImageButton) {

				if (v == null || ((ImageButton) v).getDrawable() == null)
					continue;
				((ImageButton) v).getDrawable().setCallback(null);
				((ImageButton) v).setImageBitmap(null);
				((ImageButton) v).setImageDrawable(null);
				db = ((ImageButton) v).getDrawable();
				if (db instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					bitmap.recycle();
				}
				v = null;
				db = null;
			}
			if (v instanceof Button) {

				// Buttons have their background, not an image, detached and cleared.
				if (v == null || ((Button) v).getBackground() == null)
					continue;
				((Button) v).getBackground().setCallback(null);
				((Button) v).setBackgroundDrawable(null);
				db = ((Button) v).getBackground();
				if (db instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					bitmap.recycle();
				}
				v = null;
				db = null;
			}
			// Background clearing runs only when the class name contains "RelativeLayout", so a
			// renamed subclass keeps its background. Its children are still visited recursively.
			if (v instanceof RelativeLayout) {

				if (v.getClass().getCanonicalName()
								.contains("RelativeLayout")
						&& ((RelativeLayout) v).getBackground() != null) {
					((RelativeLayout) v).getBackground().setCallback(null);
					((RelativeLayout) v).setBackgroundDrawable(null);
					db = ((RelativeLayout) v).getBackground();
					if (db instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						bitmap.recycle();
					}
					db = null;
				}
				releaseCallBack((ViewGroup) v);
			}
			if (v instanceof LinearLayout) {

				if (v.getClass().getCanonicalName()
								.contains("LinearLayout")
						&& ((LinearLayout) v).getBackground() != null) {
					((LinearLayout) v).getBackground().setCallback(null);
					((LinearLayout) v).setBackgroundDrawable(null);
					db = ((LinearLayout) v).getBackground();
					if (db instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						bitmap.recycle();
					}
					db = null;
				}
				releaseCallBack((ViewGroup) v);
			}
			if (v instanceof FrameLayout) {

				if (v.getClass().getCanonicalName()
								.contains("FrameLayout")
						&& ((FrameLayout) v).getBackground() != null) {
					((FrameLayout) v).getBackground().setCallback(null);
					((FrameLayout) v).setBackgroundDrawable(null);
					db = ((FrameLayout) v).getBackground();
					if (db instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						bitmap.recycle();
					}
					db = null;
				}
				releaseCallBack((ViewGroup) v);
			}
			// Pager children are removed from the pager before the recursive pass.
			if (v instanceof ViewPager) {

				if (v == null)
					continue;

				((ViewPager) v).removeAllViews();
				for (int k = 0; k < ((ViewPager) v).getChildCount(); k++) {
					releaseCallBack((ViewGroup) ((ViewPager) v).getChildAt(k));
				}

				releaseCallBack((ViewGroup) v);
				v = null;
				db = null;

			} else if (v instanceof ViewGroup) {
				releaseCallBack((ViewGroup) v);
			}

		}

	}

	/**
	 * Pairs a request code with any object reference. The getters and setters do no validation.
	 */
	class RequestContainer {
		private int requestCode;
		private Object reference;

		public int getRequestCode() {
			return requestCode;
		}

		public void setRequestCode(int requestCode) {
			this.requestCode = requestCode;
		}

		public Object getReference() {
			return reference;
		}

		public void setReference(Object reference) {
			this.reference = reference;
		}

	}

}
