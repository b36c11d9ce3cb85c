/*
 * Runs one HTTP request and reports back to an Android Handler with a Message whose obj is this
 * runnable and whose what is 1 for success or 2 for error. run executes the request and builds a
 * ResultVO from the status line plus the params' url and request code. It then handles the body by
 * the params' result format: JSON is read, kept as text and parsed, XML is read as text, and any
 * other format leaves the open stream in the result. The receiving handler reads the outcome
 * through the getters, then calls clear or reset to drop references.
 */
package com.velvino.khachack.sbdownloadmanager.threadUtils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DownloadRunnable implements Runnable {
	public DownloadRunnable(ParamsVO _params, Handler _listener,
			HttpUriRequest _request) {
		mParams = _params;
		mListener = _listener;
		mRequest = _request;
	}

	private ParamsVO mParams;
	/**
	 * Public, and nulled by clear and reset; once it is null, sendMessage in informCaller throws
	 * and the empty catch there swallows it, so no message is sent.
	 */
	public Handler mListener;
	/**
	 * Not created when execute fails, so a message with what 2 can arrive with no result; then
	 * only getmError carries the cause.
	 */
	private ResultVO mResult;
	private ProgressVO mProgress;
	/**
	 * Holds exception text, or a fixed message when a JSON body fails to parse; it can be null
	 * after an exception whose message is null.
	 */
	private String mError;
	private HttpClient client;
	private HttpResponse httpResponse;
	private HttpEntity entity;
	/**
	 * For formats other than JSON and XML this stream is handed on still open and the client is
	 * not shut down, so the receiver reads it; reset closes it, while clear only drops the
	 * reference.
	 */
	private InputStream instream;
	private HttpUriRequest mRequest;

	public HttpUriRequest getRequest() {
		return mRequest;
	}

	public void setRequest(HttpUriRequest _request) {
		mRequest = _request;
	}

	/**
	 * Recycles the result's bitmap, so call it only once the receiver is done with that bitmap;
	 * unlike reset it leaves the params' lists untouched and does not close the body stream.
	 */
	public void clear() {
		if (mParams != null) {
			mParams.setListener(null);
			mParams.setFile(null);
			mParams.setImageView(null);
			mParams.setUrl(null);
		}
		mListener = null;
		if (mResult != null) {
			if (mResult.getBitmap() != null) {
				mResult.getBitmap().recycle();
			}
			mResult.setJsonResponse(null);
			mResult.setResultStream(null);
			mResult.setUrl(null);
		}
		mResult = null;
		mProgress = null;
		mRequest = null;
		entity = null;
		mError = null;
		client = null;
		httpResponse = null;
		instream = null;
	}

	public ParamsVO getParams() {
		return mParams;
	}

	public ResultVO getResult() {
		return mResult;
	}

	public ProgressVO getProgress() {
		return mProgress;
	}

	public String getmError() {
		return mError;
	}

	@Override
	public void run() {
		// A fresh client per run; its connection manager is shut down once a JSON or XML body is
		// read, and on the error and OutOfMemoryError paths.
		client = new DefaultHttpClient();

		try {
			try {
				// If execute throws, the error is logged and sent as message 2.
				httpResponse = client.execute(mRequest);
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
				mError = e.toString();
				client.getConnectionManager().shutdown();
				informCaller(2);
				return;
			}
			try {
				// The status code does not choose the outcome: a 404 with a valid JSON body still
				// reports 1, and getResponseCode then gives 404.
				mResult = new ResultVO(httpResponse.getStatusLine()
						.getReasonPhrase(), httpResponse.getStatusLine()
						.getStatusCode());
				mResult.setUrl(mParams.getUrl());
				mResult.setRequestCode(mParams.getRequestCode());

				entity = httpResponse.getEntity();

				int outcome = 1;
				// A response without an entity reports 1 with only the status and request data
				// set.
				if (entity != null) {
					if (mParams.getResultFormat() == "JSON") {
						instream = entity.getContent();
						String result = convertStreamToString(instream);
						try {
							mResult.setResultString(result);
							mResult.setJsonResponse(new JSONObject(result));
						} catch (Exception e) {
							mError = "Service Not Available";
							// A body that is not valid JSON is reported as 2 below.
							outcome = 2;
						}
						instream.close();
						client.getConnectionManager().shutdown();
					} else if (mParams.getResultFormat() == "XML") {
						instream = entity.getContent();
						mResult.setResultString(convertStreamToString(instream));
						client.getConnectionManager().shutdown();
					} else {
						// Any format other than JSON or XML, including null, takes this branch.
						instream = entity.getContent();
						mResult.setResultStream(instream);
					}
				}
				informCaller(outcome);
			} catch (Exception e) {
				mError = e.getMessage();
				if (mError != null) {
					Log.e("Error", e.toString());
				}

				if (client != null)
					client.getConnectionManager().shutdown();
				else
					Log.d("HTTP CLIENT", "IS NULL");
				informCaller(2);
			}
		} catch (OutOfMemoryError e) {

			// OutOfMemoryError sends message 2 to the handler.
			if (client != null)
				client.getConnectionManager().shutdown();

			instream = null;
			mError = e.toString();
			informCaller(2);
		}
	}

	// Posts this runnable to the handler; 1 reports success, 2 an error
	protected void informCaller(int putValueId) {
		try {
			Message msg = new Message();
			msg.obj = this;
			msg.what = putValueId;
			mListener.sendMessage(msg);
			// Drops posts of this runnable still queued on the handler; the message sent just
			// above has no callback, so it is not affected.
			mListener.removeCallbacks(DownloadRunnable.this);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads 256 bytes at a time and decodes the whole body at once with the platform charset. A
	 * read error is rethrown; an OutOfMemoryError returns an empty string, not a partial one.
	 */
	private String convertStreamToString(InputStream is) {
		String result = "";
		try {
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int bytesRead = 0;
			while ((bytesRead = is.read(b)) != -1) {
				sb.write(b, 0, bytesRead);
			}
			result = sb.toString();
		} catch (Exception ex) {
			Log.d("DownloadRunnable", "" + ex.getMessage());
			throw new RuntimeException(ex);
		} catch (OutOfMemoryError er) {
			Log.d("DownloadRunnable", er.toString());
		}
		return result;
	}

	/**
	 * Clears more than clear does: it empties the params' lists through ParamsVO.reset, removes
	 * queued posts of this runnable and closes any open body stream. An exception at any step
	 * stops the remaining steps and is only logged.
	 */
	public void reset() {
		try {
			mParams.reset();
			mParams.setListener(null);
			// clear params listener, file, image and url references
			if (mParams != null) {
				mParams.setListener(null);
				mParams.setFile(null);
				mParams.setImageView(null);
				mParams.setUrl(null);
			}
			if(mListener!=null)
				mListener.removeCallbacks(this);
			mListener = null;
			// recycle the bitmap and clear the result references
			if (mResult != null) {
				if (mResult.getBitmap() != null) {
					mResult.getBitmap().recycle();
				}
				mResult.setJsonResponse(null);
				mResult.setResultStream(null);
				mResult.setUrl(null);
			}
			mResult = null;
			mProgress = null;
			mRequest = null;
			entity = null;
			mError = null;

			client = null;
			httpResponse = null;
			if(instream != null)
				instream.close();
			instream = null;

			mParams = null;
			if(mListener!=null)
				mListener.removeCallbacks(this);
			mListener = null;
			mResult = null;
			mRequest = null;
			mProgress = null;

			client = null;
			httpResponse = null;
			entity = null;
			if(instream != null)
				instream.close();
			instream=null;
		} catch (Exception e) {
			Log.d("Da", "Poda");
		}

	}

}
