/*
 * Shows photos full screen in a swipeable pager and lets the user favourite, comment on, download
 * and share the one on screen. The photos come either from intent extras, as one photo, or from an
 * album's rows loaded through a CursorLoader. Each page change goes through initData. It copies
 * the current item's id, caption and favourite state into fields and rereads the likes table. It
 * then restarts a 3-second timer that fades the overlay out. Like taps go to Facebook or Twitter
 * through placeRequest, or to Flickr on a worker thread that reports back through mHandler. Every
 * success ends in makeFavorite or makeUnfavorite, which write the new state to the likes table and
 * to the timeline, profile or album tables, depending on the previous screen.
 */
package com.velvino.khachack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.velvino.khachack.adapters.ImagePageradapter;
import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.model.LikesModel;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.widget.SBViewPager;
import com.velvino.khachack.widget.SBZoomableImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description --> Activity to display images in full screen mode
 */
public class FullScreenGalleryView extends ActivityRequestBase  implements  AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener{

	private TextView mFriendName;
	private ImageView mShare,mLike,mComment,mShareImageButton;
	private Handler mHandler;
	private SavedPreferences mPreferences;
	/**
	 * mPreviousScreen comes from the "previousScreen" extra. initData and updateDBFav call equals
	 * on it without a null check, so the launching intent must supply it.
	 */
	private String mTimeLine,profileName,mTimelineTitle,mPreviousScreen,mScreenName,timelinePhoto,shareUrl;
	/**
	 * downloadComments and downloadLikesFB set these flags to true just before placing a request.
	 */
	public boolean isLikeFetching=true,isCommentFetching=true;
	private Intent intent;
	/**
	 * mItemIdentifier is the numeric kind of the current item. In updateProfileData, 200 selects
	 * the Facebook table, 201 the Twitter table and 202 the Flickr table. In initData, 203 hides
	 * the like and comment buttons.
	 */
	private int mItemIdentifier;
	private FacebookHelper mFbHelper;
	private ContentValues values;
	private Cursor cursor;
	private String posterId;
	private ArrayList<CommentsModel> commentsList=new ArrayList<CommentsModel>();
	private ArrayList<LikesModel> likesList;
	private int likesCount,commentsCount;
	private ProgressDialog mEmailDialog;
	private ImagePageradapter mAdapter;
	private String type="";
	private ArrayList<GalleryItem> photos;
	private GalleryItem galItem;
	private RelativeLayout backLayout;
	private String albumId;
	private Loader<Cursor> loader;
	private Timer timer;
	private SBViewPager fullscreenGallery;
	/**
	 * isFavDone works as a busy flag for likes. onLike sets it when a request starts, and while it
	 * is true, like taps only show a please-wait toast. changeData, onError for like codes, and
	 * the 840 success clear it.
	 */
	private boolean isFavDone=false,isFavorited=false,contentVisible,captionPresent;
	/**
	 * position is the page index that initData reads from the adapter. galleryCurrentSelectedItem
	 * is the fling detector's own copy of that index. timelinePosition is only passed on to
	 * CommentsActivity.
	 */
	private int position,galleryCurrentSelectedItem,timelinePosition;
	private AQuery aQuery;
	public ImageOptions aqOptions = new ImageOptions();
	/**
	 * map holds the parameters for the share-link request that sharePhotoToEmail sends.
	 */
	private WeakHashMap<String, Object> map;

	/**
	 * onDestroy calls this to drop the lists, views and strings the activity holds. Cancelling the
	 * timer stops a pending fade-out from posting work after teardown. clear() is the base class's
	 * own teardown.
	 */
	@Override
	public void intruptOnDestroy() {
		mPreferences = null;
		if (likesList != null) {
			likesList.clear();
			likesList = null;
		}
		if (commentsList != null) {
			commentsList.clear();
			commentsList = null;
		}
		if (mAdapter != null) {    
			mAdapter.clear();
			mAdapter = null;
		}
		if (fullscreenGallery != null)
			fullscreenGallery.setOnPageChangeListener(null);
		fullscreenGallery = null;
		backLayout = null;
		mFriendName = null;
		mShare = null;
		mLike = null;
		mComment = null;
		mShare = null;
		mHandler = null;
		mPreferences = null;
		likesList = null;
		commentsList = null;
		backLayout = null;
		mAdapter = null;
		timelinePhoto = null;
		intent = null;
		profileName = null;
		mScreenName = null;
		mTimeLine = null;
		mTimelineTitle = null;
		type = null;
		if (photos != null) {
			photos.clear();
			photos = null;
		}
		loader = null;
		values = null;
		galItem = null;
		albumId = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void finish() {
		// Stop pending requests first. Then save the current photo's favourite state, because only
		// page changes save it otherwise, and the last photo viewed would be missed.
		stopRequests();
		updateLikesDB();
		((ApplicationData) getApplicationContext()).clearPhotoData();//clear images which are loaded;
		super.finish();
	}


	/**
	 * @description --> Stores the current favourite status of the photo in the likes table.
	 */
	private void updateLikesDB() {
		// This is an update-then-insert on the likes table, keyed by timeline_pic_id. update
		// returns the number of rows changed. For example, the first time a given posterId is
		// saved no row matches, update returns 0 and a new row is inserted. Later saves then
		// update that row.
		values  = new ContentValues();
		if(isFavorited){
			values.put("favorited", 1);
		}else{
			values.put("favorited", 0);
		}
		values.put("timeline_pic_id", posterId);
		int i=getContentResolver().update(ContentProviderUris.URI_LIKES, values, "timeline_pic_id = ?", new String[]{posterId});
		if(i==0){
			getContentResolver().insert(ContentProviderUris.URI_LIKES, values);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter must exist before setGallery, because setGallery fills it directly or, for
		// albums, when the loader finishes.
		setContentView(R.layout.full_screen_gallery_view);
		mUtils = Utils.getUtils(getApplicationContext());
		mAdapter=new ImagePageradapter(getSupportFragmentManager(),this);
		// Flickr favourites paging is reset so this screen starts from a fresh state.
		FlickrController.getInstance().setFavPageCount(1); // Start Flickr favourites from the first page
		FlickrController.getInstance().setIsflickrFavsLoaded(false);
		aQuery=new AQuery(this);
		aqOptions=new ImageOptions();
		aqOptions.memCache=true;
		isAdvsEnabled=true; 
		setAdvsEnabled(isAdvsEnabled);
		aqOptions.fileCache=true;
		mFbHelper = FacebookHelper.getInstance(this);
		mPreferences = SavedPreferences.getInstance(getApplicationContext());
		fullscreenGallery=(SBViewPager)findViewById(R.id.full_screen_gallery);
		setGallery();
		//Handler Method to change UI from Threads
		mHandler=new Handler(){
			
			// The handler is built on the UI thread, so these messages run there and may touch
			// views. The Flickr worker in onLike sends 889 after adding a favourite and 890 after
			// removing one.
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==889){
					makeFavorite();
				}else if(msg.what==890){
					makeUnfavorite();
				}
			}
		};


	}

