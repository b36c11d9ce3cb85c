/*
 * Holds the outcome of one request. The status reason phrase and code are set only by the
 * constructor and have no setters, while the request code and url are copied from the params.
 * DownloadRunnable fills the string and parsed JSON for JSON results, only the string for XML, and
 * only the open stream for other formats.
 */
package com.velvino.khachack.sbdownloadmanager.vo;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.json.JSONObject;

public class ResultVO {
	private String mUrl;
	private String mResponse;
	private int mResponseCode;
	private int mRequestCode;
	private Bitmap mBitmap;
	private String mResultType;
	private String mResultString;
	private JSONObject mJsonResponse;

	public InputStream getResultStream() {
		return mResultStream;
	}

	public void setResultStream(InputStream _resultStream) {
		mResultStream = _resultStream;
	}

	/**
	 * Not closed by this class; DownloadRunnable.reset closes the same stream.
	 */
	private InputStream mResultStream;

	public String getResultType() {
		return mResultType;
	}

	public void setResultType(String _resultType) {
		mResultType = _resultType;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap _bitmap) {
		mBitmap = _bitmap;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public void setRequestCode(int _requestCode) {
		mRequestCode = _requestCode;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String _url) {
		mUrl = _url;
	}

	public String getResponse() {
		return mResponse;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResultString() {
		return mResultString;
	}

	public void setResultString(String _resultString) {
		mResultString = _resultString;
	}

	public JSONObject getJsonResponse() {
		return mJsonResponse;
	}

	public void setJsonResponse(JSONObject _jsonResponse) {
		mJsonResponse = _jsonResponse;
	}

	public ResultVO(String _response, int _responseCode) {
		mResponse = _response;
		mResponseCode = _responseCode;
	}

}
