/*
 * Shows one posted photo with its comments and its likes or favourites, and lets the user reply,
 * tweet or toggle a like, in one of three modes chosen by the item_identifier extra: 200 drives
 * FacebookHelper, 201 drives TwitterWorker and 202 drives FlickrController. Taps and list paging
 * call placeRequest, which hands each request code to the matching helper. Answers come back
 * through onSuccess and onError, where pages are appended to the local lists and copied into
 * ApplicationData, and the adapters are then refilled from those ApplicationData copies. A like
 * toggle ends in changeData, which writes the favorited flag into several content-provider tables,
 * and intruptOnDestroy resets the shared FacebookHelper paging state when the screen goes away.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.velvino.khachack.adapters.CommentsAdapter;
import com.velvino.khachack.adapters.LikesAdapter;
import com.velvino.khachack.android.widget.LoadMoreListView;
import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.model.LikesModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Passes itself as both Context and DownloadListener to each request it places, so every result
 * returns to this class's onSuccess or onError; requestInProgress comes from ActivityRequestBase.
 */
public class CommentsActivity extends ActivityRequestBase {

	/**
	 * Never filled from commentsList directly; setCommentsList and onResume give it a copy of the
	 * comments held in ApplicationData.
	 */
	private CommentsAdapter mAdapter;
	private RelativeLayout mLayout;
	private LoadMoreListView mLikesList;
	private LinearLayout mCommentsLayout;
	private LinearLayout mLikesLayout;
	/**
	 * Index and pixel offset of the first visible row, saved just before an adapter is refilled so
	 * setSelectionFromTop can put the list back where the user was.
	 */
	private int likesFirstVisiblePosition;
	private int commentsFirstVisiblePosition;
	private int likesTop;
	private int commentsTop;

	private SBRemoteImageView mImagePosted;
	private EditText mEtComments;
	private LoadMoreListView mLvComments;
	private Button mBtnSend;
	/**
	 * Set once a comments response arrives as an empty string; after that the comments list stops
	 * asking for more pages.
	 */
	private boolean loadFinished;

	/**
	 * Accumulates every comment page received; likesArrow and onResume replace it with the
	 * ApplicationData copy.
	 */
	private ArrayList<CommentsModel> commentsList;
	private ArrayList<LikesModel> mLikesListModel;
	private String profileName = null;
	private String timelinePhoto = null;

	private TextView mFriendName;
	private String posterId;
	private String mMessage;
	private Intent intent;
	/**
	 * Stays -1 when the extra is missing, in which case none of the mode branches in initData run.
	 */
	private int mItemIdentifier;
	private ImageView mLikePhoto;
	private String LIKED = "Liked";
	private String UNLIKED = "Unliked";
	private String FAVORITED = "Favorited";
	private String UNFAVOURITED = "Unfavourited";
	private String mScreenName;
	private String mTitle;
	private RelativeLayout mCommentsTab;
	private RelativeLayout mLikesTab;
	private RelativeLayout mbackLayout;
	private Handler mHandler;
	/**
	 * True while a Facebook or Flickr like toggle is pending, so a second tap only shows a toast;
	 * changeData and postFavError clear it.
	 */
	private boolean isFavDone = false;
	/**
	 * Current like state of the photo, sent back to the caller as the is_fav result.
	 */
	private boolean isFav = false;
	/**
	 * Starts from the comments_count extra; a value of exactly 0 triggers the first comment fetch,
	 * a tweet adds one, and setCommentsList resets it to the adapter's count.
	 */
	private int commentsCount;
	/**
	 * Set true by downloadLikesFB before each likes request.
	 */
	public boolean isLikeFetching = true;
	/**
	 * Set true by downloadComments before each request it places, which includes the like and
	 * unlike codes.
	 */
	public boolean isCommentFetching = true;
	private JsonParser parser;
	private LikesAdapter mLikesAdapter;
	private String mPreviousScreen;
	private FacebookHelper mFbHelper;
	private TextView mTvCount;
	private int screenNameLength;
	/**
	 * Tweet length limit used by the counter and the length filter; modes 200 and 202 set it to 0,
	 * which switches the counter off in the text watcher.
	 */
	private int mTextCount=140;
	/**
	 * Scratch values reused by the database update methods; updateProfileData builds its own local
	 * copy instead.
	 */
	private ContentValues values;

	@Override
	public void intruptOnDestroy() {
		if (mLvComments != null) {
			mLvComments.clear();
		}
		if (mLikesList != null) {
			mLikesList.clear();
		}

		mHandler = null;
		if (mLikesAdapter != null) {
			mLikesAdapter.clear();
			mLikesAdapter = null;
		}
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}

