/*
 * Finds the sharding keys for a credit card number under type "9". It uses the request data
 * context, or else goes straight to the Cassandra constant index, with no shared cache and no use
 * of coherMap.
 */
package com.symetor.dp.configcenter.nosql;

import com.symetor.dp.common.DpCommonUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.multidb.ShardingkeyFetcher;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 根据信用卡卡号，获取sk
 */
public class SkFetcherByCreditCrdNoImpl implements ShardingkeyFetcher,ConfigCenterConstants {

    @Override
    public List<String> getShardingKey(String address, String relatedKey,
            String keyType, String splitChar, Map<String, String> coherMap) {
        // A null or blank number returns null before any lookup.
        if(!StringUtils.hasText(relatedKey)){
            return null;
        }
        //数据环境中取sk
        StringBuilder sb=new StringBuilder();
        sb.append(NoSqlConstants.TYPE_CREDIT_CARD);
        sb.append("_");
        sb.append(relatedKey);
        String result;
        // The key is "9_" plus the number; a stored context value is split exactly like a
        // Cassandra result.
        if(ConfigCenterDatacontext.has(sb.toString())){
            result = ConfigCenterDatacontext.get(sb.toString());
        }else{
            result = NosqlUtils.getSKFromCas(address, relatedKey, NoSqlConstants.TYPE_CREDIT_CARD);
        }
        
        //组成列表，并返回，信用卡是1对多关系
        return  DpCommonUtils.splitStr(result, splitChar);
    }

}
