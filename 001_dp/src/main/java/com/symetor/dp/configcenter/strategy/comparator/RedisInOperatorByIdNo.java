/*
 * Resolves an identity document number to a value that may hold several fields, uses its first
 * field as the customer id, and matches when that id gets a text reply from Redis. The value comes
 * from the local cache when coherMap enables reading and the cache has it, otherwise from CAS,
 * with an optional write-back. The full value is stored in ConfigCenterDatacontext before
 * splitting. The finally block logs the outcome of every call.
 */
package com.symetor.dp.configcenter.strategy.comparator;

import com.symetor.dp.common.CacheUtils;
import com.symetor.dp.common.DpCommonUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.client.ConfigCenterClient;
import com.symetor.dp.configcenter.nosql.NoSqlConstants;
import com.symetor.dp.configcenter.nosql.NosqlUtils;
import com.symetor.dp.configcenter.strategy.StrategyNodeComparator;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 按身份证号
 * 从cas接口查询到客户id后，再到redis中比较
 * 
 *
 */
public class RedisInOperatorByIdNo implements StrategyNodeComparator, ConfigCenterConstants{

	private static final Logger LOG = LogManager.getLogger(RedisInOperatorByIdNo.class);
	
	@Override
	public boolean compare(Object leftValue, Object rightValue, String redisAddress, String casAddress, String optionValue, Map<String, String> coherMap) {
		String casRslt = "";
		boolean whetherInRedis = false;
		try {
			if (!StringUtils.hasText((String)leftValue)) {
				return whetherInRedis;
	        }
			// The key is TYPE_CREDENTIALS, then "_", then the document number, for example
			// TYPE_CREDENTIALS followed by _X1. It names both the cache entry and the context
			// entry.
			StringBuilder sb = new StringBuilder();
			sb.append(NoSqlConstants.TYPE_CREDENTIALS);
			sb.append("_");
			sb.append(leftValue);
			//调用cas接口前，优先用cache取客户id
			if(coherMap!=null && "true".equalsIgnoreCase(coherMap.get("coherAccessFlag"))) {
				casRslt = CacheUtils.getValue(sb.toString());
			}
			//如果在cache里未取到，调用cas相关接口
			if (!StringUtils.hasText(casRslt)) {  
				casRslt = NosqlUtils.getSKFromCas(casAddress, (String)leftValue,NoSqlConstants.TYPE_CREDENTIALS);
				//如果回写标识为true，写到cache里
				if(coherMap!=null && StringUtils.hasText(casRslt) && "true".equalsIgnoreCase(coherMap.get("coherWriteBackFlag"))) {
					CacheUtils.putValue(sb.toString(),casRslt,coherMap.get("coherDataExpireTime"));
				}
	        }
			
			//存上下文
			ConfigCenterDatacontext.set(sb.toString(), casRslt);
			
			// An empty value returns false before splitting or calling Redis.
			if(!StringUtils.hasLength(casRslt)){
				return false;
			}
			// The value is split on ConfigCenterClient.splitStr and only the first element is
			// used. An empty list gives false.
			List<String> rst = DpCommonUtils.splitStr(casRslt,ConfigCenterClient.splitStr);
			if (rst.size()<1){
				return false;
			}
			// Reassigning casRslt means the context keeps the unsplit value, while the Redis key
			// and the log use the first field.
			casRslt = rst.get(0);
	        String getResult = NosqlUtils.getSKFromRedis(redisAddress, casRslt);
	        if (StringUtils.hasText(getResult)) {
	        	whetherInRedis = true;
	        }
			return whetherInRedis;
		} finally {
			// This executes on every return and on exceptions. A blank input logs "" as the id and
			// false.
			if (LOG.isInfoEnabled()) {
				StringBuilder logInfo = new StringBuilder();
				String evtTraceId =  ConfigCenterDatacontext.get("evtTraceId");
				logInfo.append("白名单,流水号:");
				logInfo.append(evtTraceId);
				logInfo.append(",证件号:");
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
