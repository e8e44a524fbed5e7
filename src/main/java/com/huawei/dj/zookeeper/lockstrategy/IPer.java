package com.huawei.dj.zookeeper.lockstrategy;

import java.util.Date;

/**
 * IPer 封禁IP记录.
 *
 */
public class IPer {
	/**
	 * The fields are public, and IpLockStrategy and Scavenger read and write them directly. Both
	 * dereference lastVisiterTime, so it must be set before the record enters the map.
	 */
	public Date firstVisiterTime;

	public Date lastVisiterTime;

	public int visitTimes;

	/**
	 * Once true, checkIpLock stops updating lastVisiterTime, so the lock is timed from the attempt
	 * that set it.
	 */
	public boolean isForbiden = false;

	public IPer(Date firstVisiterTime, Date lastVisiterTime, int visitTimes,
			boolean isForbiden) {
		this.firstVisiterTime = firstVisiterTime;
		this.lastVisiterTime = lastVisiterTime;
		this.visitTimes = visitTimes;
		this.isForbiden = isForbiden;
	}

	/**
	 * Get firstVisiterTime.
	 *
	 * @return Date
	 */
	public Date getFirstVisiterTime() {
		return this.firstVisiterTime;
	}

	/**
	 * Set firstVisitTime.
	 *
	 * @param firstVisiterTime
	 */
	public void setFirstVisiterTime(Date firstVisiterTime) {
		this.firstVisiterTime = firstVisiterTime;
	}

	/**
	 * Get lastVisiterTime.
	 *
	 * @return Date
	 */
	public Date getLastVisiterTime() {
		return this.lastVisiterTime;
	}

	/**
	 * Set lastVisitTime.
	 *
	 * @param lastVisiterTime
	 */
	public void setLastVisiterTime(Date lastVisiterTime) {
		this.lastVisiterTime = lastVisiterTime;
	}

	/**
	 * Get visitTimes.
	 *
	 * @return int
	 */
	public int getVisitTimes() {
		return this.visitTimes;
	}

	/**
	 * Set visitTimes.
	 *
	 * @param visitTimes
	 */
	public void setVisitTimes(int visitTimes) {
		this.visitTimes = visitTimes;
	}

	/**
	 * Get isForbiden.
	 *
	 * @return boolean
	 */
	public boolean isForbiden() {
		return this.isForbiden;
	}

	/**
	 * Set isForbiden.
	 *
	 * @param isForbiden
	 */
	public void setForbiden(boolean isForbiden) {
		this.isForbiden = isForbiden;
	}
}
