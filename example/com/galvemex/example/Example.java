/*
 * The example: plays the app's part under Robolectric against the stand-in ad server in stubs/.
 * Run it with: mvn -B test -Pexample
 */
package com.galvemex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvemex.mobile.AdPosition;
import com.galvemex.mobile.AdResult;
import com.galvemex.mobile.AdType;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexCache;
import com.galvemex.mobile.GalvemexCallback;
import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.mobile.LogLevel;
import com.selvanor.mrn.MrnConstant;
import com.selvanor.mrn.MrnWebView;
import com.selvanor.mrn.WebViewJavascriptInterface;

import java.util.concurrent.Callable;

import adserver.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * RobolectricTestRunner simulates the Activity, the main looper and SharedPreferences inside the
 * JVM, so the whole flow runs against the local StandInAdServer without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * The same key and secret go to both StandInAdServer and Galvemex.init, so requests the SDK
	 * sends can be matched by the server.
	 */
	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String SECRET = "example-secret";

	@Test
	public void run() throws Exception {
		// The server is created first so that its url() exists. MrnConstant.URL_SERVICE is
		// reassigned for ordinary requests and MRAID_URL separately, because MRAID_URL was built
		// from the old service URL when GalvemexConstants loaded. MRAID_URL keeps the same
		// bracketed query form as the default.
		StandInAdServer server = new StandInAdServer(KEY, SECRET);
		MrnConstant.URL_SERVICE = server.url();
		GalvemexConstants.MRAID_URL = server.url()
				+ "/adserve/retrieveAd/?adDisplayType=[FORMAT]&categoryId=[PUBLISHER_ID]&adId=[ID]";

		// Android's runtime sets the user agent property; Robolectric does not
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		// setup() takes the Activity through create, start and resume, so init receives a live,
		// resumed Activity.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array, because the lambdas and the anonymous callback can only capture
		// effectively final locals; it holds the text of the most recent callback, which the later
		// waits inspect.
		final String[] last = { "" };
		Galvemex.setLogLevel(LogLevel.info);
		Galvemex.init(activity, KEY, SECRET, "example-publisher", new GalvemexCallback() {
			public void onShow(AdType type) {
				print(last[0] = "onShow " + type);
			}

			public void onHide(AdType type, AdResult result) {
				print(last[0] = "onHide " + type + " " + result);
			}

			public void onFail(AdType type, AdResult result, String msg) {
				print(last[0] = "onFail " + type + " " + result + " " + msg);
			}
		});
		// The install key shows up in the "mrn_preferences" file only after the SDK has activated
		// with the server, so nothing below runs before activation.
		waitFor(() -> activity.getSharedPreferences("mrn_preferences", 0).getString("p_install_key", null) != null);
		print("install key: " + activity.getSharedPreferences("mrn_preferences", 0).getString("p_install_key", null));

		// Ads are shown only once both the banner and the interstitial are cached; a show
		// attempted earlier would have no ad to use.
		waitFor(() -> GalvemexCache.hasBanner() && GalvemexCache.hasIntertitial());
		Galvemex.showBanner(AdPosition.Bottom);
		// The server counts one impression per ad page served; this is the first ad shown, so the
		// count is 1.
		waitFor(() -> server.impressionCount() == 1);
		Galvemex.hideBanner();
		// Before this point last[0] held the "onShow" line, so a prefix of "onHide" proves the
		// hide callback has arrived.
		waitFor(() -> last[0].startsWith("onHide"));

		Galvemex.showInterstitial();
		// Robolectric records the Intent the SDK starts but does not launch it, so the code below
		// builds MrnWebView from that Intent itself.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<MrnWebView> ad = Robolectric.buildActivity(MrnWebView.class, intent).setup();
		waitFor(() -> server.impressionCount() == 2);
		// The page's script calls app.close()
		((WebViewJavascriptInterface) shadowOf(ad.get().getWebView()).getJavascriptInterface("app")).close();
		// Pausing, stopping and destroying the ad Activity is what delivers the onHide that the
		// next wait expects.
		ad.pause().stop().destroy();
		waitFor(() -> last[0].startsWith("onHide"));

		Galvemex.testReward();
		// A reward from testReward reaches the pending list asynchronously, so the code polls
		// until the string is non-null.
		waitFor(() -> Galvemex.getPendingRewardsString() != null);
		print("pending rewards: " + Galvemex.getPendingRewardsString());
		Galvemex.completeReward(Galvemex.getPendingRewards());
		// Once the rewards passed to completeReward are completed, the pending string becomes null
		// again.
		waitFor(() -> Galvemex.getPendingRewardsString() == null);
		print("pending rewards after completing: " + Galvemex.getPendingRewardsString());

		print("the stand-in recorded " + server.installs.size() + " trackinstall posts with events " + server.events());
		print("impressions the stand-in counted: " + server.impressionCount());
		server.stop();
	}

	static void print(String s) {
		System.out.println("[example] " + s);
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, 30 000 ms from the call, and is checked before every
		// retry.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			// idle() runs tasks that background threads have posted to the main looper; callbacks
			// and UI work posted that way run only here.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives the SDK's network threads time to make progress between polls.
			Thread.sleep(20);
		}
		// A final drain runs any main-thread tasks queued around the moment the condition became
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
