/*
 * Keeps an in-memory map from URL to softly referenced bitmaps, so the garbage collector may
 * reclaim cached images under memory pressure.
 */
package com.velvino.khachack.flickr;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageUtils {

	private Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			20);

	public void putToCache(String url, Bitmap bitmp) {
		imageCache.put(url, new SoftReference<Bitmap>(bitmp));
	}

	/**
	 * Returns null both for an unknown URL and for one whose bitmap was reclaimed; callers must
	 * reload in either case.
	 */
	public Bitmap getFromCache(String url) {
		Bitmap bitmp = null;
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> softRef = imageCache
					.get(url);
			bitmp = softRef.get();
		}

		return bitmp;
	}

	public class DownloadedDrawable extends ColorDrawable {

	}
}
