package com.velvino.khachack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvino.khachack.base.ActivityCustomTitle;
import com.velvino.khachack.helper.SavedPreferences;

/**
 * Landing screen while logged out. The camera button opens the photo options as a guest, the
 * sign-in button the sign-in step.
 */
public class HomeActivity extends ActivityCustomTitle {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		super.setCustomTitleBar("Khachack");
		mActionBar.setValuesForTitleBar("Khachack", this);
		findViewById(R.id.camera_btn).setOnClickListener(this);
		findViewById(R.id.sign_in_btn).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once signed in, this screen is no longer the landing one.
		if (!SavedPreferences.getInstance(getApplicationContext()).isLoggedOut())
			finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.camera_btn) {
			startActivity(new Intent(this, PhotoOptionsActivity.class));
		} else if (v.getId() == R.id.sign_in_btn) {
			startActivity(new Intent(this, SignInActivity.class));
		}
	}
}
