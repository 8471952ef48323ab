/*
 * Drives an interstitial and a banner through the "mraid" bridge as a page script would. It covers
 * listener registration and their injection on "ready", opening URLs with the click result,
 * expanding into a second ad Activity, and closing both full-screen and banner ads.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RelativeLayout;

import com.galvemex.mobile.AdPosition;
import com.galvemex.mobile.AdResult;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.WebViewMRaidInterface;
import com.selvanor.mrn.MrnWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MraidTest extends AppHarness {

	@Test
	public void thePageDrivesTheAdThroughMraid() throws Exception {
		init();
		assertTrue(Galvemex.showInterstitial("201"));
		ActivityController<MrnWebView> ad = launch(nextStarted());
		WebViewMRaidInterface mraid = mraid(ad);

		// listeners are injected when the ad fires "ready"
		assertTrue(mraid.addEventListener("ready", "first()"));
		// Only one listener per event is kept while one is registered, so a second "ready"
		// listener is refused.
		assertFalse(mraid.addEventListener("ready", "other()"));
		// A pause and resume makes the ad fire "ready", which evaluates the registered listener in
		// the web view.
		ad.pause().resume();
		idle();
		assertEquals("first()", shadowOf(ad.get().getWebView()).getLastEvaluatedJavascript());
		assertTrue(mraid.removeEventListener("ready", "first()"));
		assertTrue(mraid.addEventListener("ready", "second()"));
		ad.pause().resume();
		idle();
		assertEquals("second()", shadowOf(ad.get().getWebView()).getLastEvaluatedJavascript());

		// Both a tel: and an http URL end up as a started Activity with the URL as its data, and
		// the current ad is marked Clicked.
		mraid.open("tel://5550100");
		assertEquals(AdResult.Clicked, Galvemex.ad.getResult());
		Intent call = shadowOf(ad.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel://5550100", call.getDataString());
		mraid.open("http://127.0.0.1/landing");
		assertEquals("http://127.0.0.1/landing", shadowOf(ad.get()).getNextStartedActivity().getDataString());

		mraid.expand("http://127.0.0.1/expanded");
		assertEquals("http://127.0.0.1/expanded", Galvemex.ad.getUrl());
		ActivityController<MrnWebView> expanded = launch(shadowOf(ad.get()).getNextStartedActivity());
		assertEquals("Interstitial", expanded.get().getAdType());
		mraid(expanded).close();
		assertTrue(expanded.get().isFinishing());
		expanded.pause().stop().destroy();
		// The hide reports Clicked because the earlier open set that result on the current ad.
		waitFor(() -> calls.contains("hide Interstitial Clicked"));
		mraid.close();
		assertTrue(ad.get().isFinishing());

		RelativeLayout layout = new RelativeLayout(activity);
		assertTrue(Galvemex.showBanner(AdPosition.Custom, layout, "101"));
		waitFor(() -> layout.getChildCount() == 1);
		((WebViewMRaidInterface) shadowOf((android.webkit.WebView) layout.getChildAt(0)).getJavascriptInterface("mraid")).close();
		waitFor(() -> calls.contains("hide Banner Closed"));
		assertEquals(0, layout.getChildCount());
	}

	private static WebViewMRaidInterface mraid(ActivityController<MrnWebView> ad) {
		return (WebViewMRaidInterface) shadowOf(ad.get().getWebView()).getJavascriptInterface("mraid");
	}
}
