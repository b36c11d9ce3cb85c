/*
 * Tracks pending network requests as pairs of request code and listener, and routes each response
 * back to the listener. placeRequest records a pair and shows progress. removeListner hides
 * progress once the list is empty. placeServerRequest fills a ParamsVO from a map and hands it to
 * DownLoadManager. loadAsset instead builds the Apache HttpClient request here by request type and
 * runs it on an HttpDownloader task. That task's result reaches onResult on the UI thread, which
 * sorts JSON errors from successes, calls onError or onSuccess, and then drops the entry. The
 * updateControllerOn methods give subclasses a one-shot forward to the registered listener.
 * onDestroy cancels pending entries.
 */
package com.velvino.khachack.base;

import android.content.Context;
import android.os.AsyncTask;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRequestBase extends ActivityBase {	

	protected IMAdView bannerAdView;
	private RequestContainer reqContainer;
	/**
	 * Holds one entry per placeRequest call. Lookups by code stop at the first match, so when a
	 * code is registered twice the earliest entry wins.
	 */
	private ArrayList<RequestContainer> requests = new ArrayList<RequestContainer>();
	public final class HttpDownloader extends 
	AsyncTask<ParamsVO, Boolean, ResultVO> {
		private ParamsVO mParams;
		private ResultVO mResult;
		
		private HttpEntity entity = null;

		private InputStream instream;

		private HttpUriRequest mRequest;
		private HttpClient client;
		
		private String mError;
		private HttpResponse httpResponse;
		
		@Override
		protected ResultVO doInBackground(ParamsVO... params) {

			// Only the first ParamsVO passed to execute is used, and the request must already be
			// built through setUriRequest.
			mRequest = params[0].getUriRequest();
			mParams = params[0];		
			
			client = new DefaultHttpClient();			

			try {				
				
				httpResponse = client.execute(mRequest);				
				// The result is built from the status line whatever the status code, so error
				// statuses still go through the body handling below. If execute throws, mResult
				// stays null and null is returned.
				mResult = new ResultVO(httpResponse.getStatusLine()
						.getReasonPhrase(), httpResponse.getStatusLine()
						.getStatusCode());
				mResult.setUrl(mParams.getUrl());
				mResult.setRequestCode(mParams.getRequestCode());
				entity = httpResponse.getEntity();			

				if (entity != null) {
					// The JSON and XML branches read the whole body into a string and shut the
					// client down. Any other format puts the open stream on the result and leaves
					// the connection running so the consumer can read from it.
					if (mParams.getResultFormat() == "JSON") {
						mResult.setResultType("JSON");
						instream = entity.getContent();
						String str = convertStreamToString(instream);
						// The raw string is stored before parsing, so a body that is not valid
						// JSON keeps its text and gets an error object instead.
						try {							
							mResult.setResultString(str);
							mResult.setJsonResponse(new JSONObject(str));
						} catch (Exception e) {
							mError = "Service Not Available";
							mResult.setJsonResponse(new JSONObject(Collections.singletonMap("error", mError)));
						}
						instream.close();
						client.getConnectionManager().shutdown();
							
					} else if (mParams.getResultFormat() == "XML") {
						mResult.setResultType("XML");
						instream = entity.getContent();
						mResult.setResultString(convertStreamToString(instream));
						client.getConnectionManager().shutdown();
					} else {
						instream = entity.getContent();						
						mResult.setResultType(String.valueOf(mParams.getResultFormat()));
						// The stream stays open here. Whoever reads it from the ResultVO is the
						// one who consumes the body.
						mResult.setResultStream(instream);
					}
					

				}
			} catch (Exception e) {

				mError = e.getMessage();
				if (mError != null) {
					Log.e("Error", mError);
				}
				if (client != null) {
					client.getConnectionManager().shutdown();
				} else {
					Log.d("HTTP CLIENT", "IS NULL");
				}
			}
			catch(OutOfMemoryError error)
			{
				if(client!=null)
					client.getConnectionManager().shutdown();
				instream=null;

			}
			// Returns null when the request failed before the status line was read, and onResult
			// then receives null.
			return mResult;
		}

		@Override
		protected void onPostExecute(ResultVO result) {

			// onPostExecute runs on the UI thread, so onResult and the request list are touched
			// from the main thread.
			onResult(result);
			super.onPostExecute(result);
			
		}		

		/**
		 * Reads the stream in 256-byte chunks. A 600-byte body, for example, is read as 256, 256
		 * and 88 bytes. The bytes are decoded with the platform default charset. result is
		 * assigned only after the loop, so any read failure returns the empty string.
		 */
		private String convertStreamToString(InputStream inputStream) {

			String result="";
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] b = new byte[256];

				int n;
				while ((n = inputStream.read(b)) != -1) {
					buffer.write(b, 0, n);
				}

				result = buffer.toString();
				inputStream.close();
				

			} catch (Exception e) {
				Log.d("DownloadRunnable", "" + e.getMessage());
			}
			catch(OutOfMemoryError err)
			{
				Log.d("DownloadRunnable", err.toString());
			}

			return result;
		}

		public void clear() {
			
			try{
			
			mParams.reset();
			mParams.setListener(null);
			if (mParams != null) {
				mParams.setListener(null);
				mParams.setFile(null);
				mParams.setImageView(null);
				mParams.setUrl(null);	

			}
			if(mResult!=null)
			{
				mResult.getBitmap().recycle();			
				mResult.setJsonResponse(null);
				mResult.setResultStream(null);
				mResult.setUrl(null);
				
			}
			mResult=null;
			mRequest=null;
			entity.consumeContent();
			entity=null;
			mError=null;
			client=null;
			httpResponse=null;
			instream=null;
			mParams=null;
			mResult=null;
			mRequest=null;
			client=null;
			httpResponse=null;
			entity=null;			
			instream.close();
			instream=null;

			}
			catch(Exception e)
			{
				Log.d("Da", "Poda");				
			}
		}

	}
    
	/**
	 * Pairs a request code with its listener. The listener is stored as Object, and
	 * getCorrespondingListner casts it back to DownloadListener.
	 */
	class RequestContainer 
	{
		private int requestCode;
		private Object reference;
		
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
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
		
	}	

	@Override
	public void onLowMemory() {		
		System.gc();
		super.onLowMemory();
	}

	@Override
	protected void onResume() {		
		super.onResume();		
	}
	
	
	@Override
	protected void onStop() {		
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

	}
	

	/**
	 * Only the request code and listener are recorded. Progress is shown each time an entry is
	 * added.
	 */
	public void placeRequest(int requestType, Context context,DownloadListener listner,Object params) {
		
		reqContainer = new RequestContainer();
		reqContainer.setRequestCode(requestType);
		reqContainer.setReference(listner);
		this.requests.add(reqContainer);
		if(this.requests.size()>0)
		showProgress(true);
		
	}
	

	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	@Override
	protected void placeRequest(int requestType) {
		
		
	}

	@Override
	protected void clear() {
		
		
	}

	@Override
	public void showAds() {
		
		
	}
	
	
	@Override
	public void onError(Object error) {
		
		
	}
	
	@Override
	public void onProgress(ProgressVO progress) {
		
		
	}
	
	@Override
	public int getInputType() {		
		return 0;
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();	
		// After the default back handling, finish is called explicitly as well.
		finish();
	}

	@Override
	protected void onDialogCancelled() {
		
		
	}
	
	
	@Override
	public void onSuccess(int requestCode, Object data, DownloadListener caller) {

		// The default success handling only drops the entry for the code, which hides progress
		// once no entries remain.
		removeListner(requestCode);
		
	}
	

	protected synchronized void updateControllerOnSucess(int reqType,Object data)
	{
		try
		{
			DownloadListener listner=getCorrespondingListner(reqType);
			if(listner!=null)
			{
				// The entry is removed before the callback, so a listener that registers the same
				// code again inside onSuccess keeps its new entry.
				removeListner(reqType);
				listner.onSuccess(reqType,data,listner);
			}
		}
		catch(NullPointerException ex)
		{
			Log.d("ERROR", ex.toString());
		}
	}
	
	/**
	 * With a caller, the callback fires only when the registered listener's toString equals the
	 * caller's. Otherwise its entry is removed and nothing is notified.
	 */
	protected synchronized void updateControllerOnSucess(int reqType,Object data,DownloadListener caller)
	{
		try{
			
			DownloadListener listner=getCorrespondingListner(reqType);
			if(listner!=null)
			{
				removeListner(reqType);

				if(caller!=null)
				{	
					Log.d("REF CONTROLLER", "HOST : "+listner.toString() + "  GUEST  "+caller.toString());

					if(listner.toString().equals(caller.toString()))
					{
						listner.onSuccess(reqType,data,listner);
					}
				}
					else
					listner.onSuccess(reqType,data,listner);
			}
		}
		catch(NullPointerException ex)
		{
			Log.d("ERROR", ex.toString());
		}		
	}
	
	protected synchronized void updateControllerOnError(int reqType,Object data)
	{
			DownloadListener listner=getCorrespondingListner(reqType);
			if(listner!=null)
			{
				removeListner(reqType);
				// The error is turned into text by concatenation, so a null data value reaches the
				// listener as "null".
				listner.onError(reqType,""+data);
			}
	}
	
	public void cancelRequest(Context context,int requestCode)
	{
		// Cancels only when a listener is registered for the code. Unknown codes leave
		// DownLoadManager untouched.
		DownloadListener listner=getCorrespondingListner(requestCode);
		if(listner!=null)
		{
			removeListner(requestCode);
			DownLoadManager.getInstance(context).cancelThread(requestCode, null);
		}
	
	}
	
	private void removeListner(int reqCode)
	{
		// Removes only the first entry with the code. The progress check below runs even when
		// nothing matched.
		for(int i=0;i<requests.size();i++)
		{
			if(requests.get(i).getRequestCode()==reqCode)
			{
				requests.get(i).setReference(null);
				requests.remove(requests.get(i));
				break;
			}
		}
		
		if(requests.size()==0)
		showProgress(false);
	}
	
	private void removeListner(DownloadListener listner)
	{
		for(int i=0;i<requests.size();i++)
		{
			// Matches by toString equality rather than by identity, and removes only the first
			// match.
			if(requests.get(i).getReference().toString().equals(listner.toString()))
			{
				requests.get(i).setReference(null);
				requests.remove(requests.get(i));
				break;
			}
		}
	}
	
	/**
	 * Returns the listener of the first entry with the code, or null when no entry matches or the
	 * entry's reference was cleared.
	 */
	private DownloadListener getCorrespondingListner(int reqCode)
	{
		DownloadListener reference = null;
		
		for(int i=0;i<requests.size();i++)
		{
			if(requests.get(i).getRequestCode()==reqCode)
			{
				reference= (DownloadListener) requests.get(i).getReference();
				break;
			}
		}
		
			return reference;
	}
	
	protected synchronized void updateControllerOnError(int reqType,String data)
	{
		DownloadListener listner=getCorrespondingListner(reqType);
		if(listner!=null)
		{
			removeListner(reqType);
			listner.onError(reqType,data);
		}
	}
	
	protected synchronized DownloadListener getListener(int reqType)
	{
		return getCorrespondingListner(reqType);
	}
	
	@Override
	public void onError(int requestCode, String errorMessage) {
		
	}
	
	@Override
	public void showProgress(boolean showHide) {	
		
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	protected void placeServerRequest(String url, Map<String, Object> data,
			int requestType, String resultType, Context context,
			boolean appendUser, int requestCode) {				

		// Without a network connection nothing is queued, and the single-argument onError receives
		// "Network Error".
		if (NetWorkManager.getInstance().getNetworkState(context)) {
			params = new ParamsVO();
			params.setUrl(url);
			params.setListener(this);
			params.setRequestType(requestType);
			params.setResultFormat(resultType);
			params.appendUserObject = appendUser;
			params.setRequestCode(requestCode);

			// these request codes carry HashMapItem values instead of plain values
			if(requestCode==869||requestCode==871||requestCode==870||requestCode==893)
			{
				if (data != null) {

					Iterator iter = data.keySet().iterator();

					while (iter.hasNext()) {
						// For these codes the map's own keys are ignored and each value must be a
						// HashMapItem. The item's key decides the role: "image" takes a byte array
						// and any other key becomes a string param.
						HashMapItem itemValue = (HashMapItem) data.get(iter
								.next());


						if (itemValue.getKey().equals("image")) {
							params.setImgByte((byte[]) itemValue.getValue());						
						} 
						else {
							params.addParam(itemValue.getKey(), itemValue.getValue().toString());
						}

					}
				} else {

					Log.e("Data", data + "");

				}

			}
			else {


				if (data != null) {

					Iterator iter = data.keySet().iterator();

					while (iter.hasNext()) {
						// Here the keys must be Strings. "file" must map to a File and "image" to
						// a byte array, and any other value is added as its toString. For example,
						// {"name":"a","file":f} gives the param name=a plus the file f.
						String item = (String) iter.next();

						// add param to vo
						if (item.equals("file")) {							
							params.setFile((File) data.get("file"));
						}

						else if (item.equals("image")) {							
							params.setImgByte((byte[]) data.get(item));
						}
						else{

							params.addParam(item, data.get(item).toString());


						}
					}
				} else {
					Log.e("Data", data + "");

				}
			}
			showHideSpinner();
			// saveResult is false, so DownLoadManager is asked to load the asset rather than store
			// it.
			DownLoadManager.getInstance(context).getAsset(params, false);
		} else {			
			onError("Network Error");
		}
	}

	protected void cancelThread(int requestCode, Context context) {
		DownLoadManager.getInstance(context)
		.cancelThread(requestCode, null);
	}
	
	@Override
	public void onResult(ResultVO result) {
		// The size is captured so the end of the method can tell whether a callback already
		// removed an entry.
		int pending = requests.size();
		boolean dispatched = false;

		showHideSpinner();
		
		try {			
			// A null result throws here and again in the fallback, so it is only logged and no
			// entry is removed.
			if (result.getResultType().equals("JSON")) {
				JSONObject jsonObject = result.getJsonResponse();
				// If "error" is a string rather than an object, getJSONObject throws, and the
				// catch block reports that string instead. An error object with neither message
				// key is reported as its text.
				if (jsonObject.has("error") || jsonObject.has("errors")) {
					// Copying "errors" into "error" lets both keys be handled alike. For example,
					// {"errors":{"message":"x"}} leads to onError(code, "x").
					if (!jsonObject.has("error")) jsonObject.put("error", jsonObject.get("errors"));
					if (jsonObject.getJSONObject("error").has("errorMessage")) {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject
								.getJSONObject("error").getString("errorMessage"));
					} else if (jsonObject.getJSONObject("error").has("message")) {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject
								.getJSONObject("error").getString("message"));
					} else {
						dispatched = true;
						onError(result.getRequestCode(), jsonObject.getJSONObject("error").toString());
					}
				} else {
					dispatched = true;
					onSuccess(result.getRequestCode(), jsonObject,null);
				}
			} else {
				dispatched = true;
				onSuccess(result.getRequestCode(), result.getResultStream(),null);
			}
		} catch (Exception e) {
			// The fallback runs only if no callback was reached. If a callback itself threw,
			// dispatched is already true and no second callback is made.
			if (!dispatched) try {
				if (result.getResultType().equals("JSON")) {
					JSONObject jsonObject = result.getJsonResponse();
					// Because the try block has already copied "errors" into "error", a body with
					// only a non-object "errors" value is reported here as that value's text.
					if (jsonObject.has("error") || jsonObject.has("errors"))
						onError(result.getRequestCode(),
								jsonObject.getString("error"));
					else {
						onSuccess(result.getRequestCode(), jsonObject,null);
					}
				} else {
					onSuccess(result.getRequestCode(),
							result.getResultStream(),null);
				}
			} catch (Exception ex) {
				Log.d("ERROR ON ERROR",ex.toString());

			}
		}

		// The listener is dropped after the callbacks unless a callback already dropped one.
		if (result != null && requests.size() == pending)
			removeListner(result.getRequestCode());
	}
	
	protected void showHideSpinner() {

		
	}

	private HttpUriRequest getRequest(ParamsVO params,Context context) throws Exception {

		HttpPost postRequest = null;
		HttpPut putRequest=null;
		HttpGet getRequest;
		HttpDeleteWithBody httpDelete;
		StringEntity se;

		// Request types map to methods as follows. 0 is a POST with a JSON body. 1 is a GET with
		// the params as a query string. 2 is a POST with the params in the URL, an optional
		// chunked file and headers from the params. 3 is a PUT with a JSON body. 4 is a DELETE
		// with a JSON body. 5 is a multipart POST. Any other type gives null.
		switch (params.getRequestType()){
		
		
		case 0:

			postRequest = new HttpPost(params.getUrl());			
			se=new StringEntity(params.getRequestBody(context), "UTF-8");			
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			postRequest.setEntity(se);				
			break;		

		case 1:

			getRequest = new HttpGet(params.getUrl() + ParamsUtils.getParamsString(params));				
			return getRequest;
		case 2:
			postRequest = new HttpPost(params.getUrl() + ParamsUtils.getParamsString(params));	
			FileEntity fentity;			
			if (params.getFile() != null) {

				fentity = new FileEntity(params.getFile(), "binary/octet-stream");
				fentity.setChunked(true);
				postRequest.setEntity(fentity);
			}
			ParamsUtils.addHeaders(postRequest, params.getParams());
			break;
		case 3:
			putRequest = new HttpPut(params.getUrl());
			se = new StringEntity(params.getRequestBody(context), "UTF-8");
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));			
			putRequest.setEntity(se);
			break;

		case 4:
			se = new StringEntity(params.getRequestBody(context), "UTF-8");
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
			httpDelete = new HttpDeleteWithBody(params.getUrl());
			httpDelete.setEntity(se);
			return httpDelete;

		case 5:
			postRequest = new HttpPost(params.getUrl());
			postRequest.setEntity(params.prepareMultiPart(params.getRequestCode()));
			break;

		default:
			return null;
		}
		// Types 0, 2 and 5 set postRequest and type 3 sets putRequest, so whichever is non-null is
		// returned.
		return postRequest == null ? putRequest : postRequest;
	}
	
	/**
	 * Loads only when saveResult is false. A true value does nothing.
	 */
	public void getAsset(ParamsVO params, boolean saveResult) {

		if (!saveResult) {
			loadAsset(params);
		}
	}

	private void loadAsset(ParamsVO params){

		try{
			// The request is built on the calling thread. A failure while building it is
			// reported through onError.
			params.setUriRequest(getRequest(params,this));
			HttpDownloader httpDownloader=new HttpDownloader();
			httpDownloader.execute(params);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The entry is removed only if onError did not already drop one, which the size
			// comparison detects.
			int pending = requests.size();
			onError(params.getRequestCode(), ex.toString());
			if (requests.size() == pending)
				removeListner(params.getRequestCode());
		}
	}

	/**
	 * Extends the entity-enclosing base class so that a DELETE can carry a request body, which
	 * Apache's HttpDelete does not allow.
	 */
	class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		
		public final static String METHOD_NAME = "DELETE";

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}


		public HttpDeleteWithBody(final String uri) {

			super();
			// URI.create throws IllegalArgumentException for a malformed string. Inside loadAsset
			// this is caught and passed to onError.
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

	@Override
	protected void onDestroy() {
		stopRequests();
		super.onDestroy();
	}
	
	protected void stopRequests() {
		try {
			// Iterates from the end because cancelRequest removes entries from the list while it
			// runs. Entries with code 881 are left registered and not cancelled.
			for (int j = requests.size() - 1; j >= 0; j--) {
				if (requests.get(j).getRequestCode() != 881)
					cancelRequest(this, requests.get(j).getRequestCode());
			}
		} catch (ConcurrentModificationException e) {

		}
	}
}
