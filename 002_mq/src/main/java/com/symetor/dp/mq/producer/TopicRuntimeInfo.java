/*
 * Holds two atomic counters per topic: consecutive failures and a position within a skip cycle.
 * Going past the failure threshold resets the failure count and starts the cycle at 1. Each skip
 * then advances it modulo failThenSkipTimes + 1, so it wraps to 0 after failThenSkipTimes steps.
 */
package com.symetor.dp.mq.producer;

import java.util.concurrent.atomic.AtomicLong;

public class TopicRuntimeInfo {

	private AtomicLong consistantFailCount = new AtomicLong(0);

	private AtomicLong failSkipCount = new AtomicLong(0);

	public void incrementFailCount(int consistantFailTimes, int failThenSkipTimes) {
		// once consecutive failures exceed the threshold, start the skip cycle
		long failCount = consistantFailCount.incrementAndGet();

		if (failCount > consistantFailTimes) {
		  // 1 % (n + 1) is 1 for any n of at least 1, while failThenSkipTimes = 0 gives 0, so no
		  // cycle starts.
		  failSkipCount.set(1 % (failThenSkipTimes + 1));
		  consistantFailCount.set(0);
		}
	}

	public void incrementSkipCount(int failThenSkipTimes) {
		// With failThenSkipTimes = 2000, the count runs 1, 2, …, 2000 and then wraps to 0.
		failSkipCount.updateAndGet(count -> (count + 1) % (failThenSkipTimes + 1));
	}

	public void resetConsistantFailCount() {
		// Reading first skips a needless atomic write on the common success path, where the count
		// is usually already zero.
		if(0 != consistantFailCount.longValue()) {
			consistantFailCount.set(0);
		}
	}

	public long getFailSkipCount() {
		return failSkipCount.longValue();
	}
	
}
