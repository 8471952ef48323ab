package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RelativeLayout;

import com.galvemex.mobile.AdPosition;
import com.galvemex.mobile.AdResult;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.WebViewMRaidInterface;
import com.selvanor.mrn.MrnTestAppWebView;

import java.util.Arrays;

import org.junit.Test;

public class BannerRulesTest extends AppHarness {

	@Test
	public void oneBannerAtATimeOnlineOnlyUnknownIdsAndKeptClicks() throws Exception {
		init();
		// an unknown ad id: onShow, then onHide NotAvailable
		assertTrue(Galvemex.showBanner(4, "999"));
		waitFor(() -> calls.size() == 2);
		assertEquals(Arrays.asList("show Banner", "hide Banner NotAvailable"), calls);

		// a banner in the caller's layout, by id
		RelativeLayout layout = new RelativeLayout(activity);
		assertTrue(Galvemex.showBanner(0, layout, "102"));
		waitFor(() -> layout.getChildCount() == 1);
		assertFalse(Galvemex.showBanner(layout)); // one at a time

		// a click survives hiding
		MrnTestAppWebView banner = (MrnTestAppWebView) layout.getChildAt(0);
		((WebViewMRaidInterface) shadowOf(banner).getJavascriptInterface("mraid")).open("http://127.0.0.1/landing");
		assertTrue(Galvemex.hideBanner());
		idle();
		assertEquals(AdResult.Clicked, Galvemex.ad.getResult());
		assertEquals(3, calls.size());

		// a banner at a set position in the caller's layout also leaves it
		assertTrue(Galvemex.showBanner(AdPosition.Top, layout));
		waitFor(() -> layout.getChildCount() == 1);
		assertTrue(Galvemex.hideBanner());
		idle();
		assertEquals(0, layout.getChildCount());

		// no network, no banner
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo((NetworkInfo) null);
		assertFalse(Galvemex.showBanner(layout));
	}
}
