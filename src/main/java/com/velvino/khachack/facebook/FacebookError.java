package com.velvino.khachack.facebook;

/**
 * An error Facebook reported, e.g. the error the sign-in dialog's redirect carries.
 */
public class FacebookError extends Throwable {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
