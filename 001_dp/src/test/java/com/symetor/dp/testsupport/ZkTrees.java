package com.symetor.dp.testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Writes test trees into the local ZooKeeper and builds the zk_inner.properties the clients read.
 */
public final class ZkTrees {

	private ZkTrees() {
	}

	/** A plain client of the local ZooKeeper, as another application would hold. */
	public static ZooKeeper connect() throws Exception {
		return connect(LocalServers.zooKeeper());
	}

	/** A plain client of the ZooKeeper server at the address. */
	public static ZooKeeper connect(String address) throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		ZooKeeper zk = new ZooKeeper(address, 10000, event -> {
			if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
				connected.countDown();
			}
		});
		connected.await(10, TimeUnit.SECONDS);
		return zk;
	}

	/** Removes the roots with everything under them. */
	public static void clear(ZooKeeper zk, String... roots) throws Exception {
		for (String root : roots) {
			if (zk.exists(root, false) != null) {
				ZKUtil.deleteRecursive(zk, root);
			}
		}
	}

	/** Removes the roots and loads the tree resource. */
	public static void reset(ZooKeeper zk, String resource, String... roots) throws Exception {
		clear(zk, roots);
		String base = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ZkTrees.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				int space = line.indexOf(' ');
				String path = space < 0 ? line : line.substring(0, space);
				String data = space < 0 ? "" : line.substring(space + 1);
				if ("=".equals(path)) {
					base = data;
					continue;
				}
				put(zk, ".".equals(path) ? base : path.startsWith("/") ? path : base + "/" + path, data);
			}
		}
	}

	/** Creates the node and any missing parents (empty), or sets its data. */
	public static void put(ZooKeeper zk, String path, String data) throws Exception {
		int slash = path.lastIndexOf('/');
		if (slash > 0 && zk.exists(path.substring(0, slash), false) == null) {
			put(zk, path.substring(0, slash), "");
		}
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		try {
			zk.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			zk.setData(path, bytes, -1);
		}
	}

	/** Waits up to 10 s for a watch-driven value to become the expected one. */
	public static <T> void eventually(T expected, Supplier<T> actual) throws InterruptedException {
		for (int i = 0; i < 100 && !Objects.equals(expected, actual.get()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, actual.get());
	}

	/** zk_inner.properties for a client placed at city X1 / L1 / R1, comp C1, module M1, spu S1. */
	public static void writeClientSettings(String... overrides) throws Exception {
		java.util.List<String> lines = new java.util.ArrayList<String>(java.util.List.of(
				"configcenter.manager=ON", "zkServerAddress=" + LocalServers.zooKeeper(), "sessionTimeout=10000",
				"zkCreateWaitTime=10000", "sleepTime=0", "city=X1", "location=L1", "room=R1", "app_comp=C1",
				"moduleId=M1", "multitenancy=T1", "spurole=P", "spuId=S1", "default.addr=127.0.0.1:7001/app",
				"default.inner.addr=127.0.0.1:7001/inner", "cacheDirPath=target/cache-files",
				"refreshDelay=600000", "refreshPeriod=600000"));
		lines.addAll(java.util.List.of(overrides));
		LocalServers.writeSettings("zk_inner.properties", lines.toArray(new String[0]));
	}
}
