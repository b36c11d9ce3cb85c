/*
 * Callbacks through which FlickrDialog reports back-press cancellation, the callback URL, or load
 * errors.
 */
package com.velvino.khachack.flickr;

public interface FlickrDialogListner {

	public abstract void onCancelled();

	public abstract void onComplete(Object arg);

	public abstract void onError(String e);

	public abstract void onCancel();
}
