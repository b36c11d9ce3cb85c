/*
 * Keeps a weak reference to the listener for each pending request type, keyed by the type's
 * decimal string, so the controller never keeps a listener alive. Each change to the map
 * re-evaluates the progress hook, which is empty here. An error is forwarded to its listener if
 * that listener is still reachable, while a success only drops the entry.
 */
package com.velvino.khachack.base;

import android.content.Context;
import android.util.Log;

import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseController implements DownloadListener {

	protected Context mContext;
	protected DownloadListener callerReference;
	/**
	 * Keys are "" + requestType, so type 7 is stored as "7"; put replaces any earlier listener
	 * stored for the same type.
	 */
	protected Map<String, WeakReference<DownloadListener>> requests = new HashMap<String, WeakReference<DownloadListener>>();
	protected Utils mUtils;
	/**
	 * Scratch slot for the reference being processed, reset to null after each use.
	 */
	private WeakReference<DownloadListener> mListner;

	public BaseController() {
	}

	/**
	 * Leaves requests null afterwards. Only the String overload of updateControllerOnError,
	 * updateRequestsOnSucess and showProgress check for that.
	 */
	public void clear(){
		mListner = null;
		callerReference = null;
		mContext = null;
		requests.clear();
        requests=null;
		mUtils = null;
	}

	public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {
			requests.put("" + requestType, new WeakReference<DownloadListener>(listner));
			showProgress();
	}

	public void clearRequests(){
		requests.clear();
		showProgress();
	}

	public void clearRequest(int requestType){
		requests.remove(""+requestType);
		showProgress();
	}

	protected void updateControllerOnError(int reqType, Object data) {
		mListner = requests.get("" + reqType);
		if (mListner != null) {
			DownloadListener listener = mListner.get();
			if (listener != null) {
				listener.onError(reqType, "" + data);
			}
			// The entry is removed even when its listener has already been collected.
			requests.remove("" + reqType);
			mListner=null;
		}
		showProgress();
	}

	protected void updateControllerOnError(int reqType, String message) {
		if (requests != null) {
			mListner = requests.get("" + reqType);
			if (mListner != null) {
				DownloadListener listener = mListner.get();
				if (listener != null) {
					listener.onError(reqType, "" + message);
				}
				requests.remove("" + reqType);
				mListner =null;
			}
		}
		showProgress();
	}


	private void showProgress() {
		// When requests is null after clear, this condition is false, so showProgress(true) is
		// called.
		if(requests!=null&&requests.size()==0){
			showProgress(false);
		}
		else{
			showProgress(true);
		}
	}

	protected void updateRequestsOnSucess(int reqType, Object data) {
		if (requests != null) {
			mListner = requests.get("" + reqType);
			// The data is not passed to the listener; a success only frees the type.
			requests.remove("" + reqType);
		}
		mListner = null; 
		showProgress();
	}

	protected int getPendingRequestCount(){
		return requests.size();
	}

	protected boolean checkIfRequestPresent(int requestType) {
		try {
			Log.d("", "LISTENER=" + requests.get("" + requestType).toString());
		} catch (Exception ex){
			
		}
		// True for any stored entry, even one whose weak reference has been cleared; the log call
		// above is wrapped because a missing entry makes it throw.
		return requests.get("" + requestType) != null ? true : false;
	}

	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		updateRequestsOnSucess(requestCode, data);
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		updateControllerOnError(requestCode, errorMessage);
	}
	public abstract void intruptRequests();

	public void trackRequest(){}

	@Override
	public void onResult(ResultVO result) {
			
	}

	@Override
	public void showProgress(boolean showHide) {
	}

	@Override
	public void onError(Object error) {
			
	}

	@Override
	public void onProgress(ProgressVO progress) {
	}

}
