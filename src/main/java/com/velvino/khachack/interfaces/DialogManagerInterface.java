/*
 * Callbacks for dialog results, where an identifier string tells the listener which dialog
 * answered.
 */
package com.velvino.khachack.interfaces;

public interface DialogManagerInterface {
	
	public void onPositive (String identifier);
	
	/**
	 * An overload that also passes a message string with a positive answer.
	 */
	public void onPositive (String identifier,String Message);
	
	public void onNegative (String identifier);

}
