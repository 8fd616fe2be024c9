/*
 * Runs the library end to end on one machine. It starts ZooKeeper and Kafka on fixed ports and
 * loads the route tree. It then asks a ConfigCenterClient for component addresses and a ds number,
 * and copies a request. After that it sends one message through MessageProducer and one line
 * through LogSender, then reads back and prints one record from each of three topics. The producer
 * and log sender are destroyed before the reads, as the tests do, so their sends have left the
 * client.
 */
package com.symetor.dp.example;

import com.symetor.dp.configcenter.client.ConfigCenterClient;
import com.symetor.dp.mq.log.sender.LogSender;
import com.symetor.dp.mq.producer.MessageProducer;
import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.ZkTrees;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.zookeeper.ZooKeeper;

/**
 * Uses the library as an application does. The host's part (servers on 127.0.0.1 and the route
 * tree) comes first; the settings files in example/resources name the ports started here.
 */
public class ExampleMain {

	/** A request object: the PAY service reads its sharding key from accountNo. */
	public static class Payment {
		public String getAccountNo() {
			return "ACC-1001";
		}
	}

	public static void main(String[] args) throws Exception {
		LocalServers.zooKeeper(22181);
		LocalServers.kafka(29092, 29093);
		ZooKeeper zk = ZkTrees.connect();
		// Replaces whatever is under /dpmultidb and /dpdeploy with the tree in example-tree.txt,
		// so every run starts from the same routes; the setup connection is closed afterwards.
		ZkTrees.reset(zk, "example-tree.txt", "/dpmultidb", "/dpdeploy");
		zk.close();

		ConfigCenterClient client = new ConfigCenterClient("regAndAcq");
		System.out.println("PAY address:   " + client.getCompAddress("PAY", null, null, null, new Payment(), "example"));
		System.out.println("QUERY address: " + client.getCompAddress("QUERY", null, "example"));
		System.out.println("ds number of basket 000001: " + client.getDsNumber("PAY", "000001"));
		String request = "<?xml version=\"1.0\"?><req><SYS_EVT_TRACE_ID>TRACE-1</SYS_EVT_TRACE_ID>"
				+ "<TX_CODE>PAY</TX_CODE><ACCOUNT>ACC-1001</ACCOUNT></req>";
		// The request is XML carrying a trace id, a TX_CODE of PAY and an account.
		System.out.println("copyRequest: " + client.copyRequest("PAY", request));

		MessageProducer producer = new MessageProducer();
		producer.asynSend("example-messages", "key-1", "biz-1", "{\"amount\":\"10\"}");
		producer.destroy();
		LogSender logSender = new LogSender();
		logSender.asynSend("example-logs", "key-2", "a log line");
		logSender.destroy();

		// Records on the message topics are decoded into Message objects, while the log topic
		// holds plain UTF-8 text.
		for (ConsumerRecord<String, byte[]> record : LocalServers.readRecords("pay-copy", 1)) {
			System.out.println("pay-copy: key=" + record.key() + " body=" + LocalServers.decode(record.value()).getMessageBody());
		}
		for (ConsumerRecord<String, byte[]> record : LocalServers.readRecords("example-messages", 1)) {
			System.out.println("example-messages: key=" + record.key() + " body=" + LocalServers.decode(record.value()).getMessageBody());
		}
		for (ConsumerRecord<String, byte[]> record : LocalServers.readRecords("example-logs", 1)) {
			System.out.println("example-logs: key=" + record.key() + " value=" + new String(record.value(), StandardCharsets.UTF_8));
		}
		client.destroy();
		// Exits explicitly so the process ends even if threads started by the local servers or
		// clients are still running.
		System.exit(0);
	}
}
