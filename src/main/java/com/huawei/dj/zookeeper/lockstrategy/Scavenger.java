/*
 * Runs a daemon thread that removes expired records from the strategy's IP map, once at start and
 * then after every lockout period. A locked record expires once the lockout period has passed
 * since its last visit, and an unlocked one after the idle window, matching the cutoffs in
 * checkIpLock. Interrupting the thread ends it.
 */
package com.huawei.dj.zookeeper.lockstrategy;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Scavenger 过期IP清理器.
 *
 */
public class Scavenger {
	private static final Logger LOG = Logger.getLogger(Scavenger.class);

	private IpLockStrategy strategy;

	public Scavenger(IpLockStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * start 启动后台线程, 立即并每隔一个封禁周期清理过期IP记录.
	 */
	public void start() {
		Thread thread = new Thread(this::scavenge, "Scavenger");
		thread.setDaemon(true);
		thread.start();
	}

	private void scavenge() {
		while (true) {
			long now = new Date().getTime();
			this.strategy.ipmap.values().removeIf(iper -> isExpired(iper, now));
			try {
				Thread.sleep(this.strategy.getForbiddenTime());
			} catch (InterruptedException e) {
				LOG.info("Scavenger interrupted.");
				return;
			}
		}
	}

	// 封禁记录超过封禁周期, 未封禁记录超过一个周期, 即为过期
	private boolean isExpired(IPer iper, long now) {
		long period = iper.isForbiden ? this.strategy.getForbiddenTime()
				: this.strategy.getMinInteval();
		return now - iper.lastVisiterTime.getTime() > period;
	}
}