	/**
	 *  Setting Up each and every detail like getting intent and showing the images.
	 */
	private void setGallery() {
		// The "from_album" extra picks the mode. With no extra, one GalleryItem is built from the
		// extras and the views are set up at once. With the value "from_album", album loader 0 is
		// restarted and the views are set up later in makeAlbumPhotos. Any other value leaves the
		// pager without data.
		intent=getIntent();
		if(intent!=null){
			type=intent.getStringExtra("from_album");
			mPreviousScreen=intent.getStringExtra("previousScreen");
			if(type==null){// Single image
				GalleryItem item=new GalleryItem();
				ArrayList<GalleryItem> galList=new ArrayList<GalleryItem>();
				// item_identifier defaults to -1 when the extra is missing, which matches none of
				// the identifier branches in initData.
				mItemIdentifier=intent.getIntExtra("item_identifier", -1);
				item.setIdentifier(mItemIdentifier);
				posterId=intent.getStringExtra("timephotoid");
				item.setPictureId(posterId);
				timelinePhoto=intent.getStringExtra("timelinePhoto");
				item.setAlbumPhotosUrlBig(timelinePhoto);
				profileName=intent.getStringExtra("profile_name");
				mTimeLine=intent.getStringExtra("timeline");
				mTimelineTitle=intent.getStringExtra("timeline title");
				isFavorited=intent.getBooleanExtra("is_fav", false);
				item.setAlbumName(mTimelineTitle);
				item.setFavorited(isFavorited);
				galList.add(item);
				mAdapter.setListData(galList);
				// A single photo is always page 0.
				position=0;
				timelinePosition=intent.getIntExtra("timelinePosition",0);
				initViews();
			}else{
				if(type.equals("from_album")){
					albumId= intent.getStringExtra("albumId");
					// albumId must be assigned before this call, because onCreateLoader builds its
					// selection from it.
					getSupportLoaderManager().restartLoader(0, null, this);
					position=intent.getIntExtra("position", 0);
					mItemIdentifier=intent.getIntExtra("item_identifier",-1);
					mTimelineTitle=intent.getStringExtra("albumName");
					profileName=intent.getStringExtra("profile_name");
				}
			}
		}
	}

	private void initViews() {
		// The fling detector starts on the same page as the pager.
		galleryCurrentSelectedItem=position;
		fullscreenGallery.setAdapter(mAdapter);
		fullscreenGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Pages are tagged with their index, so the tag lookup finds the zoomable image of
				// the new page and asks it to lay out again.
				if(fullscreenGallery.findViewWithTag(arg0) != null){
					((SBZoomableImage) fullscreenGallery.findViewWithTag(arg0)).requestLayout();
				}
				position = arg0;
				// The order matters here. updateLikesDB still sees the previous page's posterId
				// and isFavorited, so it saves the page being left. initData then overwrites those
				// fields with the new page's values.
				updateLikesDB();

				((ApplicationData) getApplicationContext()).clearPhotoData();//clear images which are loaded;
				// A cancelled Timer cannot be reused, so the old page's timer is stopped here and
				// initData creates a new one.
				if (timer != null)
					timer.cancel();
				initData();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// These listeners only cancel the auto-hide timer. onTouch returns false, so the click
		// handlers still receive the event.
		findViewById(R.id.caption_scroll).setOnTouchListener(this);
		findViewById(R.id.download_image).setOnTouchListener(this);
		findViewById(R.id.comment_btn).setOnTouchListener(this);
		findViewById(R.id.like_btn).setOnTouchListener(this);
		findViewById(R.id.shareImage).setOnTouchListener(this);
		getViews();
		initData();
	}


