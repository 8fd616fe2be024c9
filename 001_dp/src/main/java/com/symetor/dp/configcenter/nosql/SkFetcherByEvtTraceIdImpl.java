/*
 * Finds the sharding key for a trace number. It reads the request data context under "7_" plus the
 * number, or else queries Cassandra, and returns the key as a one-element list. coherMap and
 * splitChar are not used.
 */
package com.symetor.dp.configcenter.nosql;

import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.multidb.ShardingkeyFetcher;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 根据流水号，获取sk
 *
 */
public class SkFetcherByEvtTraceIdImpl implements ShardingkeyFetcher,ConfigCenterConstants {

    @Override
    public List<String> getShardingKey(String address, String relatedKey,
            String keyType, String splitChar, Map<String, String> coherMap) {
        // A null or blank number returns null.
        if(!StringUtils.hasText(relatedKey)){
            return null;
        }
        //数据环境中取sk
        StringBuilder sb=new StringBuilder();
        sb.append(NoSqlConstants.TYPE_EVT_TRACE_ID);
        sb.append("_");
        sb.append(relatedKey);
        
        String result;
        if(ConfigCenterDatacontext.has(sb.toString())){
            result = ConfigCenterDatacontext.get(sb.toString());
        }else{
            // Type "7" makes getSKFromCas use the temporary index, queried by the number alone.
            result = NosqlUtils.getSKFromCas(address, relatedKey, NoSqlConstants.TYPE_EVT_TRACE_ID);
        }
        
        // If both sources miss, the list contains one null element.
        List<String> arrList = new ArrayList<String>();
        arrList.add(result);
        return arrList;
    }

}
