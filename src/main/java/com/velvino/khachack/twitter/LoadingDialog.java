/*
 * Shows a progress dialog with an optional message, using the SettingsDialogTheme style. The
 * constructors only store settings, and the views are looked up in onCreate. So setText, getText
 * and setBackgroud work only once the dialog has been created, for example after show().
 */
package com.velvino.khachack.twitter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvino.khachack.R;

public class LoadingDialog extends Dialog {

	private TextView progressTextView;
	private RelativeLayout relativeLayout;
	private boolean isCancelable = true;

	private String mLoadingText = null;

	public LoadingDialog(Context context) {
		super(context, R.style.SettingsDialogTheme);
		setCancelable(false);
		mLoadingText = null;
	}

	public LoadingDialog(Context context, String text) {
		super(context, R.style.SettingsDialogTheme);
		this.mLoadingText = text;
		setCancelable(false);
	}

	public LoadingDialog(Context context, boolean cancelable) {
		super(context, R.style.SettingsDialogTheme);
		this.isCancelable = cancelable;
		// Cancelability stays off until onCreate applies isCancelable, which keeps its default of
		// true for the first two constructors.
		setCancelable(false);
		mLoadingText = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(isCancelable);
		setContentView(R.layout.progress);
		progressTextView = (TextView) findViewById(R.id.progressTextView);
		if (mLoadingText != null)
			progressTextView.setText(mLoadingText);
		relativeLayout = (RelativeLayout) findViewById(R.id.loaderthread);
	}

	public final void setText(final String text) {
		progressTextView.setText(text);
	}

	public String getText() {
		return progressTextView.getText().toString();
	}

	public final void setBackgroud(final int id) {
		relativeLayout.setBackgroundResource(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
