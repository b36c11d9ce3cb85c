package com.velvino.khachack.facebook;

/**
 * A page of a Facebook dialog that failed to load.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
