package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class ReferrerTest extends AppHarness {

	@Test
	public void referrerBroadcastIsSentWithTheNextTrackInstall() throws Exception {
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=test"));
		idle();
		assertEquals("utm_source=test",
				activity.getSharedPreferences("mrn_preferences", 0).getString("p_installReferrer", null));
		init();
		JSONObject install = server.installs.get(0);
		assertEquals("utm_source=test", install.getString("installReferrer"));
		assertTrue(install.getJSONObject("sdkIntegrationInfo").getBoolean("mrnBroadcastReceiver"));
	}
}
