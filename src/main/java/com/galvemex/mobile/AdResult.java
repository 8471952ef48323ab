/*
 * Outcome recorded on an ad and passed to the SDK callbacks.
 */
package com.galvemex.mobile;

public enum AdResult {
	
	Closed,
	
	Completed,
	
	Clicked,
	
	NotAvailable,
	
	Error;

}
