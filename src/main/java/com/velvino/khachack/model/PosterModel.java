/*
 * Mutable holder for a poster template: image and thumbnail URLs, title, category, a face count, a
 * face-rectangle string, a list of rectangle models and a dummy flag. The fields are
 * package-private, so classes in this package can bypass the accessors.
 */
package com.velvino.khachack.model;

import java.util.ArrayList;

public class PosterModel {
	
	boolean isDummy;
	int faces_count;
	String image_url ;
	String thumb_url;
	String title;
	String category;
	/**
	 * facesRect, faces_count and rectangles are stored independently, and no method derives one
	 * from another or checks that they agree.
	 */
	String facesRect;
	
	public boolean isDummy() {
		return isDummy;
	}

	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}

	ArrayList<RectangleFaceModel> rectangles;
	
	public String getFacesRect() {
		return facesRect;
	}

	public void setFacesRect(String facesRect) {
		this.facesRect = facesRect;
	}

	public PosterModel()
	{
		
	}
	
	public void setCategory(String category)
	{
		this.category=category;
	}
	
	public void setTitle(String title)
	{
		this.title=title;
	}
	
	public void setFacesCount(int faces_count)
	{
		this.faces_count=faces_count;
	}
	
	public void setImageUrl(String image_url)
	{
		this.image_url=image_url;
	}
	
	public void setThumbUrl(String thumb_url)
	{
		this.thumb_url=thumb_url;
	}
	
	/**
	 * Stores the caller's list reference, so later changes to that list show through
	 * getRectangles.
	 */
	public void setRectangles(ArrayList<RectangleFaceModel> rectangles)
	{
		this.rectangles=rectangles;
	}
	
	public String getCategory()
	{
		return this.category;
	}
	
	public int getFacesCount()
	{
		return this.faces_count;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getImageUrl()
	{
		return this.image_url;
	}
	
	public String getThumbUrl()
	{
		return this.thumb_url;
	}
	
	public ArrayList<RectangleFaceModel> getRectangles()
	{
		return this.rectangles;
	}

}
