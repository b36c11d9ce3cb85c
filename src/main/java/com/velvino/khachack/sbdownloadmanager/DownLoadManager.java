package com.velvino.khachack.sbdownloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velvino.khachack.sbdownloadmanager.paramutils.ParamsUtils;
import com.velvino.khachack.sbdownloadmanager.threadUtils.DownloadRunnable;
import com.velvino.khachack.sbdownloadmanager.threadUtils.DownloaderThread;
import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Runs each request on its own DownloaderThread and hands its result to the params' listener once,
 * on the main looper.
 */
public class DownLoadManager {

	private static DownLoadManager mInstance;
	private Context mContext;
	private ArrayList<DownloaderThread> mThreads = new ArrayList<DownloaderThread>();

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			DownloadRunnable runnable = (DownloadRunnable) msg.obj;
			// A cancelled runnable is already forgotten, so its report does not reach the listener.
			if (!forget(runnable))
				return;
			ParamsVO params = runnable.getParams();
			DownloadListener listener = params.getListener();
			if (listener == null)
				return;
			ResultVO result = runnable.getResult();
			if (msg.what == 1 && result != null) {
				result.setResultType(params.getResultFormat());
				listener.onResult(result);
			} else {
				listener.onError(params.getRequestCode(), runnable.getmError());
			}
		}
	};

	private DownLoadManager() {
	}

	public static synchronized DownLoadManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new DownLoadManager();
		if (context != null)
			mInstance.mContext = context.getApplicationContext();
		return mInstance;
	}

	/**
	 * With saveResult true nothing is loaded, as in the activities' getAsset.
	 */
	public void getAsset(ParamsVO params, boolean saveResult) {
		if (saveResult)
			return;
		try {
			DownloaderThread thread = new DownloaderThread(new DownloadRunnable(params, mHandler, getRequest(params)));
			synchronized (mThreads) {
				mThreads.add(thread);
			}
			thread.start();
		} catch (Exception e) {
			Log.e("DownLoadManager", e.toString());
			if (params != null) {
				DownloadRunnable failed = new DownloadRunnable(params, mHandler, null);
				synchronized (mThreads) {
					mThreads.add(new DownloaderThread(failed));
				}
				mHandler.obtainMessage(0, failed).sendToTarget();
			}
		}
	}

	/**
	 * Aborts every request placed under this code and forgets it, so its result is never handed on.
	 */
	public void cancelThread(int requestCode, DownloadListener listener) {
		synchronized (mThreads) {
			for (int i = mThreads.size() - 1; i >= 0; i--) {
				DownloadRunnable runnable = mThreads.get(i).getRunnable();
				ParamsVO params = runnable.getParams();
				if (params != null && params.getRequestCode() == requestCode) {
					mThreads.remove(i);
					if (runnable.getRequest() != null)
						runnable.getRequest().abort();
				}
			}
		}
	}

	private boolean forget(DownloadRunnable runnable) {
		synchronized (mThreads) {
			for (int i = 0; i < mThreads.size(); i++) {
				if (mThreads.get(i).getRunnable() == runnable) {
					mThreads.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Type 0 is a JSON POST, 1 a GET with the params as query, 2 a POST with the query, an optional
	 * chunked file and the params as headers, 3 a JSON PUT, 4 a DELETE with a JSON body and 5 a
	 * multipart POST.
	 */
	private HttpUriRequest getRequest(ParamsVO params) throws Exception {
		HttpEntityEnclosingRequestBase request;
		switch (params.getRequestType()) {
		case 0:
			request = new HttpPost(params.getUrl());
			break;
		case 1:
			return new HttpGet(params.getUrl() + ParamsUtils.getParamsString(params));
		case 2:
			HttpPost post = new HttpPost(params.getUrl() + ParamsUtils.getParamsString(params));
			if (params.getFile() != null) {
				FileEntity fentity = new FileEntity(params.getFile(), "binary/octet-stream");
				fentity.setChunked(true);
				post.setEntity(fentity);
			}
			ParamsUtils.addHeaders(post, params.getParams());
			return post;
		case 3:
			request = new HttpPut(params.getUrl());
			break;
		case 4:
			request = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return "DELETE";
				}
			};
			request.setURI(URI.create(params.getUrl()));
			break;
		case 5:
			HttpPost multipart = new HttpPost(params.getUrl());
			// prepareMultiPart reads the user from the context that getRequestBody keeps.
			params.getRequestBody(mContext);
			multipart.setEntity(params.prepareMultiPart(params.getRequestCode()));
			return multipart;
		default:
			return null;
		}
		StringEntity body = new StringEntity(params.getRequestBody(mContext), "UTF-8");
		body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		request.setEntity(body);
		return request;
	}
}
