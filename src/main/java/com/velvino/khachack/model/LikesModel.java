/*
 * Holds one like as a name and an id, each stored and returned without checks.
 */
package com.velvino.khachack.model;

public class LikesModel {
	private String mLikesName, mLikesId;

	public String getLikesId() {
		return mLikesId;
	}

	public void setLikesId(String mLikesId) {
		this.mLikesId = mLikesId;
	}

	public String getLikesName() {
		return mLikesName;
	}

	public void setLikesName(String mLikesName) {
		this.mLikesName = mLikesName;
	}
}
