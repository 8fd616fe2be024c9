/*
 * Tests the log sender against a local Kafka broker. Lines sent under a named settings file
 * arrive, while a sender whose default file switches sending off delivers nothing. One test points
 * at a port with nothing listening and checks that repeated failures make later sends on that
 * topic be skipped quickly. Another checks that a timer reloads the settings so that a switch
 * turned on later takes effect. The monitor switch is static, so it is turned off after each test.
 */
package com.symetor.dp.mq.log.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.dp.testsupport.LocalServers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LogSenderTest {

	/**
	 * Puts the broker address and the string serializers for key and value first, then appends the
	 * test's extra lines after them.
	 */
	private static String[] settings(String servers, String... extra) {
		String[] base = { "mq.bootstrap.servers=" + servers,
				"mq.key.serializer=org.apache.kafka.common.serialization.StringSerializer",
				"mq.value.serializer=org.apache.kafka.common.serialization.StringSerializer" };
		String[] all = new String[base.length + extra.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(extra, 0, all, base.length, extra.length);
		return all;
	}

	/**
	 * Renders each of the first count records as key=value, with the value bytes decoded as UTF-8.
	 */
	private static List<String> values(String topic, int count) throws Exception {
		return LocalServers.readRecords(topic, count).stream()
				.map(r -> r.key() + "=" + new String(r.value(), StandardCharsets.UTF_8)).collect(Collectors.toList());
	}

	@AfterEach
	void monitorOff() {
		LogRuntimeStatistics.setMonitorEnabled(false);
	}

	@Test
	void linesReachTheTopicFromDefaultAndNamedSettings() throws Exception {
		// Both senders write to log-lines, so reading exactly two records and finding k1 and k2
		// shows that k0 was never sent.
		LocalServers.writeSettings("log-sender.properties", settings(LocalServers.kafka(), "message.send.flag=false"));
		LocalServers.writeSettings("audit-log.properties", settings(LocalServers.kafka()));
		LogSender switchedOff = new LogSender();
		LogSender named = new LogSender("audit-log.properties");
		switchedOff.asynSend("log-lines", "k0", "not sent");
		named.asynSend("log-lines", "k1", "line one");
		named.asynSend("log-lines", "k2", "line two");
		switchedOff.destroy();
		named.destroy();
		assertEquals(List.of("k1=line one", "k2=line two"), values("log-lines", 2));
	}

	@Test
	void consecutiveFailuresThrottleLaterSends() throws Exception {
		// The 300 ms block limit bounds each failed send. With consistantfailtimes=1 and
		// failskiptimes=2, the first failure leaves the skip count at 0 and the second sets it to
		// 1. The two sends after that return within 300 ms, and the count ends at 0 again.
		LocalServers.writeSettings("log-sender.properties", settings("127.0.0.1:" + LocalServers.freePort(),
				"mq.max.block.ms=300", "exception.log.enabled=true", "message.monitor.enabled=true",
				"message.monitor.consistantfailtimes=1", "message.monitor.failskiptimes=2"));
		LogSender sender = new LogSender();
		sender.asynSend("log-throttle", "k", "fails 1");
		assertEquals(0, LogRuntimeStatistics.getFailSkipCount("log-throttle"));
		sender.asynSend("log-throttle", "k", "fails 2");
		assertEquals(1, LogRuntimeStatistics.getFailSkipCount("log-throttle"));
		long start = System.currentTimeMillis();
		sender.asynSend("log-throttle", "k", "skipped 1");
		sender.asynSend("log-throttle", "k", "skipped 2");
		// Under 300 ms for both sends means neither waited on the broker, so both were skipped.
		assertEquals(true, System.currentTimeMillis() - start < 300);
		assertEquals(0, LogRuntimeStatistics.getFailSkipCount("log-throttle"));
		sender.destroy();
	}

	@Test
	void timerReloadsChangedSwitches() throws Exception {
		LocalServers.writeSettings("log-sender.properties", settings(LocalServers.kafka(), "message.send.flag=false",
				"refresh.properties.enabled=true", "refresh.properties.delay=200", "refresh.properties.period=200"));
		LogSender sender = new LogSender();
		sender.asynSend("log-reload", "k", "dropped");
		// The timer runs every 200 ms from a 200 ms delay, so the one-second sleep leaves several
		// reloads before the next send.
		LocalServers.writeSettings("log-sender.properties", "message.send.flag=true");
		Thread.sleep(1000);
		sender.asynSend("log-reload", "k", "after reload");
		sender.destroy();
		assertEquals(List.of("k=after reload"), values("log-reload", 1));
	}
}
