package com.velvino.khachack.sbdownloadmanager.threadUtils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Runs one HTTP request on the thread that calls run() and reports the outcome to mListener as a
 * Message whose obj is this runnable: what is 1 on success, 2 on error.
 */
public class DownloadRunnable implements Runnable {
	public DownloadRunnable(ParamsVO _params, Handler _listener,
			HttpUriRequest _request) {
		mParams = _params;
		mListener = _listener;
		mRequest = _request;
	}

	private ParamsVO mParams;
	/**
	 * Public so callers can swap or read the handler; clear() and reset() set it to null, after
	 * which informCaller sends nothing.
	 */
	public Handler mListener;
	private ResultVO mResult;
	private ProgressVO mProgress;
	private String mError;
	private HttpClient client;
	private HttpResponse httpResponse;
	private HttpEntity entity;
	private InputStream instream;
	private HttpUriRequest mRequest;

	public HttpUriRequest getRequest() {
		return mRequest;
	}

	public void setRequest(HttpUriRequest _request) {
		mRequest = _request;
	}

	/**
	 * Releases references once the result has been handled. The result bitmap is recycled, so no
	 * caller may draw it afterwards. mParams itself stays, with its listener, file, image and url
	 * cleared.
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
		// A fresh client per run; its connection manager is shut down only on the error and
		// OutOfMemoryError paths.
		client = new DefaultHttpClient();

		try {
			try {
				// If execute throws, the error is only logged; httpResponse is then null on a
				// first run, so the next block throws and sends message 2.
				httpResponse = client.execute(mRequest);
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			try {
				mResult = new ResultVO(httpResponse.getStatusLine()
						.getReasonPhrase(), httpResponse.getStatusLine()
						.getStatusCode());
				mResult.setUrl(mParams.getUrl());
				mResult.setRequestCode(mParams.getRequestCode());

				entity = httpResponse.getEntity();

				// A response without an entity sends no message at all.
				if (entity != null) {
					if (mParams.getResultFormat() == "JSON") {
						instream = entity.getContent();
						String result = convertStreamToString(instream);
						try {
							mResult.setResultString(result);
							mResult.setJsonResponse(new JSONObject(result));
						} catch (Exception e) {
							mError = "Service Not Available";
							// A body that is not valid JSON sends 2 here and then still reaches
							// informCaller(1) below, so the handler can get both.
							informCaller(2);
						}
						instream.close();
					} else if (mParams.getResultFormat() == "XML") {
						instream = entity.getContent();
						String result = convertStreamToString(instream);
						mResult.setResultString(result);
					} else {
						instream = entity.getContent();
					}
					informCaller(1);
				}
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

			// OutOfMemoryError sends no message to the handler.
			if (client != null)
				client.getConnectionManager().shutdown();

			instream = null;
		}
	}

	// Posts this runnable to the handler; 1 reports success, 2 an error
	protected void informCaller(int putValueId) {
		// A null mListener throws here and the exception is swallowed, so the message is silently
		// dropped.
		try {
			Message msg = new Message();
			msg.obj = this;
			msg.what = putValueId;
			mListener.sendMessage(msg);
			// Also removes any pending posts of this runnable from the handler's queue.
			mListener.removeCallbacks(DownloadRunnable.this);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads 256 bytes at a time, decoding each chunk on its own with the platform charset. Any
	 * read error or OutOfMemoryError returns an empty string, not a partial one.
	 */
	private String convertStreamToString(InputStream is) {
		String result = "";
		try {
			StringBuffer sb = new StringBuffer();
			byte[] b = new byte[256];
			int bytesRead = 0;
			while ((bytesRead = is.read(b)) != -1) {
				sb.append(new String(b, 0, bytesRead));
			}
			result = sb.toString();
		} catch (Exception ex) {
			Log.d("DownloadRunnable", ex.getMessage());
		} catch (OutOfMemoryError er) {
			Log.d("DownloadRunnable", er.toString());
		}
		return result;
	}

	/**
	 * Calls mParams.reset() first. A null mParams throws there, and the catch skips all the
	 * clearing below.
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
