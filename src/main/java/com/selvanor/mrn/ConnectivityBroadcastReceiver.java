package com.selvanor.mrn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvemex.utils.MrnUtils;

/**
 * Registered by MrnManager for CONNECTIVITY_ACTION; hands the network state to the manager.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MrnManager manager = MrnManager.getInstance();
		if (manager != null) {
			manager.onNetworkStatusUpdate(MrnUtils.isNetworkAvailable(context));
		}
	}
}
