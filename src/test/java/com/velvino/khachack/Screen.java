package com.velvino.khachack;

import static org.junit.Assert.assertEquals;

import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.util.HashMap;
import java.util.Map;

/** A screen as the app builds them: what reaches onSuccess and onError is kept by request code. */
public class Screen extends ActivityRequestBase {
	public final Map<Integer, Object> results = new HashMap<Integer, Object>();
	public final Map<Integer, String> errors = new HashMap<Integer, String>();

	public void request(String url, Map<String, Object> body, int type, String format, int code) {
		placeServerRequest(url, body, type, format, this, false, code);
	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		results.put(requestCode, data == null ? "" : data);
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		errors.put(requestCode, errorMessage);
	}

	/** Waits for the answer to the request code, which must not be an error, and takes it. */
	@SuppressWarnings("unchecked")
	public <T> T await(int code) throws Exception {
		Wait.until(() -> results.containsKey(code) || errors.containsKey(code));
		assertEquals(null, errors.get(code));
		return (T) results.remove(code);
	}
}
