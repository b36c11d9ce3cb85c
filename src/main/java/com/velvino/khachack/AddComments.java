/*
 * Shows the comments on one photo and lets the user post a new one, sending Facebook items (item
 * identifier 200) through FacebookHelper and Flickr items (202) through FlickrController. Launch
 * extras give the poster name, photo id, item type and comment count. The list starts from the
 * application-wide comments held by ApplicationData, and fetched or posted comments are added and
 * saved back there before setAdapter redraws from it. Requests go out through the placeRequest
 * overloads and return to onSuccess or onError by request code: 827 pages in more Facebook
 * comments, and 400 or 401 post one.
 */
package com.velvino.khachack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvino.khachack.adapters.CommentsAdapter;
import com.velvino.khachack.android.widget.LoadMoreListView;
import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.util.ArrayList;

public class AddComments extends ActivityRequestBase {

	private ArrayList<CommentsModel> mCommentsData;
	private CommentsModel model;
	private CommentsAdapter mCommentsAdapter;
	private LoadMoreListView mCommentsList;

	private TextView mFriendsName;
	private RelativeLayout mBackLayout;
	private Button mSendBtn;
	private EditText mAddComments;

	private Intent intent;
	private String profileName, posterId, message;
	private int mItemIdentifier, mCommentsCount;
	/**
	 * Set when a post is sent and cleared when its request 400 or 401 succeeds or fails; while
	 * set, the send button only shows a wait message.
	 */
	private boolean requestInProgres;
	/**
	 * Scroll position captured before a page of comments is shown, so setAdapter can put the list
	 * back where the user was instead of at the top; both start at 0.
	 */
	private int commentsFirstVisiblePosition;
	private int commentsTop;
	public boolean isLikeFetching = true;
	public boolean isCommentFetching = true;
	/**
	 * Set once a comment page request (827) returns an empty string; after that, scrolling to the
	 * end places no more requests.
	 */
	private boolean loadFinished;

