/*
 * Checks that a running ConfigCenterClient keeps pace with ZooKeeper: it registers its own address
 * again after a session loss, and its route answers change as deploy and multidb nodes are
 * written, added and deleted. Before each test the /dpmultidb, /dpdeploy and /room2 trees are
 * reset from route-tree.txt and the settings are rewritten. Each test builds its own client, which
 * close destroys before the ZooKeeper handle. In the comma-separated answers, the address, role,
 * key, basket, data source and spu sit at positions 0, 1, 2, 4, 5 and 6.
 */
package com.symetor.dp.configcenter.cache;

import static com.symetor.dp.testsupport.ZkTrees.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetor.dp.configcenter.client.ConfigCenterClient;
import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.Order;
import com.symetor.dp.testsupport.ZkTrees;
import com.symetor.dp.zookeeper.ZookeeperException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Address registration and keeping the cache current. */
class CacheEventsTest {

	/**
	 * Deploy node of comp C1 in city X1, location L1 and room R1; P1 is its spu role P for module
	 * M1 and tenancy T1, and S1 is a spu of that role.
	 */
	private static final String DEP = "/dpdeploy/cities/X1/locations/L1/rooms/R1/app_comps/C1";
	private static final String P1 = DEP + "/modules/M1/multitenancy/T1/spuroles/P";
	private static final String S1 = P1 + "/spus/S1";
	/**
	 * Multidb node of comp C1 in tenancy T1; R1 is a service role of its module M1, and that
	 * role's services sit under R1/services.
	 */
	private static final String MDB = "/dpmultidb/multitenancy/T1/comps/C1";
	private static final String R1 = MDB + "/modules/M1/serviceroles/R1";
	/**
	 * Basket settings written as an escaped JSON string, so that a basket node's JSON can map a
	 * basket number to this text; each basket the tests add uses it.
	 */
	private static final String WRITE = "{\\\"readWriteFlag\\\":\\\"1\\\",\\\"basketStatus\\\":\\\"A\\\"}";

	private ZooKeeper zk;
	private ConfigCenterClient client;

	@BeforeEach
	void loadTree() throws Exception {
		zk = ZkTrees.connect();
		ZkTrees.reset(zk, "route-tree.txt", "/dpmultidb", "/dpdeploy", "/room2");
		ZkTrees.writeClientSettings();
	}

	@AfterEach
	void close() throws Exception {
		// Tests that destroy the client themselves set the field to null, so the client is not
		// destroyed twice.
		if (client != null) {
			client.destroy();
		}
		zk.close();
	}

	private String hash(String key) {
		return client.getCompAddress("HASH", key, "t");
	}

	/** Creates nodes one after another, as an operator does, so each is seen by a watch. */
	private void putInTurn(String... pathsAndData) throws Exception {
		// Arguments alternate between path and data, so an odd count runs past the end of the
		// array.
		for (int i = 0; i < pathsAndData.length; i += 2) {
			ZkTrees.put(zk, pathsAndData[i], pathsAndData[i + 1]);
			Thread.sleep(300);
		}
	}

