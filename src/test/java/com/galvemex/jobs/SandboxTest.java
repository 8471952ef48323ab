package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;

import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.mobile.LogLevel;
import com.selvanor.mrn.MrnConstant;

import org.junit.Test;

public class SandboxTest extends AppHarness {

	@Test
	public void sandboxSendsTheServiceToTheDevelopmentServer() throws Exception {
		MrnConstant.URL_SERVICE = "http://127.0.0.1:1/service";
		GalvemexConstants.SANDBOX_URL = server.url();
		Galvemex.setLogLevel(LogLevel.sandbox);
		Galvemex.init(activity, KEY, SECRET, "pub-1", callback);
		waitFor(() -> installKey() != null);
		assertEquals(server.url(), MrnConstant.URL_SERVICE);
		assertEquals(1, server.installs.size());
	}
}
