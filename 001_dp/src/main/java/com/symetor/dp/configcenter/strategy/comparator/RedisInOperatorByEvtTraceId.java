/*
 * Matches when the CAS lookup for the left value, typed as an event trace id, returns any
 * non-empty result. The cache is not consulted and Redis is never queried. The raw CAS result is
 * stored in ConfigCenterDatacontext under TYPE_EVT_TRACE_ID, then "_", then the trace id, and each
 * call is logged.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.nosql.NoSqlConstants;
import com.symetor.dp.configcenter.nosql.NosqlUtils;
import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 按流水号
 * 从cas接口查询，查到结果即视为命中
 * 
 *
 */
public class RedisInOperatorByEvtTraceId implements StrategyNodeComparator, ConfigCenterConstants{

	private static final Logger LOG = LogManager.getLogger(RedisInOperatorByEvtTraceId.class);
	
	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		String casRslt = "";
		boolean whetherInRedis = false;
		try {
			if (!StringUtils.hasText((String)leftValue)) {
				return whetherInRedis;
	        }
			// CAS is called directly, with no coherMap cache read or write-back, and before the
			// context key is built.
			casRslt = NosqlUtils.getSKFromCas(casAddress, (String)leftValue,NoSqlConstants.TYPE_EVT_TRACE_ID);
			
			StringBuilder sb = new StringBuilder();
			sb.append(NoSqlConstants.TYPE_EVT_TRACE_ID);
			sb.append("_");
			sb.append(leftValue);
			//存上下文
			ConfigCenterDatacontext.set(sb.toString(), casRslt);
			
			// Only the length of the result decides the match, and its content is not examined. A
			// null or empty result gives false.
			if(!StringUtils.hasLength(casRslt)){
				return false;
			}
	        whetherInRedis = true;
			return whetherInRedis;
		} finally {
			// Here the input itself is logged as the trace number, and nothing is read from the
			// context for it.
			if (LOG.isInfoEnabled()) {
				StringBuilder logInfo = new StringBuilder();
				logInfo.append("白名单,流水号:");
				logInfo.append(leftValue);
				logInfo.append("缓存:");
				logInfo.append(whetherInRedis);
				LOG.info(logInfo.toString());
			}
		}
	}

}
