/*
 * Matches when the left value, used directly as a key, gets a text reply from Redis at the
 * configured address.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.configcenter.nosql.NosqlUtils;
import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;

import java.util.Map;

import org.springframework.util.StringUtils;

public class RedisInOperator implements StrategyNodeComparator {

	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		boolean whetherInRedis = false;
		// Null or blank input returns false before any Redis call, and a null or whitespace-only
		// reply also counts as a miss.
		if (!StringUtils.hasText((String)leftValue)) {
			return whetherInRedis;
        }
        String getResult = NosqlUtils.getSKFromRedis(redisAddress, (String)leftValue);
        if (StringUtils.hasText(getResult)) {
        	whetherInRedis = true;
        }
		return whetherInRedis;
	}

}
