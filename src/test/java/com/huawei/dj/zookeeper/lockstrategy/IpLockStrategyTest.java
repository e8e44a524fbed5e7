/*
 * Drives IpLockStrategy against a HashMap the test keeps, with default ConfigurationProvider
 * limits, so it can read IPer records and backdate their timestamps to cross each time limit
 * without waiting. The tests cover failure counting, locking within the signal window, unlocking
 * after the forbidden time, no lock once the window has passed, and dropping idle records.
 */
package com.huawei.dj.zookeeper.lockstrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.dj.zookeeper.auth.ConfigurationProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * IpLockStrategyTest 此类用于测试IP锁定策略.
 *
 */
public class IpLockStrategyTest {
	private static final String IP = "10.0.0.1";

	private static final long MINUTE = 60 * 1000L;

	private ConfigurationProvider config;

	/**
	 * Shared with the strategy, so every change the strategy makes is visible here.
	 */
	private Map<String, IPer> ipmap;

	private IpLockStrategy strategy;

	@Before
	public void setUp() throws Exception {
		this.config = new ConfigurationProvider();
		this.ipmap = new HashMap<>();
		this.strategy = new IpLockStrategy(this.config, this.ipmap);
	}

	@Test
	public void testFailedIpRecordKeepsCount() {
		this.strategy.addFailedIp(IP);
		assertEquals(1, this.ipmap.get(IP).visitTimes);
		assertTrue(this.strategy.checkIpLock(IP));
		this.strategy.addFailedIp(IP);
		assertEquals(2, this.ipmap.get(IP).visitTimes);
	}

	@Test
	public void testLockWithinSignalAndUnlockAfterForbiddenTime() {
		this.strategy.addFailedIp(IP);
		IPer iper = this.ipmap.get(IP);
		for (int i = 1; i < this.config.getMaxTimes(); i++) {
			assertTrue(this.strategy.checkIpLock(IP));
		}
		assertFalse(this.strategy.checkIpLock(IP));
		assertTrue(iper.isForbiden);
		assertFalse(this.strategy.checkIpLock(IP));

		// Backdating the last visit one minute past forbiddentime makes the next check pass and
		// remove the record.
		iper.lastVisiterTime = ago(this.config.getForbiddentime() + MINUTE);
		assertTrue(this.strategy.checkIpLock(IP));
		assertFalse(this.ipmap.containsKey(IP));
	}

	@Test
	public void testNoLockBeyondSignal() {
		this.strategy.addFailedIp(IP);
		// Once the first failure is older than forbiddensignal, even maxTimes + 1 checks never
		// lock.
		this.ipmap.get(IP).firstVisiterTime = ago(this.config.getForbiddensignal() + MINUTE);
		for (int i = 0; i <= this.config.getMaxTimes(); i++) {
			assertTrue(this.strategy.checkIpLock(IP));
		}
		assertFalse(this.ipmap.get(IP).isForbiden);
	}

	@Test
	public void testIdleRecordDropped() {
		this.strategy.addFailedIp(IP);
		// A record idle longer than mininteval is removed on the next check, which passes.
		this.ipmap.get(IP).lastVisiterTime = ago(this.config.getMininteval() + MINUTE);
		assertTrue(this.strategy.checkIpLock(IP));
		assertFalse(this.ipmap.containsKey(IP));
	}

	/**
	 * Package-level so ScavengerTest can reuse it.
	 */
	static Date ago(long millis) {
		return new Date(new Date().getTime() - millis);
	}
}
