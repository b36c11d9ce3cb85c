package com.velvino.khachack.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces loaded from assets, each loaded once and kept by its asset path.
 */
public class Fonts {

	private static final Hashtable<String, Typeface> mFonts = new Hashtable<String, Typeface>();

	public static Typeface getFont(String assetPath, Context context) {
		synchronized (mFonts) {
			if (!mFonts.containsKey(assetPath)) {
				mFonts.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
			}
			return mFonts.get(assetPath);
		}
	}
}
