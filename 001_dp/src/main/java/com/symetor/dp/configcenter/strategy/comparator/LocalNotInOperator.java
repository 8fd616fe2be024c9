/*
 * Matches when the right-value map is null, lacks the left value as a key, or maps it to null.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;

import java.util.Map;

/**
 * 本地not in比较器
 * 
 *
 */
public class LocalNotInOperator implements StrategyNodeComparator{

	@SuppressWarnings("unchecked")
	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		boolean comparedResult = false; 
		String leftValueStr = (String)leftValue;
		Map<String,String> comparedMap = (Map<String,String>)rightValue;
		// For the same map and key, this always returns the opposite of LocalInOperator, including
		// when the map is null.
		if(comparedMap==null || (comparedMap.get(leftValueStr)==null)) {
			comparedResult = true;
		}
		return comparedResult;
	}

}