	/**
	 * Initialises both the top and bottom menu.
	 */
	private void getViews() {
		mFriendName = (TextView) findViewById(R.id.friend_name);
		mShareImageButton=(ImageView)findViewById(R.id.shareImage);
		mShareImageButton.setOnClickListener(this);
		backLayout=(RelativeLayout)findViewById(R.id.back);
		backLayout.setOnClickListener(this);
		mLike=(ImageView)findViewById(R.id.like_btn);
		mLike.setOnClickListener(this);
		mShare=(ImageView)findViewById(R.id.download_image);
		mShare.setOnClickListener(this);
		mComment=(ImageView)findViewById(R.id.comment_btn);
		mComment.setOnClickListener(this);
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		if(mItemIdentifier == 203){
			menuInflater.inflate(R.menu.share_menu, menu);
		}else{
			menuInflater.inflate(R.menu.home_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu action needs the current page's image to be loaded. Otherwise isImageLoaded
		// shows a toast and nothing else happens.
		if (isImageLoaded()) {

			if (item.getItemId() == R.id.common_item)
				showDialog();
			else if (item.getItemId() == R.id.social_networks) {
				shareView();
			} else if (item.getItemId() == R.id.circles) {
				// The circles screen receives the image file from AQuery's cache, along with the
				// orientation and photo details. The result comes back under request code 666.
				File myFile = aQuery.getCachedFile(mAdapter.getImageUrl());
				Intent intent = new Intent(this, CirclesList.class);
				intent.setData(Uri.fromFile(myFile));
				intent.putExtra("name", "");
				intent.putExtra("exif", mImgOrientation);
				intent.putExtra("timephotoid", posterId);
				intent.putExtra("albumName", mTimelineTitle);
				intent.putExtra("timelinePhoto", timelinePhoto);
				intent.putExtra("FILE_ABSLOUTE_PATH", myFile.getAbsolutePath());
				intent.putExtra("poster", false);
				startActivityForResult(intent, 666);
			}else if(item.getItemId() == R.id.email){

				sharePhotoToEmail();
			}
		}

		return true;
	}

	private void sharePhotoToEmail() {
		// A photo without an id has no share link on the server, so the error goes through the
		// base controller instead.
		if(posterId != null){
			// A share link already in shareUrl is reused without a new request. Without a network
			// connection nothing happens and no message is shown.
			if(TextUtils.isEmpty(shareUrl)){
				map = new WeakHashMap<String, Object>();
				map.put("client_app","android");
				map.put("shared_by_email", true);
				if(isNetworkConnected()){
					// The base implementation is called directly, so this class's placeRequest
					// override, with its progress indicator and social-network dispatch, is
					// skipped for code 611.
					super.placeRequest(611, this, this, null);
					// The response comes back to onSuccess as key 611. parseUploadedPhotoResponse
					// then reads share_url and calls sendEmail.
					placeServerRequest("http://api.picshare.example/api/photos/"+posterId+"/share",map,0,"JSON",this, true, 611);
					mEmailDialog = new ProgressDialog(this);
					mEmailDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the link request, so no email
							// is sent.
							stopRequests();
						}
					});
					mEmailDialog.setMessage("Fetching email share link...");
					mEmailDialog.show();

				}
			}else{
				sendEmail();
			}
		}else{
			super.placeRequest(611, this, this, null);
			updateControllerOnError(611,"Image not Uploaded. Please try again.");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.common_item);
		// For any item other than 203, common_item becomes the download action. findItem is
		// expected to find common_item in both menu resources.
		if (mItemIdentifier != 203) {
			item.setTitle(getResources().getString(R.string.download_image));
			item.setIcon(R.drawable.menu_download);
		}
		// Returns true when the image is loaded; otherwise it falls back to the base class's
		// result.
		return isImageLoaded() ? true : super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the social network selector for the cached image with its exif orientation
	 */
	public void shareView() {
		// The cached file of the adapter's image URL is shared as a file URI, together with its
		// absolute path and EXIF orientation.
		File myFile = aQuery.getCachedFile(mAdapter.getImageUrl());
		Intent intent = new Intent(this, com.velvino.khachack.SocialNetworksSelectorActivity.class);
		intent.setData(Uri.fromFile(myFile));
		intent.putExtra("name", "");
		intent.putExtra("exif", mImgOrientation);
		intent.putExtra("FILE_ABSLOUTE_PATH", myFile.getAbsolutePath());
		intent.putExtra("poster", false);
		startActivity(intent);
	}

