/*
 * Gives activities a custom title bar and a single progress dialog. It asks the window for a
 * custom title feature when the activity is created, and only if the window grants it does
 * setCustomTitleBar build an ActionBar from the action_bar layout. showProgress drives the base
 * progress and the bar's own progress bar together. clear releases the toast, the params, the
 * dialog and the bar; onDestroy drops the bar reference only after that.
 */
package com.velvino.khachack.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.velvino.khachack.R;
import com.velvino.khachack.android.widget.ActionBar;
import com.velvino.khachack.interfaces.ActionBarInterface;
import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;

public class ActivityCustomTitle extends ActivityBase implements ActionBarInterface {

	/**
	 * Holds the result of requestFeature from onCreate. setCustomTitleBar builds nothing while
	 * this is false, so it only works after onCreate has run.
	 */
	protected boolean customTitleSupported;
	protected ActionBar mActionBar = null;
	protected String name;
	protected ParamsVO params;
	private ProgressDialog mProgressDialog;
	protected Toast mToast;

	@Override
	protected void clear() {
		super.clear();
		if (mToast != null) {
			mToast = null;
		}
		params = null;
		// The dialog is dismissed before its reference is nulled, so a dialog still on screen is
		// not left open without a handle.
		hideDialog();
		mProgressDialog = null;
		if (mActionBar != null)
			mActionBar.clear();
	}

	@Override
	protected void onDestroy() {
		mActionBar = null;
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Window features have to be requested before any content view is set, so a subclass must
		// call setContentView only after this super call.
		customTitleSupported = getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);

	}

	protected void setCustomTitleBar(String name) {
		try {
			if (customTitleSupported) {
				// If building the bar throws, the exception is only logged and mActionBar keeps
				// its earlier value, which is null if no bar was built before.
				mActionBar = new ActionBar(this, R.layout.action_bar, this,
						name, this);	

			}
		} catch (Exception ex) {
			Log.d("Khachack", ex.toString());
		}
	}	

	@Override
	public void onActionBarActionSelection(View view) {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void showProgress(boolean showHide) {
		super.showProgress(showHide);
		if (mActionBar != null) {
			// The bar's progress bar is toggled only when a bar exists, so activities without a
			// custom title still get the base behaviour.
			mActionBar.showHideProgressbar(showHide);
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

	@Override
	protected void showDialog(String msg) {
		// Each call dismisses any dialog still shown before replacing the stored one, and
		// hideDialog dismisses the one from the latest call.
		hideDialog();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	@Override
	protected void hideDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
