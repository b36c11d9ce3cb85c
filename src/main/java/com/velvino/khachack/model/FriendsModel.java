/*
 * Plain holder for one friend entry, filled through setters and read through getters, with no
 * checks or derived values.
 */
package com.velvino.khachack.model;

/**
 * One friend from Facebook (200), Twitter (201) or Flickr (202).
 */
public class FriendsModel {

	private String id;
	private String name;
	/**
	 * screenName and userName are kept apart, and nothing here fills one from the other.
	 */
	private String screenName;
	private String userName;
	private String profileUrl;
	/**
	 * Nothing here checks that the value is one of the three network codes.
	 */
	private int identifier;
	/**
	 * Starts false and changes only through setSelected.
	 */
	private boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
