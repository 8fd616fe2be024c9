/*
 * STAND-IN: replaces the maker's nosql index library (not available here). Only the members that
 * NosqlUtils calls. Reads Cassandra through the DataStax Java driver, from two tables of the
 * keyspace given in the address:
 *
 *   constant index:  CREATE TABLE constant_index (biz_id text, biz_type text, sk text,
 *                                                 PRIMARY KEY (biz_id, biz_type))
 *   temporary index: CREATE TABLE temporary_index (biz_id text PRIMARY KEY, sk text)
 *
 * sk is the value returned (a customer key, several joined by the client's split string).
 */
package com.symetor.dp.nosql.index;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.Row;

/**
 * Looks up the value of an index key; null when there is none.
 */
public class NsqlMapIndexClient {

	private final CqlSession session;

	private final PreparedStatement constantQuery;

	private final PreparedStatement temporaryQuery;

	public NsqlMapIndexClient(CqlSession session) {
		this.session = session;
		this.constantQuery = session.prepare("SELECT sk FROM constant_index WHERE biz_id = ? AND biz_type = ?");
		this.temporaryQuery = session.prepare("SELECT sk FROM temporary_index WHERE biz_id = ?");
	}

	public String findConstantIndex(String bizId, String bizType) {
		Row row = session.execute(constantQuery.bind(bizId, bizType)).one();
		return row == null ? null : row.getString("sk");
	}

	public String findTemporaryIndex(String bizId) {
		Row row = session.execute(temporaryQuery.bind(bizId)).one();
		return row == null ? null : row.getString("sk");
	}
}
