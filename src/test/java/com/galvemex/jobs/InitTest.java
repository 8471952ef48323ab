/*
 * Runs init against the server. It checks that device and app details land in GalvemexConstants,
 * that a MrnManager exists, and that a profile carrying the advertising id and an install post
 * reach the server. It then waits for a reward check and for the cache to hold a banner.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.galvemex.mobile.GalvemexCache;
import com.galvemex.mobile.GalvemexConstants;
import com.selvanor.mrn.MrnManager;

import org.junit.Test;

public class InitTest extends AppHarness {

	@Test
	public void initGathersTheDeviceActivatesAndFillsTheCache() throws Exception {
		init();
		assertFalse(GalvemexConstants.ADVERTISING_ID.isEmpty());
		assertEquals("com.galvemex.mobile", GalvemexConstants.APP_BUNDLE_ID);
		assertEquals("1.0.1", GalvemexConstants.APP_VERSION);
		assertEquals("Galvemex", GalvemexConstants.APP_NAME);
		assertFalse(GalvemexConstants.DEVICE_WIDTH.isEmpty());
		assertFalse(GalvemexConstants.DEVICE_HEIGHT.isEmpty());
		assertNotNull(MrnManager.getInstance());
		// Profiles are posted asynchronously after init returns, so the test waits for one before
		// reading it.
		waitFor(() -> !server.profiles.isEmpty());
		assertEquals(GalvemexConstants.ADVERTISING_ID, server.profiles.get(0).getString("advertisingId"));
		assertFalse(server.installs.isEmpty());
		waitFor(() -> server.requests.contains("/install/checkreward/"));
		// the refresh timer fills the cache
		waitFor(GalvemexCache::hasBanner);
	}
}
