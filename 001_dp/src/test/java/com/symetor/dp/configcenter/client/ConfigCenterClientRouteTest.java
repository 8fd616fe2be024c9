/*
 * Starts one client on route-tree.txt for the whole class, with /boot also reset. Checks each
 * getCompAddress form, the sharding key and db info lookups, the data source numbers of this
 * server's spu, and where the client finds its server and room info. Tests that change settings
 * start and destroy their own client, and restoreSettings rewrites the settings without overrides
 * after each test.
 */
package com.symetor.dp.configcenter.client;

import static com.symetor.dp.testsupport.ZkTrees.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetor.dp.configcenter.cache.SpusConfig;
import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.Order;
import com.symetor.dp.testsupport.ZkTrees;
import com.symetor.dp.zookeeper.ZookeeperException;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starting ConfigCenterClient and every route lookup, on route-tree.txt. */
class ConfigCenterClientRouteTest {

	private static ZooKeeper zk;
	private static ConfigCenterClient client;

	@BeforeAll
	static void loadTree() throws Exception {
		zk = ZkTrees.connect();
		ZkTrees.reset(zk, "route-tree.txt", "/dpmultidb", "/dpdeploy", "/boot");
		ZkTrees.writeClientSettings();
		client = new ConfigCenterClient();
	}

	@AfterAll
	static void close() throws Exception {
		client.destroy();
		zk.close();
	}

	@AfterEach
	void restoreSettings() throws Exception {
		ZkTrees.writeClientSettings();
	}

	@Test
	void hashRouteWithGivenKey() {
		assertEquals("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", client.getCompAddress("HASH", "ORD4", "CN000", null, null, "t"));
		// no tenancy: CN000; the key is cut at its last '.'
		assertEquals("127.0.0.1:8082/p4,tr,ORDER4,,000004,dynamicds_3,S2", client.getCompAddress("HASH", "ORDER4.25", "t"));
		// Role rd as the third argument gives the same basket on role rd; an unknown tenancy CN999
		// and an unknown service give null.
		assertEquals("127.0.0.1:8081/p4,rd,ORD4,,000001,dynamicds_1,S1", client.getCompAddress("HASH", "ORD4", "rd", "t"));
		assertNull(client.getCompAddress("HASH", "ORD4", "CN999", null, null, "t"));
		assertNull(client.getCompAddress("NOSUCH", "ORD4", "t"));
	}

	@Test
	void hashRouteWithKeyFromRequestObject() {
		// The key comes from the request object: ORD4 from Order("X", "ORD4"), and for MULTI the
		// two fields joined, ORD plus 4.
		assertEquals("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1",
				client.getCompAddress("HASH", null, null, null, new Order("X", "ORD4"), "t"));
		assertEquals("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1",
				client.getCompAddress("MULTI", null, null, null, new Order("ORD", "4"), "t"));
	}

	@Test
	void hashRouteWithoutKeyTakesARandomBasket() {
		// An empty key picks a random basket from 1 to 4; baskets 1 and 2 live on S1, and 3 and 4
		// on S2.
		String[] parts = client.getCompAddress("HASH", "", "t").split(",");
		int basket = Integer.parseInt(parts[4]);
		assertTrue(basket >= 1 && basket <= 4);
		assertEquals(basket <= 2 ? "S1" : "S2", parts[6]);
	}

	@Test
	void basketSpuAndInnerOptions() {
		// Basket 000003 as the sixth argument answers from S2 without a key; spu S2 as the seventh
		// keeps basket 000001 but leaves the data source empty; Y as the ninth gives the inner
		// address.
		assertEquals("127.0.0.1:8082/p4,tr,,,000003,dynamicds_3,S2",
				client.getCompAddress("HASH", null, null, null, null, "000003", null, "t"));
		assertEquals("127.0.0.1:8082/p4,tr,ORD4,,000001,,S2",
				client.getCompAddress("HASH", "ORD4", null, null, null, null, "S2", "t"));
		assertEquals("127.0.0.1:8081/inner,tr,ORD4,,000001,dynamicds_1,S1",
				client.getCompAddress("HASH", "ORD4", null, null, null, null, null, "t", "Y"));
	}

