/*
 * Unit-checks helpers that need only an Application, with no server. It covers CryptString round
 * trips, app key format, device and integration info, choosing the newer location fix, reward JSON
 * conversion, and AppEvent parsing.
 */
package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galvemex.utils.CryptString;
import com.galvemex.utils.MrnJSONParser;
import com.galvemex.utils.MrnUtils;
import com.selvanor.mrn.AppEvent;
import com.selvanor.mrn.AppEventType;
import com.selvanor.mrn.GalvemexReward;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void cryptStringRoundTripsUrlSafeTextForAesKeyLengths() throws Exception {
		// The keys are 16, 24 and 32 characters long, the AES-128, AES-192 and AES-256 key sizes.
		for (String key : new String[] { "0123456789abcdef", "0123456789abcdef01234567", "0123456789abcdef0123456789abcdef" }) {
			String secret = new CryptString(key).encryptBase64("installKey=k&location=&advertisingId=a");
			// The output may use only the URL-safe Base64 alphabet and padding, so it can go into
			// a URL unescaped.
			assertTrue(secret, secret.matches("[A-Za-z0-9_=-]+"));
			assertEquals("installKey=k&location=&advertisingId=a", new CryptString(key).decryptBase64(secret));
		}
		try {
			// A 9-character key matches no AES size, so construction must throw.
			new CryptString("short key");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void appKeyFormat() {
		// Surrounding spaces are tolerated; a UUID missing its last group is rejected.
		assertTrue(MrnUtils.verifyAppKeyFormat(" 0f8fad5b-d9cb-469f-a165-70867728950e "));
		assertFalse(MrnUtils.verifyAppKeyFormat("0f8fad5b-d9cb-469f-a165"));
	}

	@Test
	public void deviceAndIntegrationInfo() throws Exception {
		JSONObject device = MrnUtils.getDeviceInfo(app);
		assertEquals("ANDROID", device.getString("osType"));
		// 35 is the SDK level Robolectric runs this test at.
		assertEquals(35, device.getInt("apiLevel"));
		JSONObject info = MrnUtils.getSdkIntegrationInfo(app);
		// The integration flags report what the manifest declares: the receiver and the INTERNET
		// permission are present, SEND_SMS is absent.
		assertTrue(info.getBoolean("mrnBroadcastReceiver"));
		assertTrue(info.getBoolean("permissionInternet"));
		assertFalse(info.getBoolean("permissionSendSms"));
	}

	@Test
	public void lastKnownLocationIsTheNewerFix() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the permission granted but no fixes set, the result is null.
		assertNull(MrnUtils.getLastKnownLocation(app));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The later fix wins, whichever provider gave it: GPS alone at 2000 wins, network at 3000
		// beats GPS at 2000, and GPS at 4000 beats network at 3000.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2000));
		assertEquals(LocationManager.GPS_PROVIDER, MrnUtils.getLastKnownLocation(app).getProvider());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3000));
		assertEquals(LocationManager.NETWORK_PROVIDER, MrnUtils.getLastKnownLocation(app).getProvider());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 4000));
		assertEquals(LocationManager.GPS_PROVIDER, MrnUtils.getLastKnownLocation(app).getProvider());
	}

	private static Location fix(String provider, long time) {
		Location l = new Location(provider);
		l.setTime(time);
		return l;
	}

	@Test
	public void rewardJsonBothWays() throws Exception {
		// Rewards are read from "id" and "amount" but written as "transactionId" and
		// "virtualCurrency"; an empty set gives an empty array.
		GalvemexReward reward = MrnJSONParser.convertJSONToMrnReward(new JSONObject("{\"id\":7,\"amount\":50}"));
		assertEquals(7, reward.getId());
		assertEquals(50, reward.getAmount());
		JSONObject out = MrnJSONParser.convertMrnRewardSetToJSONArray(Collections.singleton(reward)).getJSONObject(0);
		assertEquals(7, out.getInt("transactionId"));
		assertEquals(50, out.getInt("virtualCurrency"));
		assertEquals(0, MrnJSONParser.convertMrnRewardSetToJSONArray(Collections.<GalvemexReward>emptySet()).length());
		try {
			// A null JSON object is reported as a JSONException.
			MrnJSONParser.convertJSONToMrnReward(null);
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void appEventsToAndFromJson() throws Exception {
		// An event written with toJsonString and parsed again keeps its type name and data; a
		// SESSION event built without data has null data.
		AppEvent custom = new AppEvent(new AppEvent(AppEventType.CUSTOM, "level_up").toJsonString());
		assertEquals("CUSTOM", custom.getName());
		assertEquals("level_up", custom.getData());
		assertNull(new AppEvent(AppEventType.SESSION).getData());
		try {
			new AppEvent("not json");
			fail();
		} catch (JSONException expected) {
		}
		assertEquals(AppEventType.CLICK, AppEventType.valueOf(1));
		// valueOf maps 1 to CLICK and returns null for 8.
		assertNull(AppEventType.valueOf(8));
	}
}
