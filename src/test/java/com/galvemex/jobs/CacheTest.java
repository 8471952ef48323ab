package com.galvemex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvemex.mobile.GalvemexAd;
import com.galvemex.mobile.GalvemexCache;

import java.io.File;

import org.junit.Test;

public class CacheTest extends AppHarness {

	@Test
	public void cacheHoldsReadyAdsWithLocalCreatives() throws Exception {
		init();
		waitFor(() -> GalvemexCache.hasBanner() && GalvemexCache.hasIntertitial() && GalvemexCache.hasVideo()
				&& GalvemexCache.hasRewardedVideo());
		GalvemexAd banner = GalvemexCache.getBanner();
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
		assertTrue(files[0].exists());
	}
}
