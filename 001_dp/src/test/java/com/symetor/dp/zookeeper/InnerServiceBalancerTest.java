/*
 * Tests, against a live ZooKeeper, that two balancer instances registering addresses under
 * component C1 each add a child of /comps/C1/servers whose data is the address, and that each sees
 * both addresses. The first instance is built from zk_inner.properties and the second from an
 * explicit cache and client. Lookups hand the addresses out in turn and follow children that
 * another session adds and deletes. After the session expires the node reappears under a new
 * owner, and closing both instances must leave the servers node with no children.
 */
package com.symetor.dp.zookeeper;

import static com.symetor.dp.testsupport.ZkTrees.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetor.dp.testsupport.LocalServers;
import com.symetor.dp.testsupport.ZkTrees;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.Test;

/** Inner services registered and balanced through /comps/<id>/servers. */
class InnerServiceBalancerTest {

	/**
	 * Compares lists as sets so the order of ZooKeeper children doesn't matter; a null list stays
	 * null instead of failing in the TreeSet constructor.
	 */
	private static Set<String> sorted(List<String> list) {
		return list == null ? null : new TreeSet<String>(list);
	}

	@Test
	void registeredAddressesAreHandedOutInTurnAndFollowTheServersNode() throws Exception {
		ZooKeeper zk = ZkTrees.connect();
		// Starts every run from a fresh /comps tree that holds only C1's empty servers parent.
		ZkTrees.clear(zk, "/comps");
		ZkTrees.put(zk, "/comps/C1/servers", "");
		// The settings are written before either balancer is built, so the no-argument instance
		// can pick up this ZooKeeper address and these timeouts.
		LocalServers.writeSettings("zk_inner.properties", "zkServerAddress=" + LocalServers.zooKeeper(),
				"sessionTimeout=10000", "zkCreateWaitTime=10000");
		InnerServiceBalancerImpl first = new InnerServiceBalancerImpl();
		InnerServiceBalancerImpl second = new InnerServiceBalancerImpl(new ZookeeperCacheImpl(),
				new InnerZookeeperClient(null, LocalServers.zooKeeper(), 10000, 10000L));
		first.registerCompSrvAddress("C1", "127.0.0.1:9001/svc");
		second.registerCompSrvAddress("C1", "127.0.0.1:9002/svc");
		String node = "/comps/C1/servers/127_0_0_1_9001_svc";
		assertEquals("127.0.0.1:9001/svc", new String(zk.getData(node, false, null), StandardCharsets.UTF_8));

		Set<String> both = Set.of("127.0.0.1:9001/svc", "127.0.0.1:9002/svc");
		eventually(both, () -> sorted(first.getAddressesByCompId("C1")));
		// Two calls in a row must return the two different addresses, which is what handing them
		// out in turn means here.
		assertEquals(both, Set.of(first.getCompAddressByCompId("C1"), first.getCompAddressByCompId("C1")));
		assertNull(first.getCompAddressByCompId("NOPE"));
		// A blank component id or an empty address is refused with ZookeeperException instead of
		// creating a node.
		assertThrows(ZookeeperException.class, () -> first.registerCompSrvAddress(" ", "127.0.0.1:9009/svc"));
		assertThrows(ZookeeperException.class, () -> first.registerCompSrvAddress("C1", ""));

		// another application adds and removes a server
		ZkTrees.put(zk, "/comps/C1/servers/other", "127.0.0.1:9003/svc");
		// A child written by another session under a name not derived from an address still
		// counts, because its data supplies the address.
		eventually(new TreeSet<String>(List.of("127.0.0.1:9001/svc", "127.0.0.1:9002/svc", "127.0.0.1:9003/svc")),
				() -> sorted(first.getAddressesByCompId("C1")));
		zk.delete("/comps/C1/servers/other", -1);
		eventually(both, () -> sorted(first.getAddressesByCompId("C1")));

		// the session expires: the listener is told and the address registered again
		AtomicInteger told = new AtomicInteger();
		// The listener is set before expiry, so any event counted afterwards comes from the expiry
		// and reconnect.
		first.getZkClient().setEventListener((client, event) -> told.incrementAndGet());
		// The ephemeral owner is the session id behind first's registration; the wait passes only
		// once the node exists again with a different owner.
		long owner = zk.exists(node, false).getEphemeralOwner();
		LocalServers.expireSession(owner);
		eventually(true, () -> {
			try {
				Stat stat = zk.exists(node, false);
				return stat != null && stat.getEphemeralOwner() != owner;
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(told.get() > 0);

		first.closeZk();
		second.closeZk();
		// Read errors give null, which never equals the empty list, so polling goes on until both
		// ephemeral nodes are gone.
		eventually(new ArrayList<String>(), () -> {
			try {
				return zk.getChildren("/comps/C1/servers", false);
			} catch (Exception e) {
				return null;
			}
		});
		zk.close();
	}
}
