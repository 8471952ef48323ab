/*
 * Kinds of ad; GalvemexAd skips preloading for Offerwall.
 */
package com.galvemex.mobile;

public enum AdType {
	
	None,
	
	Offerwall,
	
	Interstitial,
	
	Banner,
	
	Video,
	
	RewardedVideo,
	
	;
	
	 
}
