package com.velvino.khachack.model;

/**
 * One request parameter: its name and its value (a String, a Boolean, or the byte[] of the
 * "image" part).
 */
public class HashMapItem {

	private String key;
	private Object value;

	public HashMapItem(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
