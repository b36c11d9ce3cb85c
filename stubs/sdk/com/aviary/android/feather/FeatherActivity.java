// Stand-in for the Aviary photo editor: a plain screen that hands the picture it was given back
// as its "output" Uri with RESULT_OK; it applies no effect.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri source = getIntent().getData();
		Uri output = getIntent().getParcelableExtra("output");
		try {
			InputStream in = getContentResolver().openInputStream(source);
			OutputStream out = new FileOutputStream(output.getPath());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			out.close();
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
