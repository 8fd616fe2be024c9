/*
 * Resolves an account number to a customer id and matches when that id gets a text reply from
 * Redis. The id comes from the local cache when coherMap enables reading and the cache has it,
 * otherwise from CAS. A non-blank CAS result may be written back to the cache. The resolved id is
 * stored in ConfigCenterDatacontext under the cache key. Every exit, including an exception, logs
 * the trace id, the account, the id and the outcome.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.common.CacheUtils;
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
 * 按账号做黑白名单
 * 从cas接口查询到客户id后，再到redis中比较
 * 
 *
 */
public class RedisInOperatorByAcc implements StrategyNodeComparator, ConfigCenterConstants{

	private static final Logger LOG = LogManager.getLogger(RedisInOperatorByAcc.class);
	
	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		String casRslt = "";
		boolean whetherInRedis = false;
		try {
			if (!StringUtils.hasText((String)leftValue)) {
				return whetherInRedis;
	        }
			// The key is TYPE_ACCOUNT, then "_", then the account, so account 6222 gives
			// TYPE_ACCOUNT followed by _6222. The same key names both the cache entry and the
			// context entry.
			StringBuilder sb = new StringBuilder();
			sb.append(NoSqlConstants.TYPE_ACCOUNT);
			sb.append("_");
			sb.append(leftValue);
			//调用cas接口前，优先用cache取客户id
			if(coherMap!=null && "true".equalsIgnoreCase(coherMap.get("coherAccessFlag"))) {
				casRslt = CacheUtils.getValue(sb.toString());
			}
			//如果在cache里未取到，调用cas相关接口
			if (!StringUtils.hasText(casRslt)) {  
				casRslt = NosqlUtils.getSKFromCas(casAddress, (String)leftValue,NoSqlConstants.TYPE_ACCOUNT);
				//如果回写标识为true，写到cache里
				if(coherMap!=null && StringUtils.hasText(casRslt) && "true".equalsIgnoreCase(coherMap.get("coherWriteBackFlag"))) {
					CacheUtils.putValue(sb.toString(),casRslt,coherMap.get("coherDataExpireTime"));
				}
	        }
			
			//存上下文
			ConfigCenterDatacontext.set(sb.toString(), casRslt);
			
			// An empty id ends with false and no Redis call, but the context entry has already
			// been set to that empty value.
			if(!StringUtils.hasLength(casRslt)){
				return false;
			}
	        String getResult = NosqlUtils.getSKFromRedis(redisAddress, casRslt);
	        if (StringUtils.hasText(getResult)) {
	        	whetherInRedis = true;
	        }
			return whetherInRedis;
		} finally {
			// This runs on every return and on exceptions. A blank input logs an empty id and
			// false, because neither variable has been changed at that point.
			if (LOG.isInfoEnabled()) {
				StringBuilder logInfo = new StringBuilder();
				String evtTraceId =  ConfigCenterDatacontext.get("evtTraceId");
				logInfo.append("白名单,流水号:");
				logInfo.append(evtTraceId);
				logInfo.append("账号:");
				logInfo.append(leftValue);
				logInfo.append(",客户id:");
				logInfo.append(casRslt);
				logInfo.append("缓存:");
				logInfo.append(whetherInRedis);
				LOG.info(logInfo.toString());
			}
		}
	}

}