	@Test
	void centralDsAndReadRoutes() {
		// Central routing gives basket 000000; the three ds services carry the text null as their
		// basket, and each has its own address and data source.
		assertEquals("127.0.0.1:8081/p4,tr,,,000000,dynamicds_1,S1", client.getCompAddress("CENTRAL", null, "t"));
		assertEquals("127.0.0.1:9091/p4,tr,,,null,dynamicds_1,S1", client.getCompAddress("DSOWN", null, "t"));
		assertEquals("127.0.0.1:9092/p4,tr,,,null,dynamicds_2,S2", client.getCompAddress("DSMOD", null, "t"));
		assertEquals("127.0.0.1:8082/p4,tr,,,null,dynamicds_3,S2", client.getCompAddress("DSCOMP", null, "t"));
		// read flag "0" has no baskets and falls back to the write baskets
		assertEquals("127.0.0.1:8081/p4,tr,ORD4,,000001,dynamicds_1,S1", client.getCompAddress("READ", "ORD4", "t"));
	}

	@Test
	void missingBasketCountGivesNull() {
		// A service without a basket count gives null for both the address and the db info.
		assertNull(client.getCompAddress("NOBASKET", "ORD4", "t"));
		assertNull(client.getDbinfoByShardingkey("NOBASKET", null, null, "ORD4"));
	}

