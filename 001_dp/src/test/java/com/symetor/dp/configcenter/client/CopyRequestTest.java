/*
 * Checks that the config-center client copies requests that match a service's copy policy to
 * Kafka, and that it calls the before-invoker configured for a hash-routed service. start() writes
 * a ZooKeeper route tree with one comp and four services, writes the producer and client settings,
 * and then builds one ConfigCenterClient for the test. The test calls copyRequest and
 * getCompAddress, then reads the topics back with a fresh consumer. Open producers are counted
 * through the platform MBean server, so the test can check that one broker address gets one
 * producer and that destroy closes it.
 */
package com.symetor.dp.configcenter.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.dp.configcenter.multidb.Invoker;
import com.symetor.dp.mq.client.producer.Producer;
import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.ZkTrees;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests copied to Kafka, and the before-invoker of a hash route. */
class CopyRequestTest {

	/** The caller's partitioner, named by partitionClassName: VIP requests go to one partition key. */
	public static class VipPartitioner implements RequestPartitioner {
		public String getPartitionKey(String param) {
			// Returns null for any request without the VIP element; the test then expects the
			// trace id TR-1 as the message key.
			return param.contains("<VIP>") ? "vip" : null;
		}
	}

	/** The caller's before-invoker, named by beforeInvokeClassName: sends the request on. */
	public static class SendingInvoker implements Invoker {
		public void invoke(Object message, String queueName, String msgKey, Producer producer) {
			// Sends asynchronously under the queue and key the client passes in, with the
			// request's string form as the body.
			producer.asynSend(queueName, msgKey, "before", String.valueOf(message));
		}
	}

	private static final String R1 = "/dpmultidb/multitenancy/T1/comps/C1/modules/M1/serviceroles/R1/services/";
	/**
	 * The first %s fills TX_CODE and the second adds extra elements inside req, for example
	 * <VIP>1</VIP>. The trace id and ACCT are fixed so that they can appear as message keys.
	 */
	private static final String XML = "<?xml version=\"1.0\"?><req><SYS_EVT_TRACE_ID>TR-1</SYS_EVT_TRACE_ID>"
			+ "<TX_CODE>%s</TX_CODE><ACCT>A-100</ACCT>%s</req>";

	private static ZooKeeper zk;
	private static ConfigCenterClient client;

	@BeforeAll
	static void start() throws Exception {
		String kafka = LocalServers.kafka();
		// Written before the client is built so that it reads these encoders; the records are
		// later decoded with Hessian in LocalServers.decode.
		LocalServers.writeSettings("producer.properties", "mq.key.serializer=com.symetor.dp.mq.producer.KeyEncoder",
				"mq.value.serializer=com.symetor.dp.mq.producer.ValueEncoder", "message.evttraceid.setted=false");
		zk = ZkTrees.connect();
		ZkTrees.reset(zk, "route-tree.txt", "/dpmultidb", "/dpdeploy");
		// Room R1's broker is the local Kafka, and beforeTopicName is the topic that the
		// before-invoker is handed.
		ZkTrees.put(zk, "/dpmultidb/multitenancy/T1/comps/C1", "{\"status\":\"A\",\"routeAlg\":\"hash\",\"basketNumber\":4,"
				+ "\"msgBrokerAddress\":{\"R1\":\"" + kafka + "\"},\"beforeTopicName\":\"before-topic\"}");
		// One root rule (id 1, no parent) passes only when TX_CODE is PAY or REFUND, with '#'
		// separating the values; QUERY is therefore not copied.
		String copy = "{\"readWriteFlag\":\"1\",\"dataCpPolicySetted\":true,\"dataCpPolicy\":[\"1,,"
				+ "com.symetor.dp.configcenter.strategy.comparator.LocalInOperator,TX_CODE,PAY#REFUND\"],";
		ZkTrees.put(zk, R1 + "COPY", copy + "\"cpServerAddress\":\"" + kafka + "\",\"queueName\":\"copy-node\","
				+ "\"partitionNodeName\":\"ACCT\"}");
		ZkTrees.put(zk, R1 + "COPYCLS", copy + "\"cpServerAddress\":\"" + kafka + "\",\"queueName\":\"copy-class\","
				+ "\"partitionClassName\":\"" + VipPartitioner.class.getName() + "\"}");
		// Has no cpServerAddress, so copyRequest gives "01" even for a matching PAY request.
		ZkTrees.put(zk, R1 + "COPYNOADDR", copy + "\"queueName\":\"copy-node\"}");
		ZkTrees.put(zk, R1 + "BEFORE", "{\"readWriteFlag\":\"1\",\"beforeInvokeFlag\":true,\"beforeInvokeClassName\":\""
				+ SendingInvoker.class.getName() + "\"}");
		ZkTrees.writeClientSettings("nosqlInit=true");
		client = new ConfigCenterClient();
	}

	@AfterAll
	static void close() throws Exception {
		zk.close();
	}

	/**
	 * Renders each record as key=body, so one assertion checks both the partition key and the
	 * copied request.
	 */
	private static List<String> keysAndBodies(String topic, int count) throws Exception {
		List<String> result = new java.util.ArrayList<String>();
		for (ConsumerRecord<String, byte[]> record : LocalServers.readRecords(topic, count)) {
			result.add(record.key() + "=" + LocalServers.decode(record.value()).getMessageBody());
		}
		return result;
	}

	private static int producersOpen() throws Exception {
		return ManagementFactory.getPlatformMBeanServer()
				.queryNames(new ObjectName("kafka.producer:type=producer-metrics,*"), null).size();
	}

	@Test
	void matchingRequestsAreCopiedWithTheirPartitionKey() throws Exception {
		String pay = String.format(XML, "PAY", "");
		int before = producersOpen();
		// "01" here comes from a TX_CODE the policy rejects, an unknown service, an empty request
		// and a missing copy address.
		assertEquals("01", client.copyRequest("COPY", String.format(XML, "QUERY", "")));
		assertEquals("01", client.copyRequest("NOSUCH", pay));
		assertEquals("01", client.copyRequest("COPY", ""));
		assertEquals("01", client.copyRequest("COPYNOADDR", pay));
		assertEquals("00", client.copyRequest("COPY", pay));
		assertEquals("00", client.copyRequest("COPYCLS", String.format(XML, "REFUND", "<VIP>1</VIP>")));
		assertEquals("00", client.copyRequest("COPYCLS", pay));
		// one producer for the broker address, reused by both services
		assertEquals(before + 1, producersOpen());

		// COPY keys its message by the ACCT node's value, A-100, and carries the request
		// unchanged.
		assertEquals(List.of("A-100=" + pay), keysAndBodies("copy-node", 1));
		// The VIP request is keyed "vip" by the partitioner. The plain PAY request, which gets
		// null from it, is keyed by its trace id.
		assertEquals(List.of("vip", "TR-1"),
				keysAndBodies("copy-class", 2).stream().map(r -> r.split("=")[0]).collect(Collectors.toList()));

		// the before-invoker gets the comp's topic, the sharding key and the room's producer
		client.getCompAddress("BEFORE", "ORD4", null, null, "order-body", "t");
		// The key is the sharding key ORD4 given to getCompAddress, and the body is the request
		// object.
		assertEquals(List.of("ORD4=order-body"), keysAndBodies("before-topic", 1));

		client.destroy();
		// After destroy the producer-metrics bean is gone, so the count is back to where it
		// started.
		assertEquals(before, producersOpen());
	}
}