		mbackLayout = null;
		clear();
		mLayout = null;
		mbackLayout = null;
		mLikesTab = null;
		mCommentsTab = null;
		mCommentsLayout = null;
		mLikesLayout = null;
		mFriendName = null;
		mLikePhoto = null;
		if (mImagePosted != null) {
			mImagePosted.setBackgroundDrawable(null);
			// Resets the remote image view before the reference is dropped.
			mImagePosted.reset();
			mImagePosted = null;
		}
		mImagePosted = null;
		mEtComments = null;
		mBtnSend = null;
		mLvComments = null;
		mLikesList = null;
		profileName = null;
		timelinePhoto = null;
		posterId = null;
		mMessage = null;
		mScreenName = null;
		mTitle = null;
		mHandler = null;
		if (mLikesListModel != null) {
			mLikesListModel.clear();
			mLikesListModel = null;
			// The likes paging URL on the shared helper is reset only when a likes list had been
			// created.
			FacebookHelper.getInstance(getApplicationContext()).likesNextPageURL = null;
		}
		if (commentsList != null) {
			commentsList.clear();
			commentsList = null;
			FacebookHelper.getInstance(getApplicationContext()).commentsNextPageURL = null;

		}
		// These three helper resets run every time, whatever was loaded.
		FacebookHelper.getInstance(getApplicationContext())
				.restCommentsAndLikes();
		FacebookHelper.getInstance(getApplicationContext())
				.setIsCurrentCommentsLoaded(false);
		FacebookHelper.getInstance(getApplicationContext())
				.setIsCurrentLikesLoaded(false);

