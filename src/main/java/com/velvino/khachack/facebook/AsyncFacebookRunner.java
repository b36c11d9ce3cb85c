package com.velvino.khachack.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.velvino.khachack.sbdownloadmanager.DownloadListener;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a Facebook object's Graph requests on worker threads. Each answers its listener once with
 * the request code it was given: onSuccess with the reply text, or onError with the message of a
 * Graph error ({"error":{"message":...}}) or of a failed connection. The answer is posted to the
 * given Handler, or comes on the worker thread when there is none.
 */
public class AsyncFacebookRunner {

	private Facebook fb;
	private final ArrayList<HttpUriRequest> mRunning = new ArrayList<HttpUriRequest>();

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Ends the session: cookies and the stored token go, then the listener gets "true".
	 */
	public void logout(final Context context, final DownloadListener listener,
			final int requestCode, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Util.clearCookies(context);
				fb.setAccessToken(null);
				answer(handler, listener, requestCode, "true", null);
			}
		}.start();
	}

	public void request(String graphPath, DownloadListener listener,
			int requestCode, Handler handler) {
		request(graphPath, new Bundle(), "GET", listener, requestCode, handler);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod,
			final DownloadListener listener, final int requestCode, final Handler handler) {
		final HttpUriRequest request = fb.newRequest(graphPath, parameters, httpMethod);
		synchronized (mRunning) {
			mRunning.add(request);
		}
		new Thread() {
			@Override
			public void run() {
				String body = null;
				String error = null;
				try {
					body = fb.execute(request);
					error = graphError(body);
				} catch (IOException e) {
					error = e.getMessage();
				}
				synchronized (mRunning) {
					mRunning.remove(request);
				}
				// A request cancelled by intruptConenction is not answered.
				if (!request.isAborted()) {
					answer(handler, listener, requestCode, body, error);
				}
			}
		}.start();
	}

	/**
	 * Cancels every request still in flight; their listeners hear nothing.
	 */
	public void intruptConenction() {
		synchronized (mRunning) {
			for (HttpUriRequest request : mRunning) {
				request.abort();
			}
			mRunning.clear();
		}
	}

	private static String graphError(String body) {
		try {
			JSONObject error = new JSONObject(body).optJSONObject("error");
			return error == null ? null : error.optString("message");
		} catch (JSONException e) {
			// a reply that is not an object, e.g. "true"
			return null;
		}
	}

	private void answer(Handler handler, final DownloadListener listener,
			final int requestCode, final String body, final String error) {
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					listener.onSuccess(requestCode, body, null);
				} else {
					listener.onError(requestCode, error);
				}
			}
		};
		if (handler == null) {
			answer.run();
		} else {
			handler.post(answer);
		}
	}
}
