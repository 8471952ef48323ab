/*
 * Asks Google Play services for the device's advertising ID and limit-ad-tracking flag, and stores
 * both in static fields that the two getters read back. init blocks while the query runs. Any of
 * the four caught failures is logged and leaves the stored values as they were.
 */
package com.galvemex.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingId {

	/**
	 * Null until an init call succeeds.
	 */
	private static String id;

	/**
	 * Starts true, so callers see tracking as limited until an init call succeeds.
	 */
	private static boolean isLAT = true;

	public static final void init(Context context) {
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(context);
			id = adInfo.getId();
			isLAT = adInfo.isLimitAdTrackingEnabled();
		} catch (IOException e) {
			Log.e("Hook", e.getMessage());
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			Log.e("Hook", e.getMessage());
		} catch (IllegalStateException e) {
			Log.e("Hook", e.getMessage());
		} catch (GooglePlayServicesRepairableException e) {
			Log.e("Hook", e.getMessage());
		}
	}

	public static String getId() {
		return id;
	}

	public static boolean isLAT() {
		return isLAT;
	}
}
