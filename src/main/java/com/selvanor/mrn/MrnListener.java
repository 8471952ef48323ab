package com.selvanor.mrn;

/**
 * The listener interface for receiving mrn events.
 */
public interface MrnListener {
	
	
	/**
	 * Called when MrnManager loads offerwall ads;
	 */
	void onOfferWallLoaded();
	
	/**
	 * Called when MrnManager loads offer details ad;
	 */
	void onDetailPageLoaded();
	
	/**
	 * Called when user clicks on any ad in the app;
	 */
	void onAdClicked(); 
	
	/**
	 * Called when user closes detail page;
	 */
	void onDetailPageClicked();
	
	
	/**
	 * On first launch.
	 *
	 * @param referrer the referrer
	 */
	void onFirstLaunch(String referrer);

}
