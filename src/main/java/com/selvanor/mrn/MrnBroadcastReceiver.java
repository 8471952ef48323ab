/*
 * Stores the referrer extra from the install broadcast in the SDK's private preferences under
 * P_INSTALL_REFERRER. A broadcast without that extra leaves any stored referrer unchanged.
 */
package com.selvanor.mrn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER and saves the referrer for MrnTracker.
 */
public class MrnBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			// commit() writes synchronously, so the value is saved before onReceive returns.
			context.getSharedPreferences(MrnConstant.MRN_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(MrnConstant.P_INSTALL_REFERRER, referrer).commit();
		}
	}
}
