/*
 * Shows one full-screen zoomable image loaded by AQuery from the given file name or URL, and
 * passes clicks on it to the hosting context, tagged with the image's position.
 */
package com.velvino.khachack.android.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.velvino.khachack.R;
import com.velvino.khachack.widget.SBZoomableImage;

public class ImageFragment extends Fragment {
	private Context mContext;
	private SBZoomableImage mFullScreenImage;
	private String mFileName;
	private int mPosition;

	/**
	 * The file name and position are kept in the arguments too, so a fragment that the system
	 * recreates through the empty constructor reads them back in onCreateView.
	 */
	public ImageFragment(String fileName, Context context, int position) {

		this.mFileName = fileName;
		mContext = context;
		this.mPosition = position;
		Bundle arguments = new Bundle();
		arguments.putString("fileName", fileName);
		arguments.putInt("position", position);
		setArguments(arguments);
	}

	public ImageFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View convertView;

		// A null context means the fragment came from the empty constructor, so the values are
		// read back from the arguments and the hosting activity becomes the context.
		if (mContext == null) {
			mFileName = getArguments().getString("fileName");
			mPosition = getArguments().getInt("position");
			mContext = getActivity();
		}

		convertView = inflater.inflate(R.layout.fullscreen_item, null);
		mFullScreenImage = (SBZoomableImage) convertView.findViewById(R.id.fullscreen_photo_posted);

		AQuery aq = new AQuery(convertView);

		// AQuery caches the image in memory and on file.
		aq.id(mFullScreenImage).image(mFileName, true, true);

		// The context must implement View.OnClickListener or this cast throws; the position tag
		// tells that listener which image was clicked.
		mFullScreenImage.setOnClickListener((View.OnClickListener) mContext);
		mFullScreenImage.setTag(mPosition);

		return convertView;

	}

	/**
	 * With mContext null again, a later onCreateView would read the file name and position back
	 * from the arguments.
	 */
	public void clear() {
		mFileName = null;
		mFullScreenImage = null;
		mContext = null;
	}
}
