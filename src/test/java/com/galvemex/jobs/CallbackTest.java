/*
 * Checks that a GalvemexUnityCallback's results are queued as pipe-separated strings and that each
 * getCallbackResult call hands out one result and then null. It covers the offer wall showing,
 * hiding, and failing after stopSession.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexUnityCallback;
import com.selvanor.mrn.MrnWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CallbackTest extends AppHarness {

	@Test
	public void unityCallbackResultsAreHandedOutOnceEach() throws Exception {
		Galvemex.init(activity, KEY, SECRET, "pub-1", new GalvemexUnityCallback() {
			public void onHide(int type, int result) {
			}

			public void onFail(int type, int result, String msg) {
			}

			public void onShow(int type) {
			}
		});
		waitFor(() -> installKey() != null);

		Galvemex.showOfferWall();
		// A show yields "Show|" plus the numeric ad type, here 1 for the offer wall.
		assertEquals("Show|1", nextResult());
		assertNull(Galvemex.getCallbackResult());
		ActivityController<MrnWebView> wall = launch(nextStarted());
		wall.get().finish();
		wall.pause().stop().destroy();
		// A hide adds the numeric result, here 0 after the wall Activity finishes.
		assertEquals("Hide|1|0", nextResult());

		Galvemex.stopSession();
		Galvemex.showOfferWall();
		// After stopSession the SDK is no longer activated, so a show fails at once, giving result
		// 4 and the message "Activate First".
		assertEquals("Fail|1|4|Activate First", nextResult());
		assertNull(Galvemex.getCallbackResult());
	}

	private static String nextResult() throws Exception {
		String[] result = new String[1];
		// The array lets the lambda keep the string it consumed, since a second getCallbackResult
		// call would return the next result or null.
		waitFor(() -> (result[0] = Galvemex.getCallbackResult()) != null);
		return result[0];
	}
}
