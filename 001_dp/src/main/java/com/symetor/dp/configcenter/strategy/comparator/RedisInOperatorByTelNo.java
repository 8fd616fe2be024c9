/*
 * Decides whether a phone number, passed as leftValue, maps to a customer id that has an entry in
 * Redis; rightValue is not used. The id is looked up under the key TYPE_PHONE + "_" + number,
 * first in the local cache when coherAccessFlag is "true", then in the CAS store, and a CAS hit
 * can be written back to the cache. The raw lookup result is stored in ConfigCenterDatacontext
 * under the same key. Only the first part of that result, split by ConfigCenterClient.splitStr, is
 * queried in Redis. The finally block logs the trace id, phone, id and outcome.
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

public class RedisInOperatorByTelNo implements StrategyNodeComparator,ConfigCenterConstants{
	private static final Logger LOG = LogManager.getLogger(RedisInOperatorByTelNo.class);
	@Override
	public boolean compare(Object leftValue, Object rightValue,
			String redisAddress,String casAddress,String optionValue,Map<String,String> coherMap) {
		// Starts as "" so that an early return still logs an empty id.
		String casRslt = "";
		boolean whetherInRedis = false;
		try {
			// Casts leftValue to String, so leftValue must be a String or null. A null, empty or
			// whitespace-only phone returns false before any lookup.
			if (!StringUtils.hasText((String)leftValue)) {//左侧值为空
				return whetherInRedis;
			}
			// The key has the form <TYPE_PHONE>_<phone>. It is shared by the cache read, the
			// write-back and the context entry.
			StringBuilder sb = new StringBuilder();
			sb.append(NoSqlConstants.TYPE_PHONE);
			sb.append("_").append(leftValue);

			if (coherMap != null
					&& "true".equalsIgnoreCase(coherMap.get("coherAccessFlag"))) {
				casRslt = CacheUtils.getValue(sb.toString());
			}
			// Runs when cache access is off and also when the cache returns a blank value, so CAS
			// is the fallback in both cases.
			if(!StringUtils.hasText(casRslt)){
			//根据手机号获取客户id——casResult
			casRslt = NosqlUtils.getSKFromCas(casAddress,(String)leftValue,NoSqlConstants.TYPE_PHONE);
			// Only non-blank CAS results are written back, so a miss is looked up again on the
			// next call.
			if (coherMap != null && StringUtils.hasText(casRslt)
					&& "true".equalsIgnoreCase(coherMap.get("coherWriteBackFlag"))) {
				CacheUtils.putValue(sb.toString(), casRslt,
						coherMap.get("coherDataExpireTime"));
			}
			}
			// Stored before the empty check, so an empty result is also recorded under the key.
			ConfigCenterDatacontext.set(sb.toString(), casRslt);
			if (!StringUtils.hasLength(casRslt)) 
				return false; //如果根据手机号没有获取到对应的客户ID，则返回false
			// With casRslt "A" + splitStr + "B", only "A" is checked in Redis.
			List<String> rst = DpCommonUtils.splitStr(casRslt, ConfigCenterClient.splitStr);
			if(rst.size() < 1){
				return false;
			}
			// Overwrites casRslt, so the log shows the first id rather than the whole stored
			// value.
			casRslt = rst.get(0);
			String getResult = NosqlUtils.getSKFromRedis(redisAddress,casRslt);
			// A whitespace-only Redis value counts as absent.
			if(StringUtils.hasText(getResult)){//去redis查询key值
				whetherInRedis = true;
			}
			return whetherInRedis;
		}finally{
			if (LOG.isInfoEnabled()) {
				StringBuilder logInfo = new StringBuilder();
				String evtTraceId = ConfigCenterDatacontext.get("evtTraceId"); 
				logInfo.append("白名单").append(",流水号:").append(evtTraceId).append(",手机号:").append(leftValue).append(",客户id:").append(casRslt).append("缓存:").append(whetherInRedis);
				LOG.info(logInfo.toString());
			}
		}
		
	}

}
