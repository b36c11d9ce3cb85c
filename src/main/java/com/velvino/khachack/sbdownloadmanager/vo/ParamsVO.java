/*
 * Describes one request: its url, type and code, expected result format, headers, params, image
 * bytes and listener. Two builders turn the params into a body: getRequestBody writes a JSON
 * string and prepareMultiPart a multipart entity. With appendUserObject set, both add the user id
 * and primary account id read from SavedPreferences. getRequestBody stores the context those reads
 * use, so prepareMultiPart with appendUserObject relies on an earlier getRequestBody call. reset
 * drops every reference.
 */
package com.velvino.khachack.sbdownloadmanager.vo;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.viewutils.SBImage;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsVO {
	private String mUrl;
	private int mRequestType;
	private int mRequestCode;
	private SBImage mImageView;
	private File mFile;
	private byte[] imgByte;
	private ArrayList<NameValuePair> mParams;
	private ArrayList<NameValuePair> mHeaders;
	private Bitmap.CompressFormat mCompressFormat;
	private DownloadListener mListener;
	private String mResultFormat;
	private Context mContext;

	private HttpUriRequest uriRequest;

	public HttpUriRequest getUriRequest() {
		return uriRequest;
	}

	public void setUriRequest(HttpUriRequest uriRequest) {
		this.uriRequest = uriRequest;
	}

	public SBImage getImageView() {
		return mImageView;
	}

	public void setImageView(SBImage _imageView) {
		mImageView = _imageView;
	}

	public File getFile() {
		return mFile;
	}

	public void setFile(File _file) {
		mFile = _file;
	}

	public byte[] getImgByte() {

		return imgByte;
	}

	public void setImgByte(byte[] bs) {
		imgByte = bs;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String _url) {
		mUrl = _url;
	}

	public DownloadListener getListener() {
		return mListener;
	}

	public void setListener(DownloadListener _listener) {
		mListener = _listener;
	}

	/**
	 * Read by both builders: when true the JSON body starts with a "user" member and the multipart
	 * entity with user[id] and user[primary_account_id].
	 */
	public boolean appendUserObject = false;

	public ArrayList<NameValuePair> getParams() {
		return mParams;
	}

	// Builds a JSON body from the params, unquoting nested objects and arrays
	public String getRequestBody(Context _context) {

		// Params a=1 and b=2 without the user object give {"a":"1","b":"2"}; with it they give
		// {"user":{...},"a":"1","b":"2"}. No params give {} or {"user":{...}}.
		String reqObject = "{";
		mContext = _context;

		if (appendUserObject)
			reqObject = reqObject + "\"user\":";

		if (appendUserObject)
			reqObject = reqObject + getUserJsonObject();

		if (mParams != null) {
			for (int i = 0; i < mParams.size(); i++) {
				try {
					JSONObject req = new JSONObject();
					// A one-key JSONObject is used only to escape the name and value; stripping
					// its outer braces leaves a single "name":"value" member.
					req.put(mParams.get(i).getName(), mParams.get(i).getValue());
					String removedquotes = req.toString();
					removedquotes = removedquotes.substring(1,
							removedquotes.length() - 1).toString();

					// Lets a param whose value is JSON text nest as raw JSON. Example: a = {"b":1}
					// serializes as "a":"{\"b\":1}". Undoing one level of escaping gives "a":"{"b":1}".
					// Replacing "{ and }" then gives "a":{"b":1}.
					String value = mParams.get(i).getValue();
					// Arrays unquote the same way, so a = [1,2] becomes "a":[1,2]; values starting
					// with any other character keep their escaping.
					if (value != null && (value.startsWith("{") || value.startsWith("[")))
					removedquotes = removedquotes.replaceAll("\\\\(.)", "$1")
							.replace("\"{", "{")
							.replace("\"}\"", "\"}").replace("}\"", "}")
							.replace("\"[", "[").replace("]\"", "]");
					// With the user object this member follows it, so the comma goes first;
					// otherwise each member is followed by a comma and the last one is trimmed
					// below.
					if (appendUserObject)
						reqObject = reqObject + "," + removedquotes;
					else {
						reqObject = reqObject + removedquotes;
						reqObject = reqObject + ",";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// drop the trailing comma
		if (!appendUserObject && reqObject.endsWith(","))
			reqObject = (String) reqObject.subSequence(0,
					reqObject.length() - 1);

		reqObject = reqObject + "}";

		return reqObject;
	}

	public ArrayList<NameValuePair> getHeaders() {
		return mHeaders;
	}

	public int getRequestType() {
		return mRequestType;
	}

	public void setRequestType(int _requestType) {
		mRequestType = _requestType;
	}

	public String getResultFormat() {
		return mResultFormat;
	}

	public void setResultFormat(String _resultFormat) {
		mResultFormat = _resultFormat;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public void setRequestCode(int _requestCode) {
		mRequestCode = _requestCode;
	}

	public void addParam(String key, String _value) {
		// Creates the list on first use; duplicate keys are kept and each appears in the body.
		mParams = mParams == null ? new ArrayList<NameValuePair>() : mParams;
		mParams.add(new BasicNameValuePair(key, _value));
	}

	public void addHeader(String key, String value) {
		mHeaders = mHeaders == null ? new ArrayList<NameValuePair>() : mHeaders;
		mHeaders.add(new BasicNameValuePair(key, value));
	}

	private String getUserJsonObject() {
		JSONObject user = new JSONObject();
		try {

			// mContext here is the one getRequestBody just stored.
			user.put("id", SavedPreferences.getInstance(mContext).getUserId());
			user.put("primary_account_id",
					SavedPreferences.getInstance(mContext)
							.getPrimaryAccountId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user.toString();
	}

	/**
	 * Adds the optional user fields, then each param as a text part, then the image bytes as
	 * "photo[image]". Any exception returns the entity holding only the
	 * parts added so far.
	 */
	public MultipartEntity prepareMultiPart(int request_code) {
		MultipartEntity multipartContent = new MultipartEntity();
		try {
			if (appendUserObject) {
				multipartContent.addPart(
						"user[id]",
						new StringBody(SavedPreferences.getInstance(mContext)
								.getUserId()));
				multipartContent.addPart("user[primary_account_id]",
						new StringBody(SavedPreferences
								.getInstance(mContext).getPrimaryAccountId()));
			}
			if (mParams != null)
			for (int i = 0; i < mParams.size(); i++) {

				multipartContent.addPart(mParams.get(i).getName(),
						new StringBody(mParams.get(i).getValue()));
			}

			// Added after all text parts, from the bytes set through setImgByte, with the file
			// name image.
			multipartContent.addPart("photo[image]",
					new ByteArrayBody(getImgByte(), "image"));
		} catch (Exception e) {
			return multipartContent;
		}
		return multipartContent;

	}

	public Bitmap.CompressFormat getCompressFormat() {
		return mCompressFormat;
	}

	public void setCompressFormat(Bitmap.CompressFormat _compressFormat) {
		mCompressFormat = _compressFormat;
	}

	public void reset() {
		if (mParams != null) {
			// Clearing before dropping matters because getParams and getHeaders hand out these
			// same lists, so a caller still holding one sees it empty.
			mParams.clear();
			mParams = null;
		}

		if (mHeaders != null) {
			mHeaders.clear();
			mHeaders = null;
		}
		if (mCompressFormat != null)
			mCompressFormat = null;

		if (mFile != null)
			mFile = null;

		if (mListener != null)
			mListener = null;

		if (mImageView != null)
			mImageView = null;
		if (mContext != null)
			mContext = null;
		if (imgByte != null)
			imgByte = null;
		uriRequest = null;

		mUrl = null;
	}
}