	private FacebookHelper mFbHelper;
	private JsonParser parser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comments);
		mFbHelper = FacebookHelper.getInstance(this);
		initData();
	}

	@Override
	public void intruptOnDestroy() {
		if (mCommentsAdapter != null) {
			mCommentsAdapter.clear();
			mCommentsAdapter = null;
		}
		// mCommentsData may be the application-wide comments list, which the comments screen and
		// the next visit read: the reference is dropped, the list is not cleared.
		mCommentsData = null;
		if (mCommentsList != null) {
			mCommentsList.clear();
		}

		if (parser != null) {
			parser.clear();
			parser = null;
		}
		mCommentsList = null;
		model = null;
		intent = null;
		profileName = null;
		posterId = null;
		mSendBtn = null;
		mAddComments = null;
		mFriendsName = null;
		mBackLayout = null;
		clear();
	}

	private void initData() {

		intent = getIntent();
		profileName = intent.getStringExtra("profile_name");
		posterId = intent.getStringExtra("timephotoid");
		mItemIdentifier = intent.getIntExtra("item_identifier", -1);
		mCommentsCount = intent.getIntExtra("comments_size", -1);
		mSendBtn = (Button) findViewById(R.id.btn_send);
		mSendBtn.setOnClickListener(this);

		mAddComments = (EditText) findViewById(R.id.edit_comments);
		mFriendsName = (TextView) findViewById(R.id.friend_name);
		mFriendsName.setText(profileName);

		mBackLayout = (RelativeLayout) findViewById(R.id.back);
		mBackLayout.setOnClickListener(this);

		mCommentsList = (LoadMoreListView) findViewById(R.id.comments_list);
		mCommentsAdapter = new CommentsAdapter(this);
		// The list is shown at start only when the application comments are non-empty; a copy is
		// kept so paging appends to this screen's own list before saving it back.
		if (((ApplicationData) getApplication()).getComments() != null
				&& !(((ApplicationData) getApplication()).getComments()
						.isEmpty())) {
			mCommentsData = new ArrayList<CommentsModel>();
			mCommentsData.addAll(new ArrayList<CommentsModel>(
					((ApplicationData) getApplication()).getComments()));
			setAdapter();
		}
		// Paging is wired only for Facebook items (200) whose launch extra reports at least 25
		// comments; otherwise the list never asks for more.
		if (mItemIdentifier == 200 && mCommentsCount >= 25) {
			mCommentsList
					.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

						@Override
						public void onLoadMore() {
							if (!loadFinished) {
								placeRequest(827);
							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSendBtn) {
			if (!requestInProgres) {
				addComment();
			} else {
				showToast(getString(R.string.please_wait));
			}
		} else if (v == mBackLayout) {
			finish();
		}
	}

	public void addComment() {
		message = mAddComments.getText().toString().trim();
		// Blank or whitespace-only input gives a prompt; with text but no network, nothing is sent
		// and no message is shown.
		if (message.length() != 0) {

			if (isNetworkConnected()) {
				// The flag is set before the request so a quick second tap cannot send the same
				// comment twice.
				requestInProgres = true;
				Utils.getUtils(getApplicationContext()).hideKeyBoard(this);
				showProgress(true);
				// Photo id and comment text travel as one "-----" separated string
				String params = posterId + "-----" + message;
				if (mItemIdentifier == 200) {
					placeRequest(400, this, this, params);
				} else if (mItemIdentifier == 202) {
					placeRequest(401, this, this, params);
				}
			}
		} else {
			showToast(getResources().getString(R.string.please_enter_text));
		}
	}

	@Override
	public void placeRequest(int requestType, Context context,
			DownloadListener listner, Object params) {
		super.placeRequest(requestType, context, listner, params);
		// Each request code is handed to super first, then sent to its service; other codes only
		// reach super.
		if (requestType == 827) {
			mFbHelper.getCommentsInfo(this, params.toString(), "comments");
		} else if (requestType == 604) {
			FlickrController.getInstance(context).requestFlickrComments(this,
					context, params.toString());
		} else if (requestType == 400) {
			// Limit 2 splits only at the first separator, so a message containing it stays whole:
			// "123-----a-----b" gives id "123" and text "a-----b".
			String[] tag = params.toString().split("-----", 2);
			mFbHelper.postCommentOnPhoto(this, tag[0], tag[1]);
		} else if (requestType == 401) {
			String[] tag = params.toString().split("-----", 2);
			FlickrController.getInstance(context).postComment(this, context,
					tag[0], tag[1]);
		}
	}

	@Override
	protected void placeRequest(int requestType) {
		// Reached from load-more: shows the title spinner and fetches the next comments page for
		// posterId through the four-argument overload.
		super.placeRequest(requestType);
		showProgress(true);
		downloadComments(requestType, getApplicationContext(), this, posterId);
	}

	public void downloadComments(int requestCode, Context ctx,
			DownloadListener listner, String userId) {
		// Cleared again in onSuccess or onError for code 827.
		isCommentFetching = true;
		placeRequest(requestCode, ctx, listner, userId);

	}

	public void downloadLikesFB(int requestType, Context ctx,
			DownloadListener listner, String userId) {
		isLikeFetching = true;
		placeRequest(requestType, ctx, listner, userId);
	}

	@Override
	public void showProgress(boolean showHide) {
		// The title_loading view may be absent, and then no progress is shown; INVISIBLE keeps its
		// space in the title.
		if (findViewById(R.id.title_loading) != null) {
			if (showHide) {
				findViewById(R.id.title_loading).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.title_loading).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		showProgress(false);
		if (requestCode == 827) {
			isCommentFetching = false;
			if (mCommentsList != null) {
				mCommentsList.onLoadMoreComplete();
				// An empty reply marks the end of the comments, so loadFinished stops further
				// paging.
				if (data.toString().equals("")) {
					loadFinished = true;
				} else {
					if (mCommentsData == null) {
						mCommentsData = new ArrayList<CommentsModel>();
					}
					if (parser == null) {
						parser = new JsonParser();
					}
					// New comments are appended after those already held, and a copy of the whole
					// list replaces the application-wide one that setAdapter reads.
					mCommentsData.addAll(new ArrayList<CommentsModel>(parser
							.parseCommentsById(data.toString())));
					((ApplicationData) getApplicationContext())
							.saveComments(new ArrayList<CommentsModel>(
									mCommentsData));
					if (mCommentsData != null && !mCommentsData.isEmpty()) {
						if (mCommentsAdapter != null) {
							// Scroll is captured before setAdapter resets the adapter, so the
							// appended rows do not jump the list back to the top.
							setCommentsOriginalScroll();
							setAdapter();
						}
					}
				}
			}
		}
		if (requestCode == 400) {
			requestInProgres = false;
			showToast("Commented");
			model = new CommentsModel();
			// The posted comment's id, picture, name and text are read from FacebookHelper's
			// comments bundle under the keys id, url, name and msg.
			model.setCommenterId(FacebookHelper.getCommentsBundle().getString(
					"id"));
			model.setmProfileUrl(FacebookHelper.getCommentsBundle().getString(
					"url"));
			model.setName(FacebookHelper.getCommentsBundle().getString("name"));
			model.setComment(FacebookHelper.getCommentsBundle().getString(
					"msg"));
			// Scroll is not recaptured here, so setAdapter restores the last recorded position
			// after the new comment is appended.
			mCommentsData = ((ApplicationData) getApplicationContext())
					.getComments();
			if (mCommentsData == null) {
				mCommentsData = new ArrayList<CommentsModel>();
			}
			mCommentsData.add(model);
			((ApplicationData) getApplicationContext())
					.saveComments(new ArrayList<CommentsModel>(mCommentsData));
			setAdapter();
			mAddComments.setText("");
		} else if (requestCode == 401) {
			requestInProgres = false;
			// The Flickr reply holds separated fields 1 name, 2 picture, 3 commenter id and 4
			// text, with field 0 unused; limit 5 keeps separators inside the text, so
			// "a-----Ann-----p-----7-----hi-----there" gives text "hi-----there".
			String[] info = data.toString().split("-----", 5);
			model = new CommentsModel();
			model.setmProfileUrl(info[2]);
			model.setComment(info[4]);
			model.setCommenterId(info[3]);
			model.setName(info[1]);
			mCommentsData = ((ApplicationData) getApplicationContext())
					.getComments();
			if (mCommentsData == null) {
				mCommentsData = new ArrayList<CommentsModel>();
			}
			mCommentsData.add(model);
			((ApplicationData) getApplicationContext())
					.saveComments(new ArrayList<CommentsModel>(mCommentsData));
			setAdapter();
			mAddComments.setText("");
		}
	}

	private void setCommentsOriginalScroll() {
		if (mCommentsList != null) {
			// Example: if row 10 is first and sits 30 pixels above the list top, this stores 10
			// and -30, and setSelectionFromTop(10, -30) restores it.
			commentsFirstVisiblePosition = mCommentsList
					.getFirstVisiblePosition();
			View v = mCommentsList.getChildAt(0);
			commentsTop = (v == null) ? 0 : (v.getTop());
		}
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		super.onError(requestCode, errorMessage);
		showToast(errorMessage);
		// Clearing the flag lets the user retry the post; loadFinished stays unset, so a failed
		// page is requested again by scrolling.
		if (requestCode == 400 || requestCode == 401) {
			requestInProgres = false;
		}
		if (requestCode == 827) {
			isCommentFetching = false;
			if (mCommentsList != null) {
				// Completing the load-more state lets the list trigger another page later.
				mCommentsList.onLoadMoreComplete();
			}
		}

	}

	private void setAdapter() {
		mCommentsList.setVisibility(View.VISIBLE);
		// The adapter gets a fresh copy of the application-wide list rather than mCommentsData, so
		// new comments must be saved there first, as onSuccess does.
		mCommentsAdapter
				.setListData(new ArrayList<CommentsModel>(
						((ApplicationData) getApplicationContext())
								.getComments()));
		mCommentsList.setAdapter(mCommentsAdapter);
		mCommentsAdapter.notifyDataSetChanged();
		mCommentsList.setSelectionFromTop(commentsFirstVisiblePosition,
				commentsTop);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Adapter, list, parser and view references are released before the base activity is
		// destroyed.
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {

		super.finish();
	}
}
