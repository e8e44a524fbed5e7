/*
 * Tracks authentication failures per client IP in a map shared with the authentication provider
 * and the scavenger, and decides whether an IP may attempt to authenticate. A record is created by
 * the first failure and counted up by each later lock check. It becomes a lockout once the count
 * passes the configured limit soon enough. It is dropped after a success, or once its idle or
 * lockout period ends.
 */
package com.huawei.dj.zookeeper.lockstrategy;

import com.huawei.dj.zookeeper.auth.ConfigurationProvider;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * IpLockStrategy IP锁定策略.
 *
 */
public class IpLockStrategy {
	private static final Logger LOG = Logger.getLogger(IpLockStrategy.class);

	Map<String, IPer> ipmap;

	private long forbiddenTime = 0L;

	private long minInteval = 0L;

	private long forbiddenSignal = 0L;

	private int maxTimes;

	/**
	 * IpLockStrategy 构造方法.
	 *
	 * @param provider
	 * @param map
	 */
	public IpLockStrategy(ConfigurationProvider provider, Map<String, IPer> map) {
		this.forbiddenTime = provider.getForbiddentime();

		this.minInteval = provider.getMininteval();

		this.maxTimes = provider.getMaxTimes();

		this.forbiddenSignal = provider.getForbiddensignal();

		this.ipmap = map;
	}

	/**
	 * addFailedIP 添加失败IP信息.
	 *
	 * @param clientIp
	 * @return void
	 */
	public synchronized void addFailedIp(String clientIp) {
		// 已有记录时保留累计的失败次数
		if (this.ipmap.containsKey(clientIp)) {
			return;
		}
		// A new record starts at one attempt, with its first and last visit both set to now.
		IPer ip = new IPer(null, null, this.maxTimes, false);
		ip.setFirstVisiterTime(new Date());
		ip.setLastVisiterTime(ip.getFirstVisiterTime());
		ip.setVisitTimes(1);
		this.ipmap.put(clientIp, ip);
	}

	/**
	 * checkIpLock ip处理策略.
	 *
	 * @param clientIp
	 * @return boolean
	 */
	public synchronized boolean checkIpLock(String clientIp) {
		LOG.info("Check ip is locked, ip: " + clientIp);
		// 获取 ip信息
		IPer iper = this.ipmap.get(clientIp);
		if (null == iper) {
			LOG.info("ClientIp isn't lock ,ip: " + clientIp);
			return true;
		}
		// A locked record is not updated while access is denied, so the lockout runs from the last
		// attempt before the lock, not from the latest rejection.
		Date currentDate = new Date();
		// 判断是否被封禁
		if (iper.isForbiden) {
			// 当前时间 - 上次访问时间 > 封禁周期
			if (currentDate.getTime() - iper.lastVisiterTime.getTime() > this.forbiddenTime) {
				// 解除封禁, 根据IP从map中删除
				removeFailedIp(clientIp);
				return true;
			}
			// 未解禁返回false
			return false;
		}

		// 判断上一次访问时间是否超过一个周期
		if (currentDate.getTime() - iper.lastVisiterTime.getTime() > this.minInteval) {
			// 超过周期，删除记录，允许访问
			removeFailedIp(clientIp);
			return true;
		}
		// 未超过周期,更新上次访问时间和次数
		iper.lastVisiterTime = currentDate;
		// Example with maxTimes 3: the failure creates count 1, and later checks raise it to 2, 3,
		// then 4. At 4, if that check is within 5 h of the first failure, the IP is locked and
		// this check fails. Past 5 h the count keeps rising but no lock is set.
		iper.visitTimes++;
		LOG.debug("Iper.visitTimes:" + iper.visitTimes);
		// 判断是否触发封禁条件
		// 1.当前次数 > 惩罚次数
		if (iper.visitTimes > this.maxTimes) {
			// 2.上次访问-第一次访问时间 <= 封禁触发
			if (iper.lastVisiterTime.getTime()
					- iper.firstVisiterTime.getTime() <= this.forbiddenSignal) {
				iper.isForbiden = true;
				LOG.debug("Forbiden ip:" + clientIp);
				return false;
			}
		}

		return true;
	}

	/**
	 * removeFailedIP 从map中移除IP.
	 *
	 * @param clientIp
	 * @return void
	 */
	public void removeFailedIp(String clientIp) {
		this.ipmap.remove(clientIp);
	}

	/**
	 * Get forbiddenTime.
	 *
	 * @return long
	 */
	public long getForbiddenTime() {
		return this.forbiddenTime;
	}

	/**
	 * Get minInteval.
	 *
	 * @return long
	 */
	public long getMinInteval() {
		return this.minInteval;
	}
}
