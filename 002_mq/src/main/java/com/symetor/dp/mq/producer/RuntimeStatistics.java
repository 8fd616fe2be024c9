/*
 * Keeps process-wide, per-topic failure statistics for producers in static state shared by all
 * threads. Each counter method does nothing unless monitoring is enabled. Otherwise it creates a
 * TopicRuntimeInfo for the topic name on first use and passes it the current thresholds. Send
 * callbacks report failures and successes, getFailSkipCount exposes a topic's position in its skip
 * cycle, and incrementSkipCount advances it.
 */
package com.symetor.dp.mq.producer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeStatistics {
	
	/**
	 * A ConcurrentHashMap keeps lookups and entry creation consistent across concurrent producer
	 * callbacks.
	 */
	private static Map<String, TopicRuntimeInfo> topicRuntimeStatistics = new ConcurrentHashMap<String, TopicRuntimeInfo>();
	
	private static final long ZERO_FAIL_COUNT = 0;
	
	/**
	 * The thresholds are read on every call, so changing them affects all topics at once. With the
	 * defaults, more than 20 consecutive failures start a cycle of 2000 skip steps.
	 */
	public static int failThenSkipTimes = 2000;
	public static int consistantFailTimes = 20;
	
	private static boolean monitorEnabled = false;
	
	public static void incrementFailCount(String topicName) {
		if (monitorEnabled) {
			TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
			if (topicRuntime == null) {
				// putIfAbsent followed by a fresh get means that when two threads race to create
				// the entry, both end up using the same instance and no count is lost.
				topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
				topicRuntime = topicRuntimeStatistics.get(topicName);
			}
			topicRuntime.incrementFailCount(consistantFailTimes, failThenSkipTimes);
		}
	}
	
	public static void incrementSkipCount(String topicName){
		if (monitorEnabled) {
			TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
			if (topicRuntime == null) {
				topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
				topicRuntime = topicRuntimeStatistics.get(topicName);
			}
			topicRuntime.incrementSkipCount(failThenSkipTimes);
		}
	}

	public static void resetConsistantFailCount(String topicName) {
		if (monitorEnabled) {
			TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
			if(topicRuntime == null) {
				topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
				topicRuntime = topicRuntimeStatistics.get(topicName);
			}
			topicRuntime.resetConsistantFailCount();
			
		}
	}

	/**
	 * Even this read creates a topic entry when none exists, so the map gains an entry for every
	 * topic name queried while monitoring is on.
	 */
	public static long getFailSkipCount(String topicName) {
		if (monitorEnabled) {
			TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
			if (topicRuntime == null) {
				topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
				topicRuntime = topicRuntimeStatistics.get(topicName);
			}
			return topicRuntime.getFailSkipCount();
		}else {
			return ZERO_FAIL_COUNT;// consider it as zero count
		}
	}

	public static boolean isMonitorEnabled() {
		return monitorEnabled;
	}

	/**
	 * Turning monitoring off keeps the existing counts; they are neither updated nor read until it
	 * is turned back on.
	 */
	public static void setMonitorEnabled(boolean monitorEnabled) {
		RuntimeStatistics.monitorEnabled = monitorEnabled;
	}

	public static void setConsistantFailTimes(int consistantFailTimes) {
		RuntimeStatistics.consistantFailTimes = consistantFailTimes;
	}

	public static void setFailThenSkipTimes(int failThenSkipTimes) {
		RuntimeStatistics.failThenSkipTimes = failThenSkipTimes;
	}

	public static int getFailThenSkipTimes() {
		return failThenSkipTimes;
	}

	public static int getConsistantFailTimes() {
		return consistantFailTimes;
	}
	
}
