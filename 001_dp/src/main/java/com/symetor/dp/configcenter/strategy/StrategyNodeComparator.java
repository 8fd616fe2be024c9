package com.symetor.dp.configcenter.strategy;

import java.util.Map;

/**
 * 判断节点取值是否满足比较条件
 *
 */
public interface StrategyNodeComparator {
	
	/**
	 * @param leftValue
	 * 		节点取值
	 * 
	 * @param rightValue
	 * 		节点应取值
	 * 
	 * @param optionValue
	 * 		比较器的配置项
	 * 
	 * @return
	 *      比较结果
	 */
	boolean compare(Object leftValue, 
			Object rightValue, 
			String redisAddress,
			String casAddress,
			String optionValue, 
			Map<String, String> coherMap);
}
