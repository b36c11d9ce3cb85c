/*
 * Lets the user name a new circle and create it on the server. The save button or the save menu
 * item reads the name, sets requestInProgress and sends request 837, which posts {"title": name}
 * under the key "circle". On success the returned circle is inserted into the circles table with
 * zero friends, the saved circle count goes up by one and the screen closes. requestInProgress
 * turns away further saves until onSuccess or onError clears it.
 */
package com.velvino.khachack;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCircle extends ActivityRequestCustomTitle {

	private Button mSave;
	private Button mCancel;
	private EditText mCircleNameText;

	/**
	 * Kept after the request goes out so the success message can name the circle.
	 */
	private String mCircleName;

	private ContentValues values;
	private Map<String, Object> map;

	@Override
	public void intruptOnDestroy() {
		this.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_circle);
		super.setCustomTitleBar("New Circle");
		mActionBar.setValuesForTitleBar("New Circle", this);
		mCircleNameText = (EditText) findViewById(R.id.new_circle_edit);
		mSave = (Button) findViewById(R.id.save_circle);
		mSave.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.cancel_circle);
		mCancel.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_circle_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save_item) {
			// The menu path checks only for an empty string and a pending request. It neither trims
			// the name nor checks the network.
			mCircleName = mCircleNameText.getText().toString();
			if (mCircleName.equals("")) {
				showToast("Enter the circle name!");
			} else if (requestInProgress) {
				showToast(getString(R.string.please_wait));
			} else {
				sendNewCircleRequest();
			}
		} else if (item.getItemId() == R.id.cancel_item) {
			finish();
		}
		return true;
	}

	/**
	 * The pending check comes before the switch, so cancel is also refused while a save runs. This
	 * path trims the name, and when offline a save tap does nothing and shows no message.
	 */
	@Override
	public void onClick(View v) {
		if (requestInProgress) {
			showToast(getString(R.string.please_wait));
		} else {
			switch (v.getId()) {
			case R.id.save_circle:
				mCircleName = mCircleNameText.getText().toString().trim();
				if (mCircleName.equals("")) {
					showToast("Enter the circle name!");
				} else {
					if (isNetworkConnected()) {
						sendNewCircleRequest();
					}
				}
				break;
			case R.id.cancel_circle:
				finish();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Setting the flag first makes a second tap during the round trip show the please-wait
	 * message.
	 */
	private void sendNewCircleRequest() {
		requestInProgress = true;
		createNewCircle(this, this, mCircleName);
	}

	public void createNewCircle(Context context, DownloadListener listener,
			String title) {
		this.placeRequest(837, context,
				listener, title);
	}

	// Request codes: 836 fetch circles, 837 create circle, 838 delete circle
	@Override
	public void placeRequest(int what, Context context,
			DownloadListener listner, Object params) {
		super.placeRequest(what, context, listner, params);
		// Only 837 triggers a request here; other codes reach only the base class.
		if (what == 837) {
			requestNewCircle(context, params + "", what);
		}
	}

	/**
	 * For the name "Work", the body maps "circle" to {"title":"Work"}.
	 */
	private void requestNewCircle(Context context, String circleName,
			int requestType) {
		map = new WeakHashMap<String, Object>();
		map.put("circle", writeNewCircleJson(circleName, requestType));
		placeServerRequest("https://api.circles.example/api/" + "circles", map,
				0, "JSON", context,
				true, 837);
	}

	private String writeNewCircleJson(String object, int requestType) {
		JSONObject groupObject = new JSONObject();
		if (requestType == 836) {
			try {
				groupObject.put("primary_account_id", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 837) {
			try {
				groupObject.put("title", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 838) {
			try {
				groupObject.put("title", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return groupObject.toString();
	}

	/**
	 * Clearing the flag lets the user retry; the keyboard is hidden so the message shows.
	 */
	@Override
	public void onError(int what, String message) {
		requestInProgress = false;
		if (message != null && message.length() > 0) {
			showToast(message);
		}
		Utils.getUtils(getApplicationContext()).hideKeyBoard(this);
	}

	/**
	 * The count is raised after parsing whether or not the insert happened, because parse errors
	 * are caught inside parseCreateCircleResponse.
	 */
	@Override
	public void onSuccess(int what, Object response, DownloadListener listner) {
		requestInProgress = false;
		if (what == 837) {
			parseCreateCircleResponse(response.toString());
			showToast(mCircleName + " circle created successfully. Start adding "
					+ " friend to circle");
			SavedPreferences
					.getInstance(getApplicationContext())
					.setCircleCount(
							SavedPreferences.getInstance(
									getApplicationContext()).getCircleCount() + 1);
			finish();
		}
	}

	/**
	 * Expects {"circle":{"id","title"}} and stores the server's title, not the typed text; if a
	 * key is missing, nothing is inserted.
	 */
	private void parseCreateCircleResponse(String response) {
		if (response != null) {
			try {
				JSONObject circlesJsonObject = new JSONObject(response);
				values = new ContentValues();
				values.put("circle_id", circlesJsonObject
						.getJSONObject("circle")
						.getString("id"));
				values.put("circle_friends_count", 0);
				values.put("circle_title", circlesJsonObject
						.getJSONObject("circle")
						.getString("title"));
				Log.e("INSERTING CIRCLES",
						values.get("circle_id")
								.toString());
				this.getContentResolver().insert(ContentProviderUris.URI_CIRCLES,
						values);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void showProgress(boolean show) {
		super.showProgress(show);
	}

	@Override
	protected void onDestroy() {
		intruptOnDestroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
