/*
 * Checks that ParameterEventClient watches /dpparameter/<comp>/type and passes data updates, child
 * changes and deletes to the listener named in zk_inner.properties, and calls reloadAll after a
 * reconnect. RecordingListener appends each call as a string to a shared list. The tests poll that
 * list with eventually() because watch events arrive on another thread. The first test drives
 * changes through a plain ZooKeeper client and updateParameter, then drops the connections. The
 * second test starts while the server is down and expects the first later connection to reload and
 * to set the watches.
 */
package com.symetor.dp.configcenter.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.ZkTrees;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.Test;

/** Parameter events published under /dpparameter and passed to the EventListener. */
class ParameterEventClientTest {

	/** The caller's listener, named by eventListener in zk_inner.properties. */
	public static class RecordingListener implements EventListener {
		/**
		 * Static, so the test can read what the listener instance built from the configured class
		 * name records. Synchronized, because the event thread appends while the test thread
		 * reads.
		 */
		static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

		public void process(ParameterEventType eventType, String path, String parameterType, Map<String, String> eventData) {
			// Copying into a TreeMap sorts the keys, so the text is stable, for example {limit=l1,
			// rate=r2}.
			EVENTS.add(eventType + " " + parameterType + " " + (eventData == null ? null : new TreeMap<String, String>(eventData)));
		}

		public void reloadAll() {
			EVENTS.add("reloadAll");
		}
	}

	/** Waits for an event that starts with the expected text. */
	private static void eventually(String expected, Supplier<List<String>> actual) throws InterruptedException {
		// Polls at most 100 times at 100 ms, about 10 s. It matches by prefix, so the end of an
		// event may vary.
		for (int i = 0; i < 100 && actual.get().stream().noneMatch(e -> e.startsWith(expected)); i++) {
			Thread.sleep(100);
		}
		assertEquals(true, actual.get().stream().anyMatch(e -> e.startsWith(expected)), expected + " in " + actual.get());
	}

	/**
	 * Only parameterType is set; the test expects it to be stored as the JSON
	 * {"parameterType":"fee"}.
	 */
	private static ParameterEvent event(String type) {
		ParameterEvent event = new ParameterEvent();
		event.setParameterType(type);
		return event;
	}

	@Test
	void changesUnderTheTypeFolderReachTheListener() throws Exception {
		ZooKeeper zk = ZkTrees.connect();
		// Clears old children so they don't show up in the CHIDREN_CHANGE maps.
		ZkTrees.clear(zk, "/dpparameter");
		ZkTrees.put(zk, "/dpparameter/APP1/type/rate", "r1");
		LocalServers.writeSettings("zk_inner.properties", "zkServerAddress=" + LocalServers.zooKeeper(),
				"sessionTimeout=10000", "zkCreateWaitTime=10000", "app_comp=APP1",
				"eventListener=" + RecordingListener.class.getName());
		List<String> events = RecordingListener.EVENTS;
		// The list is static and shared by both tests, so it is emptied before each run.
		events.clear();
		ParameterEventClient client = new ParameterEventClient();
		client.init();

		zk.setData("/dpparameter/APP1/type/rate", "r2".getBytes(), -1);
		eventually("UPDATE rate {rate=r2}", () -> events);
		ZkTrees.put(zk, "/dpparameter/APP1/type/limit", "l1");
		// A new child gives a change with a null type and a map of every child with its data.
		eventually("CHIDREN_CHANGE null {limit=l1, rate=r2}", () -> events);
		zk.delete("/dpparameter/APP1/type/limit", -1);
		// A delete reports the node's name with null data, followed by a children change that
		// lists what remains.
		eventually("DELETE limit null", () -> events);
		eventually("CHIDREN_CHANGE null {rate=r2}", () -> events);

		// Writes one node per event under the type folder: fee is new and rate already exists.
		ParameterEventClient.updateParameter(List.of(event("fee"), event("rate")));
		// the new child is listed; rate may be read before or after its own update
		eventually("CHIDREN_CHANGE null {fee={\"parameterType\":\"fee\"}, rate=", () -> events);
		eventually("UPDATE rate {rate={\"parameterType\":\"rate\"}}", () -> events);
		Thread.sleep(500);
		// The pause lets any late events arrive, then confirms that ordinary changes did not cause
		// a reload.
		assertEquals(false, events.contains("reloadAll"), events.toString());

		// after a reconnect everything is reloaded and the watches are set again
		LocalServers.dropConnections();
		eventually("reloadAll", () -> events);
		Thread.sleep(500);
		// fee exists only since updateParameter, so an UPDATE for it shows that the watches were
		// set again after the reload.
		zk.setData("/dpparameter/APP1/type/fee", "f2".getBytes(), -1);
		eventually("UPDATE fee {fee=f2}", () -> events);
		client.destroy();

		// without a comp id, init does not connect
		LocalServers.writeSettings("zk_inner.properties", "zkServerAddress=" + LocalServers.zooKeeper());
		int connections = LocalServers.connections();
		ParameterEventClient unnamed = new ParameterEventClient();
		// An empty comp id makes init skip the connection, so the server's connection count stays
		// the same.
		unnamed.setCompId("");
		unnamed.init();
		assertEquals(connections, LocalServers.connections());
		zk.close();
	}

	@Test
	void aFirstConnectionAfterInitGaveUpStillSetsTheWatches() throws Exception {
		// the server is down at init and comes up later with the tree
		File dir = Files.createTempDirectory("zk-late").toFile();
		// A fixed free port and data folder let the server restart at the same address with the
		// tree still in place.
		int port = LocalServers.freePort();
		ServerCnxnFactory server = LocalServers.startZooKeeper(dir, port);
		ZooKeeper writer = ZkTrees.connect("127.0.0.1:" + port);
		ZkTrees.put(writer, "/dpparameter/APP1/type/rate", "r1");
		writer.close();
		server.shutdown();
		// zkCreateWaitTime is short so that init gives up quickly while the server is down.
		LocalServers.writeSettings("zk_inner.properties", "paraServerAddress=127.0.0.1:" + port, "sessionTimeout=10000",
				"zkCreateWaitTime=500", "app_comp=APP1", "eventListener=" + RecordingListener.class.getName());
		List<String> events = RecordingListener.EVENTS;
		events.clear();
		ParameterEventClient client = new ParameterEventClient();
		client.init();
		server = LocalServers.startZooKeeper(dir, port);
		try {
			// The first successful connection triggers reloadAll, even though init had given up.
			eventually("reloadAll", () -> events);
			writer = ZkTrees.connect("127.0.0.1:" + port);
			writer.setData("/dpparameter/APP1/type/rate", "r2".getBytes(), -1);
			eventually("UPDATE rate {rate=r2}", () -> events);
			writer.close();
		} finally {
			// Shuts down in finally so the extra server does not outlive the test.
			client.destroy();
			server.shutdown();
		}
	}
}
