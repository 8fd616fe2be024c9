package com.symetor.dp.configcenter.multidb;

import java.util.List;
import java.util.Map;

/**
 * Post-processor named in the third field of a sharding-key fetch entry and loaded by class name.
 */
public interface ShardingkeyFetcher {
	public List<String> getShardingKey(String nodeId, String targetNodeId, String spelPath, String uqId, Map<String, String> methodMap);
}
