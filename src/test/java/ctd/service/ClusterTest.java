/*
 * Checks keys and leader election across three nodes against a ZooKeeper server started in this
 * JVM on a free port. Nodes A and B are bare sessions whose ephemeral sequential nodes register
 * them before this node starts in cluster mode. The ordered tests share one state: the first key
 * comes from A's key server, then closing A's session and then B's hands leadership on until this
 * node leads alone. The count must carry on across those handovers.
 */
package ctd.service;

import static ctd.service.TestHost.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ctd.net.LeaderManager;
import ctd.net.zk.SequenceManager;
import ctd.sequence.KeyManager;
import ctd.util.AppContextHolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * This node, 127.0.0.1:18082, joins after nodes A (127.0.0.1:18081) and B (127.0.0.1:18083),
 * which stand in the tests as plain ZooKeeper sessions; A's key server runs in this JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest {

	static ServerCnxnFactory zookeeper;

	static ZooKeeper nodeA;

	static ZooKeeper nodeB;

	static final List<HashMap<String, String>> rules = Arrays.asList(rule("type", "string", "text", "AB"),
			rule("type", "increase", "length", "4"));

	@BeforeAll
	static void startCluster(@TempDir File dir) throws Exception {
		// Port 0 lets the system choose a free port; 10 caps client connections.
		zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		// Snapshots and logs go to the temporary directory; ticks are 2000 ms.
		zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
		String address = "127.0.0.1:" + zookeeper.getLocalPort();
		nodeA = register(address, "127.0.0.1:18081");
		nodeB = register(address, "127.0.0.1:18083");
		// The key server listens on the port SequenceManager gives for A's host, so it answers
		// this node while A leads.
		new LeaderManager(SequenceManager.instance().getLeaderPort("127.0.0.1:18081")).start();

		AppContextHolder holder = new AppContextHolder();
		holder.setZkAddress(address);
		holder.setName("keys");
		holder.setHost("127.0.0.1:18082");
		// ZooKeeper refuses to list the nodes while this node starts; it keeps asking
		String nodes = "/ssdev/serverNodes/keys";
		// CREATE still lets nodes register and ADMIN lets nodeA set the ACL back, but without READ
		// the children cannot be listed.
		nodeA.setACL(nodes, Collections.singletonList(new ACL(ZooDefs.Perms.CREATE | ZooDefs.Perms.ADMIN, ZooDefs.Ids.ANYONE_ID_UNSAFE)), -1);
		TestHost.start(true);
		// TestHost.start has returned by now, so reopening the ACL lets its later attempts list A
		// and B.
		nodeA.setACL(nodes, ZooDefs.Ids.OPEN_ACL_UNSAFE, -1);
		// The largest existing key is AB0010, so the first key handed out is AB0011.
		TestHost.table("ORDERS", "AB0009", "AB0010");
	}

	/**
	 * Makes the missing persistent parents, then an ephemeral sequential node named host plus "-";
	 * closing the returned session deletes it, which is how a test makes a node leave.
	 */
	static ZooKeeper register(String address, String host) throws Exception {
		ZooKeeper zk = new ZooKeeper(address, 5000, event -> {
		});
		String path = "";
		for (String part : new String[] { "ssdev", "serverNodes", "keys" }) {
			path += "/" + part;
			if (zk.exists(path, false) == null) {
				zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		}
		zk.create(path + "/" + host + "-", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
		return zk;
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, then asserts once more so that a timeout
	 * fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@AfterAll
	static void stopCluster() {
		// This node's key manager stops before the ZooKeeper server it is connected to shuts down.
		KeyManager.exit();
		zookeeper.shutdown();
	}

	@Test
	@Order(1)
	void followerGetsKeyFromLeader() throws Exception {
		await(() -> "127.0.0.1:18081".equals(SequenceManager.instance().getLeaderHost()));
		assertFalse(KeyManager.isLeader());
		// This node is a follower here, so the key is served by A's server in this JVM.
		assertEquals("AB0011", KeyCreator.create("ORDERS", rules, "PKEY"));
	}

	@Test
	@Order(2)
	void nextNodeIsElectedWhenLeaderGoes() throws Exception {
		nodeA.close();
		// The test expects B, registered before this node, to lead next, although this node's
		// address 18082 sorts before B's 18083.
		await(() -> "127.0.0.1:18083".equals(SequenceManager.instance().getLeaderHost()));
		assertFalse(KeyManager.isLeader());
	}

	@Test
	@Order(3)
	void loneNodeLeads() throws Exception {
		nodeB.close();
		await(KeyManager::isLeader);
		// AB0012 rather than AB0011: created keys are never inserted into ORDERS, so the count
		// carries on from the key A's server gave out.
		assertEquals("AB0012", KeyCreator.create("ORDERS", rules, "PKEY"));
	}
}
