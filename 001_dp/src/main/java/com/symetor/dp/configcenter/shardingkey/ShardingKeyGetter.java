/*
 * Holds the settings for reading one sharding key: a node id, a SpEL path, a key type, a value
 * converter and a fetcher, each behind a plain getter and setter. The class has no logic of its
 * own, so how these fields are read and combined is up to the code that receives the object.
 */
package com.symetor.dp.configcenter.shardingkey;

import com.symetor.dp.configcenter.multidb.ShardingkeyFetcher;
import com.symetor.dp.configcenter.strategy.StrategyNdVlConverter;

public class ShardingKeyGetter {

	/**
	 * 分片字段编号
	 */
	private String nodeId;
	
	/**
	 * 分片字段解析SpEL
	 */
	private String spelPath;
	
	/**
	 * 解析类型
	 */
	private String keyType;
	
	/**
	 * Uses the same converter interface that Strategy uses to read a value from a path. No default
	 * is set, so it stays null until setNodeValueConverter is called.
	 */
	private StrategyNdVlConverter nodeValueConverter;
	

	/**
	 * 分片规则获取规则私有
	 */
	private ShardingkeyFetcher fetcher;
	
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getSpelPath() {
		return spelPath;
	}

	public void setSpelPath(String spelPath) {
		this.spelPath = spelPath;
	}

	public ShardingkeyFetcher getFetcher() {
		return fetcher;
	}

	public void setFetcher(ShardingkeyFetcher fetcher) {
		this.fetcher = fetcher;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public StrategyNdVlConverter getNodeValueConverter() {
		return nodeValueConverter;
	}

	public void setNodeValueConverter(StrategyNdVlConverter nodeValueConverter) {
		this.nodeValueConverter = nodeValueConverter;
	}

	
	
}
