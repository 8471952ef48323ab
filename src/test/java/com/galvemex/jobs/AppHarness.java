package com.galvemex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvemex.mobile.AdResult;
import com.galvemex.mobile.AdType;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexCallback;
import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.mobile.LogLevel;
import com.selvanor.mrn.MrnConstant;
import com.selvanor.mrn.MrnWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.StandInAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Plays the app: the stand-in ad server, an Activity, and a callback that records what it hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String SECRET = "test-secret";

	StandInAdServer server;
	Activity activity;
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	final GalvemexCallback callback = new GalvemexCallback() {
		public void onShow(AdType type) {
			calls.add("show " + type);
		}

		public void onHide(AdType type, AdResult result) {
			calls.add("hide " + type + " " + result);
		}

		public void onFail(AdType type, AdResult result, String msg) {
			calls.add("fail " + type + " " + result + " " + msg);
		}
	};

	@Before
	public void startApp() throws Exception {
		// Android's runtime sets the user agent property; Robolectric does not
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		server = new StandInAdServer(KEY, SECRET);
		MrnConstant.URL_SERVICE = server.url();
		GalvemexConstants.MRAID_URL = server.url()
				+ "/adserve/retrieveAd/?adDisplayType=[FORMAT]&categoryId=[PUBLISHER_ID]&adId=[ID]";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Initialises the SDK as an app does and waits for the install key. */
	void init() throws Exception {
		Galvemex.setLogLevel(LogLevel.info);
		Galvemex.init(activity, KEY, SECRET, "pub-1", callback);
		waitFor(() -> installKey() != null);
	}

	String installKey() {
		return activity.getSharedPreferences("mrn_preferences", Context.MODE_PRIVATE).getString("p_install_key", null);
	}

	/** The Intent of the next Activity that the SDK starts. */
	Intent nextStarted() throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Launches the full-screen ad from the Intent that the SDK started, as Android would. */
	ActivityController<MrnWebView> launch(Intent intent) {
		ActivityController<MrnWebView> c = Robolectric.buildActivity(MrnWebView.class, intent).setup();
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting");
			idle();
			Thread.sleep(10);
		}
		idle();
	}
}
