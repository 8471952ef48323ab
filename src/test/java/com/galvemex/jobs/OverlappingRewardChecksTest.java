package com.galvemex.jobs;

import static org.junit.Assert.assertTrue;

import com.galvemex.mobile.Galvemex;
import com.selvanor.mrn.MrnConstant;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class OverlappingRewardChecksTest extends AppHarness {

	@Test
	public void twoTestRewardsMadeTogetherListEachRewardOnce() throws Exception {
		init();
		waitFor(() -> server.requests.contains("/install/checkreward/"));

		// In front of the stand-in: each reward check waits until both have been asked, so that they overlap
		CountDownLatch checks = new CountDownLatch(2);
		AtomicInteger answered = new AtomicInteger();
		HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.setExecutor(Executors.newCachedThreadPool());
		front.createContext("/", ex -> {
			try {
				if (ex.getRequestURI().getPath().endsWith("/checkreward/")) {
					checks.countDown();
					checks.await(30, TimeUnit.SECONDS);
				}
				HttpURLConnection c = (HttpURLConnection) new URL(
						server.url().replace("/service", "") + ex.getRequestURI()).openConnection();
				c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
				byte[] body = c.getInputStream().readAllBytes();
				ex.sendResponseHeaders(c.getResponseCode(), body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
				answered.incrementAndGet();
			} catch (InterruptedException e) {
				ex.close();
			}
		});
		front.start();
		try {
			MrnConstant.URL_SERVICE = "http://127.0.0.1:" + front.getAddress().getPort() + "/service";
			assertTrue(Galvemex.testReward());
			assertTrue(Galvemex.testReward());
			waitFor(() -> answered.get() == 4 && Galvemex.getPendingRewards().size() >= 2);
			Thread.sleep(300); // both checks' answers are read
			String pending = Galvemex.getPendingRewardsString();
			assertTrue(pending, pending.matches("\\d+;100\\|\\d+;100"));
		} finally {
			front.stop(0);
		}
	}
}