	private void sendEmail() {
		// An empty link, or the literal text "null" that a JSON null can produce, counts as
		// missing and leads to the retry toast.
		if(!isFinishing()&&!TextUtils.isEmpty(shareUrl)&&!shareUrl.equals("null")){
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_share_sub));
			// The type message/rfc822 limits the chooser to apps that handle email.
			sharingIntent.setType("message/rfc822");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey,\n\nClick on the link below to see the picture\n"+shareUrl+
					"\n\nShared via Picshare app\nGet the app from www.picshare.example");
			startActivity(Intent.createChooser(sharingIntent, "Share via:"));
		}else
			showToast("There was some problem in fetching the share link...Please try again!");
	}

	/**
	 * Refreshes the screen for the page at position. It moves the pager there, shows the overlay,
	 * resets the Facebook comment and like state, and copies the item's fields. It then sets the
	 * like icon, the caption and the name, and restarts the auto-hide timer.
	 */
	private void initData() {
		fullscreenGallery.setCurrentItem(position);
		findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
		findViewById(R.id.album_name).setVisibility(View.VISIBLE);
		findViewById(R.id.caption_scroll).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
		// To remove comments and likes data with respect to current image.
		FacebookHelper.getInstance(getApplicationContext()).restCommentsAndLikes();// To remove comments and Likes object list before the new request
		FacebookHelper.getInstance(getApplicationContext()).setIsCurrentCommentsLoaded(false);
		FacebookHelper.getInstance(getApplicationContext()).setIsCurrentLikesLoaded(false);
		// These fields now describe the current page. Later like, comment and save actions read
		// them instead of the adapter.
		mItemIdentifier=mAdapter.getListData().get(position).getIdentifier();
		posterId=mAdapter.getListData().get(position).getPictureId();
		timelinePhoto=mAdapter.getListData().get(position).getAlbumPhotosUrlBig();
		isFavorited=mAdapter.getListData().get(position).isFavorited();
		mTimelineTitle=mAdapter.getListData().get(position).getAlbumName();
		// Identifiers 201, 702, 202 and 703 use the favourite icon set. Every other identifier
		// uses the like icon set.
		if(mItemIdentifier == 201||mItemIdentifier == 702
		        ||mItemIdentifier==202||mItemIdentifier==703)
			mLike.setImageResource(R.drawable.fav_selector);
		else
			mLike.setImageResource(R.drawable.like_selector);	

		// A null caption becomes "" so that trim and equals are safe. A blank caption hides the
		// caption views and clears captionPresent, which keeps showViews from fading them back in.
		if(mTimelineTitle == null)
			mTimelineTitle = "";
		mTimelineTitle=mTimelineTitle.trim();
		if(!mTimelineTitle.equals("")){
			captionPresent = true;
			((TextView)findViewById(R.id.album_name)).setText(mTimelineTitle);

			findViewById(R.id.caption_scroll).setVisibility(View.VISIBLE);
			findViewById(R.id.album_name).setVisibility(View.VISIBLE);
		}else{
			captionPresent = false;
			findViewById(R.id.caption_scroll).setVisibility(View.GONE);
			findViewById(R.id.album_name).setVisibility(View.GONE);
		}

		mFriendName.setText(profileName);
		if(mItemIdentifier==201||mItemIdentifier==702){

			// The Twitter screen name is read only for these identifiers and is later passed to
			// CommentsActivity.
			mScreenName=intent.getStringExtra("screen_name");	
			if(isFavorited)
				mLike.setImageResource(R.drawable.like_pressed);	
		}else if(mItemIdentifier==202||mItemIdentifier==703){
			// Own photos cannot be favourited
			if((mPreviousScreen!=null&&mPreviousScreen.equals("My Profile"))||(mPreviousScreen!=null&&mPreviousScreen.equals("My Profile Album View"))){
				mLike.setImageResource(R.drawable.like_normal);
				mLike.setEnabled(false);
				// setAlpha(int) takes 0–255, so 100 dims the disabled button to about 40 percent
				// opacity.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					mLike.setAlpha(100);
			}else if(isFavorited)
				mLike.setImageResource(R.drawable.like_pressed);	
		}
		else if(mItemIdentifier==200){
			if(isFavorited){
				mLike.setImageResource(R.drawable.full_like_pressed);	
			}
		}
		// These are the same views that getViews already bound, so these lines only rebind the
		// listeners.
		mShare=(ImageView)findViewById(R.id.download_image);
		mShare.setOnClickListener(this);
		mComment=(ImageView)findViewById(R.id.comment_btn);
		mComment.setOnClickListener(this);


		if(mTimeLine!=null&&mTimeLine.equals("timeline")){

			if(mItemIdentifier==200){
				if(commentsCount>0){

				}
			}
		}

		// Hide like and comment buttons for this kind of item
		if(mItemIdentifier == 203){
			mFriendName.setText("");
			mLike.setVisibility(View.GONE);
			mComment.setVisibility(View.GONE);
			mShareImageButton.setVisibility(View.VISIBLE);
		}

		// From the user's own profile, the name shown comes from saved preferences for each
		// service. For example, a Twitter username "ann" is shown as "@ann", and item 203 shows no
		// name.
		if(mPreviousScreen.equals("My Profile")||mPreviousScreen.equals("My Profile Album View")){
			if(mItemIdentifier==202){
				profileName=mPreferences.getFlickrUserName();
			}else if(mItemIdentifier==201){
				profileName="@"+mPreferences.getTwitterUsername();
			}else if(mItemIdentifier==200){
				profileName=mPreferences.getFBUserName();
			}else if(mItemIdentifier ==203){
				profileName = "";
			}
			mFriendName.setText(profileName);
		}
		
		// A likes-table row, when one exists, overrides the favourite state taken from the adapter
		// item. Identifiers 701 and 200 use the full-size like icons. Without a row, the state and
		// icons set above stay as they are.
		cursor=getContentResolver().query(ContentProviderUris.URI_LIKES, null, "timeline_pic_id=?",new String[]{posterId},null);

		if (cursor != null && cursor.moveToNext()) {
			if(cursor.getInt(cursor.getColumnIndex("favorited"))==1){
				isFavorited=true;
				if(mItemIdentifier==701||mItemIdentifier==200)
					mLike.setImageResource(R.drawable.full_like_pressed);
				else
					mLike.setImageResource(R.drawable.like_pressed);	
			}else{
				isFavorited=false;
				if(mItemIdentifier==701||mItemIdentifier==200)
					mLike.setImageResource(R.drawable.full_like_normal);
				else
					mLike.setImageResource(R.drawable.like_normal);	
			}
		}

		if (cursor != null)
			cursor.close();

		// Timer fires once, after 3000 ms, on its own thread. The view change is therefore posted
		// to the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showViews(false);
					}
				});
			}
		}, 3000);

		showViews(true);
	}

	/**
	 * contentVisible records the overlay state so that startAction can toggle it. Caption views
	 * are animated only when a caption exists. A NullPointerException from a view missing in the
	 * layout is logged, and the remaining steps are skipped.
	 */
	private void showViews(boolean visible) {
		try {
			contentVisible = visible;
			if (visible) {
				if (captionPresent) {
					findViewById(R.id.caption_scroll).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
					findViewById(R.id.caption_scroll).setVisibility(View.VISIBLE);
					findViewById(R.id.album_name).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
					findViewById(R.id.album_name).setVisibility(View.VISIBLE);
				}

				findViewById(R.id.titleBar).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
				findViewById(R.id.image_option).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				findViewById(R.id.image_option).setVisibility(View.VISIBLE);
			}else{
				if (captionPresent) {
					findViewById(R.id.album_name).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
					findViewById(R.id.album_name).setVisibility(View.INVISIBLE);
					findViewById(R.id.caption_scroll).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
					findViewById(R.id.caption_scroll).setVisibility(View.INVISIBLE);
				}

				findViewById(R.id.titleBar).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				findViewById(R.id.titleBar).setVisibility(View.INVISIBLE);
				findViewById(R.id.image_option).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				findViewById(R.id.image_option).setVisibility(View.INVISIBLE);
			}
		}catch(NullPointerException e){
			Log.d("EXE", e.toString());
		}
	}

	@Override
	public void onClick(View view) {
		// Views that carry a tag, such as the pager pages, only toggle the overlay. Untagged views
		// are dispatched by their id.
		super.onClick(view);
		if (view.getTag() != null) {
			startAction();
		} else {
			switch (view.getId()) {
			case R.id.download_image: {
				if (isImageLoaded()) {
					showDialog(); 
				}
				break;
			}
			case R.id.like_btn: {
				if (isImageLoaded()) {
					// While a like request is running, further taps are refused, so only one
					// request is ever in progress.
					if(!isFavDone)
						onLike();
					else
						showToast(getResources().getString(R.string.please_wait));
				}
				break;
			} 
			case R.id.comment_btn: {
				if (isImageLoaded()) {
					onCommentImage();
				}
				break;
			}
			case R.id.shareImage: {
				if (isImageLoaded()) {
					openOptionsMenu();
				}
				break;
			}	
			case R.id.fullscreen_photo_posted: {
				startAction();
				break;
			}
			case R.id.back:
				finish();
				break;


			}
		}
	}
	private boolean isImageLoaded() {
		// The current page's view is found by the tag that equals its index. That view must be
		// attached, because the cast result is used without a null check.
		SBZoomableImage image = (SBZoomableImage) fullscreenGallery.findViewWithTag(fullscreenGallery.getCurrentItem());
		if (image.isLoaded()) {
			return true;
		} else {
			showToast("Image not loaded");
			return false;
		}
	}
	private void showDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Download Image");
		alertDialogBuilder.setMessage("Do you want to save this image?");
		// The save only starts if external storage is mounted. The success toast is shown as soon
		// as the download is queued, before the bitmap arrives.
		alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					showProgress(true);
					downloadImage();
					showToast("Image downloaded to Picshare folder");
				} else {
					showToast(getString(R.string.external_storage_na_message));
				}
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * On Likes: likes or unlikes the photo on Facebook, favourites or unfavourites it on Flickr or Twitter,
	 * depending on the type of data and its current status.
	 * Executes a separate thread for Flickr account
	 */
	private void onLike() {

		// Only runs when the network is connected. The request code follows the identifier and the
		// current state. For 200, 863 removes the like and 834 adds it. For 201, 503 removes the
		// favourite and 502 adds it. For 202, a worker thread calls Flickr.
		if(isNetworkConnected()){
			isFavDone=true;
			showProgress(true);
			if(mItemIdentifier==200){
				if(isFavorited){
					downloadComments(863,this,this,posterId);
				}else{
					downloadComments(834,this,this, posterId);
				}
			}else if(mItemIdentifier==202){ // Flickr calls run on a separate thread

				// The handler is copied to a local variable so that the worker thread posts to the
				// handler that existed when it started.
				final Handler handler = mHandler;
				Runnable favoritesProcessThread = new Runnable() {
					@Override
					public void run() {
						// An authenticated Flickr client is built from the stored OAuth token and
						// secret each time a favourite is toggled.
						OAuthToken token = FlickrController.getInstance(FullScreenGalleryView.this).getOAuth(FullScreenGalleryView.this).getToken();
						Flickr tempFlickr = FlickrController.getInstance().getFlickrAuthed(token.getOauthToken(), token.getOauthTokenSecret());
						try {

							// isFavorited is read on the worker thread to choose between remove
							// and add. The UI thread changes it only after the result arrives.
							if(isFavorited){
								tempFlickr.getFavoritesInterface().remove(posterId);
								handler.sendEmptyMessage(890);
							}else{
								tempFlickr.getFavoritesInterface().add(posterId);
								handler.sendEmptyMessage(889);
							}
						} catch (InvalidKeyException e) {
							// Every checked failure goes to postFavError, which clears the busy
							// state on the UI thread.
							e.printStackTrace();
							postFavError(handler);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
							postFavError(handler);
						} catch (IOException e) {
							e.printStackTrace();
							postFavError(handler);
						} catch (FlickrException e) {
							e.printStackTrace();
							postFavError(handler);
						} catch (JSONException e) {
							e.printStackTrace();
							postFavError(handler);
						}
					}
				};
				Thread thread = new Thread(favoritesProcessThread);
				thread.start();

			}else if(mItemIdentifier==201){
				if(isFavorited){
					downloadComments(503,this,this, posterId);
				}else{
					downloadComments(502,this,this, posterId);	
				}
			}
		}
	}

	private void postFavError(Handler handler) {
		// The error is posted through the handler so that the progress indicator and toast run on
		// the UI thread. Code 889 is in onError's list, so isFavDone is cleared and the user can
		// retry.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				onError(889, "Unable to update favourite status. Please try again.");
			}
		});
	}

	public void downloadComments(int requestCode,Context context,DownloadListener downloadlistener, String id) {
		// onLike sends its Facebook and Twitter codes through here. This sets isCommentFetching
		// and then calls this class's placeRequest override.
		isCommentFetching=true;
		placeRequest(requestCode, context,downloadlistener, id);
	}


	/**
	 * @description --> Places a request for Facebook likes
	 * @param requestType
	 * @param context
	 * @param downloadlistener
	 * @param id
	 */
	public void downloadLikesFB(int requestType,Context context,DownloadListener downloadlistener, String id) {
		// Sets isLikeFetching and then hands the request to placeRequest.
		isLikeFetching=true;
		placeRequest(requestType, context,downloadlistener, id);
	}


	/**
	 * On_Comment_Image:comment operation performed on particular friend's data .
	 * on comment starts the comment activity
	 */
	private void onCommentImage() {
		// Without a network connection nothing happens. The comments screen gets request code 25,
		// and onActivityResult reads the favourite state it returns.
		if(isNetworkConnected()){									
			intent=new Intent(getApplicationContext(), CommentsActivity.class);
			intent.putExtra("identifier",mItemIdentifier);
			intent.putExtra("timelinePhoto",timelinePhoto);
			intent.putExtra("is_fav",isFavorited);
			intent.putExtra("profile_name",profileName);
			intent.putExtra("item_identifier",mItemIdentifier);
			intent.putExtra("position",timelinePosition);
			intent.putExtra("comments_count",commentsCount);
			intent.putExtra("timephotoid",posterId);
			intent.putExtra("likes_count",likesCount);
			intent.putExtra("screen_name", mScreenName);
			intent.putExtra("timeline title", mTimelineTitle);
			intent.putExtra("previousScreen", mPreviousScreen);
			startActivityForResult(intent,25);
		}
	}

	/**
	 * On_Place_Request:calls the service request according to the user action.
	 * here the request is placed for Facebook like/unlike and Twitter favourite/unfavourite.
	 */
	@Override
	public void placeRequest(int requestCode, Context context,
			DownloadListener downloadListener,Object object) {
		// The base request is placed first, and the matching service call follows. Codes 834 and
		// 863 post or delete a Facebook like. Codes 502 and 503 set or clear a Twitter favourite.
		// For Twitter the id must be numeric text, or Long.parseLong throws a
		// NumberFormatException.
		super.placeRequest(requestCode, context, downloadListener, object);
		showProgress(true);
		if(requestCode==834){
			mFbHelper.postLike(this, object.toString());
		}else if(requestCode==863){
			mFbHelper.deleteLike(this, object.toString());
		}else if(requestCode==502){
			TwitterWorker.getInstance(context).sendFav(this,Long.parseLong(object.toString()),true);
		}else if(requestCode==503){
			TwitterWorker.getInstance(context).sendFav(this,Long.parseLong(object.toString()),false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSuccess(int key, Object val, DownloadListener downloadlistener) {
		// Dispatches by request key. Keys 827 and 833 store comments and likes only when mTimeLine
		// is not "timeline", so mTimeLine must be non-null for those keys. Keys 834 and 502 end in
		// makeFavorite, keys 863 and 503 in makeUnfavorite, and key 611 carries the share-link
		// response.
		if (key == 827) {
			showProgress(false);
			if(!mTimeLine.equals("timeline")){
				if (commentsList != null) {
					commentsList.clear();
					commentsList = null;
				}
				commentsList = new ArrayList<CommentsModel>((ArrayList<CommentsModel>) val);
				commentsCount = commentsList.size();
			}
		}else if (key == 833) {
			showProgress(false);
			if(!mTimeLine.equals("timeline")){
				if (likesList != null) {
					likesList.clear();
					likesList = null;
				}
				likesList = new ArrayList<LikesModel>((ArrayList<LikesModel>) val);
				likesCount = likesList.size();
			}
		}else if (key == 604){
			showProgress(false);
			if (commentsList != null) {
				commentsList.clear();
				commentsList = null;
			}
			commentsList = new ArrayList<CommentsModel>((ArrayList<CommentsModel>) val);
			// For key 604, the count comes from the launch intent's comments_count extra rather
			// than from the list size.
			commentsCount = intent.getIntExtra("comments_count", 0);
		}else if(key==840){
			showProgress(false);
			showToast("Favourited");
			isFavDone=false;
			mLike.setImageResource(R.drawable.like_pressed);
			// After key 840 the button stays disabled, so the photo cannot be unfavourited from
			// this screen.
			mLike.setEnabled(false);
		}
		else if(key == 834||key == 502){
			makeFavorite();
		}else if(key == 863||key == 503){
			makeUnfavorite();
		}else if(key==611){

			parseUploadedPhotoResponse(val.toString(),key);

		}
	}

	/**
	 * Reads the share link from the server response and sends the email.
	 */
	private void parseUploadedPhotoResponse(String val, int key) {
		// The progress dialog is closed first. If the JSON has no share_url or does not parse,
		// shareUrl stays unchanged, and sendEmail then shows its retry toast.
		if(mEmailDialog != null && mEmailDialog.isShowing())
			mEmailDialog.dismiss();
		try {
			JSONObject jsonDoc = new JSONObject(val.toString());
			shareUrl = jsonDoc.getString("share_url");
		} catch (JSONException e) {}
		sendEmail();
		
	}



	/**
	 * Identifier 200 shows "Liked" with the full-size icon, and every other identifier shows
	 * "Favourited". mLike is checked for null because a handler message can arrive after
	 * intruptOnDestroy has cleared it.
	 */
	private void makeFavorite() {
		if(mItemIdentifier==200){
			showToast("Liked");
			if(mLike!=null)
				mLike.setImageResource(R.drawable.full_like_pressed);
		}else{
			showToast("Favourited");
			if(mLike!=null)
				mLike.setImageResource(R.drawable.like_pressed);
		}
		changeData(true);
	}

	private void makeUnfavorite() {
		if(mItemIdentifier==200){
			showToast("Unliked");
			if(mLike!=null)
				mLike.setImageResource(R.drawable.full_like_normal);
		}else{
			showToast("Unfavourited");
			if(mLike!=null)
				mLike.setImageResource(R.drawable.like_normal);
		}
		changeData(false);
	}

	private void changeData(boolean fav) {
		// The order matters here. The flag is set, the likes table row is saved and the busy flag
		// cleared, and only then are the other tables updated.
		isFavorited=fav;
		updateLikesDB();
		isFavDone=false;
		showProgress(false);
		updateDb(isFavorited);
	}
	/**
	 * Updates the respective file DB and also 'Timeline' and 'Album' DB
	 * @param isFavorited - New Favorite Status
	 */
	private void updateDb(boolean isFavorited) {
		// Converts the boolean to the 1 or 0 stored in the favorited columns.
		if(isFavorited)
			updateDBFav(1);
		else
			updateDBFav(0);
	}

	/**
	 * @param fav - The current updated fav status
	 */
	private void updateDBFav(int fav) {
		/* If timeline screen, then update Timeline DB and the respective profile DBs
		 * Else (if MyProfile or FriendProfile Album View), then update respective DBs and timeline 
		 */
		if(mPreviousScreen.equals("Timeline")){
			updateTimelineFavorite(posterId,fav,mItemIdentifier);
		}else if(mPreviousScreen.equals("My Profile")||mPreviousScreen.equals("My Profile Album View")||mPreviousScreen.equals("friend_profile_album_view")){
			updateAlbumFavorite(mPreviousScreen,posterId,mItemIdentifier,fav);
		}
	}

	/**
	 * @param picId - Id of Curr Timeline image
	 * @param fav - The new fav status
	 * If TIMELINE screen update TIMELINE DB and respective PROFILE DB and ALBUM DB
	 */
	private void updateTimelineFavorite(String picId,
			int fav, int mItemIdentifier) {
		values = new ContentValues();
		values.put("favorited", fav);
		// Updates rows whose timeline_pic_id matches the photo. A row that does not exist is
		// simply left unchanged.
		getContentResolver().update(ContentProviderUris.URI_TIMELINE,values , "timeline_pic_id = ?", new String[] {picId});
		// Below updates the profile DB, this screen can be true even if profile is not been checked by user..i.e no data in PROFILE DB, the update would failwithout effect the actual functionality
		updateProfileData(picId,fav,mItemIdentifier);
	}

	/**
	 * Maps the identifier to the service table and its id column. For example, 201 with id "12345"
	 * updates rows in the Twitter table where image_id = 12345, and then album rows where
	 * album_pic_id = 12345.
	 */
	private void updateProfileData(String picId, int fav,
			int mItemIdentifier) {
		Uri uri = null;
		String picKey = null;
		switch (mItemIdentifier) {
		case 200:
			uri = ContentProviderUris.URI_FACEBOOK;
			picKey = "gallery_id";
			break;
		case 201:
			uri = ContentProviderUris.URI_TWITTER;
			picKey = "image_id";
			break;
		case 202:
			uri = ContentProviderUris.URI_FLICKR;
			picKey = "stream_id";
			break;
		}

		ContentValues cv = new ContentValues();
		cv.put("favorited", fav);
		getContentResolver().update(uri, cv, picKey+" = ?", new String[]{picId});
		getContentResolver().update(ContentProviderUris.URI_ALBUM,cv , "album_pic_id = ?", new String[] {picId});


	}




	/**
	 * @param previousView - Name of the previous screen
	 * @param picId - PosterId
	 * @param mIdentifier - Data Identifier
	 * @param fav - New Fav Status
	 */
	private void updateAlbumFavorite(String previousView, String picId,
			int mIdentifier, int fav) {
		values = new ContentValues();
		values.put("favorited", fav);
		// From an album view, the album table and then the timeline table are updated. From "My
		// Profile", the service table for the identifier and then the timeline table are updated.
		// An identifier outside 200–202 only updates the timeline.
		if(previousView.equals("My Profile Album View")||previousView.equals("friend_profile_album_view")){
			getContentResolver().update(ContentProviderUris.URI_ALBUM,values , "album_pic_id = ?", new String[] {picId});
			updateTimelineData(picId,fav);
		}else if(previousView.equals("My Profile")){
			if(mIdentifier == 201)
				getContentResolver().update(ContentProviderUris.URI_TWITTER,values ,"image_id = ?", new String[] {picId});
			else if(mIdentifier == 202)
				getContentResolver().update(ContentProviderUris.URI_FLICKR,values , "stream_id = ?", new String[] {picId});
			else if(mIdentifier == 200)
				getContentResolver().update(ContentProviderUris.URI_FACEBOOK,values ,"gallery_id = ?", new String[] {picId});

			updateTimelineData(picId, fav);

		}

	}

	/**
	 * @param picId
	 * @param fav
	 */
	private void updateTimelineData(String picId, int fav) {
		// Only the timeline table's favorited column is written, matched by timeline_pic_id.
		values = new ContentValues();
		values.put("favorited", fav);

		getContentResolver().update(ContentProviderUris.URI_TIMELINE,values ,"timeline_pic_id = ?", new String[] {picId});

	}
	//for downloading Image to the local
	private void downloadImage(){

		// AQuery loads the current page's full-size URL into the imageLoader view, using the file
		// and memory caches. The callback saves the bitmap only when one arrives. The progress
		// indicator is hidden as soon as the load is queued, not when it ends.
		BitmapAjaxCallback cb=new BitmapAjaxCallback(){
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				if(bm!=null){
					saveBitmap(bm);
				}
			};
		};
		cb.url(mAdapter.getListData().get(fullscreenGallery.getCurrentItem()).getAlbumPhotosUrlBig()).animation(AQuery.FADE_IN).ratio(1);
		cb.fileCache(true);
		cb.memCache(true);
		ImageView view=(ImageView)findViewById(R.id.imageLoader);
		aQuery.id(view).image(cb);
		showProgress(false);
	}

	private void saveBitmap(Bitmap bm) {
		if(bm!=null){
			// savePhoto returns the text that the toast shows.
			showToast(mUtils.savePhoto(this, bm));
		}
	}

	@Override
	public void showProgress(boolean flag) {
		// The progress indicator changes only when title_loading exists in the current layout.
		if (findViewById(R.id.title_loading) != null) {
			if (flag) {
				findViewById(R.id.title_loading).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.title_loading).setVisibility(View.INVISIBLE);
			}
		}
	}


	@Override
	public void onError(int requestCode, String msg) {
		// Only like and favourite codes clear the busy flag so the user can retry. Every error is
		// shown as a toast.
		if(requestCode==834||requestCode==863||requestCode==502||requestCode==503||requestCode==889||requestCode==890)
			isFavDone=false;
		showToast(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 25 returns from CommentsActivity. A missing is_fav extra reads as false, and the
		// icon set follows identifier 200, as in makeFavorite.
		if(requestCode==25 && data!=null){
			isFavorited=data.getBooleanExtra("is_fav",false);
			if(isFavorited){
				if(mItemIdentifier==200)
					mLike.setImageResource(R.drawable.full_like_pressed);
				else
					mLike.setImageResource(R.drawable.like_pressed);
			}else{
				if(mItemIdentifier==200)
					mLike.setImageResource(R.drawable.full_like_normal);
				else
					mLike.setImageResource(R.drawable.like_normal);
			}
		}
	}

	public void onItemSelected() {
		// Unlike updateLikesDB, this calls insert only, with no update attempt first. It then
		// resets the loaded photos and the timer and refreshes the page.
		values = new ContentValues();
		values.put("favorited", isFavorited);
		values.put("timeline_pic_id", posterId);
		getContentResolver().insert(ContentProviderUris.URI_LIKES, values);


		((ApplicationData) getApplicationContext()).clearPhotoData();//clear images which are loaded;
		if (timer != null)
			timer.cancel();
		initData();
	}
	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		super.onDestroy();
	}

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		// The bitmap is compressed to JPEG at quality 100 into memory. It is then inserted into
		// MediaStore with an empty title, and the returned path is parsed as a Uri.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", null);
		return Uri.parse(path);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Selects every album-table row whose album_id equals albumId. The loader id and the
		// arguments are ignored.
		loader =  new CursorLoader(this,ContentProviderUris.URI_ALBUM, null, "album_id=?", new String[]{albumId},null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		makeAlbumPhotos(arg1);
	}
	private void makeAlbumPhotos(Cursor cursor) {    
		// Builds one GalleryItem per row. A row whose album_pic_url is null is still added, but
		// none of its fields are set. album_pic_identifier must hold integer text, or parseInt
		// throws. For example, three rows give three pages, opened at the position from the
		// intent.
		if(cursor!=null && cursor.moveToFirst()){
			photos=new ArrayList<GalleryItem>();
			do {
				galItem=new GalleryItem();
				if(cursor.getString(cursor.getColumnIndex("album_pic_url"))!=null){
					galItem.setAlbumId(albumId);
					galItem.setPictureId(cursor.getString(cursor.getColumnIndex("album_pic_id")));
					galItem.setAlbumName(cursor.getString(cursor.getColumnIndex("album_name")));
					galItem.setAlbumPhotosUrl(cursor.getString(cursor.getColumnIndex("album_pic_url")));
					galItem.setAlbumPhotosUrlBig(cursor.getString(cursor.getColumnIndex("album_pic_url_big")));
					galItem.setIdentifier(Integer.parseInt(cursor.getString(cursor.getColumnIndex("album_pic_identifier"))));
					// Only a stored 1 means favourited; any other value reads as not favourited.
					if(cursor.getInt(cursor.getColumnIndex("favorited"))==1){//this is the condition for checking favourite or not.
						galItem.setFavorited(true);
					}else{
						galItem.setFavorited(false);
					}
				}
				photos.add(galItem);

			} while(cursor.moveToNext());
		}
		// An empty cursor leaves the adapter and pager untouched, so no views are set up.
		if (photos != null && !photos.isEmpty()){	
			mAdapter.setListData(photos);
			initViews();
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on an item only toggles the overlay.
		startAction();
	}

	private void startAction() {
		// The timer is cancelled so that a pending auto-hide cannot undo this manual toggle.
		if (timer != null)
			timer.cancel();
		if(contentVisible)
			showViews(false);
		else
			showViews(true);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the bound views stops the auto-hide, so the overlay stays until tapped
		// away. Returning false leaves the event to the view.
		if (timer != null)
			timer.cancel();
		return false;
	}
	/**
	 * This listener has empty callbacks and is only attached to the slide animations.
	 */
	public class GameAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Turns horizontal flings into page changes. A right-to-left swipe needs more than 300 px of
	 * travel and a speed above 700. A left-to-right swipe needs more than 300 px and a speed above
	 * 800. For example, moving from x=900 to x=500 at a velocityX of -1000 gives 400 px and 1000,
	 * so the next page opens unless this is the last page.
	 */
	public class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {

		int kEvent;
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (e1 == null || e2 == null)
				return false;
			// Gestures with more than one finger are ignored, so a pinch-zoom is not treated as a
			// swipe.
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			else { 
				Log.d("TAF",Math.abs(velocityX)+"");
				Log.d("TAF",(e1.getX() - e2.getX())+"");
				try {
				if((e1.getX() - e2.getX()) > 300.0F && Math.abs((velocityX)) > 700.0F) {// right to left swipe 
					if(mAdapter.getListData().size() > 1){
						if(galleryCurrentSelectedItem < mAdapter.getListData().size() - 1){
							Animation an =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_right);
							an.setAnimationListener(new GameAnimationListener());
							fullscreenGallery.startAnimation(an);// --> starting the animation on the View
							galleryCurrentSelectedItem = galleryCurrentSelectedItem + 1;

							Log.d("TAG", "RIGHT TO LEFT CALLED");
							fullscreenGallery.setCurrentItem(galleryCurrentSelectedItem);
						}
					}	
					// A qualifying swipe is consumed even on the last or first page, where no page
					// change happens.
					return true;
				}  else  if((e2.getX() - e1.getX()) > 300.0F && Math.abs((velocityX)) > 800.0F){// left to right swipe
					if(galleryCurrentSelectedItem > 0){
						Animation an =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_left);
						an.setAnimationListener(new GameAnimationListener());
						fullscreenGallery.startAnimation(an);// --> starting the animation on the View
						galleryCurrentSelectedItem = galleryCurrentSelectedItem - 1;
						fullscreenGallery.setCurrentItem(galleryCurrentSelectedItem);
					}
					return true;
				}
				} catch (Exception e) {
				}
			}
			return false;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
	        long id) {
		// Same as the no-argument onItemSelected. It inserts the likes row, resets the loaded
		// photos and the timer, and reruns initData for the current position.
		values = new ContentValues();
		values.put("favorited", isFavorited);
		values.put("timeline_pic_id", posterId);
		getContentResolver().insert(ContentProviderUris.URI_LIKES, values);


		((ApplicationData) getApplicationContext()).clearPhotoData();//clear images which are loaded;
		if (timer != null)
			timer.cancel();
		initData();

	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


}
