/*
 * Matches when the left value, cast to String, is null, empty or whitespace-only. Every other
 * argument is ignored, and a left value that is not a String throws ClassCastException.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;

import java.util.Map;

import org.springframework.util.StringUtils;

public class EmptyOperator implements StrategyNodeComparator {

	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		boolean comparedResult = false; 
		if (!StringUtils.hasText((String)leftValue)) {
			comparedResult = true;
        }
        return comparedResult;
	}

}
