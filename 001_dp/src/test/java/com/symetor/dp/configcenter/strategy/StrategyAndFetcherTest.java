/*
 * Checks ConfigCenterClient's read/write split and sharding-key lookup against real Redis and
 * Cassandra and the Coherence cache. start() stores the customers CUST7 and CUST8 in Redis. It
 * fills constant_index with the customers each business id and type maps to, and temporary_index
 * by trace id. It then writes a route tree with comp C1 and one service per scenario. The tests
 * read the second comma field of getCompAddress, "rd" or "tr", as the role chosen, and call
 * getShardingkey once for each fetcher.
 */
package com.symetor.dp.configcenter.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.dp.common.CacheUtils;
import com.symetor.dp.configcenter.client.ConfigCenterClient;
import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.ZkTrees;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.Map;

import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.JedisPooled;

/**
 * Read/write-split strategies with every comparator, and sharding keys through every
 * fetcher, against Redis, the Cassandra index and the Coherence cache.
 */
class StrategyAndFetcherTest {

	/** A request object; SpEL reads its public fields. */
	public static class Req {
		public String channel, memo, custNo, accNo, cardNo, creditNo, depNo, traceNo, idNo, ppCardNo, telNo, custRef;

		/**
		 * Splits each "name=value" at its first '=' only, so "memo=" sets an empty string. A name
		 * that is not a public field makes getField throw.
		 */
		static Req of(String... fields) throws Exception {
			Req req = new Req();
			for (String field : fields) {
				String[] kv = field.split("=", 2);
				Req.class.getField(kv[0]).set(req, kv[1]);
			}
			return req;
		}
	}

	/** The comp's converter: reads a Map request by key. */
	public static class MapConverter implements StrategyNdVlConverter {
		public Object convert(String nodePath, Object obj) {
			// Used by the comp-level policy to read a Map request; the node path is the map key.
			return ((Map<?, ?>) obj).get(nodePath);
		}
	}

	private static final String OP = "com.symetor.dp.configcenter.strategy.comparator.";
	private static final String SK = "com.symetor.dp.configcenter.nosql.";
	private static final String C1 = "/dpmultidb/multitenancy/T1/comps/C1";
	private static final String R1 = C1 + "/modules/M1/serviceroles/R1/services/";

	private static ZooKeeper zk;
	private static ConfigCenterClient client;

