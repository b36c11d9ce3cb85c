/*
 * Plain holder for a photo owner's id, name and profile picture URL; the picture URL can be set
 * but is not read back here.
 */
package com.velvino.khachack.model;

/**
 * Owner of a timeline photo.
 */
public class UserModel {

	private String userId;
	private String name;
	private String profilePicUrl;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProfilePicUrl(String profilePicUrl) {
		this.profilePicUrl = profilePicUrl;
	}
}