	@Test
	void shardingKeyAndDbInfo() {
		assertEquals("ORD4", client.getShardingkey("HASH", null, null, new Order("X", "ORD4")));
		assertEquals("ORD4", client.getShardingkey("MULTI", "CN000", "tr", new Order("ORD", "4")));
		assertNull(client.getShardingkey("NOSUCH", null, null, new Order("X", "ORD4")));
		// Db info is the spu, the data source number and the basket, so ORDER4 gives S2, 3 from
		// dynamicds_3, and 000004.
		assertEquals("S1,1,000001", client.getDbinfoByShardingkey("HASH", null, null, "ORD4"));
		assertEquals("S2,3,000004", client.getDbinfoByShardingkey("HASH", "CN000", "tr", "ORDER4"));
		// A blank key and a central service both give null.
		assertNull(client.getDbinfoByShardingkey("HASH", null, null, " "));
		assertNull(client.getDbinfoByShardingkey("CENTRAL", null, null, "ORD4"));

		Map<String, Map<String, List<String>>> dbInfo = client.getModuleDbInfo("HASH", null, null);
		Map<String, Map<String, List<String>>> sorted = new TreeMap<String, Map<String, List<String>>>();
		// Baskets are sorted within each data source and spus are ordered by TreeMap, so the text
		// comparison does not depend on map or list order.
		dbInfo.forEach((spu, ds) -> sorted.put(spu, ds.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
				e -> e.getValue().stream().sorted().collect(Collectors.toList())))));
		assertEquals("{S1={dynamicds_1=[000000, 000001, 000002]}, S2={dynamicds_3=[000003, 000004]}}", sorted.toString());
	}

	@Test
	void dsNumbersOfThisServersSpu() {
		// Numbers are given only for baskets of this server's spu S1; basket 000003 and key ORDER4
		// are both on S2 and give null.
		assertEquals(1, client.getDsNumber("HASH", "000001"));
		assertNull(client.getDsNumber("HASH", "000003"));
		assertEquals(1, client.getDsNumber("HASH", "000002", "t"));
		assertEquals(1, client.getDsNumberByShardingkey("HASH", "ORD4"));
		assertNull(client.getDsNumberByShardingkey("HASH", "ORDER4"));
		// Central and ds services need no basket, but a hash service without one gives null.
		assertEquals(1, client.getDsNumber("CENTRAL", null, null, "CN000", "rd", "t"));
		assertEquals(1, client.getDsNumber("DSOWN", null));
		assertNull(client.getDsNumber("HASH", null));
	}

	@Test
	void ownModuleSpuAndWritableBaskets() {
		assertEquals("M1", client.getModuleId());
		assertEquals("S1", client.getSpuId());
		assertEquals(List.of("000000", "000001", "000002"), client.getWritableBasketList().stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void serverAndRoomInfoComeFromZooKeeper() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		// the properties point at an ensemble path that holds only the servers node; the room line
		// moves the client to the real tree
		ZkTrees.put(zk, "/boot/dpmultidb/multitenancy/T1/comps/C1/servers/list", "{\"" + host
				+ "\":\"X1#L1#R1#C1#M2#S2#T1#P#p4#inner#127.0.0.1:7002\",\"R1\":\"" + LocalServers.zooKeeper() + "##ngx1\"}");
		// moduleId and spuId of none give way to the host's line, which names M2 and S2, so DSMOD
		// resolves on this spu as number 2.
		ZkTrees.writeClientSettings("zkServerAddress=" + LocalServers.zooKeeper() + "/boot", "moduleId=none", "spuId=none");
		ConfigCenterClient started = new ConfigCenterClient("regAndAcq");
		try {
			assertEquals("M2", started.getModuleId());
			assertEquals("S2", started.getSpuId());
			assertEquals(2, started.getDsNumber("DSMOD", null));
		} finally {
			started.destroy();
		}
	}

	@Test
	void serverInfoIsReadThroughANewSessionAfterExpiry() throws Exception {
		ZkTrees.put(zk, "/boot/dpmultidb/multitenancy/T1/comps/C1/servers/rooms", "{\"RQ\":\"zkQ##ngxQ\"}");
		// The query's own sessions are those that are new since this snapshot, and those are the
		// ones expired.
		Set<Long> before = LocalServers.sessions();
		AppQueryByConfigCenter query = new AppQueryByConfigCenter(LocalServers.zooKeeper() + "/boot", 10000, 10000);
		try {
			Set<Long> own = LocalServers.sessions();
			own.removeAll(before);
			before.addAll(own);
			own.forEach(LocalServers::expireSession);
			// Passes once a session id appears that was not seen before, that is, after a
			// reconnection.
			eventually(true, () -> !before.containsAll(LocalServers.sessions()));
			assertEquals("zkQ##ngxQ", query.getAppInfo("T1", "C1", null, "RQ").get("room"));
		} finally {
			query.close();
		}
	}

	@Test
	void spuRoleChecks() {
		SpusConfig spus = new SpusConfig();
		// Role names match regardless of case: RD counts as rd, and cp as cp.
		spus.setRoleList(List.of("RD"));
		assertEquals(List.of(false, true, false), List.of(spus.containsTrRole(), spus.containsRdRole(), spus.containsCpRole()));
		spus.setRoleList(List.of("cp"));
		assertEquals(List.of(false, false, true), List.of(spus.containsTrRole(), spus.containsRdRole(), spus.containsCpRole()));
	}

	@Test
	void serverAndRoomInfoComeFromTheLocalSpuFile() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		Path dir = Files.createDirectories(Paths.get("target", "spu-file"));
		// The spu file maps this host to module M2 on S1 and room RF to the real ensemble, with
		// the colon escaped for the properties format; room=RF moves the client off the empty
		// /nothing chroot.
		Files.write(dir.resolve("configcenterspus.properties"), List.of(host + "=X1#L1#R1#C1#M2#S1#T1#P#p4#inner#127.0.0.1:7003",
				"RF=" + LocalServers.zooKeeper().replace(":", "\\:") + "##ngx1"));
		ZkTrees.writeClientSettings("zkServerAddress=" + LocalServers.zooKeeper() + "/nothing", "room=RF",
				"cacheDirPath=" + dir, "moduleId=none");
		ConfigCenterClient started = new ConfigCenterClient();
		try {
			assertEquals("M2", started.getModuleId());
			assertEquals(1, started.getDsNumber("DSOWN", null));
		} finally {
			started.destroy();
		}
	}

	@Test
	void propertiesStandWithoutServerInfo() throws Exception {
		// The cache folder does not exist, so there is no server file and the moduleId setting M2
		// stands.
		ZkTrees.writeClientSettings("moduleId=M2", "cacheDirPath=target/no-such-dir");
		ConfigCenterClient started = new ConfigCenterClient();
		try {
			assertEquals("M2", started.getModuleId());
		} finally {
			started.destroy();
		}
	}

	@Test
	void managerSwitch() throws Exception {
		// Manager OFF starts a client with no module id; an unknown switch value makes the
		// constructor throw.
		ZkTrees.writeClientSettings("configcenter.manager=OFF");
		ConfigCenterClient off = new ConfigCenterClient();
		assertNull(off.getModuleId());
		off.destroy();
		ZkTrees.writeClientSettings("configcenter.manager=MAYBE");
		assertThrows(ZookeeperException.class, ConfigCenterClient::new);
	}
}