	/**
	 * Any failure, including a missing node, gives null, so eventually(null, ...) means that the
	 * node is gone.
	 */
	private String data(String path) {
		try {
			return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void registersThisServerHereAndInTheOtherRoom() throws Exception {
		// The second tree gets S1's aps folder first; registrationNeedsTheApsFolder shows that
		// registration fails without that folder.
		ZkTrees.put(zk, "/room2" + S1 + "/aps", "");
		// The second room's ensemble is this same server under the /room2 chroot, so zk can read
		// both rooms.
		ZkTrees.writeClientSettings("zkServerAddress2=" + LocalServers.zooKeeper() + "/room2", "anotherRoomRegister=true");
		client = new ConfigCenterClient("registry");
		String node = S1 + "/aps/127_0_0_1_7001_app";
		String ap = "{\"apStatus\":\"A\",\"innerUriAddress\":\"127.0.0.1:7001/inner\",\"uriAddress\":\"127.0.0.1:7001/app\"}";
		eventually(ap, () -> data(node));
		eventually(ap, () -> data("/room2" + node));

		// both sessions expire: the nodes vanish and are registered again by new sessions
		long first = zk.exists(node, false).getEphemeralOwner();
		// The ephemeral owner is the id of the session that created the node, so expiring both ids
		// drops both registrations at once.
		long second = zk.exists("/room2" + node, false).getEphemeralOwner();
		LocalServers.expireSession(first);
		LocalServers.expireSession(second);
		// Owner 0 means the node is absent, so a nonzero owner that differs from the old one
		// proves the node was recreated by a new session.
		eventually(true, () -> owner(node) != 0 && owner(node) != first);
		eventually(true, () -> owner("/room2" + node) != 0 && owner("/room2" + node) != second);
		assertEquals(ap, data(node));
		assertEquals(ap, data("/room2" + node));

		// After destroy, both nodes must vanish; client is set to null so that close does not
		// destroy it again.
		client.destroy();
		client = null;
		eventually(null, () -> data(node));
		eventually(null, () -> data("/room2" + node));
	}

	/**
	 * Gives 0 for a missing node or any error; a persistent node also reports 0, so this is only
	 * used on ephemeral nodes.
	 */
	private long owner(String path) {
		try {
			Stat stat = zk.exists(path, false);
			return stat == null ? 0 : stat.getEphemeralOwner();
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	void registrationNeedsTheApsFolder() throws Exception {
		// spuId S9 points registration at a spu whose aps folder the tree lacks, so
		// registerCompSrvAddress must throw.
		ZkTrees.writeClientSettings("spuId=S9");
		client = new ConfigCenterClient();
		assertThrows(ZookeeperException.class, client::registerCompSrvAddress);
	}

	@Test
	void deployDataChanges() throws Exception {
		client = new ConfigCenterClient();
		// New data on AP1 moves ORD4, which sits in basket 000001, to port 8091.
		ZkTrees.put(zk, S1 + "/aps/AP1", "{\"apStatus\":\"A\",\"uriAddress\":\"127.0.0.1:8091/p4\"}");
		eventually("127.0.0.1:8091/p4,tr,ORD4,,000001,dynamicds_1,S1", () -> hash("ORD4"));
		ZkTrees.put(zk, S1 + "/dss/D1", "{\"dataSourceStatus\":\"A\",\"dynDataSourceId\":\"dynamicds_5\"}");
		eventually("127.0.0.1:8091/p4,tr,ORD4,,000001,dynamicds_5,S1", () -> hash("ORD4"));
		// K1 now lists only basket 000002, so ORD4's basket 000001 has nowhere to go and the
		// answer stays empty until the next write.
		ZkTrees.put(zk, S1 + "/dss/D1/bks/K1", "{\"000002\":\"" + WRITE + "\"}");
		eventually("", () -> hash("ORD4"));
		ZkTrees.put(zk, S1 + "/dss/D1/bks/K1", "{\"000001\":\"" + WRITE + "\"}");
		eventually("127.0.0.1:8091/p4,tr,ORD4,,000001,dynamicds_5,S1", () -> hash("ORD4"));
		// a module's own data leaves its tenancies in place
		ZkTrees.put(zk, DEP + "/modules/M1", "{\"moduleStatus\":\"A\"}");
		// Spu role P keeps only role tr, so the rd lookup turns empty while the plain lookup still
		// answers.
		ZkTrees.put(zk, P1, "{\"spusStatus\":\"A\",\"roleList\":[\"tr\"]}");
		eventually("", () -> client.getCompAddress("HASH", "ORD4", "rd", "t"));
		assertEquals("127.0.0.1:8091/p4,tr,ORD4,,000001,dynamicds_5,S1", hash("ORD4"));
		// Tenancy T1 now lists only CN001, so the default lookup turns empty while an explicit
		// CN001 lookup keeps the address.
		ZkTrees.put(zk, DEP + "/modules/M1/multitenancy/T1", "{\"multiTenancyStatus\":\"A\",\"multiTenancyList\":[\"CN001\"]}");
		eventually("", () -> hash("ORD4"));
		assertEquals("127.0.0.1:8091/p4,tr,ORD4,,000001,dynamicds_5,S1", client.getCompAddress("HASH", "ORD4", "CN001", null, null, "t"));
		ZkTrees.put(zk, DEP, "{\"compStatus\":\"U\"}");
		eventually("", () -> client.getCompAddress("HASH", "ORD4", "CN001", null, null, "t"));
	}

	@Test
	void multidbDataChanges() throws Exception {
		// the comp's read-strategy folder is created after load
		ZKUtil.deleteRecursive(zk, MDB + "/services");
		client = new ConfigCenterClient();
		// Comp-level hash over 2 baskets puts ORDER4 in basket 000002.
		ZkTrees.put(zk, MDB, "{\"status\":\"A\",\"routeAlg\":\"hash\",\"basketNumber\":2}");
		eventually("127.0.0.1:8081/p4,tr,ORDER4,,000002,dynamicds_1,S1", () -> hash("ORDER4"));
		// Module-level central routing overrides the comp and sends ORDER4 to basket 000000.
		ZkTrees.put(zk, MDB + "/modules/M1", "{\"status\":\"A\",\"routeAlg\":\"central\"}");
		eventually("127.0.0.1:8081/p4,tr,ORDER4,,000000,dynamicds_1,S1", () -> hash("ORDER4"));
		// Service-level hash over 4 baskets overrides both, moving ORDER4 to basket 000004 on S2.
		ZkTrees.put(zk, R1 + "/services/HASH", "{\"readWriteFlag\":\"1\",\"routeAlg\":\"hash\",\"basketNumber\":4}");
		eventually("127.0.0.1:8082/p4,tr,ORDER4,,000004,dynamicds_3,S2", () -> hash("ORDER4"));
		// Role R1 now lists only tr, and the rd lookup gives null here rather than an empty
		// answer.
		ZkTrees.put(zk, R1, "{\"servicesStatus\":\"A\",\"roleList\":[\"tr\"]}");
		eventually(null, () -> client.getCompAddress("HASH", "ORDER4", "rd", "t"));
		// a read strategy added, then changed
		String empty = "1,,com.symetor.dp.configcenter.strategy.comparator.EmptyOperator,orderNo,x";
		// With this read policy set and rd added to R1's roles, a request whose second Order field
		// is empty is expected to go to role rd.
		ZkTrees.put(zk, MDB + "/services/HASH", "{\"status\":\"A\",\"serviceRoleId\":\"tr\",\"dataRdPolicySetted\":true,\"dataRdPolicy\":[\"" + empty + "\"]}");
		ZkTrees.put(zk, R1, "{\"servicesStatus\":\"A\",\"roleList\":[\"tr\",\"rd\"]}");
		eventually("rd", this::readRole);
		// Once the policy is dropped from the service node, the same request goes back to tr.
		ZkTrees.put(zk, MDB + "/services/HASH", "{\"status\":\"A\",\"serviceRoleId\":\"tr\"}");
		eventually("tr", this::readRole);
	}

	/** The role a keyed request is routed to; the whole answer while events still leave it without one. */
	private String readRole() {
		// String.valueOf turns a null answer into "null", which is a single field, so the null
		// answer itself is returned.
		String address = client.getCompAddress("HASH", "ORDER4", null, null, new Order("X", ""), "t");
		String[] fields = String.valueOf(address).split(",");
		return fields.length > 1 ? fields[1] : address;
	}

	@Test
	void addedChildren() throws Exception {
		client = new ConfigCenterClient();
		// another server of S1: addresses are handed out in turn
		ZkTrees.put(zk, S1 + "/aps/AP2", "{\"apStatus\":\"A\",\"uriAddress\":\"127.0.0.1:8093/p4\"}");
		// Four lookups of the same key must see the addresses of both servers.
		eventually(Set.of("127.0.0.1:8093/p4", "127.0.0.1:8081/p4"), this::serversOfOrd4);
		zk.delete(S1 + "/aps/AP2", -1);
		eventually(Set.of("127.0.0.1:8081/p4"), this::serversOfOrd4);
		// a basket node under an existing data source
		ZkTrees.put(zk, S1 + "/dss/D1/bks/K2", "{\"000003\":\"" + WRITE + "\"}");
		// Basket 000003, asked for directly, now answers from S1 with dynamicds_1, whereas
		// route-tree.txt alone places it on S2.
		eventually("127.0.0.1:8081/p4,tr,,,000003,dynamicds_1,S1", () -> client.getCompAddress("HASH", null, null, null, null, "000003", null, "t"));
		// a new spu with its address, data source and basket
		String s3 = P1 + "/spus/S3";
		// The new spu S3 and each of its folders are built parent first, and basket 000006 must
		// then be found on S3 through events alone.
		putInTurn(s3, "{\"spuStatus\":\"A\"}", s3 + "/aps", "", s3 + "/aps/AP1", "{\"uriAddress\":\"127.0.0.1:8083/p4\"}",
				s3 + "/dss", "", s3 + "/dss/D6", "{\"dataSourceStatus\":\"A\",\"dynDataSourceId\":\"dynamicds_6\"}",
				s3 + "/dss/D6/bks", "", s3 + "/dss/D6/bks/K1", "{\"000006\":\"" + WRITE + "\"}");
		eventually("127.0.0.1:8083/p4,tr,,,000006,dynamicds_6,S3", () -> client.getCompAddress("HASH", null, null, null, null, "000006", null, "t"));
		// a new multidb service, and a new service role holding one
		ZkTrees.put(zk, R1 + "/services/NEW1", "{\"readWriteFlag\":\"1\"}");
		eventually("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", () -> client.getCompAddress("NEW1", "ORD4", "t"));
		String r3 = MDB + "/modules/M1/serviceroles/R3";
		putInTurn(r3, "{\"servicesStatus\":\"A\",\"roleList\":[\"tr\"]}", r3 + "/services", "", r3 + "/services/NEW3", "{\"readWriteFlag\":\"1\"}");
		eventually("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", () -> client.getCompAddress("NEW3", "ORD4", "t"));
		// a new multidb comp with its module, role and service
		String c5 = "/dpmultidb/multitenancy/T1/comps/C5";
		putInTurn(c5, "{\"status\":\"A\",\"routeAlg\":\"central\"}", c5 + "/modules", "", c5 + "/modules/M1", "{}",
				c5 + "/modules/M1/serviceroles", "", c5 + "/modules/M1/serviceroles/R1", "{\"servicesStatus\":\"A\",\"roleList\":[\"tr\"]}",
				c5 + "/modules/M1/serviceroles/R1/services", "", c5 + "/modules/M1/serviceroles/R1/services/NEW5", "{\"readWriteFlag\":\"1\"}");
		// found (an unknown service gives null), though no deploy comp C5 serves it
		eventually("", () -> client.getCompAddress("NEW5", null, "t"));
	}

	/**
	 * Collects the address field of four ORD4 lookups, so every server handed out in turn shows up
	 * in the set.
	 */
	private Set<String> serversOfOrd4() {
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 4; i++) {
			seen.add(hash("ORD4").split(",")[0]);
		}
		return seen;
	}

	@Test
	void deletedNodes() throws Exception {
		// tenancy T2 holds a comp of the same name, whose module M2 stays
		String t2 = "/dpmultidb/multitenancy/T2/comps/C1";
		// Tenancy T2 has code CN009 and its own ds-routed comp C1, whose service DSMOD answers
		// getShardingkey with the Order's second field.
		ZkTrees.put(zk, "/dpmultidb/multitenancy/T2", "{\"tenancyList\":[\"CN009\"]}");
		ZkTrees.put(zk, t2, "{\"routeAlg\":\"ds\"}");
		ZkTrees.put(zk, t2 + "/modules/M2", "{}");
		ZkTrees.put(zk, t2 + "/modules/M2/serviceroles/R2", "{\"servicesStatus\":\"A\",\"roleList\":[\"tr\"]}");
		ZkTrees.put(zk, t2 + "/modules/M2/serviceroles/R2/services/DSMOD", "{\"shardingKeyFetchList\":[\"1,orderNo\"]}");
		client = new ConfigCenterClient();
		// Removing spu S2 leaves ORDER4's basket 000004 without a server.
		ZKUtil.deleteRecursive(zk, P1 + "/spus/S2");
		eventually("", () -> hash("ORDER4"));
		zk.delete(R1 + "/services/CENTRAL", -1);
		eventually(null, () -> client.getCompAddress("CENTRAL", null, "t"));
		// Removing T1's module M2 makes DSMOD unknown in the default tenancy.
		ZKUtil.deleteRecursive(zk, MDB + "/modules/M2");
		eventually(null, () -> client.getCompAddress("DSMOD", null, "t"));
		// T2's DSMOD must still answer for CN009 after T1 loses its M2, although T2's comp has the
		// same name.
		Thread.sleep(500);
		assertEquals("ORD9", client.getShardingkey("DSMOD", "CN009", null, new Order("X", "ORD9")));
		ZKUtil.deleteRecursive(zk, DEP + "/modules/M1/multitenancy/T1");
		eventually("", () -> hash("ORD4"));
	}

	@Test
	void reconnectReloadsAndTheCheckerReloadsAnUnsynchronizedCache() throws Exception {
		// registered under S2, so S1's addresses stay as they are
		ZkTrees.writeClientSettings("refreshDelay=500", "refreshPeriod=500", "spuId=S2");
		// Mode regAndAcq registers this server, and the client's session id can be found later as
		// the owner of that node.
		client = new ConfigCenterClient("regAndAcq");
		// a city's own data is not followed by events, only by a full reload
		ZkTrees.put(zk, "/dpdeploy/cities/X1", "{\"cityStatus\":\"U\"}");
		// The pause gives any event time to arrive; the unchanged answer shows that none was acted
		// on.
		Thread.sleep(1500);
		assertEquals("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", hash("ORD4"));
		// Dropping the connections makes the client reconnect and reload, and the reload sees city
		// status U.
		LocalServers.dropConnections();
		eventually("", () -> hash("ORD4"));

		ZkTrees.put(zk, "/dpdeploy/cities/X1", "{\"cityStatus\":\"A\"}");
		Thread.sleep(1500);
		assertEquals("", hash("ORD4"));
		// a module node that cannot be read leaves the cache unsynchronized; the checker reloads it
		ZkTrees.put(zk, MDB + "/modules/M1", "not json");
		// The pause lets the client meet the unreadable data before valid data replaces it; the
		// address returns because the reload sees city status A, which no event carried.
		Thread.sleep(300);
		ZkTrees.put(zk, MDB + "/modules/M1", "{\"status\":\"A\"}");
		eventually("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", () -> hash("ORD4"));

		// after a session expiry the checker reloads through the new session
		ZkTrees.put(zk, "/dpdeploy/cities/X1", "{\"cityStatus\":\"U\"}");
		// Expiring the owner of this client's registration under S2 should lead to a reload that
		// sees city status U.
		LocalServers.expireSession(owner(P1 + "/spus/S2/aps/127_0_0_1_7001_app"));
		eventually("", () -> hash("ORD4"));
		ZkTrees.put(zk, "/dpdeploy/cities/X1", "{\"cityStatus\":\"A\"}");
		ZkTrees.put(zk, MDB + "/modules/M1", "not json");
		Thread.sleep(300);
		ZkTrees.put(zk, MDB + "/modules/M1", "{\"status\":\"A\"}");
		eventually("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", () -> hash("ORD4"));
	}

	@Test
	void localCacheFileServesWhenZooKeeperCannotBeReached() throws Exception {
		Path dir = Files.createDirectories(Paths.get("target", "local-cache"));
		Files.deleteIfExists(dir.resolve("configcenterspus.properties"));
		// read policies of a service (two lines) and of the comp, and a copy policy
		String in = "com.symetor.dp.configcenter.strategy.comparator.LocalInOperator,";
		// The comp hashes over 4 baskets with a read policy on branch, HASH has two read policy
		// lines, CENTRAL has none of its own, and COPY has a copy policy on TX_CODE.
		ZkTrees.put(zk, MDB, "{\"status\":\"A\",\"routeAlg\":\"hash\",\"basketNumber\":4,\"dsList\":[\"dynamicds_3\"],"
				+ "\"dataRdPolicySetted\":true,\"dataRdPolicy\":[\"1,," + in + "branch,BRANCH\"]}");
		ZkTrees.put(zk, MDB + "/services/HASH", "{\"status\":\"A\",\"dataRdPolicySetted\":true,\"dataRdPolicy\":[\"1,,"
				+ in + "branch,WEB\",\"2,1," + in + "orderNo,ORDER4\"]}");
		ZkTrees.put(zk, MDB + "/services/CENTRAL", "{\"status\":\"A\",\"dataRdPolicySetted\":false}");
		ZkTrees.put(zk, R1 + "/services/COPY", "{\"readWriteFlag\":\"1\",\"dataCpPolicySetted\":true,\"dataCpPolicy\":[\"1,,"
				+ in + "TX_CODE,PAY\"],\"cpServerAddress\":\"" + LocalServers.kafka() + "\",\"queueName\":\"file-copy\"}");
		// Expected: WEB with ORDER4 goes to rd, POS with ORDER4 stays on tr, CENTRAL with branch
		// BRANCH goes to rd, and the copy checks for PAY and QUERY give 00 and 01.
		List<String> expected = List.of("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1",
				"127.0.0.1:8082/p4,rd,ORDER4,,000004,dynamicds_3,S2", "127.0.0.1:8082/p4,tr,ORDER4,,000004,dynamicds_3,S2",
				"127.0.0.1:8081/p4,rd,,,000000,dynamicds_1,S1", "00", "01");
		ZkTrees.writeClientSettings("cacheDirPath=" + dir);
		client = new ConfigCenterClient();
		// The online client is expected to save its cache as configcentercache.json in
		// cacheDirPath.
		assertEquals(expected, answers(client));
		assertTrue(Files.exists(dir.resolve("configcentercache.json")));

		// this host's room now names an ensemble where nothing listens
		Files.write(dir.resolve("configcenterspus.properties"), List.of(InetAddress.getLocalHost().getHostName()
				+ "=X1#L1#R1#C1#M1#S1#T1#P#p4#inner#127.0.0.1:7001", "R1=127.0.0.1\\:" + LocalServers.freePort() + "##ngx"));
		// With a one-second zkCreateWaitTime and loadCacheFromLocal, this client must give the
		// same six answers from the saved JSON file.
		ZkTrees.writeClientSettings("cacheDirPath=" + dir, "zkCreateWaitTime=1000", "loadCacheFromLocal=true");
		ConfigCenterClient offline = new ConfigCenterClient();
		try {
			assertEquals(expected, answers(offline));
		} finally {
			offline.destroy();
		}
		// Without loadCacheFromLocal nothing is loaded, so even HASH gives null.
		ZkTrees.writeClientSettings("cacheDirPath=" + dir, "zkCreateWaitTime=1000");
		ConfigCenterClient empty = new ConfigCenterClient();
		try {
			assertNull(empty.getCompAddress("HASH", "ORD4", "t"));
		} finally {
			empty.destroy();
			Files.delete(dir.resolve("configcenterspus.properties"));
		}
	}

	private static List<String> answers(ConfigCenterClient c) {
		String xml = "<?xml version=\"1.0\"?><req><SYS_EVT_TRACE_ID>TR-9</SYS_EVT_TRACE_ID><TX_CODE>%s</TX_CODE></req>";
		return Arrays.asList(c.getCompAddress("HASH", "ORD4", "t"),
				c.getCompAddress("HASH", null, null, null, new Order("WEB", "ORDER4"), "t"),
				c.getCompAddress("HASH", null, null, null, new Order("POS", "ORDER4"), "t"),
				c.getCompAddress("CENTRAL", null, null, null, new Order("BRANCH", "x"), "t"),
				c.copyRequest("COPY", String.format(xml, "PAY")), c.copyRequest("COPY", String.format(xml, "QUERY")));
	}
}
