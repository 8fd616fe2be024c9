/*
 * Pluggable contract that returns sharding keys for a related key and key type.
 */
package com.symetor.dp.configcenter.multidb;

import java.util.List;
import java.util.Map;

public interface ShardingkeyFetcher {
	public List<String> getShardingKey(String address, String relatedKey, String keyType, String splitChar, Map<String, String> coherMap);
}
