/*
 * Issues server requests and hands their results back to listeners, storing pending work as a list
 * of request-code and listener pairs. placeServerRequest packs a URL and a parameter map into a
 * ParamsVO and passes it to DownLoadManager, and onResult later routes the outcome to onError or
 * onSuccess. By default onSuccess does nothing and onError only logs, so an entry stays registered
 * until updateControllerOnSucess, updateControllerOnError or cancelRequest removes it. Progress is
 * never shown here; showHideSpinner is an empty hook called when a request is sent and again when
 * its result arrives.
 */
package com.velvino.khachack.base;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velvino.khachack.model.HashMapItem;
import com.velvino.khachack.sbdownloadmanager.DownLoadManager;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.utils.NetWorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HelperBase implements DownloadListener {

	/**
	 * Duplicates are allowed, and lookups and removals act on the first entry with a matching
	 * code.
	 */
	protected ArrayList<RequestContainer> requests = new ArrayList<RequestContainer>();
	/**
	 * Overwritten by each placeServerRequest call, so it only ever describes the most recent
	 * request.
	 */
	protected ParamsVO params;
	private RequestContainer reqContainer;

	class RequestContainer {
		public int getRequestCode() {
			return requestCode;
		}

		public void setRequestCode(int requestCode) {
			this.requestCode = requestCode;
		}

		public Object getReference() {
			return reference;
		}

		public void setReference(Object reference) {
			this.reference = reference;
		}

		private int requestCode;
		private Object reference;
	}

	public abstract void intruptDownloadRequest(int reqType);

	public HelperBase() {

	}

	public abstract void logOut();

	@Override
	public void onError(int requestCode, String errorMessage) {
		Log.d("Errror", errorMessage);
	}

	protected synchronized void updateControllerOnSucess(int reqType, Object data) {
		try {
			// The entry is removed before the listener is called, and the listener receives itself
			// as the caller argument; a NullPointerException is logged rather than rethrown.
			DownloadListener reference = getCorrespondingListner(reqType);
			if (reference != null) {
				this.removeListner(reqType);
				reference.onSuccess(reqType, data, reference);
			}
		} catch (NullPointerException npe) {
			Log.d("ERROR", npe.toString());
		}
	}

	/**
	 * With a caller, the listener is notified only if its toString equals the caller's. Otherwise
	 * the entry is dropped silently. Other entries that the same listener holds are left in place.
	 */
	protected synchronized void updateControllerOnSucess(int reqType, Object data, DownloadListener caller) {
		try {
			DownloadListener reference = getCorrespondingListner(reqType);
			if (reference != null) {
				this.removeListner(reqType);
				if (caller != null) {
					Log.d("REF CONTROLLER", "HOST : " + reference.toString() + "  GUEST  " + caller.toString());
					if (reference.toString().equals(caller.toString())) {
						reference.onSuccess(reqType, data, reference);
					}
				} else {
					reference.onSuccess(reqType, data, reference);
				}
			}
		} catch (NullPointerException npe) {
			Log.d("ERROR", npe.toString());
		}
	}

	protected synchronized void updateControllerOnError(int reqType, Object data) {
		DownloadListener reference = getCorrespondingListner(reqType);
		if (reference != null) {
			this.removeListner(reqType);
			// The string concatenation turns a null data value into the text "null".
			reference.onError(reqType, "" + data);
		}
	}

	protected synchronized void updateControllerOnError(int reqType, String message) {
		DownloadListener reference = getCorrespondingListner(reqType);
		if (reference != null) {
			this.removeListner(reqType);
			reference.onError(reqType, message);
		}
	}

	protected synchronized DownloadListener getListener(int reqType) {
		return getCorrespondingListner(reqType);
	}

	@Override
	public synchronized void onSuccess(int reqType, Object data, DownloadListener caller) {
	}

	protected void placeServerRequest(String url, Map<String, Object> data, int requestType, String resultType, Context context, boolean appendUser, int requestCode) {
		// When offline, "Network Error" goes to onError(Object), which is empty here, and no
		// request is sent.
		if (NetWorkManager.getInstance().getNetworkState(context)) {
			params = new ParamsVO();
			params.setUrl(url);
			params.setListener(this);
			params.setRequestType(requestType);
			params.setResultFormat(resultType);
			params.appendUserObject = appendUser;
			params.setRequestCode(requestCode);
			// For these codes each map value must be a HashMapItem whose own key decides its use:
			// an "image" item supplies the image bytes, and any other item becomes a string
			// parameter.
			if (requestCode == 869 || requestCode == 871 || requestCode == 870) {
				if (data != null) {
					for (Object key : data.keySet()) {
						HashMapItem item = (HashMapItem) data.get(key);
						if (item.getKey().equals("image")) {
							params.setImgByte((byte[]) item.getValue());
						} else {
							params.addParam(item.getKey(), item.getValue().toString());
						}
					}
				} else {
					Log.e("Data", "" + data);
				}
			} else {
				if (data != null) {
					// For other codes the map key decides: "file" maps to a File and "image" to a
					// byte array, and any other value is added as a parameter through toString.
					for (Object key : data.keySet()) {
						if (key.equals("file")) {
							params.setFile((File) data.get("file"));
						} else if (key.equals("image")) {
							params.setImgByte((byte[]) data.get(key));
						} else {
							params.addParam((String) key, data.get(key).toString());
						}
					}
				} else {
					Log.e("Data", "" + data);
				}
			}
			showHideSpinner();
			DownLoadManager.getInstance(context).getAsset(params, false);
		} else {
			onError("Network Error");
		}
	}

	public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {
		// Always adds an entry, even when the code is already registered; the earlier entry then
		// keeps answering lookups until it is removed.
		reqContainer = new RequestContainer();
		reqContainer.setRequestCode(requestType);
		reqContainer.setReference(listner);
		requests.add(reqContainer);
	}

	protected void showHideSpinner() {

	}

	@Override
	public void onResult(ResultVO result) {
		// Set before each dispatch, so a failure thrown from inside onError or onSuccess does not
		// make the catch block dispatch the same result again.
		boolean dispatched = false;
		showHideSpinner();
		try {
			if (result.getResultType().equals("JSON")) {
				JSONObject jsonObject = null;
				jsonObject = result.getJsonResponse();
				if (jsonObject.has("error") || jsonObject.has("errors")) {
					// Folds "errors" into "error"; if that value is not a JSON object,
					// getJSONObject throws and the fallback below reads it with getString instead.
					if (!jsonObject.has("error")) jsonObject.put("error", jsonObject.get("errors"));
					if (jsonObject.getJSONObject("error").has("errorMessage")) {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").getString("errorMessage"));
					} else if (jsonObject.getJSONObject("error").has("message")) {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").getString("message"));
					} else {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").toString());
					}
					
				} else {
					dispatched = true;
					onSuccess(result.getRequestCode(), jsonObject, null);
				}
			} else {
				dispatched = true;
				onSuccess(result.getRequestCode(), result.getResultStream(), null);
			}
		} catch (Exception e) {
			if (!dispatched) try {
				JSONObject jsonObject = null;
				// The fallback catches only JSONException, so any other exception thrown here
				// propagates out of onResult.
				if (result.getResultType().equals("JSON")) {
					jsonObject = result.getJsonResponse();
					if (jsonObject.has("error") || jsonObject.has("errors")) {
						onError(result.getRequestCode(), jsonObject.getString("error"));
					} else {
						onSuccess(result.getRequestCode(), jsonObject, null);
					}
				} else {
					onSuccess(result.getRequestCode(), result.getResultStream(), null);
				}
			} catch (JSONException e1) {
				Log.d("ERROR ON ERROR", e1.toString());
			}

		}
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

	public void onClick(View v) {

	}

	public void cancelRequest(Context context, int requestCode) {
		// Does nothing when no listener is stored under the code; otherwise cancels the download
		// for that code and drops the entry.
		DownloadListener reference = getCorrespondingListner(requestCode);
		if (reference != null) {
			DownLoadManager.getInstance(context).cancelThread(requestCode, null);
			this.removeListner(requestCode);
		}
	}

	private void removeListner(int reqCode) {
		// Removes only the first matching entry and leaves any duplicates in place.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestCode() == reqCode) {
				requests.get(i).setReference(null);
				requests.remove(requests.get(i));
				break;
			}
		}
	}

	private void removeListner(DownloadListener listner) {
		// Matches by toString rather than by identity and removes at most one entry.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getReference().toString().equals(listner.toString())) {
				requests.get(i).setReference(null);
				requests.remove(requests.get(i));
				break;
			}
		}
	}

	private DownloadListener getCorrespondingListner(int reqCode) {
		// Returns null when no entry matches and also when the first match stores a null listener.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestCode() == reqCode) {
				return (DownloadListener) requests.get(i).getReference();
			}
		}
		return null;
	}

}
