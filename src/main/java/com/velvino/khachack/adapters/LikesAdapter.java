/*
 * Shows the people who liked something as comment_view rows, each with a bold name rendered from
 * HTML and a profile picture loaded from the entry's id. setListData stores the list by reference,
 * and clear empties it and resets the image view.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.LikesModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;

public class LikesAdapter extends NDTVBaseAdapter {

	private ArrayList<LikesModel> mLikesList;

	private TextView tvComments;
	private SBRemoteImageView ivPicture;
	private LikesModel likes;
	private String text;

	public LikesAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * 
	 * Clear method to clean up the resources which this class has allocated.
	 * 
	 */
	public void clear()	{
		
		if(mLikesList != null)	{
			mLikesList.clear();
			mLikesList = null;
		}
		tvComments = null;
		if(ivPicture != null)	{
			ivPicture.setBackgroundDrawable(null);
			// reset is called on the image view as well as dropping its background before the
			// reference is released.
			ivPicture.reset();
			ivPicture = null;
		}
		
		likes = null;
		text = null;
		super.clear();
	}
	
	@Override
	public int getCount() {

		return mLikesList == null ? 0 : mLikesList.size();

	}

	public void setListData(ArrayList<LikesModel> likesList) {

		// Stores the caller's list itself, so clear() empties that same list.
		mLikesList = likesList;

	}

	public ArrayList<LikesModel> getListDaata() {

		return mLikesList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		likes = mLikesList.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_view, null);
		}

		tvComments = (TextView) convertView.findViewById(R.id.tv_comments);
		ivPicture = (SBRemoteImageView) convertView
				.findViewById(R.id.iv_profile_photo);

		text = "";

		// the name is escaped so it is shown as plain text inside the markup
		text = "<font><b>" + TextUtils.htmlEncode(String.valueOf(likes.getLikesName())) + "</b></font>";

		// Html.fromHtml turns the b tag into bold; String.valueOf above turns a null name into the
		// text "null" instead of throwing.
		tvComments.setText(Html.fromHtml(text));

		// The picture is loaded from the entry's likes id rather than from a separate URL field.
		ivPicture.loadImmediate(likes.getLikesId(), false);

		return convertView;
	}

}
