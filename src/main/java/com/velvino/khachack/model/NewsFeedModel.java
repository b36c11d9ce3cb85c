/*
 * Mutable holder for one news-feed item: poster name, photo URL, ids, album info, update time,
 * paging URL and counts. Every accessor reads or writes one field directly, with no parsing or
 * validation.
 */
package com.velvino.khachack.model;

public class NewsFeedModel {

	/**
	 * mCommentsCount is kept as a String while mLikesCount is an int. Comments arrive as text, and
	 * likes must be given as a number.
	 */
	private String mName, mPhotoUrl, mId, mSenderId, mCommentsCount;
	private String mAlbumId, mAlbumName, mUpdatedTime, mPictureId, mNextPageUrl;
	private int mLikesCount;

	public void setAlbumId(String s) {
		mAlbumId = s;
	}

	public String getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumName(String s) {
		mAlbumName = s;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public void setName(String s) {
		mName = s;
	}

	/**
	 * The value stored here is returned by getPictureUrl, not by a getPhotoUrl method.
	 */
	public void setPhotoUrl(String s) {
		mPhotoUrl = s;
	}

	public void setId(String s) {
		mId = s;
	}

	public void setSenderId(String s) {
		mSenderId = s;
	}

	public void setCommentsCount(String s) {
		mCommentsCount = s;
	}

	public String getName() {
		return mName;
	}

	public String getPictureUrl() {
		return mPhotoUrl;
	}

	public String getId() {
		return mId;
	}

	public String getSenderId() {
		return mSenderId;
	}

	public String getCommentsCount() {
		return mCommentsCount;
	}

	public String getUpdatedTime() {
		return mUpdatedTime;
	}

	public void setUpdatedTime(String mUpdatedTime) {
		this.mUpdatedTime = mUpdatedTime;
	}

	/**
	 * mPictureId is a separate field from mId, so the two ids are set and read independently.
	 */
	public String getPictureId() {
		return mPictureId;
	}

	public void setPictureId(String mPictureId) {
		this.mPictureId = mPictureId;
	}

	/**
	 * Holds the next-page URL exactly as stored, null until set.
	 */
	public String getNextPageUrl() {
		return mNextPageUrl;
	}

	public void setNextPageUrl(String mNextPageUrl) {
		this.mNextPageUrl = mNextPageUrl;
	}

	public int getLikesCount() {
		return mLikesCount;
	}

	public void setLikesCount(int likesCount) {
		mLikesCount = likesCount;
	}
}
