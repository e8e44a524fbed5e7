/*
 * Implements a ZooKeeper authentication scheme that compares a client-supplied secret with a
 * configured one and throttles clients by source IP. Each attempt first asks the IpLockStrategy
 * whether the IP may try. It then decrypts both secrets through KMC and compares the plaintexts. A
 * failure is recorded for the IP, while a success clears the record and attaches an identity to
 * the connection. The IP map is shared with a background Scavenger, started in the constructor,
 * which prunes stale records.
 */
package com.huawei.dj.zookeeper.auth;

import com.huawei.dj.zookeeper.lockstrategy.IPer;
import com.huawei.dj.zookeeper.lockstrategy.IpLockStrategy;
import com.huawei.dj.zookeeper.lockstrategy.Scavenger;
import com.huawei.dj.zookeeper.tool.KMC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.server.auth.AuthenticationProvider;

/**
 * EnhancedAuthenticationProvider 此类用于实现增强验证.
 *
 */
public class EnhancedAuthenticationProvider implements AuthenticationProvider {
	private static final Logger LOG = Logger
			.getLogger(EnhancedAuthenticationProvider.class);

	private Scavenger scavenger;

	private IpLockStrategy ipLockStrategy;

	private ConfigurationProvider config;

	private Map<String, IPer> ipmap;

	public EnhancedAuthenticationProvider() {
		try {
			this.config = new ConfigurationProvider();
			this.ipmap = new ConcurrentHashMap<>();
		} catch (Exception e) {
			LOG.error("Get config error.", e);
		}
		// The strategy reads the config and holds the map, so it must be built after both. The
		// scavenger thread starts at once and keeps running in the background.
		this.ipLockStrategy = new IpLockStrategy(this.config, this.ipmap);
		this.scavenger = new Scavenger(this.ipLockStrategy);
		this.scavenger.start();
	}

	public String getScheme() {
		return "djdigest";
	}

	public KeeperException.Code handleAuthentication(ServerCnxn cnxn,
			byte[] authData) {
		// Decoded with the platform default charset.
		String encoded = new String(authData);

		String clientIp = cnxn.getRemoteSocketAddress().getAddress()
				.getHostAddress();

		// For an IP that already has a failure record, this check also counts the attempt toward
		// the limit, so it runs before the comparison. A locked IP is rejected before any
		// decryption process is spawned.
		LOG.info("Begin to check ip is locked, clientIp: " + clientIp);
		// 1.判断是否被封禁。
		if (!this.ipLockStrategy.checkIpLock(clientIp)) {
			LOG.error("Add auth faild, ip is lock.");
			return KeeperException.Code.AUTHFAILED;
		}

		LOG.info("Begin to auth");
		// 2.验证
		if (!isDigestEqual(encoded)) {
			LOG.error("Digest is not equal, client ip: " + clientIp);
			// 3.验证失败，记录错误。
			this.ipLockStrategy.addFailedIp(clientIp);
			return KeeperException.Code.AUTHFAILED;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("The remote client is authed password format success: "
					+ clientIp);
		}
		// The identity joins the raw encoded secret and the client IP with a colon. An exception
		// here is only logged, and the result is still OK.
		try {
			// 4.验证成功，添加授权信息。
			cnxn.addAuthInfo(new Id(getScheme(), encoded + ":" + clientIp));
			// 5.验证成功，从map中删除。
			this.ipLockStrategy.removeFailedIp(clientIp);
		} catch (Exception e) {
			LOG.error("Get the error, ", e);
		}
		return KeeperException.Code.OK;
	}

	private boolean isDigestEqual(String digest) {
		// get the auth data from properties.
		String authData = this.config.getAuthData();

		if (null == authData) {
			LOG.error("authData is null");
			return false;
		}
		// Each decode spawns an external process, so one attempt costs two. A null from either
		// side, meaning decryption failed or printed nothing, counts as a mismatch.
		String decodeValue = KMC.decode(digest);
		if (decodeValue == null) {
			LOG.error("decodeValue is null");
			return false;
		}
		String decodeData = KMC.decode(authData);
		if (decodeData == null) {
			LOG.error("decodeData is null");
			return false;
		}
		return decodeData.equals(decodeValue);
	}

	public boolean matches(String id, String aclExpr) {
		return true;
	}

	public boolean isAuthenticated() {
		return true;
	}

	public boolean isValid(String id) {
		return true;
	}
}
