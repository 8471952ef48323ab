/*
 * Shows a banner at the top of the host Activity and checks its placement, its loaded markup and
 * the single onShow callback. It then hides the banner and checks for the Closed result, its
 * removal from the view tree and its destroyed web view.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvemex.mobile.AdPosition;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexCache;
import com.selvanor.mrn.MrnTestAppWebView;

import java.util.Arrays;

import org.junit.Test;

public class BannerTest extends AppHarness {

	@Test
	public void bannerShowsInTheActivityAndHides() throws Exception {
		init();
		waitFor(GalvemexCache::hasBanner);
		assertTrue(Galvemex.showBanner(AdPosition.Top));
		waitFor(() -> server.impressionCount() == 1);
		MrnTestAppWebView banner = find(activity.getWindow().getDecorView());
		// The alignment rule sits on the banner's parent container, not on the web view, so the
		// layout params are read one level up.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((View) banner.getParent()).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("click/1"));
		assertEquals(Arrays.asList("show Banner"), calls);

		assertTrue(Galvemex.hideBanner());
		waitFor(() -> calls.size() == 2);
		assertEquals("hide Banner Closed", calls.get(1));
		// After the hide, the same search of the decor view finds nothing, so the container has
		// left the window.
		assertNull(find(activity.getWindow().getDecorView()));
		assertTrue(banner.isDestroyed());
	}

	/**
	 * Depth-first search that returns the first MrnTestAppWebView under v, or null. The instanceof
	 * test in the loop condition makes leaf views skip the loop.
	 */
	static MrnTestAppWebView find(View v) {
		if (v instanceof MrnTestAppWebView)
			return (MrnTestAppWebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MrnTestAppWebView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
