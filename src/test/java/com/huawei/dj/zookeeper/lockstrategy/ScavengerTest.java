/*
 * Fills a ConcurrentHashMap with four IP records of different ages and lock states, starts a
 * Scavenger over a strategy sharing that map, then polls until the expired records are gone. The
 * records that must be removed are the locked one idle past forbiddentime and the unlocked one
 * idle past mininteval. The recent locked record and the unlocked one idle past forbiddentime must
 * stay.
 */
package com.huawei.dj.zookeeper.lockstrategy;

import static org.junit.Assert.assertEquals;

import com.huawei.dj.zookeeper.auth.ConfigurationProvider;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * ScavengerTest 此类用于测试过期IP清理器.
 *
 */
public class ScavengerTest {
	private static final long MINUTE = 60 * 1000L;

	@Test
	public void testStartClearsExpiredRecords() throws Exception {
		ConfigurationProvider config = new ConfigurationProvider();
		Map<String, IPer> ipmap = new ConcurrentHashMap<>();
		long forbiddenIdle = config.getForbiddentime() + MINUTE;
		ipmap.put("10.0.0.1", record(forbiddenIdle, true));
		ipmap.put("10.0.0.2", record(config.getMininteval() + MINUTE, false));
		ipmap.put("10.0.0.3", record(MINUTE, true));
		ipmap.put("10.0.0.4", record(forbiddenIdle, false));

		new Scavenger(new IpLockStrategy(config, ipmap)).start();
		// Polls up to 100 × 50 ms = 5 s, stopping once only the two kept entries remain.
		for (int i = 0; i < 100 && ipmap.size() > 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(Set.of("10.0.0.3", "10.0.0.4"), ipmap.keySet());
	}

	/**
	 * Sets the first and last visit times to the same age, with a count of 1.
	 */
	private static IPer record(long idle, boolean isForbiden) {
		return new IPer(IpLockStrategyTest.ago(idle), IpLockStrategyTest.ago(idle), 1, isForbiden);
	}
}
