// Stand-in for the Aviary editor's tool names, as the app lists them in "tools-list".
package com.aviary.android.feather.library.filters;

public class FilterLoaderFactory {

	public enum Filters {
		ENHANCE, EFFECTS, ADJUST, CROP, BRIGHTNESS, CONTRAST, SATURATION, SHARPNESS, DRAWING, MEME, TEXT, RED_EYE, WHITEN, BLEMISH, COLORTEMP
	}
}
