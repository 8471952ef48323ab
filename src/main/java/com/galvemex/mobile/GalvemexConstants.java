package com.galvemex.mobile;

import java.util.Locale;

public class GalvemexConstants {

	public static String APP_KEY = "";
	public static String APP_SECRET = "";
	public static String PUBLISHER_ID = "";

	// Where cached ad creatives are stored, set by init to files/cache.
	public static String ASSETS_PATH = "";

	// No request reads URL_SERVICE; requests use MrnConstant.URL_SERVICE. MRAID_URL, where full-screen
	// ads are fetched, is built from URL_SERVICE once, so setting URL_SERVICE later leaves it as it is.
	// At sandbox level init points all three at SANDBOX_URL.
	public static String URL_SERVICE = "https://partners.sdk.example:8082/service";
	public static String MRAID_URL = URL_SERVICE
			+ "/adserve/retrieveAd/?adDisplayType=[FORMAT]&categoryId=[PUBLISHER_ID]&adId=[ID]";

	// The development server used at sandbox level.
	public static String SANDBOX_URL = "http://192.168.1.253:8082/service";

	// Device identifiers filled in by init. Every string starts as "" because the ad markup
	// placeholders are URL-encoded from them.
	public static String ADVERTISING_ID = "";
	public static boolean LAT = true;
	public static String APP_VERSION = "";
	public static String APP_BUNDLE_ID = "";
	public static String APP_NAME = "";
	public static String ANDROID_ID = "";
	public static String USER_AGENT = "";
	public static String IP_ADDRESS = "";
	public static String MAC_ADDRESS = "";
	public static String DEVICE_WIDTH = "";
	public static String DEVICE_HEIGHT = "";
	public static int DEFAULT_ORIENTATION = -1;
	public static String LOCATION_LAT = "";
	public static String LOCATION_LONG = "";
	public static String LOCATION = "";
	public static String INSTALL_KEY = "";

	public static String GetInfo() {
		return String.format(Locale.US,
				"App: %s %s (%s), advertising id: %s, limit ad tracking: %s, android id: %s, IP: %s, MAC: %s, "
						+ "screen: %sx%s, orientation: %d, location: %s, user agent: %s",
				APP_NAME, APP_VERSION, APP_BUNDLE_ID, ADVERTISING_ID, LAT, ANDROID_ID, IP_ADDRESS, MAC_ADDRESS,
				DEVICE_WIDTH, DEVICE_HEIGHT, DEFAULT_ORIENTATION, LOCATION, USER_AGENT);
	}
}
