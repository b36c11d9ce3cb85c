/*
 * Drives a custom window title bar. The constructor installs the title layout into the activity's
 * window and finds its views. setValuesForTitleBar sets the title text, the two images and the
 * back navigator from a screen-type string, and the enable and disable methods swap one image's
 * enabled state and drawable. Clicks on those views come back to onClick, which may press back and
 * then forwards the view to the current ActionBarInterface. The back navigator gets its listener
 * only inside setValuesForTitleBar, which sets mType first, so onClick can read mType on a back
 * click.
 */
package com.velvino.khachack.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvino.khachack.ApplicationData;
import com.velvino.khachack.R;
import com.velvino.khachack.interfaces.ActionBarInterface;
import com.velvino.khachack.utils.Fonts;

public class ActionBar implements View.OnClickListener {

	public Activity activity;
	protected ImageView mHomebuttom;
	protected ImageView mLeftNavigator;
	protected LinearLayout mRightNavigator;
	private LinearLayout mBackNavigator;
	private ImageView mFirstImage;
	private ImageView mSecondImage;
	private TextView mTitle;
	private TextView mAdditionalTitle;
	private ProgressBar mLoading;
	private ActionBarInterface mCurrentInterface;
	private String mType;

	/**
	 * Drops the view and activity references; any later call that touches these views then fails.
	 */
	public void clear() {
		mLeftNavigator = null;
		mRightNavigator = null;
		mBackNavigator = null;
		mHomebuttom = null;
		mTitle = null;
		mAdditionalTitle = null;
		activity = null;
		mFirstImage = null;
		mSecondImage = null;

	}

	public ActionBar(Activity activity, int layoutResId,
			Context applicationCntext, String caption,
			ActionBarInterface actionBarInterface) {

		this.activity = activity;
		this.mCurrentInterface = actionBarInterface;

		// The lookups below find the title views through the activity, so the custom title layout
		// has to be installed first.
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				layoutResId);

		mTitle = (TextView) activity.findViewById(R.id.action_title);
		mTitle.setTypeface(Fonts.getFont("Fonts/Chunk.otf", activity));

		mAdditionalTitle = (TextView) activity
				.findViewById(R.id.additional_title);
		mLoading = (ProgressBar) activity.findViewById(R.id.loading);
		// The spinner starts hidden; only showHideProgressbar changes it afterwards.
		mLoading.setVisibility(View.INVISIBLE);

		mBackNavigator = (LinearLayout) activity.findViewById(
				R.id.back_navigator);
		mFirstImage = (ImageView) activity.findViewById(R.id.first_image);
		mFirstImage.setOnClickListener(this);

