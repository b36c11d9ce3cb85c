/*
 * Lets a container remove the view matching a tag string.
 */
package com.velvino.khachack.utils.viewutils;

public interface ViewCloseInterface 
{
	public void closeView(String tag);

}
