/*
 * STAND-IN: replaces the maker's nosql index library (not available here). Only the members that
 * NosqlUtils calls. Opens one DataStax driver session to the given Cassandra hosts.
 */
package com.symetor.dp.nosql.index.multiconn;

import com.datastax.oss.driver.api.core.CqlSession;
import com.symetor.dp.nosql.client.NsqlMapException;
import com.symetor.dp.nosql.index.NsqlMapIndexClient;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Connects to the hosts on one port and keyspace. The local datacenter is "datacenter1", the
 * Cassandra default.
 */
public class MultiNsqlMapIndexClientFactory {

	private final NsqlMapIndexClient client;

	public MultiNsqlMapIndexClientFactory(List<String> ips, String port, String keyspace) throws NsqlMapException {
		try {
			CqlSession session = CqlSession.builder()
					.addContactPoints(ips.stream().map(ip -> new InetSocketAddress(ip, Integer.parseInt(port))).toList())
					.withLocalDatacenter("datacenter1")
					.withKeyspace(keyspace)
					.build();
			this.client = new NsqlMapIndexClient(session);
		} catch (RuntimeException e) {
			throw new NsqlMapException("cassandra connection failed: " + e.getMessage(), e);
		}
	}

	public NsqlMapIndexClient getClient() {
		return client;
	}
}
