package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvemex.mobile.Galvemex;
import com.selvanor.mrn.MrnTestAppWebView;
import com.selvanor.mrn.MrnWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class WebViewLinksTest extends AppHarness {

	@Test
	public void linksOpenAppsAndStoreLinksCloseFullScreenAds() throws Exception {
		init();
		Galvemex.showOfferWall();
		ActivityController<MrnWebView> wall = launch(nextStarted());
		MrnTestAppWebView view = (MrnTestAppWebView) wall.get().getWebView();
		WebViewClient client = shadowOf(view).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", started(wall));
		assertFalse(wall.get().isFinishing()); // not the offer wall
		assertTrue(client.shouldOverrideUrlLoading(view, "sms://5550100"));
		assertEquals("sms://5550100", started(wall));
		assertTrue(client.shouldOverrideUrlLoading(view, "tel://5550100"));
		assertEquals("tel://5550100", started(wall));
		assertFalse(client.shouldOverrideUrlLoading(view, server.url() + "/testapp/owd/"));

		String[] answer = new String[2];
		client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			public void proceed(String user, String password) {
				answer[0] = user;
				answer[1] = password;
			}
		}, "127.0.0.1", "service");
		assertEquals(KEY, answer[0]);
		assertEquals(SECRET, answer[1]);
		String[] other = new String[1];
		client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			public void proceed(String user, String password) {
				other[0] = user;
			}
		}, "ads.other.example", "service");
		assertNull(other[0]); // no key for another host

		client.onPageFinished(view, server.url() + "/testapp/campaigninfo/x?campaign=7");
		assertEquals(7, view.getCampaignId());
		client.onPageFinished(view, server.url() + "/testapp/campaigninfo/x?campaign=none");
		assertEquals(7, view.getCampaignId());

		wall.get().finish();
		wall.pause().stop().destroy();
		waitFor(() -> calls.contains("hide Offerwall Closed"));
		Galvemex.showInterstitial("202");
		ActivityController<MrnWebView> ad = launch(nextStarted());
		WebView adView = ad.get().getWebView();
		assertTrue(shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView,
				"https://play.google.com/store/apps/details?id=com.example.game"));
		assertTrue(ad.get().isFinishing());
	}

	private static String started(ActivityController<MrnWebView> wall) {
		Intent i = shadowOf(wall.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}
}
