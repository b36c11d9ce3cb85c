/*
 * Plain holder for one linked friend: a name, its own id, the friend's id on each network, and a
 * flag per network, all set through accessors with no checks.
 */
package com.velvino.khachack.model;

/**
 * One link between a friend's accounts on the three networks.
 */
public class LinkModel {

	private String id;
	private String name;
	private String fbId;
	private String twId;
	private String fl_id;
	private int identifier;
	/**
	 * Each flag is false until its setter is called. The flags are stored apart from the id
	 * fields, so setting an id does not set its flag.
	 */
	private boolean fbSet = false, twSet = false, flSet = false;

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

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public String getFl_id() {
		return fl_id;
	}

	public void setFl_id(String fl_id) {
		this.fl_id = fl_id;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public boolean isFbSet() {
		return fbSet;
	}

	public void setFbSet(boolean fbSet) {
		this.fbSet = fbSet;
	}

	public boolean isTwSet() {
		return twSet;
	}

	public void setTwSet(boolean twSet) {
		this.twSet = twSet;
	}

	public boolean isFlSet() {
		return flSet;
	}

	public void setFlSet(boolean flSet) {
		this.flSet = flSet;
	}
}
