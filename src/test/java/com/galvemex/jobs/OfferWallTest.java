package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galvemex.mobile.Galvemex;
import com.selvanor.mrn.MrnWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class OfferWallTest extends AppHarness {

	@Test
	public void offerWallLoadsOffersAndTheChosenCampaign() throws Exception {
		init();
		assertTrue(Galvemex.showOfferWall());
		ActivityController<MrnWebView> wall = launch(nextStarted());
		WebView view = wall.get().getWebView();
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "/install/ow/") && url.endsWith("?fr=0&size=10"));
		String page = get(url);
		assertEquals(10, page.split("campaign=").length - 1);

		// the user picks an offer; the next resume loads its campaign
		String offer = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">Offer"));
		shadowOf(view).getWebViewClient().onPageFinished(view, offer);
		wall.pause().resume();
		idle();
		url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "/testapp/campaigninfo/") && url.endsWith("?campaign=1"));
		assertTrue(get(url).contains("Offer 1"));

		wall.get().finish();
		wall.pause().stop().destroy();
		waitFor(() -> calls.contains("hide Offerwall Closed"));

		Galvemex.stopSession();
		assertFalse(Galvemex.showOfferWall());
		waitFor(() -> calls.contains("fail Offerwall Error Activate First"));
	}

	/** Loads a page as the web view does, answering the HTTP auth with the key and secret. */
	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((KEY + ":" + SECRET).getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
