/*
 * Tracks an activity's pending requests as a list of request-code and listener pairs. A progress
 * indicator is shown when an entry is registered and hidden when a removal empties the list.
 * placeServerRequest packs a URL and a parameter map into a ParamsVO and hands it to
 * DownLoadManager; onResult later turns a result into onError or onSuccess and always finishes by
 * removing the entry for that code. The updateControllerOn methods remove an entry before acting
 * on its stored listener, getRequest maps a numeric request type to an Apache HttpClient request,
 * and onDestroy cancels whatever is still pending.
 */
package com.velvino.khachack.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.inmobi.androidsdk.IMAdView;
import com.velvino.khachack.model.HashMapItem;
import com.velvino.khachack.sbdownloadmanager.DownLoadManager;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.paramutils.ParamsUtils;
import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.utils.NetWorkManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class ActivityRequestCustomTitle extends ActivityCustomTitle {
	
	/**
	 * Pending requests in the order they were registered; lookups and removals scan it and act on
	 * the first entry whose code matches.
	 */
	private ArrayList<RequestContainer> requests = new ArrayList<RequestContainer>();
	/**
	 * Holds the container most recently created by placeRequest; nothing else reads it.
	 */
	private RequestContainer reqContainer;
	protected IMAdView bannerAdView;
	
	/**
	 * Pairs a request code with the listener to notify; the reference is set to null just before
	 * the entry is dropped from the list.
	 */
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Registers only when no non-null listener is stored under requestType, so placing the same
	 * code twice keeps the first listener and ignores the second; the params argument is not read
	 * here.
	 */
	public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {
		DownloadListener reference = getCorrespondingListner(requestType);
		if (reference == null) {
			reqContainer = new RequestContainer();
			reqContainer.setRequestCode(requestType);
			reqContainer.setReference(listner);
			requests.add(reqContainer);
			if(requests.size()>0){
			showProgress(true);
			}
		}
	}

	/**
	 * True only while a non-null listener is stored under the code.
	 */
	protected boolean getIsRequestinProcess(int requestCode) {
		DownloadListener reference = getCorrespondingListner(requestCode);
		return reference != null ? true : false;
	}

	/**
	 * JSON carrying "error" or "errors" goes to onError, using the message from the nested "error"
	 * object's errorMessage or message. Other JSON goes to onSuccess, and non-JSON results pass on
	 * their stream. If "error" has neither key, its text goes to onError.
	 */
	@Override
	public void onResult(ResultVO result) {
		// Set just before each dispatch, so an exception thrown from inside onError, onSuccess or
		// clearResult does not make the catch block dispatch the same result a second time.
		boolean dispatched = false;
		try {
			if (result.getResultType().equals("JSON")) {
				JSONObject jsonObject = null;
				jsonObject = result.getJsonResponse();
				if (jsonObject.has("error") || jsonObject.has("errors")) {
					// Copies "errors" under "error" so the lookups below read a single key. For
					// example, {"errors": {"message": "bad"}} ends in onError(code, "bad"); a
					// value that is not a JSON object makes getJSONObject throw, and the catch
					// block takes over.
					if (!jsonObject.has("error")) jsonObject.put("error", jsonObject.get("errors"));
					if (jsonObject.getJSONObject("error").has("errorMessage")) {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").getString("errorMessage"));
                        clearResult(result);
					}
					else if (jsonObject.getJSONObject("error").has("message")) {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").getString("message"));
                        clearResult(result);
					}
					else {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").toString());
                        clearResult(result);
					}
				} else {
					dispatched = true;
					onSuccess(result.getRequestCode(), jsonObject, null);
                    clearResult(result);
                }
			} else {
				dispatched = true;
				onSuccess(result.getRequestCode(), result.getResultStream(), null);
                clearResult(result);
            }
		} catch (Exception e) {
			if (!dispatched) try {
				JSONObject jsonObject = null;
				// The fallback checks for a null result or type, then reads "error" as a plain
				// string rather than as a nested object.
				if (result != null && result.getResultType()!=null && result.getResultType().equals("JSON")) {
					jsonObject = result.getJsonResponse();
					if (jsonObject.has("error") || jsonObject.has("errors")) {
						onError(result.getRequestCode(), jsonObject.getString("error"));
                        clearResult(result);
                    } else {
						onSuccess(result.getRequestCode(), jsonObject, null);
                        clearResult(result);
                    }
				} else {
					onSuccess(result.getRequestCode(), result.getResultStream(), null);
                    clearResult(result);
                }
			} catch (Exception e1) {
				// Failures in the fallback are only logged, so the result can end up reaching no
				// callback at all.
				Log.d("ERROR ON ERROR", e1.toString());
			}
		}
		// Runs whichever path was taken, so the entry for this code is dropped even when no
		// callback ran.
		removeListner(result.getRequestCode());
	}

    /**
     * Recycles the bitmap and nulls every payload field, so the result object no longer holds the
     * response data after dispatch.
     */
    private void clearResult(ResultVO result){
        if(result.getBitmap() != null && result.getBitmap() != null)
            result.getBitmap().recycle();
        result.setBitmap(null);
        result.setJsonResponse(null);
        result.setResultStream(null);
        result.setUrl(null);
        result.setResultString(null);
    }

	@Override
	public void onProgress(ProgressVO progress) {
	}

	@Override
	public void onError(int requestCode, String errorMessage) {
		// By default an error only frees the code; an override that still wants the entry dropped
		// has to call through to this method.
		removeListner(requestCode);
	}

	@Override
	public void onError(Object error) {
	}

	@Override
	protected void onDestroy() {
        // Pending downloads are cancelled before the activity's own teardown runs.
        stopRequests();
        super.onDestroy();
	}

    protected void stopRequests(){
        try{
            // Walk backwards, cancelRequest removes entries from the list
            for(int j=requests.size()-1;j>=0;j--){
                // cancelRequest removes only entries that hold a non-null listener; entries with a
                // null listener stay in the list.
                cancelRequest(this, requests.get(j).getRequestCode());
            }
        }catch(ConcurrentModificationException e){}
    }

    @Override
	public void onLowMemory() {
		// This only asks the runtime to collect; it does not guarantee a collection runs.
		System.gc();
		super.onLowMemory();
	}

	protected synchronized void updateControllerOnSucess(int requestCode, Object data) {
		try {
			// The entry is removed before the listener is called, so the listener can place the
			// same code again from its onSuccess without placeRequest ignoring it. The listener
			// receives itself as the third argument, and a NullPointerException is logged rather
			// than rethrown.
			DownloadListener reference = getCorrespondingListner(requestCode);
			if (reference != null) {
				this.removeListner(requestCode);
				reference.onSuccess(requestCode, data, reference);
			}
		} catch (NullPointerException npe) {
			Log.d("ERROR", npe.toString());
		}
	}

	/**
	 * Unregisters the code; entries the same listener holds under other codes stay. This overload
	 * never calls onSuccess.
	 */
	protected synchronized void updateControllerOnSucess(int reqType, Object data, DownloadListener caller) {
		try {
			DownloadListener reference = getCorrespondingListner(reqType);
			if (reference != null) {
				this.removeListner(reqType);
				if (caller != null) {
					Log.d("REF CONTROLLER", "HOST : " + reference.toString() + "  GUEST  " + caller.toString());
					if (reference.toString().equals(caller.toString())) {
						this.removeListner(reqType);		
					}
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

	public void cancelRequest(Context context, int requestCode) {
		// Does nothing when no listener is stored for the code; otherwise asks DownLoadManager to
		// cancel the work for that code, then drops the entry.
		DownloadListener reference = getCorrespondingListner(requestCode);
		if (reference != null) {
			DownLoadManager.getInstance(context).cancelThread(requestCode, null);
			this.removeListner(requestCode);
		}
	}

	private void removeListner(int reqCode) {
		// Drops only the first matching entry, so any duplicates stay registered.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestCode() == reqCode) {
				requests.get(i).setReference(null);
				requests.remove(requests.get(i));
				break;
			}
		}
		// Hides progress whenever the list is empty afterwards, including when nothing matched and
		// the list was already empty.
		if(requests.size()==0){
		showProgress(false);
		}
	}

	private void removeListner(DownloadListener listner) {
		// Matches by toString rather than by identity, removes at most one entry, and unlike the
		// code-based overload leaves the progress indicator alone.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getReference().toString().equals(listner.toString())) {
				requests.get(i).setReference(null);
				requests.remove(requests.get(i));
				break;
			}
		}
	}

	private DownloadListener getCorrespondingListner(int reqCode) {
		// Returns null both when no entry matches and when the first matching entry stores a null
		// listener.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestCode() == reqCode) {
				return (DownloadListener) requests.get(i).getReference();
			}
		}
		return null;
	}

	protected synchronized void updateControllerOnError(int reqType, String message) {
		// Frees the code without passing the message on to the stored listener.
		DownloadListener reference = getCorrespondingListner(reqType);
		if (reference != null) {
			this.removeListner(reqType);
		}
	}

	@Override
	public void showProgress(boolean showHide) {
		super.showProgress(showHide);
	}
	@Override
    public void onSuccess(int requestCode, Object data, DownloadListener listner) {
		// Default success handling only frees the code.
		removeListner(requestCode);
	}

	public int getRequestsSize() {
		return requests.size();
	}
	protected void placeServerRequest(String url, Map<String, Object> data, int requestType, String resultType, Context context, boolean appendUser, int requestCode) {

		// When offline, "Network Error" goes to onError(Object), which is empty here, and nothing
		// is sent; online or not, this method adds no entry to requests.
		if (NetWorkManager.getInstance().getNetworkState(context)) {
			params = new ParamsVO();
			params.setUrl(url);
			params.setListener(this);
			params.setRequestType(requestType);
			params.setResultFormat(resultType);
			params.appendUserObject = appendUser;
			params.setRequestCode(requestCode);
			// For these three codes each map value must be a HashMapItem, and the item's own key
			// decides its use rather than the map key: an "image" item supplies the image bytes,
			// and any other item becomes a string parameter.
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
					// For other codes the map key decides: "file" must map to a File and "image"
					// to a byte array, and any other value becomes a parameter through toString.
					// For example, {"name": "x", "image": bytes} yields the parameter name=x plus
					// the image bytes.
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
			DownLoadManager.getInstance(context).getAsset(params, false);
		} else {
			onError("Network Error");
		}
	}

	@Override
	protected void onDialogCancelled() {
	}

	@Override
	public int getInputType() {
		return 0;
	}

	@Override
	protected void placeRequest(int requestType) {
	}


	@Override
	public void showAds() {
	

	}

	@Override
	public void finish(){
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

    public void getAsset(ParamsVO params, boolean saveResult) {
        // When saveResult is true, nothing happens.
        if (!saveResult) {
            loadAsset(params);
        }
    }

    private void loadAsset(ParamsVO params) {
        try {
            // A failure while building the request is only printed, and params is left without a
            // request.
            params.setUriRequest(getRequest(params, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HttpUriRequest getRequest(ParamsVO params, Context context) throws Exception {
        HttpUriRequest uriRequest = null;
        // An unknown request type leaves uriRequest null, and that null is returned.
        switch (params.getRequestType()) {
            // Type 0 posts params.getRequestBody as a UTF-8 body labelled application/json.
            case 0:
                HttpPost postReq = new HttpPost(params.getUrl());
                StringEntity be = new StringEntity(params.getRequestBody(context), "UTF-8");
                be.setContentType(new BasicHeader("Content-Type", "application/json"));
                postReq.setEntity(be);
                uriRequest = postReq;
                break;

            // Type 1 appends the ParamsUtils parameter string to the URL and sends no body.
            case 1:
                HttpGet getReq = new HttpGet(params.getUrl() + ParamsUtils.getParamsString(params));
                uriRequest = getReq;
                break;

            // Type 2 posts with the parameters in the URL and streams an attached file as a
            // chunked octet-stream body; the parameters are also passed to ParamsUtils.addHeaders.
            case 2:
                HttpPost httpGetPost = new HttpPost(params.getUrl() + ParamsUtils.getParamsString(params));
                if (params.getFile() != null) {
                    FileEntity fentity = new FileEntity(params.getFile(), "binary/octet-stream");
                    fentity.setChunked(true);
                    httpGetPost.setEntity(fentity);
                }
                ParamsUtils.addHeaders(httpGetPost, params.getParams());
                uriRequest = httpGetPost;
                break;

            // Type 3 is a PUT carrying the same JSON body as type 0.
            case 3:
                HttpPut putReq = new HttpPut(params.getUrl());
                StringEntity b = new StringEntity(params.getRequestBody(context), "UTF-8");
                b.setContentType(new BasicHeader("Content-Type", "application/json"));
                putReq.setEntity(b);
                uriRequest = putReq;
                break;

            // Type 4 sends the JSON body with a DELETE request.
            case 4:
                StringEntity stringentity = new StringEntity(params.getRequestBody(context), "UTF-8");
                stringentity.setContentType(new BasicHeader("Content-Type", "application/json"));
                HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(params.getUrl());
                httpDelete.setEntity(stringentity);
                uriRequest = httpDelete;
                break;

            // Type 5 posts the multipart entity that params builds for its own request code.
            case 5:
                HttpPost multiReq = new HttpPost(params.getUrl());
                multiReq.setEntity(params.prepareMultiPart(params.getRequestCode()));
                uriRequest = multiReq;
                break;
        }

        return uriRequest;
    }

    /**
     * Apache HttpClient's stock HttpDelete cannot carry an entity, so this class extends the
     * entity-enclosing base and reports "DELETE" as its method, which lets a DELETE request send a
     * body.
     */
    class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        public static final String METHOD_NAME = "DELETE";

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }

        public HttpDeleteWithBody(final String uri) {
            super();
            // URI.create throws IllegalArgumentException for a malformed URL, and loadAsset's
            // catch then receives it.
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        public HttpDeleteWithBody() {
            super();
        }

    }
}