	@BeforeAll
	static void start() throws Exception {
		String cas = LocalServers.cassandra();
		String redis = LocalServers.redis();
		String[] hostPort = redis.split(":");
		try (JedisPooled jedis = new JedisPooled(hostPort[0], Integer.parseInt(hostPort[1]))) {
			jedis.set("CUST7", "1");
			jedis.set("CUST8", "1");
		}
		// The type column tells id kinds apart, for example 3 for accounts and 1 for cards, which
		// also appear in the cache keys 3_ACC9 and 1_6222. A comma-separated sk lists several
		// customers.
		String insert = "INSERT INTO constant_index (biz_id, biz_type, sk) VALUES (?, ?, ?)";
		LocalServers.cql(insert, "ACC1", "3", "CUST7");
		// CUST9 is not in Redis, so ACC2 routes to "tr".
		LocalServers.cql(insert, "ACC2", "3", "CUST9");
		LocalServers.cql(insert, "6222", "1", "CUST8");
		LocalServers.cql(insert, "CC1", "9", "CUST7,CUST9");
		LocalServers.cql(insert, "DEP1", "4", "CUST8");
		LocalServers.cql(insert, "ID1", "6", "CUST8,CUST9");
		LocalServers.cql(insert, "PP1", "8", "CUST7");
		LocalServers.cql(insert, "138", "5", "CUST7");
		LocalServers.cql("INSERT INTO temporary_index (biz_id, sk) VALUES (?, ?)", "T1", "CUST7");

		zk = ZkTrees.connect();
		ZkTrees.reset(zk, "route-tree.txt", "/dpmultidb", "/dpdeploy");
		// Enables the Coherence cache with write-back, and gives a comp-wide read policy on
		// channel BRANCH that reads Map requests through MapConverter.
		ZkTrees.put(zk, C1, "{\"status\":\"A\",\"routeAlg\":\"hash\",\"basketNumber\":4,"
				+ "\"casAddress\":{\"R1\":\"" + cas + "\"},\"redisAddress\":{\"R1\":\"" + redis + "\"},"
				+ "\"msgBrokerAddress\":{\"R1\":\"" + LocalServers.kafka() + "\"},"
				+ "\"coherMap\":{\"coherAccessFlag\":\"true\",\"coherWriteBackFlag\":\"true\",\"coherDataExpireTime\":\"60000\"},"
				+ "\"dataRdPolicySetted\":true,\"dataRdPolicy\":[\"1,," + OP + "LocalInOperator,channel,BRANCH\"],"
				+ "\"nodeValueConverter\":\"" + MapConverter.class.getName() + "\"}");
		// Each line is "id,parent,operator,field,values[,option]", and lines under the same parent
		// are alternatives. WEB/APP leads to memo not BLOCKED, then to either a Redis customer or
		// a card looked up as type 1. APP can also pass with an empty accNo whose trace id is in
		// temporary_index.
		policy("RD1", "1,," + OP + "LocalInOperator,channel,WEB#APP",
				"2,1," + OP + "LocalNotInOperator,memo,BLOCKED",
				"3,2," + OP + "RedisInOperator,custNo,x",
				"4,2," + OP + "RedisInOperatorImpl,cardNo,x,1",
				"5,1," + OP + "EmptyOperator,accNo,x",
				"6,5," + OP + "RedisInOperatorByEvtTraceId,traceNo,x");
		// An always-passing root with seven alternatives; each looks its field up in the index by
		// type and checks the customer in Redis.
		policy("RD2", "1,," + OP + "EmptyOperator,memo,x",
				"2,1," + OP + "RedisInOperatorByAcc,accNo,x",
				"3,1," + OP + "RedisInOperatorByCard,cardNo,x",
				"4,1," + OP + "RedisInOperatorByCreditCard,creditNo,x",
				"5,1," + OP + "RedisInOperatorByDepNo,depNo,x",
				"6,1," + OP + "RedisInOperatorByIdNo,idNo,x",
				"7,1," + OP + "RedisInOperatorByPPCard,ppCardNo,x",
				"8,1," + OP + "RedisInOperatorByTelNo,telNo,x");
		// Three path forms: an element name, an XPATH: expression and a zero-based item[1], which
		// selects the second item.
		policy("RDXML", "1,," + OP + "LocalInOperator,CHANNEL,WEB",
				"2,1," + OP + "LocalInOperator,XPATH:/req/body/acct/text(),A1",
				"3,1," + OP + "LocalInOperator,item[1],second");
		ZkTrees.put(zk, R1 + "RDCOMP", "{\"readWriteFlag\":\"1\"}");
		// The service switches its own policy off, so the comp's BRANCH rule decides.
		ZkTrees.put(zk, C1 + "/services/RDCOMP", "{\"status\":\"A\",\"dataRdPolicySetted\":false}");
		// Entries are "order,field,fetcher[,option]". SkFetcherImpl with option 3 looks custRef up
		// as an account, so ACC1 gives CUST7.
		ZkTrees.put(zk, R1 + "SKALL", "{\"readWriteFlag\":\"1\",\"shardingKeyFetchList\":[\"1,accNo," + SK
				+ "SkFetcherByAccNoImpl\",\"2,cardNo," + SK + "SkFetcherByCrdNoImpl\",\"3,creditNo," + SK
				+ "SkFetcherByCreditCrdNoImpl\",\"4,depNo," + SK + "SkFetcherByDepNoImpl\",\"5,traceNo," + SK
				+ "SkFetcherByEvtTraceIdImpl\",\"6,idNo," + SK + "SkFetcherByIdNoImpl\",\"7,ppCardNo," + SK
				+ "SkFetcherByPPCrdNoImpl\",\"8,telNo," + SK + "SkFetcherByTelNoImpl\",\"9,custRef," + SK
				+ "SkFetcherImpl,3\"]}");
		ZkTrees.writeClientSettings("nosqlInit=true");
		client = new ConfigCenterClient();
	}

	/**
	 * A service needs both a route entry under room R1 and a comp-level entry that holds its
	 * policy.
	 */
	private static void policy(String srvId, String... lines) throws Exception {
		ZkTrees.put(zk, R1 + srvId, "{\"readWriteFlag\":\"1\"}");
		ZkTrees.put(zk, C1 + "/services/" + srvId, "{\"status\":\"A\",\"dataRdPolicySetted\":true,\"dataRdPolicy\":[\""
				+ String.join("\",\"", lines) + "\"]}");
	}

	@AfterAll
	static void close() throws Exception {
		client.destroy();
		zk.close();
	}

