/*
 * Immutable pairing of a display name with its Typeface. Both are set once in the constructor and
 * have no setters.
 */
package com.velvino.khachack.model;

import android.graphics.Typeface;

public class FontsModel {

	private String fontName;
	private Typeface fontStyle;
	
	public FontsModel(String name,Typeface style)
	{
		this.fontName=name;
		this.fontStyle=style;
	}
	
	public String getFontName()
	{
		return fontName;
	}
	
	public Typeface getFontStyle()
	{
		return fontStyle;
	}
}
