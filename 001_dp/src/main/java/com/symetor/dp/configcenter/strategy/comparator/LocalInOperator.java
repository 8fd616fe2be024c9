/*
 * Tests whether the left value is a key of the map passed as the right value, and matches only
 * when that key maps to a non-null value.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;

import java.util.Map;

/**
 * 本地in比较器
 * 
 *
 */
public class LocalInOperator implements StrategyNodeComparator {

	@SuppressWarnings("unchecked")
	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		boolean comparedResult = false; 
		String leftValueStr = (String)leftValue;
		Map<String,String> comparedMap = (Map<String,String>)rightValue;
		// A null map gives false, and a key that is present but mapped to null also counts as
		// absent.
		if(comparedMap!=null && (comparedMap.get(leftValueStr)!=null)) {
		   comparedResult = true;	
		}
		return comparedResult;
	}
}
