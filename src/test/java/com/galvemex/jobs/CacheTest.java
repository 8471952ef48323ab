/*
 * Checks what the ad cache holds once init has filled it. Ads carry structured ids, and their
 * markup references downloaded creatives sized to the screen. RefreshCache deletes files no ad
 * refers to. A creative download that breaks midway is discarded, so a later request fetches the
 * whole file.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvemex.mobile.GalvemexAd;
import com.galvemex.mobile.GalvemexCache;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CacheTest extends AppHarness {

	@Test
	public void cacheHoldsReadyAdsWithLocalCreatives() throws Exception {
		init();
		waitFor(() -> GalvemexCache.hasBanner() && GalvemexCache.hasIntertitial() && GalvemexCache.hasVideo()
				&& GalvemexCache.hasRewardedVideo());
		GalvemexAd banner = GalvemexCache.getBanner();
		// The id is a query string whose asset ids and hooks fall in 100–109 (10\d); its
		// categoryId must equal the "pub-1" publisher passed to init.
		assertTrue(banner.getId(), banner.getId().matches(
				"installKey=.*&adSystem=ADVANTAGE&uhook=uh10\\d-\\d+&criterias=format:BANNER&categoryId=pub-1&adAssetId=10\\d"));

		// the creatives that fit the screen best, downloaded and referenced from the markup
		File cache = new File(activity.getFilesDir(), "cache");
		String content = banner.getContent();
		assertTrue(content.contains("-320x50.png") && content.contains("-300x250.png"));
		assertFalse(content.contains("-728x90.png"));
		assertTrue(content.replace("\\/", "/").replace("\\\"", "\"").contains("\"cache\":\"file://" + cache.getPath() + "/"));
		File[] files = cache.listFiles();
		assertTrue(files.length > 0);

		// files no ad refers to are deleted
		File stray = new File(cache, "stray.png");
		assertTrue(stray.createNewFile());
		GalvemexCache.RefreshCache();
		waitFor(() -> !stray.exists());
		// A file that a cached ad still refers to survives the same refresh.
		assertTrue(files[0].exists());

		// among 9:16, 4:3, 3:2 and 2:3, the shapes nearest the screen's each way
		String full = GalvemexCache.getIntertitial().getContent();
		assertTrue(full, full.contains("-480x320.png") && full.contains("-320x480.png"));
		assertFalse(full.contains("-640x480.png") || full.contains("-720x1280.png"));

		// a download cut off midway is neither kept nor handed out, so the next try fetches it whole
		byte[] image = new byte[20000];
		AtomicInteger tries = new AtomicInteger();
		HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cdn.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			// The first request writes 5000 of the 20000 bytes and then throws, so the connection
			// drops midway; every later request sends all 20000.
			ex.getResponseBody().write(image, 0, tries.incrementAndGet() == 1 ? 5000 : image.length);
			if (tries.get() == 1)
				throw new IOException("connection lost");
			ex.close();
		});
		cdn.start();
		String url = "http://127.0.0.1:" + cdn.getAddress().getPort() + "/creative/cut.png";
		// The first call sees the truncated body and returns null. The second downloads again and
		// returns a file URI whose file is the full 20000 bytes.
		assertNull(GalvemexCache.getAsset(url));
		String data = GalvemexCache.getAsset(url);
		cdn.stop(0);
		assertEquals(image.length, new File(new URI(data)).length());
	}
}
