package com.galvemex.mobile;

/**
 * Callback from SDK
 */
public interface GalvemexUnityCallback {
	
	/**
	 * Called when ad has been closed
	 */
	public void onHide(final int type, final int result);
	
	/**
	 * Called when an ad fails
	 */
	public void onFail(final int type, final int result, final String msg);
	
	/**
	 * Called when ad has been shown
	 */
	public void onShow(final int type);

}
