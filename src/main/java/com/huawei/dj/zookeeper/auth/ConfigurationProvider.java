/*
 * Loads client authentication settings once, when the object is built, from a fixed properties
 * file and serves them to the authentication and IP-lock code. String settings are read from the
 * loaded Properties on each getter call, so a missing or malformed key only fails when its getter
 * runs. The three lockout durations are constants.
 */
package com.huawei.dj.zookeeper.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ConfigurationProvider 此类用于提供客户端Auth认证配置.
 *
 */
public class ConfigurationProvider {
	private static final Logger LOG = Logger
			.getLogger(ConfigurationProvider.class);

	private static final String CHECK_AUTH_TIME = "isCheckAuthTime";

	private static final String DIFFER_TIME = "differTime";

	private static final String AUTHER_DATA = "authData";

	private static final String MAX_TIMES = "maxTimes";

	/**
	 * Idle window after which an unlocked record is discarded: 5 × 24 × 60 × 60 × 1000 =
	 * 432,000,000 ms.
	 */
	private static final long minInteval = 5 * 24 * 60 * 60 * 1000L;// 5 days

	/**
	 * Lockout length: 14,400,000 ms.
	 */
	private static final long forbiddenTime = 4 * 60 * 60 * 1000L;// 4h

	/**
	 * A lockout is set only if the attempt limit is passed within this span of the first failure:
	 * 18,000,000 ms.
	 */
	private static final long forbiddenSignal = 5 * 60 * 60 * 1000L;// 5h

	private Properties prop;

	public ConfigurationProvider() throws Exception {
		getProperties();
	}

	private void getProperties() throws Exception {

		LOG.info("New File(this.getClass().getResource().getPath());: "
				+ this.getClass().getResource("/").getPath());
		// 配置文件路径
		File file = new File("/opt/huawei/dj/etc/zookeeper/zkClient.conf");
		// A missing file throws here and the exception leaves the constructor. A read error during
		// the load below is only logged, which leaves prop empty or partly filled.
		InputStream is = new FileInputStream(file);

		LOG.info("Begin load properties.");
		this.prop = new Properties();
		try {
			this.prop.load(is);
		} catch (Exception e) {
			LOG.error("Io error.", e);
		} finally {
			is.close();
		}
	}

	public String getProperty(String key) {

		return this.prop.getProperty(key);
	}

	/**
	 * isCheckAuthTime.
	 *
	 * @return boolean
	 */
	public boolean isCheckAuthTime() {
		// parseBoolean returns false for an absent key, so checking is off unless it is set to
		// true.
		return Boolean.parseBoolean(this.prop.getProperty(CHECK_AUTH_TIME));
	}

	public int getMaxTimes() {
		// Throws NumberFormatException when the key is absent or not an integer.
		return Integer.parseInt(this.prop.getProperty(MAX_TIMES));
	}

	public int getDifferTime() {

		return Integer.parseInt(this.prop.getProperty(DIFFER_TIME));
	}

	public long getMininteval() {
		return minInteval;
	}

	public long getForbiddentime() {
		return forbiddenTime;
	}

	public long getForbiddensignal() {
		return forbiddenSignal;
	}

	public String getAuthData() {

		return this.prop.getProperty(AUTHER_DATA);
	}
}
