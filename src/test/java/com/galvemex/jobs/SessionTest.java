package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvemex.mobile.Galvemex;
import com.selvanor.mrn.MrnManager;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AppHarness {

	@Test
	public void sessionOnceADayAndCustomEventsPostedWithTheInstallKey() throws Exception {
		init();
		waitFor(() -> server.events().size() == 1);
		assertEquals("SESSION", server.events().get(0).getString("name"));
		Galvemex.startSession(); // the same day: not sent again
		MrnManager.getInstance().trackCustomEvent("level_up");
		waitFor(() -> server.events().size() == 2);
		JSONObject custom = server.events().get(1);
		assertEquals("CUSTOM", custom.getString("name"));
		assertEquals("level_up", custom.getString("data"));
		assertEquals(installKey(), server.installs.get(server.installs.size() - 1).getString("installKey"));
		Galvemex.stopSession();
		assertNull(MrnManager.getInstance());
	}
}
