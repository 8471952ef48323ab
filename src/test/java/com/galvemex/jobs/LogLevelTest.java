/*
 * Checks that GalvemexLog writes a message only when the current level is at or above that
 * message's level, both for the default tag and for a caller's tag.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;

import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexLog;
import com.galvemex.mobile.LogLevel;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogLevelTest extends AppHarness {

	@Test
	public void writesOnlyAtOrBelowTheLevel() {
		// The integer form of setLogLevel maps 3 to LogLevel.info.
		Galvemex.setLogLevel(3); // info
		assertEquals(LogLevel.info, Galvemex.loglevel);
		ShadowLog.clear();
		GalvemexLog.e("an error");
		GalvemexLog.i("some info");
		GalvemexLog.d("a detail");
		GalvemexLog.t("<html>");
		// At info, only the error and the info line are written: 2 entries. The debug and trace
		// lines need higher levels.
		assertEquals(2, ShadowLog.getLogsForTag("Galvemex").size());
		Galvemex.setLogLevel(LogLevel.none);
		GalvemexLog.e("tag", "another error");
		assertEquals(0, ShadowLog.getLogsForTag("tag").size());
	}
}
