/*
 * Plain holder for one timeline photo: its texts, two image URLs, dates, counts and owner, filled
 * through setters with no checks or derived values.
 */
package com.velvino.khachack.model;

/**
 * One photo of the merged timeline. The identifier (200, 201 or 202) names its network.
 */
public class TimelinePhotoModel {

	private int indentifier;
	private String picId;
	private String title;
	private String source;
	private String message;
	private String profileUrl;
	private String urlSmall, urlThumbnail;
	/**
	 * postedDate and fomattedDate are two separate strings, each set on its own; neither is
	 * computed from the other here.
	 */
	private String postedDate, fomattedDate;
	/**
	 * Stored apart from postedDate, so nothing here keeps the two in step when either is changed.
	 */
	private long postedMilliSeconds;
	/**
	 * Both counts start at 0 and hold only what the setters store.
	 */
	private int likesCount, commentsCount;
	/**
	 * Read through getFavourite rather than an is-style getter.
	 */
	private boolean favourite;
	/**
	 * setOwner stores the reference it is given, so later changes to that UserModel show through
	 * here.
	 */
	private UserModel owner;

	public int getIndentifier() {
		return indentifier;
	}

	public void setIndentifier(int indentifier) {
		this.indentifier = indentifier;
	}

	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getUrlSmall() {
		return urlSmall;
	}

	public void setUrlSmall(String urlSmall) {
		this.urlSmall = urlSmall;
	}

	public String getUrlThumbnail() {
		return urlThumbnail;
	}

	public void setUrlThumbnail(String urlThumbnail) {
		this.urlThumbnail = urlThumbnail;
	}

	public String getPostedDate() {
		return postedDate;
	}

	public void setPostedDate(String postedDate) {
		this.postedDate = postedDate;
	}

	public void setFomattedDate(String fomattedDate) {
		this.fomattedDate = fomattedDate;
	}

	public long getPostedMilliSeconds() {
		return postedMilliSeconds;
	}

	public void setPostedMilliSeconds(long postedMilliSeconds) {
		this.postedMilliSeconds = postedMilliSeconds;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public boolean getFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public UserModel getOwner() {
		return owner;
	}

	public void setOwner(UserModel owner) {
		this.owner = owner;
	}
}