		mSecondImage = (ImageView) activity.findViewById(R.id.second_image);
		mSecondImage.setOnClickListener(this);
	}

	public void setValuesForTitleBar(String type,
			ActionBarInterface actionBarInterface) {

		this.mType = type;
		this.mCurrentInterface = actionBarInterface;

		// Every type except Timeline and Khachack makes the back navigator clickable; Choose
		// Poster below removes the listener again.
		if (type != null
				&& !(type.equals("Timeline") || (type.equals("Khachack")))) {
			mBackNavigator.setOnClickListener(this);
		}

		// The chain takes at most one branch by exact, case-sensitive match; a null or unlisted
		// type leaves the views as an earlier call left them.
		if (type != null && type.equals("Khachack")) {
			activity.findViewById(R.id.left_navigator).setVisibility(
					View.INVISIBLE);
			mTitle.setText(type);
		} else if (type != null && type.equals("Sign In")) {
			mTitle.setText(type);
		} else if (type != null && type.equals("Add Accounts")) {
			mTitle.setText(type);
		} else if (type != null && type.equals("New Circle")) {
			mTitle.setText(type);
		}

		else if (type != null && type.equals("Share Photo")) {
			mTitle.setText(type);
		}

		else if (type != null && type.equals("Timeline")) {

			ImageView leftNavigator = (ImageView) activity
					.findViewById(R.id.left_navigator);
			leftNavigator.setVisibility(View.INVISIBLE);

			mFirstImage.setVisibility(View.VISIBLE);
			mFirstImage.setBackgroundResource(R.drawable.profile_selector);
			// onClick dispatches on getId and hands the same view to the interface, so the id set
			// here is what listeners see.
			mFirstImage.setId(R.id.first_image);
			mFirstImage.setVisibility(View.VISIBLE);

			mTitle.setText(type);

			mSecondImage
					.setBackgroundResource(R.drawable.refresh_selector);
			mSecondImage.setId(R.id.second_image);
			mSecondImage.setVisibility(View.VISIBLE);

		}

		else if (type != null && type.equals("My Profile")) {

			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage.setOnClickListener(this);
			// The tag marks the settings role of the second image; Friend Profile and the poster
			// types put other tags on the same view.
			mSecondImage.setTag("SETTINGS");
			mSecondImage.setBackgroundResource(R.drawable.settings_selector);
			mSecondImage.setVisibility(View.VISIBLE);

			mTitle.setText("Me");
		}

		else if (type != null && type.equals("Friend Profile")) {

			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage.setBackgroundResource(R.drawable.link_selector);
			mSecondImage.setOnClickListener(this);
			mSecondImage.setTag("Link Accounts");

		} // Settings
		else if ((type != null && type.equals("Settings"))
				|| (type != null && type.equals("Add to Circle"))
				|| (type != null && type.equals("My Accounts"))) {

			mTitle.setText(type);

		}

		else if (type != null && (type.equals("My Circles"))) {

			mSecondImage.setBackgroundResource(R.drawable.add_plus_selector);
			mSecondImage.setId(R.id.second_image);
			mSecondImage.setVisibility(View.VISIBLE);

			mTitle.setText(type);
		} else if ((type != null && type.equals("Circle Members"))) {
			mSecondImage.setBackgroundResource(R.drawable.add_plus_selector);
			mSecondImage.setId(R.id.second_image);
			mSecondImage.setVisibility(View.VISIBLE);

		} else if (type != null && type.equals("Friends")) {

			mTitle.setText(type);

		} else if (type != null && type.equals("Add People")) {

			mTitle.setText(type);

			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage.setBackgroundResource(R.drawable.done_selector);
			mSecondImage.setId(R.id.second_image);

		} else if (type != null && type.equals("Link Accounts")) {

			mTitle.setText(type);

			// Link Accounts starts with the done image disabled; enableDoneButton turns it on
			// later.
			mSecondImage.setEnabled(false);
			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage.setBackgroundResource(R.drawable.done_disabled);
			mSecondImage.setId(R.id.second_image);

		} else if (type != null && type.equals("Poster Enabled")) {

			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage.setBackgroundResource(R.drawable.use_selector);
			mSecondImage.setTag("Link Accounts");

		} else if (type != null && type.equals("Poster Disabled")) {

			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage.setBackgroundResource(R.drawable.use_disabled);
			mSecondImage.setTag("Link Accounts");

		} else if (type != null
				&& (type.equals("Add Photo") || type
						.equals("Manage Text"))) {

			mTitle.setText(type);

			// The first image starts disabled with the normal drawable; enableTextButton and
			// disableTextButton toggle it afterwards.
			mBackNavigator.setVisibility(View.VISIBLE);

			mFirstImage.setBackgroundResource(R.drawable.a_normal);
			mFirstImage.setId(R.id.first_image);
			mFirstImage.setVisibility(View.VISIBLE);
			mFirstImage.setEnabled(false);

			mSecondImage.setBackgroundResource(R.drawable.done_selector);
			mSecondImage.setId(R.id.second_image);
			mSecondImage.setVisibility(View.VISIBLE);

		} else if (type != null && type.equals("Add Text")) {
			mTitle.setText(type);

			mFirstImage.setVisibility(View.GONE);
			mSecondImage.setVisibility(View.GONE);
		} else if ((type != null && (type.equals("Change Color") || type
				.equals("Change Font")))) {
			mTitle.setText(type);

			mFirstImage.setVisibility(View.GONE);
			mSecondImage.setVisibility(View.VISIBLE);

			mSecondImage.setBackgroundResource(R.drawable.done_selector);
			// Here the second image takes the common_item id instead of second_image, so listeners
			// see a different id for the done action on these two screens; other branches set
			// second_image back.
			mSecondImage.setId(R.id.common_item);
		} else if ((type != null && type.equals("Select Circle"))) {
			mTitle.setText(type);

			mSecondImage.setVisibility(View.VISIBLE);
			mSecondImage
					.setBackgroundResource(R.drawable.share_circle_disabled);
			// Sharing starts disabled; enableShareButton turns it on.
			mSecondImage.setEnabled(false);
			mSecondImage.setOnClickListener(this);
			mSecondImage.setTag("Select Circle");

		} else if (type != null && type.equals("Share Photo")) {
			mTitle.setText(type);

		} else if ((type != null && (type.equals("About")
				|| type.equals("Terms and Conditions") || type.equals("Help")))) {
			mTitle.setText(type);
		} else if (type != null && (type.equals("Choose Poster"))) {
			mTitle.setText(type);
			// Removes the back listener that the check above had just set, and hides the left
			// navigator.
			mBackNavigator.setOnClickListener(null);
			ImageView iv = (ImageView) this.activity.findViewById(R.id.left_navigator);
			iv.setVisibility(View.INVISIBLE);

		}

		// Preview matches no branch in the chain above, so it is handled here: its title is set
		// and both images are hidden.
		if (type != null
				&& (!type.equals("TAG_PHOTOS_FRIENDS") || !type
						.equals("TAG_PHOTOS_FRIENDS"))) {

			if (type.equals("Preview")) {
				mTitle.setText(type);

				mFirstImage.setVisibility(View.GONE);

				mSecondImage.setVisibility(View.GONE);

			}
		}

	}

	public void setAdditionalTitle(String origin, String addTitle,
			ActionBarInterface actionBarInterface) {

		// The additional title becomes visible on every call, but its text is set and the main
		// title resized only for Add People or Share Photo with a non-empty addTitle, using
		// ApplicationData.getDimension(12) as the size.
		mAdditionalTitle.setVisibility(View.VISIBLE);
		if (addTitle != null && addTitle.length() > 0 && origin != null) {
			if (origin.equals("Add People") || origin.equals("Share Photo")) {
				
				Log.d("TEXT SIZE",
						((ApplicationData) activity.getApplication())
								.getDimension(12) + "");
				mTitle.setTextSize(((ApplicationData) activity.getApplication())
								.getDimension(12));
				mAdditionalTitle.setText(addTitle);
			} 
		}
	}

	/**
	 * None of the enable or disable methods changes visibility, so the image shows only if
	 * setValuesForTitleBar made it visible.
	 */
	public void enableSaveButton() {
		mSecondImage.setEnabled(true);
		mSecondImage.setBackgroundResource(R.drawable.save_selector);
	}

	public void disableSaveButton() {
		mSecondImage.setEnabled(false);
		mSecondImage.setBackgroundResource(R.drawable.save_disabled);
	}

	public void enableDoneButton() {
		mSecondImage.setEnabled(true);
		mSecondImage.setBackgroundResource(R.drawable.done_selector);
	}

	public void disableDoneButton() {
		mSecondImage.setEnabled(false);
		mSecondImage.setBackgroundResource(R.drawable.done_disabled);
	}

	public void disableTextButton() {
		mFirstImage.setEnabled(false);
		mFirstImage.setBackgroundResource(R.drawable.a_disabled);
	}

	public void enableTextButton() {
		mFirstImage.setEnabled(true);
		mFirstImage.setBackgroundResource(R.drawable.a_normal);
	}

	public void enableShareButton() {
		mSecondImage.setEnabled(true);
		mSecondImage.setBackgroundResource(R.drawable.share_cricle_selector);
	}

	public void startProgress() {
	}

	public void stopProgress() {
	}

	/**
	 * Hiding uses GONE, unlike the constructor's INVISIBLE, so the hidden spinner then takes no
	 * space.
	 */
	public void showHideProgressbar(boolean isShow) {
		if (isShow) {
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
		}
	}

	public String getType() {
		return mType;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_navigator:
			// Back is pressed except for Add Text, Change Color, Change Font and Preview. For type
			// Add Text, onBackPressed is skipped and the view still reaches
			// onActionBarActionSelection below.
			if (!(mType.equals("Add Text") || mType.equals("Change Color") || mType
					.equals("Change Font"))) {
				if (!mType.equals("Preview")) {
					activity.onBackPressed();
				}
			}
			break;
		}

		// Every click, back clicks included, is forwarded when an interface is set; with no
		// interface it is just dropped.
		if (mCurrentInterface != null) {
			mCurrentInterface.onActionBarActionSelection(v);
		}
	}
}
