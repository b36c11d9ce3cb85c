/*
 * Holds download progress figures: bytes loaded as a long, the total as a float, a progress value
 * and the URL. It derives nothing, so callers keep the progress value consistent with the byte
 * counts themselves.
 */
package com.velvino.khachack.sbdownloadmanager.vo;

public class ProgressVO {

	private long mBytesLoaded;
	private float mTotalBytes;
	private String mUrl;
	private float mProgress;

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float _progress) {
		mProgress = _progress;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String _url) {
		mUrl = _url;
	}

	public float getTotalBytes() {
		return mTotalBytes;
	}

	public void setTotalBytes(float _totalBytes) {
		mTotalBytes = _totalBytes;
	}

	public long getBytesLoaded() {
		return mBytesLoaded;
	}

	public void setBytesLoaded(long _bytesLoaded) {
		mBytesLoaded = _bytesLoaded;
	}

}
