package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvanor.mrn.MrnConstant;
import com.selvanor.mrn.MrnManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.junit.Test;

public class ReconnectTest extends AppHarness {

	@Test
	public void onlyAnOfflineToOnlineChangeUploadsQueuedEvents() throws Exception {
		init();
		waitFor(() -> server.events().size() == 1);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();

		queueWhileUnreachable("first");
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // online to online
		idle();
		MrnManager.getInstance().trackCustomEvent("probe");
		waitFor(() -> server.events().size() == 3);
		// the queued event went out with the next event, not on its own
		JSONArray sent = server.installs.get(server.installs.size() - 1).getJSONArray("appEvents");
		assertEquals("first", sent.getJSONObject(0).getString("data"));
		assertEquals("probe", sent.getJSONObject(1).getString("data"));

		queueWhileUnreachable("second");
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		shadowOf(cm).setActiveNetworkInfo(online);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> server.events().size() == 4);
		assertEquals("second", server.events().get(3).getString("data"));
	}

	/** Tracks an event while the service drops every connection, so that the event stays queued. */
	private void queueWhileUnreachable(String name) throws Exception {
		try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			dropping.setSoTimeout(30000);
			MrnConstant.URL_SERVICE = "http://127.0.0.1:" + dropping.getLocalPort() + "/service";
			MrnManager.getInstance().trackCustomEvent(name);
			String request = "";
			while (!request.contains("/install/trackinstall")) // other posts may come first
				try (Socket s = dropping.accept()) {
					request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				}
		}
		MrnConstant.URL_SERVICE = server.url();
	}
}
