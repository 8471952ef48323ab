/*
 * Shows an interstitial, a video and a rewarded video in turn. Each ad is launched from the Intent
 * the SDK started, and the server's impression count must rise by one. The test checks each way of
 * closing and the Closed result of each. It also checks the early-back rule, the video's landscape
 * request surviving a rotation, and the default ad type.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexCache;
import com.selvanor.mrn.MrnWebView;
import com.selvanor.mrn.WebViewJavascriptInterface;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FullScreenTest extends AppHarness {

	@Test
	public void fullScreenAdsShowTheirMarkupAndClose() throws Exception {
		init();
		waitFor(() -> GalvemexCache.hasIntertitial() && GalvemexCache.hasVideo());

		assertTrue(Galvemex.showInterstitial());
		ActivityController<MrnWebView> ad = shown("Interstitial", 1);
		// A back press right after showing is ignored; after the main looper clock moves 5500 ms
		// forward, the same press finishes the ad.
		ad.get().onBackPressed(); // too early
		assertFalse(ad.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		ad.get().onBackPressed();
		closed(ad, "hide Interstitial Closed");

		assertTrue(Galvemex.showVideo());
		ad = shown("Video", 2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ad.get().getRequestedOrientation());
		MrnWebView video = ad.get();
		// The qualifier change turns the simulated screen as the landscape request asked; the ad
		// Activity must survive as the same instance, and the count must stay at 2, so the ad is
		// not served again.
		RuntimeEnvironment.setQualifiers("+land"); // the screen turns as the video asked
		ad.configurationChange();
		idle();
		assertSame(video, ad.get());
		assertEquals(2, server.impressionCount());
		bridge(ad).complete();
		closed(ad, "hide Video Closed");

		assertTrue(Galvemex.showRewardedVideo("402"));
		ad = shown("RewardedVideo", 3);
		// The rewarded video was requested by id 402, so its markup must carry that id in its
		// click path.
		assertTrue(shadowOf(ad.get().getWebView()).getLastLoadDataWithBaseURL().data.contains("click/402/"));
		bridge(ad).close();
		closed(ad, "hide RewardedVideo Closed");

		// launched without an ad type, it loads as an interstitial
		assertEquals("Interstitial", launch(new Intent(activity, MrnWebView.class)).get().getAdType());
	}

	/**
	 * Checks that the started Intent names the expected ad type, launches it, and waits until the
	 * server has counted the given total of impressions and onShow has been recorded.
	 */
	private ActivityController<MrnWebView> shown(String type, int impressions) throws Exception {
		Intent intent = nextStarted();
		assertEquals(type, intent.getStringExtra("ad_type"));
		ActivityController<MrnWebView> ad = launch(intent);
		waitFor(() -> server.impressionCount() == impressions);
		assertTrue(calls.contains("show " + type));
		return ad;
	}

	private static WebViewJavascriptInterface bridge(ActivityController<MrnWebView> ad) {
		return (WebViewJavascriptInterface) shadowOf(ad.get().getWebView()).getJavascriptInterface("app");
	}

	/**
	 * The ad must already be finishing; tearing the Activity down then delivers the expected hide
	 * callback.
	 */
	private void closed(ActivityController<MrnWebView> ad, String hide) throws Exception {
		assertTrue(ad.get().isFinishing());
		ad.pause().stop().destroy();
		waitFor(() -> calls.contains(hide));
	}
}
