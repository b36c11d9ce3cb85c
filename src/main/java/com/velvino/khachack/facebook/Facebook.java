package com.velvino.khachack.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvino.khachack.helper.SavedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Facebook for one app id: the sign-in and feed dialogs and synchronous Graph requests. The
 * session (token, user id and name) is kept in SavedPreferences, so every Facebook object sees
 * the same one.
 */
public class Facebook {

	/** The dialogs end by loading this URI, with their result in its query or fragment. */
	public static final String REDIRECT_URI = "fbconnect://success";
	static final String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";
	static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
	static final String LOGIN = "oauth";
	// Characters a Graph URL keeps as they are; the rest (e.g. the JSON of a tags query) is quoted.
	private static final String URL_CHARS = ":/?&=%#+,;@$";

	private String mAppId;
	private Context mContext;

	public Facebook(String appId, Context context) {
		mAppId = appId;
		mContext = context;
	}

	/**
	 * Signs in through the OAuth dialog. The token of the redirect is stored before
	 * listener.onComplete; a redirect without a token is a FacebookError. There is no single sign-on
	 * here, so activityCode is not used.
	 */
	public void authorize(Activity activity, String[] permissions,
			int activityCode, final DialogListener listener) {
		Bundle params = new Bundle();
		if (permissions.length > 0) {
			params.putString("scope", TextUtils.join(",", permissions));
		}
		dialog(activity, LOGIN, params, new DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				setAccessToken(values.getString("access_token"));
				if (getFbToken() != null) {
					listener.onComplete(values);
				} else {
					listener.onFacebookError(new FacebookError(
							"Failed to receive access token."));
				}
			}

			@Override
			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e);
			}

			@Override
			public void onError(DialogError e) {
				listener.onError(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/**
	 * Opens the dialog named action (e.g. "feed") in a FbDialog, with parameters in its URL.
	 */
	public void dialog(Context context, String action, Bundle parameters,
			DialogListener listener) {
		parameters.putString("display", "touch");
		parameters.putString("redirect_uri", REDIRECT_URI);
		if (action.equals(LOGIN)) {
			parameters.putString("type", "user_agent");
			parameters.putString("client_id", mAppId);
		} else {
			parameters.putString("app_id", mAppId);
			if (getFbToken() != null) {
				parameters.putString("access_token", getFbToken());
			}
		}
		String url = DIALOG_BASE_URL + action + "?" + encodeUrl(parameters);
		new FbDialog(context, url, listener).show();
	}

	/**
	 * Sends a Graph request and returns the reply text, a Graph error included. graphPath is
	 * relative to the Graph host and may carry its own query and token; a POST sends params as a
	 * form, or as multipart when one of them is a byte array.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws IOException {
		return execute(newRequest(graphPath, params, httpMethod));
	}

	HttpUriRequest newRequest(String graphPath, Bundle params, String httpMethod) {
		// The session's token goes with a request that does not carry one itself.
		if (getFbToken() != null && !params.containsKey("access_token")
				&& !graphPath.contains("access_token=")) {
			params.putString("access_token", getFbToken());
		}
		String url = Uri.encode(GRAPH_BASE_URL + graphPath, URL_CHARS);
		if (!httpMethod.equals("POST")) {
			String query = encodeUrl(params);
			if (query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			return httpMethod.equals("DELETE") ? new HttpDelete(url) : new HttpGet(url);
		}
		HttpPost post = new HttpPost(url);
		boolean multipart = false;
		for (String key : params.keySet()) {
			multipart |= params.get(key) instanceof byte[];
		}
		if (multipart) {
			MultipartEntity entity = new MultipartEntity();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value instanceof byte[]) {
					entity.addPart(key, new ByteArrayBody((byte[]) value, key));
				} else {
					entity.addPart(key, new StringBody(String.valueOf(value),
							ContentType.create("text/plain", StandardCharsets.UTF_8)));
				}
			}
			post.setEntity(entity);
		} else {
			ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
			for (String key : params.keySet()) {
				form.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
			}
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		}
		return post;
	}

	String execute(HttpUriRequest request) throws IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	static String encodeUrl(Bundle parameters) {
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value instanceof String) {
				if (query.length() > 0) {
					query.append("&");
				}
				try {
					query.append(URLEncoder.encode(key, "UTF-8")).append("=")
							.append(URLEncoder.encode((String) value, "UTF-8"));
				} catch (IOException e) {
					// UTF-8 is always there
				}
			}
		}
		return query.toString();
	}

	/**
	 * A null token ends the session (SavedPreferences drops the key).
	 */
	public void setAccessToken(String token) {
		SavedPreferences prefs = SavedPreferences.getInstance(mContext);
		prefs.saveFacebookDetails(prefs.getFbUserId(), token, prefs.getFBUserName());
	}

	/**
	 * Nothing reads the expiry: the token is kept until logout.
	 */
	public void setAccessExpires(long time) {
	}

	public String getFbToken() {
		return SavedPreferences.getInstance(mContext).getFbToken();
	}

	public String getFbUserId() {
		return SavedPreferences.getInstance(mContext).getFbUserId();
	}

	public String getFBUserName() {
		return SavedPreferences.getInstance(mContext).getFBUserName();
	}

	/**
	 * Answers of a Facebook dialog.
	 */
	public static interface DialogListener {

		/** The redirect's parameters, e.g. access_token and expires_in after a sign-in. */
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