		if (parser != null) {
			parser.clear();
			parser = null;
		}
		intent = null;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);

		mFbHelper = FacebookHelper.getInstance(this);
		intent = getIntent();
		if (intent != null) {
			timelinePhoto = intent.getStringExtra("timelinePhoto");

			posterId = intent.getStringExtra("timephotoid");
			mItemIdentifier = intent.getIntExtra("item_identifier", -1);
			commentsCount = intent.getIntExtra("comments_count", -1);

			mTitle = intent.getStringExtra("timeline title");
			isFav = intent.getBooleanExtra("is_fav", false);
			mPreviousScreen = intent.getStringExtra("previousScreen");
			initData();
		}

		// The Handler is created on the main thread and so delivers there; the Flickr worker
		// thread posts 889 after adding a favourite and 890 after removing one, and these become
		// UI updates through makeFavorite and makeUnfavorite.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 889) {
					makeFavorite();
				} else if (msg.what == 890) {
					makeUnfavorite();
				}
			}
		};
	}

	/**
	 * Binds all views, fills the photo header, then configures the input field, like button and
	 * paging per mode before the length filter and click listeners are set.
	 */
	private void initData() {
		mAdapter = new CommentsAdapter(this);
		mLikesAdapter = new LikesAdapter(this);
		mTvCount = (TextView) findViewById(R.id.txt_count);
		mLikesLayout = (LinearLayout) findViewById(R.id.likes_layout);
		mCommentsTab = (RelativeLayout) findViewById(R.id.comments_tab);
		mLikePhoto = (ImageView) findViewById(R.id.like_image);
		mLikePhoto.setSelected(true);
		mLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		mLayout.setVisibility(View.VISIBLE);
		mLikesTab = (RelativeLayout) findViewById(R.id.likes_tab);
		mbackLayout = (RelativeLayout) findViewById(R.id.back);
		mEtComments = (EditText) findViewById(R.id.edit_comments);
		mBtnSend = (Button) findViewById(R.id.btn_send);

		mBtnSend.setVisibility(View.VISIBLE);
		mCommentsLayout = (LinearLayout) findViewById(R.id.comments_layout);
		mCommentsLayout.setVisibility(View.VISIBLE);
		mLvComments = (LoadMoreListView) findViewById(R.id.comments_list);
		mLikesList = (LoadMoreListView) findViewById(R.id.likes_list);

		mFriendName = (TextView) findViewById(R.id.friend_name);
		mImagePosted = (SBRemoteImageView) findViewById(R.id.photo_posted);
		mImagePosted.setOnClickListener(this);
		// The header is filled only when a photo URL was passed; the profile name and caption are
		// read here, and an empty or missing title hides the caption.
		if (timelinePhoto != null) {
			profileName = intent.getStringExtra("profile_name");
			mFriendName.setText(profileName);
			if (mTitle != null && !mTitle.equals("")) {
				findViewById(R.id.image_caption).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.image_caption)).setText(mTitle);
			} else {
				findViewById(R.id.image_caption).setVisibility(View.GONE);
			}
			mImagePosted.loadImmediate(timelinePhoto, false);
		}

		// Twitter mode: the image fills the screen, the comments tab and list are hidden, and the
		// field is prefilled with the reply prefix with the cursor after it, e.g. screen_name
		// "abc" gives "@abc " and a prefix length of 5.
		if (mItemIdentifier == 201) {

			((RelativeLayout) findViewById(R.id.imageContainer))
					.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
			mCommentsTab.setVisibility(View.GONE);
			mCommentsLayout.setVisibility(View.GONE);

			mScreenName = intent.getStringExtra("screen_name");
			mBtnSend.setText(getResources().getString(R.string.tweet));
			mEtComments.setHint(getResources().getString(R.string.add_tweet));
			mEtComments.setText("@" + mScreenName + " ");
			screenNameLength = ("@" + mScreenName + " ").length();
			mEtComments.setSelection(screenNameLength);
			mEtComments.setFocusable(true);

		} else if (mItemIdentifier == 200) {
			mBtnSend.setText(getResources().getString(R.string.send));
			mEtComments.setOnClickListener(this);

			// The first comment page is requested only when the passed count is exactly 0; a
			// missing count (-1) or a positive one skips it.
			if (isNetworkConnected() && commentsCount == 0) {
				placeRequest(827);
				showProgress(true);
			}

			if (isFav) {
				mLikePhoto.setImageResource(R.drawable.comment_like_pressed);
			} else {
				mLikePhoto.setImageResource(R.drawable.comment_like_normal);
			}
			mEtComments.setFocusable(false);

			// Only this mode installs the comments and likes paging listeners from setAdapters.
			setAdapters();

		} else if (mItemIdentifier == 202) {
			mBtnSend.setText(getResources().getString(R.string.send));
			mEtComments.setOnClickListener(this);

			mEtComments.setFocusable(false);
			if (mPreviousScreen != null
					&& mPreviousScreen.equals("My Profile")) {
				// Coming from "My Profile", the like button is disabled and dimmed (alpha 100 of
				// 255) instead of showing the favourite state.
				mLikePhoto.setEnabled(false);
				mLikePhoto.setAlpha(100);
			} else if (isFav) {
				mLikePhoto.setImageResource(R.drawable.comment_like_pressed);
			} else {
				mLikePhoto.setImageResource(R.drawable.comment_like_normal);
			}

			if (isNetworkConnected() && commentsCount == 0) {
				placeRequest(604);
				showProgress(true);
			}

			mLikesList
					.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

						@Override
						public void onLoadMore() {
							// Do the work to load more items at the end of
							// list

							if (isNetworkConnected()) {
								placeRequest(840);
								showProgress(true);
							}
						}
					});
		}

		// A single-slot filter array, filled only in mode 201.
		InputFilter[] filter=new InputFilter[1];
		
		// Modes 200 and 202 hide the counter and set the limit to 0; mode 201 shows the remaining
		// characters, e.g. "@abc " already in the field leaves 135 of 140.
		if(mItemIdentifier==200 || mItemIdentifier==202){
			mTextCount=0;
			mTvCount.setVisibility(View.GONE);
		}else if(mItemIdentifier==201){
			// The length filter caps the whole field, including the "@name " prefix, at the tweet
			// limit, and the counter starts from what the prefix leaves.
			mTvCount.setText(new StringBuilder(String.valueOf(mTextCount-mEtComments.getText().length())).toString());
			
			filter[0]= new InputFilter.LengthFilter(mTextCount);
			mEtComments.setFilters(filter);
		}
		setOnClickListeners();
	}

	/**
	 * Installs Facebook paging on both lists; each end-of-list event places the next comments
	 * (827) or likes (833) request when online.
	 */
	private void setAdapters() {

		mLvComments
				.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {

						if (isNetworkConnected()) {

							// Proceeds when no next-page URL is stored yet or a non-empty one is;
							// an empty URL stops paging, as does loadFinished for comments.
							if ((FacebookHelper
									.getInstance(getApplicationContext()).commentsNextPageURL == null || (FacebookHelper
									.getInstance(getApplicationContext()).commentsNextPageURL != null && FacebookHelper
									.getInstance(getApplicationContext()).commentsNextPageURL
									.length() > 0))
									&& !loadFinished) {
								placeRequest(827);
								showProgress(true);
							}

						}
					}
				});

		mLikesList
				.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						if (isNetworkConnected()) {

							// Same next-page rule as for comments, without a loadFinished check.
							if ((FacebookHelper
									.getInstance(getApplicationContext()).likesNextPageURL == null || (FacebookHelper
									.getInstance(getApplicationContext()).likesNextPageURL != null && FacebookHelper
									.getInstance(getApplicationContext()).likesNextPageURL
									.length() > 0))) {
								placeRequest(833);
								showProgress(true);
							}
						}
					}
				});
	}

	@Override
	protected void placeRequest(int requestType) {
		super.placeRequest(requestType);
		if (isNetworkConnected()) {

			if (requestType == 827 || requestType == 604) {
				downloadComments(requestType, this, this, posterId);
			} else if (requestType == 833) {
				downloadLikesFB(833, this, this, posterId);
			} else if (requestType == 840) {
				downloadLikesFB(840, this, this, posterId);
			}

		}
	}

	@Override
	public void placeRequest(int requestType, Context context,
			DownloadListener listner, Object params) {
		super.placeRequest(requestType, context, listner, params);
		showProgress(true);

		if (requestType == 402) {

			// Params arrive as "id-----message", the format built in postTweet. The first part
			// must parse as a long or parseLong throws. Everything after the first separator is
			// sent as the message.
			String[] tag = params.toString().split("-----", 2);
			long id = Long.parseLong(tag[0]);
			TwitterWorker.getInstance(context).sendComment(this, id, tag[1]);
		} else if (requestType == 827) {

			// 827 and 833 both ask FacebookHelper for this photo's info, differing only in the
			// "comments" or "likes" selector.
			mFbHelper.getCommentsInfo(this, params.toString(), "comments");

		} else if (requestType == 833) {

			mFbHelper.getCommentsInfo(this, params.toString(), "likes");

		} else if (requestType == 840) {
			// 840 fetches Flickr favourites for the photo id; paging is tracked in
			// FlickrController's page count, updated in onSuccess.
			FlickrController.getInstance(context).requestFavouites(this,
					context, params.toString());
		} else if (requestType == 604) {
			// params => pictureId

			FlickrController.getInstance(context).requestFlickrComments(this,
					context, params.toString());

		} else if (requestType == 400) {
			// Codes 400 and 401 use the same "id-----message" layout as 402; splitting with limit
			// 2 keeps any later separator inside the message.
			String[] tag = params.toString().split("-----", 2);
			mFbHelper.postCommentOnPhoto(this, tag[0], tag[1]);

		} else if (requestType == 401) {
			String[] tag = params.toString().split("-----", 2);
			FlickrController.getInstance(context).postComment(this, context,
					tag[0], tag[1]);

		} else if (requestType == 834) {
			// 834 likes and 863 unlikes the photo on Facebook; both are placed from likePhoto.
			mFbHelper.postLike(this, params.toString());
		} else if (requestType == 863) {
			mFbHelper.deleteLike(this, params.toString());
		}
	}

	/**
	 * The send button gets a click listener only in mode 201; in the other modes the comment
	 * field's click opens AddComments.
	 */
	private void setOnClickListeners() {
		mLikePhoto.setOnClickListener(this);
		mCommentsTab.setOnClickListener(this);
		mLikesTab.setOnClickListener(this);
		mLikesLayout.setOnClickListener(this);
		mbackLayout.setOnClickListener(this);
		if (mItemIdentifier == 201) {
			mBtnSend.setOnClickListener(this);
		}

		mEtComments
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The keyboard's Send action calls postTweet in every mode.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							postTweet();

							return true;
						}

						return false;
					}
				});

		
		 mEtComments.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// The counter only updates when a limit is set, i.e. in mode 201; at or beyond
					// the limit it shows 0 rather than a negative number.
					if(mTextCount>0){
						if(mEtComments.getText().length()<mTextCount){
							mTvCount.setText(new StringBuilder(String.valueOf(mTextCount-mEtComments.getText().length())).toString());
						}else{
							mTvCount.setText("0");
						}
					}
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				
				}
			});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any menu selection returns true; only the common item does something, opening
		// AddComments.
		if (item.getItemId() == R.id.common_item) {
			sendComment();
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Retitles the shared home menu item for this screen on every menu preparation.
		MenuItem item = menu.findItem(R.id.common_item);
		item.setTitle(getResources().getString(R.string.add_comment));
		item.setIcon(R.drawable.menu_comment);
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Trims the field and rejects empty text with a mode-specific toast; requestInProgress blocks
	 * a second send until onSuccess or onError for 402 clears it. Offline, nothing happens and the
	 * flag stays unset.
	 */
	private void postTweet() {
		mMessage = mEtComments.getText().toString().trim();
		if (mMessage.equals("")) {
			if (mItemIdentifier == 201) {
				showToast(getResources().getString(R.string.please_enter_tweet));
			} else {
				showToast(getResources().getString(R.string.please_enter_text));
			}

		} else if (!requestInProgress) {
			if (isNetworkConnected()) {
				requestInProgress = true;
				showProgress(true);
				Utils.getUtils(getApplicationContext()).hideKeyBoard(
						CommentsActivity.this);
				// Example: posterId "123" and message "hi" give "123-----hi", which the 402 branch
				// splits back into id and text.
				String params = posterId + "-----" + mMessage;
				placeRequest(402, this, this, params);
			}
		} else {
			showToast(getString(R.string.please_wait));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.cancel:
			onCancel();
			break;
		case R.id.btn_send:
			postTweet();
			break;

		case R.id.edit_comments:
			sendComment();
			break;
		case R.id.photo_posted:
			// Text typed beyond the reply prefix triggers a confirmation dialog before leaving.
			// Unlike returnScreen, confirming in that dialog finishes without setting the is_fav
			// result.
			if (mEtComments.getText().length() > screenNameLength) {
				// Shows the leave-confirmation dialog.
				showFinishDialog();

			} else {
				returnScreen();

			}

			break;
		case R.id.comments_tab:
			commentsArrow();

			break;

		case R.id.like_image:
			// Ignores taps while a Facebook or Flickr toggle is still pending.
			if (!isFavDone) {
				likePhoto(v);
			} else {
				showToast("Please wait!");
			}

			break;

		case R.id.likes_tab:
			likesArrow();

			break;
		case R.id.back:
			returnScreen();
			break;
		default:
			break;
		}

	}

	/**
	 * Hands the current like state back under result code 25 before closing, the same result
	 * onBackPressed sets.
	 */
	private void returnScreen() {
		intent = new Intent();
		intent.putExtra("is_fav", isFav);
		setResult(25, intent);
		finish();
	}

	/**
	 * Confirming leaves with finish alone; cancelling only dismisses the dialog and keeps the
	 * typed text.
	 */
	private void showFinishDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setTitle("Khachack");
		alertDialogBuilder
				.setMessage(getString(R.string.go_back_sure));
		alertDialogBuilder.setPositiveButton(
				getString(R.string.go_back),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Opens AddComments for result code 25 with this photo's identity and current comment count;
	 * onActivityResult only calls super, and onResume reloads comments from ApplicationData on
	 * return.
	 */
	private void sendComment() {
		intent = new Intent(this, AddComments.class);
		intent.putExtra("screen_name", mScreenName);
		intent.putExtra("item_identifier", mItemIdentifier);
		intent.putExtra("profile_name", profileName);
		intent.putExtra("timephotoid", posterId);
		intent.putExtra("timeline title", mTitle);
		intent.putExtra("comments_size", commentsCount);
		startActivityForResult(intent, 25);

	}

	/**
	 * Does nothing offline; otherwise toggles the like according to isFav: Facebook through
	 * request codes 863 or 834, Flickr on a background thread, and mode 201 through codes 503 or
	 * 502, the last without setting isFavDone.
	 */
	private void likePhoto(View v) {
		if (isNetworkConnected()) {
			showProgress(true);
			if (mItemIdentifier == 200) {
				isFavDone = true;

				if (isFav) {
					downloadComments(863, this, this, posterId);
				} else {
					downloadComments(834, this, this, posterId);
				}

			} else if (mItemIdentifier == 202) {

				isFavDone = true;
				// The Flickr favourite call runs off the main thread. Its result reaches the UI
				// only through mHandler messages 889 and 890; a failure is posted to it too.
				final Handler handler = mHandler;
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						// The OAuth token is read on the worker thread and used to build an
						// authenticated Flickr client.
						OAuthToken token = FlickrController.getInstance(
								CommentsActivity.this).getOAuth(
								CommentsActivity.this).getToken();
						Flickr flickr = FlickrController.getInstance()
								.getFlickrAuthed(token.getOauthToken(),
										token.getOauthTokenSecret());
						try {

							if (isFav) {
								flickr.getFavoritesInterface().remove(posterId);
								handler.sendEmptyMessage(890);
								// Removes any queued post of this runnable from the handler; the
								// result itself has already been sent as a message.
								handler.removeCallbacks(this);
							} else {
								flickr.getFavoritesInterface().add(posterId);
								handler.sendEmptyMessage(889);
								handler.removeCallbacks(this);
							}

						} catch (InvalidKeyException e) {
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
				// A plain new thread per tap; isFavDone keeps a second tap from starting another
				// while one is pending.
				new Thread(runnable).start();
			} else if (mItemIdentifier == 201) {
				if (isFav) {
					downloadComments(503, this, this, posterId);
				} else {
					downloadComments(502, this, this, posterId);
				}
			}
		}
	}

	/**
	 * Posts back to the handler's thread so the flag, progress view and toast change on the UI
	 * thread; onError with 889 only reaches the base class and the toast, since no branch there
	 * matches it.
	 */
	private void postFavError(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				isFavDone = false;
				showProgress(false);
				onError(889, "Unable to update favourite status. Please try again.");
			}
		});
	}

	/**
	 * Used for comment downloads and also for the Facebook and Twitter like codes.
	 */
	public void downloadComments(int requestCode, Context ctx,
			DownloadListener listner, String userId) {
		isCommentFetching = true;
		placeRequest(requestCode, ctx, listner, userId);
	}

	public void downloadLikesFB(int requestType, Context ctx,
			DownloadListener listner, String userId) {
		isLikeFetching = true;
		placeRequest(requestType, ctx, listner, userId);
	}

	/**
	 * Hides the comments panel and input bar and shows the likes panel, using likes cached in
	 * ApplicationData when present; otherwise it requests Flickr favourites (202) or Facebook
	 * likes (200) when online.
	 */
	public void commentsArrow() {
		mCommentsLayout.setVisibility(View.GONE);
		mLayout.setVisibility(View.GONE);
		mLikesLayout.setVisibility(View.VISIBLE);
		if (((ApplicationData) getApplication()).getLikes() != null
				&& !((ApplicationData) getApplication()).getLikes().isEmpty()) {

			setLikesOriginalScroll();
			setLikesList();

		} else if (isNetworkConnected()) {
			if (mItemIdentifier == 202) {
				placeRequest(840);
			} else if (mItemIdentifier == 200) {
				placeRequest(833);
			}
			showProgress(true);
		}
	}

	/**
	 * Shows the comments panel again, refilled from ApplicationData when it holds comments;
	 * otherwise the panels are just switched back.
	 */
	public void likesArrow() {

		commentsList = ((ApplicationData) getApplication()).getComments();
		if (commentsList != null && !commentsList.isEmpty()) {

			setCommentsOriginalScroll();
			setCommentsList();

		} else {
			mLikesLayout.setVisibility(View.GONE);
			mCommentsLayout.setVisibility(View.VISIBLE);
			mLvComments.setVisibility(View.VISIBLE);
			mLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the field, including any reply prefix, and hides the keyboard.
	 */
	public void onCancel() {
		mEtComments.setText("");
		Utils.getUtils(getApplicationContext()).hideKeyBoard(this);
	}

	/**
	 * Saves the scroll position before setCommentsList replaces the adapter data.
	 */
	private void setCommentsOriginalScroll() {

		// save index and top position
		if (mLvComments != null) {
			commentsFirstVisiblePosition = mLvComments
					.getFirstVisiblePosition();
			View v = mLvComments.getChildAt(0);
			// With no child rows visible the offset is taken as 0.
			commentsTop = (v == null) ? 0 : v.getTop();
		}

	}

	private void setLikesOriginalScroll() {

		// save index and top position
		if (mLikesList != null) {
			likesFirstVisiblePosition = mLikesList
					.getFirstVisiblePosition();
			View v = mLikesList.getChildAt(0);
			likesTop = (v == null) ? 0 : v.getTop();
		}

	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		// An empty response means no further comment pages, so loadFinished stops paging;
		// otherwise the JSON is parsed and appended.
		if (requestCode == 827) {// load_comments
			showProgress(false);

			// The load-more spinner is closed only while the helper reports the comments as not
			// fully loaded.
			if (!FacebookHelper.getInstance(this).getIsCurrentCommentsLoaded()
					&& mLvComments != null) {
				mLvComments.onLoadMoreComplete();
			}
			if (data.toString().equals("")) {
				loadFinished = true;
			} else {
				if (commentsList == null) {
					commentsList = new ArrayList<CommentsModel>();
				}

				if (parser == null) {
					parser = new JsonParser();
				}
				commentsList.addAll(new ArrayList<CommentsModel>(parser
						.parseCommentsById(data.toString())));

				((ApplicationData) getApplicationContext())
						.saveComments(new ArrayList<CommentsModel>(commentsList));

				// If the likes panel is showing, the new comments wait in ApplicationData until
				// likesArrow switches back.
				if (commentsList != null
						&& !commentsList.isEmpty()
						&& mAdapter != null
						&& mCommentsLayout.getVisibility() == View.VISIBLE) {

					setCommentsOriginalScroll();
					setCommentsList();

				}
			}
		} else if (requestCode == 833) {
			showProgress(false);

			if (!FacebookHelper.getInstance(this).getIsCurrentLikesLoaded()
					&& mLikesList != null) {
				mLikesList.onLoadMoreComplete();
			}
			if (parser == null) {
				parser = new JsonParser();
			}
			if (mLikesListModel == null) {
				mLikesListModel = new ArrayList<LikesModel>();
			}
			// Likes pages are parsed from JSON and appended, with ApplicationData holding a copy
			// of the whole list.
			mLikesListModel.addAll(new ArrayList<LikesModel>(parser
					.parseLikesId(data.toString())));
			((ApplicationData) getApplicationContext())
					.saveLikes(new ArrayList<LikesModel>(mLikesListModel));

			if (mLikesListModel != null
					&& !mLikesListModel.isEmpty()
					&& mLikesAdapter != null
					&& mLikesLayout.getVisibility() == View.VISIBLE) {
				setLikesOriginalScroll();
				setLikesList();
			}
		} else if (requestCode == 604) {
			// The Flickr comments arrive already parsed as a list of CommentsModel.
			showProgress(false);

			if (!FacebookHelper.getInstance(this).getIsCurrentCommentsLoaded()
					&& mLvComments != null) {
				mLvComments.onLoadMoreComplete();
			}
			if (commentsList == null) {
				commentsList = new ArrayList<CommentsModel>();

			}
			commentsList.addAll(new ArrayList<CommentsModel>(
					(ArrayList<CommentsModel>) data));
			((ApplicationData) getApplicationContext())
					.saveComments(new ArrayList<CommentsModel>(commentsList));
			if (commentsList != null && !commentsList.isEmpty()
					&& mAdapter != null
					&& mCommentsLayout.getVisibility() == View.VISIBLE) {
				setCommentsOriginalScroll();
				setCommentsList();
			}
		} else if (requestCode == 402) {
			// After a tweet the field returns to the "@name " prefix, the count grows by one and
			// the send lock is released.
			showProgress(false);
			mEtComments.setText("@" + mScreenName + " ");
			showToast("Tweeted");
			commentsCount += 1;
			requestInProgress = false;
		} else if (requestCode == 840) {

			// A non-empty Flickr favourites page advances the page count, e.g. 2 becomes 3; an
			// empty one resets it to 1 and marks favourites as fully loaded.
			if (((ArrayList<LikesModel>) data).size() > 0 && mLikesList != null) {
				FlickrController
						.getInstance()
						.setFavPageCount(
								FlickrController.getInstance()
										.getFavPageCount() + 1);
				mLikesList.onLoadMoreComplete();
			} else {
				FlickrController.getInstance().setFavPageCount(1);
				FlickrController.getInstance().setIsflickrFavsLoaded(true);

			}
			showProgress(false);
			if (mLikesListModel == null) {
				mLikesListModel = new ArrayList<LikesModel>();
			}
			mLikesListModel.addAll(new ArrayList<LikesModel>(
					(ArrayList<LikesModel>) data));

			((ApplicationData) getApplicationContext())
					.saveLikes(new ArrayList<LikesModel>(mLikesListModel));

			if (mLikesListModel != null
					&& !mLikesListModel.isEmpty()
					&& mLikesAdapter != null
					&& mLikesLayout.getVisibility() == View.VISIBLE) {
				setLikesOriginalScroll();
				setLikesList();
			}

		} else if (requestCode == 834) {
			// Facebook like and unlike results go to the same UI updates as the Flickr handler
			// messages.
			makeFavorite();
		} else if (requestCode == 863) {
			makeUnfavorite();
		}

	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		super.onError(requestCode, errorMessage);
		showToast(errorMessage);

		if (requestCode == 402) {
			requestInProgress = false;

		} else if (requestCode == 827) {
			if (mLvComments != null) {
				mLvComments.onLoadMoreComplete();
			}
		} else if (requestCode == 502) {
			requestInProgress = false;
		} else if (requestCode == 840) {
			FlickrController.getInstance().setFavPageCount(1);
			FlickrController.getInstance().setIsflickrFavsLoaded(true);

		}
	}

	/**
	 * Refills the comments adapter from a fresh copy of the ApplicationData comments, resets
	 * commentsCount to its size, and restores the saved scroll position.
	 */
	private void setCommentsList() {
		mLikesLayout.setVisibility(View.GONE);
		mCommentsLayout.setVisibility(View.VISIBLE);
		mLvComments.setVisibility(View.VISIBLE);
		mAdapter.setListData(new ArrayList<CommentsModel>(
				((ApplicationData) getApplicationContext()).getComments()));
		commentsCount = mAdapter.getCount();
		mLvComments.setAdapter(mAdapter);

		mAdapter.notifyDataSetChanged();
		mLayout.setVisibility(View.VISIBLE);
		mLvComments
				.setSelectionFromTop(commentsFirstVisiblePosition, commentsTop);

	}

	/**
	 * Refills the likes adapter from the ApplicationData likes, hides the input bar and restores
	 * the saved scroll position.
	 */
	private void setLikesList() {
		mLikesAdapter.notifyDataSetChanged();
		mCommentsLayout.setVisibility(View.GONE);
		mLikesLayout.setVisibility(View.VISIBLE);
		mLikesAdapter.setListData(new ArrayList<LikesModel>(
				((ApplicationData) getApplicationContext()).getLikes()));
		mLikesList.setAdapter(mLikesAdapter);
		mLayout.setVisibility(View.GONE);
		mLikesList.setSelectionFromTop(likesFirstVisiblePosition, likesTop);

	}

	/**
	 * Reached from Facebook code 834 or Flickr handler message 889; the toast says "Liked" in mode
	 * 200 and "Favorited" otherwise.
	 */
	private void makeFavorite() {
		if (mLikePhoto != null) {
			mLikePhoto.setImageResource(R.drawable.comment_like_pressed);
		}
		if (mItemIdentifier == 200) {
			showToast(LIKED);
		} else {
			showToast(FAVORITED);
		}

		changeData(true);
	}

	/**
	 * Reached from Facebook code 863 or Flickr handler message 890, mirroring makeFavorite.
	 */
	private void makeUnfavorite() {
		if (mLikePhoto != null) {
			mLikePhoto.setImageResource(R.drawable.comment_like_normal);
		}
		if (mItemIdentifier == 200) {
			showToast(UNLIKED);
		} else {
			showToast(UNFAVOURITED);
		}

		changeData(false);
	}

	/**
	 * Stores the new state and unblocks the like button before writing the likes table, hiding
	 * progress, and updating the tables that back the previous screen.
	 */
	private void changeData(boolean fav) {
		isFav = fav;
		isFavDone = false;
		updateLikesDB();
		showProgress(false);
		updateDb(fav);
	}

	/**
	 * Updates the likes row for this photo and inserts one when the update matched no rows, e.g. a
	 * first like creates a row with favorited 1.
	 */
	private void updateLikesDB() {
		values =new ContentValues();
		if(isFav){
			values.put("favorited",1);
		}else{
			values.put("favorited",0);
			
		}
		values.put("timeline_pic_id",posterId);
		
		int rowCount = getContentResolver().update(ContentProviderUris.URI_LIKES, values, "timeline_pic_id = ?",
				new String[]{posterId});
		if (rowCount == 0) {
			getContentResolver().insert(ContentProviderUris.URI_LIKES, values);
		}
		
	}

	private void updateDb(boolean fav) {

		if (fav) {
			updateDBFav(1);
		} else {
			updateDBFav(0);
		}
	}

	/**
	 * Picks the tables from the previous screen's name: "Timeline" updates the timeline, service
	 * and album tables; the three profile variants go through updateAlbumFavorite; any other name
	 * writes nothing further.
	 */
	private void updateDBFav(int fav) {
		if (mPreviousScreen.equals("Timeline")) {

			updateTimelineFavorite(posterId, fav, mItemIdentifier);

		} else if (mPreviousScreen.equals("My Profile")
				|| mPreviousScreen.equals("My Profile Album View")
				|| mPreviousScreen.equals("friend_profile_album_view")) {
			updateAlbumFavorite(mPreviousScreen, posterId, mItemIdentifier, fav);
		}
	}

	/**
	 * Writes the timeline row, then the matching service and album rows through updateProfileData.
	 */
	private void updateTimelineFavorite(String pictureId, int fav,
			int mItemIdentifier) {

		values = new ContentValues();
		values.put("favorited", fav);
		getContentResolver().update(ContentProviderUris.URI_TIMELINE, values,
				"timeline_pic_id = ?",
				new String[] { pictureId });
		updateProfileData(pictureId, fav, mItemIdentifier);
	}

	/**
	 * The service table and its id column follow the mode: Facebook uses gallery_id, Twitter
	 * image_id, Flickr stream_id; the album table is updated by album_pic_id in every case.
	 */
	private void updateProfileData(String pictureId, int fav,
			int mItemIdentifier) {
		Uri uri = null;
		String columnId = null;
		switch (mItemIdentifier) {
		case 200:
			uri = ContentProviderUris.URI_FACEBOOK;
			columnId = "gallery_id";
			break;

		case 201:
			uri = ContentProviderUris.URI_TWITTER;
			columnId = "image_id";
			break;
		case 202:
			uri = ContentProviderUris.URI_FLICKR;
			columnId = "stream_id";
			break;

		default:
			break;
		}
		ContentValues values = new ContentValues();
		values.put("favorited", fav);
		getContentResolver().update(uri, values, columnId + " = ?",
				new String[] { pictureId });

		getContentResolver().update(ContentProviderUris.URI_ALBUM, values,
				"album_pic_id = ?",
				new String[] { pictureId });
	}

	/**
	 * Album views update the album table; "My Profile" updates the service table for the mode;
	 * both then update the timeline row.
	 */
	private void updateAlbumFavorite(String previousView, String pictureId,
			int mIdentifier, int fav) {
		values = new ContentValues();
		values.put("favorited", fav);
		if (previousView.equals("My Profile Album View")
				|| previousView.equals("friend_profile_album_view")) {
			getContentResolver().update(ContentProviderUris.URI_ALBUM, values,
					"album_pic_id = ?",
					new String[] { pictureId });

			updateTimelineData(pictureId, fav);
		} else if (previousView.equals("My Profile")) {

			if (mIdentifier == 201)
				getContentResolver().update(ContentProviderUris.URI_TWITTER, values,
						"image_id = ?",
						new String[] { pictureId });
			else if (mIdentifier == 202) {
				getContentResolver().update(ContentProviderUris.URI_FLICKR, values,
						"stream_id = ?",
						new String[] { pictureId });
			} else if (mIdentifier == 200) {
				getContentResolver().update(ContentProviderUris.URI_FACEBOOK, values,
						"gallery_id = ?",
						new String[] { pictureId });
			}

			updateTimelineData(pictureId, fav);
		}

	}

	/**
	 * Sets the favorited flag on the timeline row with this picture id.
	 */
	private void updateTimelineData(String pictureId, int fav) {

		values = new ContentValues();
		values.put("favorited", fav);
		getContentResolver().update(ContentProviderUris.URI_TIMELINE, values,
				"timeline_pic_id = ?",
				new String[] { pictureId });
	}

	@Override
	public void showProgress(boolean showHide) {

		if (findViewById(R.id.title_loading) != null) {
			if (showHide) {
				findViewById(R.id.title_loading).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.title_loading).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(((ApplicationData) getApplicationContext()).getComments()!=null && ((ApplicationData) getApplicationContext()).getComments().size() > 0){
		commentsList=new ArrayList<CommentsModel>();
		commentsList.addAll(new ArrayList<CommentsModel>(((ApplicationData) getApplicationContext()).getComments()));
		mLvComments.setVisibility(View.VISIBLE);
		mAdapter.setListData(commentsList);
		mLvComments.setAdapter(mAdapter);
		
		mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		intent = new Intent();
		intent.putExtra("is_fav", isFav);
		setResult(25, intent);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