	private static String role(String srvId, Object request) {
		return client.getCompAddress(srvId, "ORD4", null, null, request, "t").split(",")[1];
	}

	@Test
	void serviceStrategyWithSiblingAndFailingBranches() throws Exception {
		assertEquals("rd", role("RD1", Req.of("channel=WEB", "memo=", "custNo=CUST7")));
		assertEquals("tr", role("RD1", Req.of("channel=POS", "memo=", "custNo=CUST7")));
		// memo branch fails; the empty-account branch passes through the temporary index
		assertEquals("rd", role("RD1", Req.of("channel=APP", "memo=BLOCKED", "accNo=", "traceNo=T1")));
		assertEquals("tr", role("RD1", Req.of("channel=APP", "memo=BLOCKED", "accNo=", "traceNo=T9")));
		// card looked up in the index (type "1" from the option), its customer found in Redis
		assertEquals("rd", role("RD1", Req.of("channel=WEB", "memo=", "custNo=NONE", "cardNo=6222")));
		// the looked-up customer was written back to the Coherence cache
		assertEquals("CUST8", CacheUtils.getValue("1_6222"));
	}

	@Test
	void everyIndexComparatorLooksUpTheCustomerInRedis() throws Exception {
		for (String field : new String[] { "accNo=ACC1", "cardNo=6222", "creditNo=CC1", "depNo=DEP1", "idNo=ID1",
				"ppCardNo=PP1", "telNo=138" }) {
			assertEquals("rd", role("RD2", Req.of("memo=", field)), field);
		}
		// ACC2's customer is not in Redis
		assertEquals("tr", role("RD2", Req.of("memo=", "accNo=ACC2")));
		// a value already in the Coherence cache is used without the index
		CacheUtils.putValue("3_ACC9", "CUST7", "60000");
		// ACC9 has no index row, so "rd" can only come from the cached CUST7.
		assertEquals("rd", role("RD2", Req.of("memo=", "accNo=ACC9")));
	}

	@Test
	void xmlRequestPathForms() {
		String xml = "<?xml version=\"1.0\"?><req><CHANNEL>WEB</CHANNEL><body><acct>%s</acct></body>"
				+ "<item>first</item><item>%s</item></req>";
		// A1 passes on the XPath rule; A2 with "second" passes on item[1]; A2 with "other" fails
		// both and gives "tr".
		assertEquals("rd", role("RDXML", String.format(xml, "A1", "other")));
		assertEquals("rd", role("RDXML", String.format(xml, "A2", "second")));
		assertEquals("tr", role("RDXML", String.format(xml, "A2", "other")));
	}

	@Test
	void compStrategyUsesTheCompConverter() {
		assertEquals("rd", role("RDCOMP", Map.of("channel", "BRANCH")));
		// WEB is not BRANCH, so the comp policy fails and the role is "tr".
		assertEquals("tr", role("RDCOMP", Map.of("channel", "WEB")));
	}

	@Test
	void everyFetcherTurnsTheRequestValueIntoTheShardingKey() throws Exception {
		// T1 resolves through temporary_index. ID1 maps to CUST8,CUST9, and the first customer is
		// taken as the key.
		String[][] cases = { { "accNo=ACC1", "CUST7" }, { "cardNo=6222", "CUST8" }, { "creditNo=CC1", "CUST7" },
				{ "depNo=DEP1", "CUST8" }, { "traceNo=T1", "CUST7" }, { "idNo=ID1", "CUST8" }, { "ppCardNo=PP1", "CUST7" },
				{ "telNo=138", "CUST7" }, { "custRef=ACC1", "CUST7" } };
		for (String[] c : cases) {
			assertEquals(c[1], client.getShardingkey("SKALL", null, null, Req.of(c[0])), c[0]);
		}
		// the routed call shows the key and every index value
		assertEquals("127.0.0.1:8081/p4,tr,CUST8,CUST8|CUST9,000002,dynamicds_1,S1",
				client.getCompAddress("SKALL", null, null, null, Req.of("idNo=ID1"), "t"));
	}

	@Test
	void fetcherTakesTheDataContextFirst() throws Exception {
		// Same type_id key form as the cache. ACC5 has no index row, so CUST9 can only come from
		// the data context, which is released in finally so that it stays unset for the other
		// tests.
		ConfigCenterDatacontext.set("3_ACC5", "CUST9");
		try {
			assertEquals("CUST9", client.getShardingkey("SKALL", null, null, Req.of("accNo=ACC5")));
		} finally {
			ConfigCenterDatacontext.release();
		}
	}
}
