/*
 * Decides whether a key of a given type maps to a customer id that has an entry in Redis. The key
 * comes from leftValue and the type from optionValue. The lookup order is the same as in the phone
 * comparator: local cache when coherAccessFlag is "true", then the CAS store with optional
 * write-back, then the context entry. Here, though, the whole looked-up value is used as the Redis
 * key, without splitting. The finally block logs the key, id, outcome and type.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.common.CacheUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.nosql.NosqlUtils;
import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 
 * redis in操作的策略节点比较器实现
 * 
 */
public class RedisInOperatorImpl implements StrategyNodeComparator,ConfigCenterConstants{
	private static final Logger LOG = LogManager.getLogger(RedisInOperatorImpl.class);
	@Override
	public boolean compare(Object leftValue, Object rightValue,
			String redisAddress,String casAddress,String optionValue,Map<String,String> coherMap) {
		String casRslt = "";
		boolean whetherInRedis = false;
		try {
			if (!StringUtils.hasText((String)leftValue)) {//左侧值为空
				return whetherInRedis;
			}
			StringBuilder sb = new StringBuilder();
			// The key has the form <optionValue>_<leftValue>; for example, optionValue "EMAIL"
			// with "a@b" gives "EMAIL_a@b". optionValue is therefore both the cache prefix and the
			// CAS type.
			sb.append(optionValue);
			sb.append("_").append(leftValue);
			if (coherMap != null
					&& "true".equalsIgnoreCase(coherMap.get("coherAccessFlag"))) {
				casRslt = CacheUtils.getValue(sb.toString());
			}
			// Reached on a cache miss, on a blank cache value, or when cache access is off.
			if(!StringUtils.hasText(casRslt)){
			//根据key值及类型获取客户id——casResult
			casRslt = NosqlUtils.getSKFromCas(casAddress,(String)leftValue,optionValue);
			// Writes back only non-blank results, using coherDataExpireTime from coherMap as
			// given.
			if (coherMap != null && StringUtils.hasText(casRslt)
					&& "true".equalsIgnoreCase(coherMap.get("coherWriteBackFlag"))) {
				CacheUtils.putValue(sb.toString(), casRslt,
						coherMap.get("coherDataExpireTime"));
			}
			}
			// Recorded even when empty, before the empty check below.
			ConfigCenterDatacontext.set(sb.toString(), casRslt);
			if (!StringUtils.hasLength(casRslt)) 
				return false; //如果根据key值没有获取到对应的客户ID，则返回false
			// Unlike the phone variant, the whole CAS value is the Redis key, even if it holds
			// several ids.
			String getResult = NosqlUtils.getSKFromRedis(redisAddress,casRslt);
			if(StringUtils.hasText(getResult)){//去redis查询key值
				whetherInRedis = true;
			}
			return whetherInRedis;
		}finally{
			if (LOG.isInfoEnabled()) {
				StringBuilder logInfo = new StringBuilder();
				String evtTraceId = ConfigCenterDatacontext.get("evtTraceId"); 
				// Also logs the type, so entries from different optionValues can be told apart.
				logInfo.append("白名单").append(",流水号:").append(evtTraceId).append(",key值:").append(leftValue).append(",客户id:").
				append(casRslt).append("缓存:").append(whetherInRedis).append(",类型:").append(optionValue);
				LOG.info(logInfo.toString());
			}
		}
		
	}

}
