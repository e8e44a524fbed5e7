package com.huawei.dj.zookeeper.lockstrategy;

/**
 * Scavenger 过期IP清理器，当前为空实现.
 *
 */
public class Scavenger {

	public Scavenger(IpLockStrategy sts) {
	}

	public void start() {
	}
}
