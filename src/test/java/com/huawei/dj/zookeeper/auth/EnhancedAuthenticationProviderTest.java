/*
 * Starts an in-process ZooKeeper server on a free local port with the djdigest provider
 * registered, creates a node whose ACL allows only djdigest id "x", and then reads that node
 * through fresh client sessions carrying different auth data. A matching ciphertext reads the
 * data, a wrong or malformed one gets AUTHFAILED, and no auth at all gets NOAUTH. The server is
 * shut down in a finally block so it stops even when an assertion fails.
 */
package com.huawei.dj.zookeeper.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EnhancedAuthenticationProviderTest 此类用于测试djdigest端到端认证.
 *
 */
public class EnhancedAuthenticationProviderTest {
	// 与 conf/zkClient.conf 中 authData 同一明文的另一密文 (见 README)
	private static final String SAME_SECRET = "U2CcfRFlJ40tRINVieBHmf9FC9U7pQ8cw2mHbq2cGWe=";

	/**
	 * Ciphertext that the provider must reject, as asserted in the test below.
	 */
	private static final String OTHER_SECRET = "U2QszMVbH95XtOsmqwToCsUi5F1hjJA1oJ/8w9sBeYG=";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testDjdigestAcl() throws Exception {
		// zoo.cfg 的 authProvider.1 即此系统属性
		System.setProperty("zookeeper.authProvider.1",
				EnhancedAuthenticationProvider.class.getName());
		File dir = this.folder.getRoot();
		// Port 0 lets the OS pick a free port, and 10 is the per-client connection limit.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
				new InetSocketAddress("127.0.0.1", 0), 10);
		// The temp folder serves as both snapshot and transaction log directory, with a 2000 ms
		// tick.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String server = "127.0.0.1:" + factory.getLocalPort();
		try {
			// The owner session adds no auth info; only the node's ACL is under test.
			ZooKeeper owner = new ZooKeeper(server, 10000, null);
			owner.create("/x", "data".getBytes(), Collections.singletonList(new ACL(
					ZooDefs.Perms.ALL, new Id("djdigest", "x"))),
					CreateMode.PERSISTENT);
			owner.close();

			assertEquals("data", new String(get(server, SAME_SECRET)));
			assertEquals(KeeperException.Code.AUTHFAILED, assertThrows(
					KeeperException.class, () -> get(server, OTHER_SECRET)).code());
			// Input that is not a ciphertext must fail the same way as a wrong one.
			assertEquals(KeeperException.Code.AUTHFAILED, assertThrows(
					KeeperException.class, () -> get(server, "not a ciphertext")).code());
			// With no credential the session stays open, and the ACL denies the read, so the code
			// is NOAUTH, not AUTHFAILED.
			assertEquals(KeeperException.Code.NOAUTH, assertThrows(
					KeeperException.class, () -> get(server, null)).code());
		} finally {
			factory.shutdown();
		}
	}

	/**
	 * Each call opens and closes its own session so auth state never carries between cases; a null
	 * auth skips addAuthInfo.
	 */
	private static byte[] get(String server, String auth) throws Exception {
		ZooKeeper client = new ZooKeeper(server, 10000, null);
		try {
			if (auth != null) {
				client.addAuthInfo("djdigest", auth.getBytes());
			}
			return client.getData("/x", false, null);
		} finally {
			client.close();
		}
	}
}
