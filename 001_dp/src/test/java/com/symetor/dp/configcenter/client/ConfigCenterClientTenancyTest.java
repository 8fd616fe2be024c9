/*
 * Starts one client on tenancy-tree.txt as comp PAYC, tenancy T and spu SPA, and checks a
 * twelve-basket hash and lookups that differ by tenancy code; afterwards the settings are
 * rewritten without overrides.
 */
package com.symetor.dp.configcenter.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.dp.testsupport.Order;
import com.symetor.dp.testsupport.ZkTrees;

import java.util.Set;

import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On tenancy-tree.txt: basket counts of every kind, and lookups by tenancy. */
class ConfigCenterClientTenancyTest {

	private static ZooKeeper zk;
	private static ConfigCenterClient client;

	@BeforeAll
	static void loadTree() throws Exception {
		zk = ZkTrees.connect();
		ZkTrees.reset(zk, "tenancy-tree.txt", "/dpmultidb", "/dpdeploy");
		ZkTrees.writeClientSettings("app_comp=PAYC", "multitenancy=T", "spuId=SPA");
		client = new ConfigCenterClient();
	}

	@AfterAll
	static void close() throws Exception {
		client.destroy();
		zk.close();
		ZkTrees.writeClientSettings();
	}

	@Test
	void twelveBaskets() {
		// ceil(2095161123 * 12 / 2^32) = 6
		assertEquals("127.0.0.1:8101/p4,tr,ACC-7731,,000006,dynamicds_21,SPA", client.getCompAddress("pay.batch", "ACC-7731", "t"));
		// Db info is the spu, the data source number and the basket; 21 comes from dynamicds_21.
		assertEquals("SPA,21,000006", client.getDbinfoByShardingkey("pay.batch", null, null, "ACC-7731"));
		assertEquals(21, client.getDsNumberByShardingkey("pay.batch", "ACC-7731"));
	}

	@Test
	void eachTenancyUsesItsOwnServiceConfig() {
		// The same key Q-100 lands on SPB basket 000014 for HK001 but on SPA basket 000007 for
		// SG002, so each tenancy code hashes with its own service settings.
		assertEquals("SPB,22,000014", client.getDbinfoByShardingkey("pay.create", "HK001", "tr", "Q-100"));
		assertEquals("SPA,21,000005", client.getDbinfoByShardingkey("pay.create", null, null, "ACC-5120"));
		assertEquals("SPA,23,000007", client.getDbinfoByShardingkey("pay.create", "SG002", null, "Q-100"));

		// HK001 takes the second Order field as its key, and SG002 takes the first.
		assertEquals("Q-1", client.getShardingkey("pay.create", "HK001", null, new Order("BR", "Q-1")));
		assertEquals("BR", client.getShardingkey("pay.create", "SG002", null, new Order("BR", "Q-1")));

		assertEquals(Set.of("dynamicds_21"), client.getModuleDbInfo("pay.create", null, null).get("SPA").keySet());
		assertEquals(Set.of("dynamicds_23"), client.getModuleDbInfo("pay.create", "SG002", null).get("SPA").keySet());

		// The data source number follows the tenancy code for the same key.
		assertEquals(21, client.getDsNumber("pay.create", null, "ACC-5120", "HK001", null, "t"));
		assertEquals(23, client.getDsNumber("pay.create", null, "ACC-5120", "SG002", null, "t"));
	}
}
