/*
 * Plain holder for one comment: commenter id, name, message text and profile URL. Besides the
 * default constructor, it can be filled from a Parcel, which restores the first three fields but
 * not the profile URL.
 */
package com.velvino.khachack.model;

import android.os.Parcel;

public class CommentsModel {

	private String mId, mName, mCommentMsg;
	private String mProfileUrl;

	public String getmProfileUrl() {
		return mProfileUrl;
	}

	public void setmProfileUrl(String mProfileUrl) {
		this.mProfileUrl = mProfileUrl;
	}

	public CommentsModel() {

	}

	/**
	 * Parcel reads are positional, so the source must hold id, name and message as strings in
	 * exactly this order. mProfileUrl is not read and stays null.
	 */
	public CommentsModel(Parcel source) {
		mId = source.readString();
		mName = source.readString();
		mCommentMsg = source.readString();
	}

	public void setName(String s) {
		mName = s;
	}

	public void setComment(String s) {
		mCommentMsg = s;
	}

	public void setCommenterId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public String getComment() {
		return mCommentMsg;
	}

	public String getCommenterId() {
		return mId;
	}
}
