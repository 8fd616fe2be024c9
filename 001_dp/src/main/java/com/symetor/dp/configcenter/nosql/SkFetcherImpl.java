/*
 * Looks up a sharding key for whatever keyType the caller supplies. It checks the data context
 * under keyType + "_" + relatedKey, then the optional shared cache, then Cassandra. A fresh
 * Cassandra value is written back when allowed, and the key is returned as a one-element list.
 */
package com.symetor.dp.configcenter.nosql;

import com.symetor.dp.common.CacheUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.multidb.ShardingkeyFetcher;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 海量数据库分片键值sk获取
 */
public class SkFetcherImpl implements ShardingkeyFetcher, ConfigCenterConstants {
    private final static Logger LOG = LogManager
            .getLogger(SkFetcherImpl.class);

    /**
     * 先检测数据环境中是否存在分片键，有则使用，否则查询缓存，再无则调用cassandra检索.
     */
    @Override
    public List<String> getShardingKey(String address, String relatedKey,
        String keyType, String splitChar, Map<String, String> coherMap) {
        // Null or blank keys return null.
        if (!StringUtils.hasText(relatedKey)) {
            return null;
        }
        String result = null;
        // 数据环境中取sk
        StringBuilder sb = new StringBuilder();
        // keyType is not validated; a null one appends as "null", and "7" routes the Cassandra
        // lookup to the temporary index.
        sb.append(keyType);
        sb.append("_");
        sb.append(relatedKey);
        if (ConfigCenterDatacontext.has(sb.toString())) {
            result = ConfigCenterDatacontext.get(sb.toString());
        } else {
        	// The cache is read only when coherMap is present and coherAccessFlag equals "true"
        	// ignoring case; a blank cached value falls through to Cassandra.
        	if(coherMap != null && "true".equalsIgnoreCase(coherMap.get("coherAccessFlag"))){
        		result = CacheUtils.getValue(sb.toString());
        	}
        	if(!StringUtils.hasText(result)){
        		result = NosqlUtils.getSKFromCas(address, relatedKey, keyType);
            	//判断缓存是否可回写
            	if(coherMap != null && StringUtils.hasText(result) && "true".equalsIgnoreCase(coherMap.get("coherWriteBackFlag"))){
            		// Only a non-blank value just fetched from Cassandra is written back, so cache
            		// hits are not rewritten.
            		CacheUtils.putValue(sb.toString(),result,coherMap.get("coherDataExpireTime"));
            	}
        	}
            // 在info级别输出日志
            if (LOG.isInfoEnabled()) {
                StringBuilder logInfo = new StringBuilder();
                String evtTraceId=ConfigCenterDatacontext.get("evtTraceId");
                logInfo.append("获取索引键,流水号:");
                logInfo.append(evtTraceId);
                logInfo.append(",key值:");            
                logInfo.append(relatedKey);
                logInfo.append(",客户id:");
                logInfo.append(result);
                logInfo.append(",类型:");
                logInfo.append(keyType);
                LOG.info(logInfo.toString());
            }
        }
        // A miss everywhere returns a list with one null element, not an empty list.
        List<String> arrList = new ArrayList<String>();
        arrList.add(result);
        return arrList;
    }

}
