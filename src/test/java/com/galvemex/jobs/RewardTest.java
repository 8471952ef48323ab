package com.galvemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvemex.mobile.Galvemex;
import com.selvanor.mrn.GalvemexReward;

import org.junit.Test;

public class RewardTest extends AppHarness {

	@Test
	public void testRewardsArePendingUntilCompleted() throws Exception {
		init();
		waitFor(() -> server.requests.contains("/install/checkreward/"));
		assertNull(Galvemex.getPendingRewardsString());

		assertTrue(Galvemex.testReward());
		waitFor(() -> Galvemex.getPendingRewards().size() == 1);
		GalvemexReward first = Galvemex.getPendingRewards().iterator().next();
		assertEquals(100, first.getAmount());
		assertTrue(Galvemex.testReward());
		waitFor(() -> Galvemex.getPendingRewards().size() == 2);
		String pending = Galvemex.getPendingRewardsString();
		assertTrue(pending, pending.matches("\\d+;100\\|\\d+;100") && pending.contains(first.getId() + ";100"));

		assertTrue(Galvemex.completeReward(first));
		String rest = pending.replace(first.getId() + ";100", "").replace("|", "");
		waitFor(() -> rest.equals(Galvemex.getPendingRewardsString()));
		assertTrue(Galvemex.completeReward(Galvemex.getPendingRewards()));
		waitFor(() -> server.requests.contains("/install/cr/" + rest.split(";")[0]));
		waitFor(() -> Galvemex.getPendingRewardsString() == null);
	}
}
