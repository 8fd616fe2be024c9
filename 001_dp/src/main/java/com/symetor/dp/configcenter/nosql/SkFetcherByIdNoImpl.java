/*
 * Finds the sharding keys for an identity document number under type "6". It tries the request
 * data context, then the shared cache if enabled, then the Cassandra constant index. The found
 * value is split on splitChar into a list.
 */
package com.symetor.dp.configcenter.nosql;

import com.symetor.dp.common.CacheUtils;
import com.symetor.dp.common.DpCommonUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.multidb.ShardingkeyFetcher;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 根据证件号，获取sk
 *
 */
public class SkFetcherByIdNoImpl implements ShardingkeyFetcher,ConfigCenterConstants {

    @Override
    public List<String> getShardingKey(String address, String relatedKey,
            String keyType, String splitChar, Map<String, String> coherMap) {
        // Null or blank input returns null.
        if(!StringUtils.hasText(relatedKey)){
            return null;
        }
        String result = null;
        //数据环境中取sk
        StringBuilder sb=new StringBuilder();
        sb.append(NoSqlConstants.TYPE_CREDENTIALS);
        sb.append("_");
        sb.append(relatedKey);
        // The key is "6_" plus the number; a context value is split the same way as a fetched one.
        if(ConfigCenterDatacontext.has(sb.toString())){
            result = ConfigCenterDatacontext.get(sb.toString());
        }else{
            if(coherMap != null && "true".equalsIgnoreCase(coherMap.get("coherAccessFlag"))){
                result = CacheUtils.getValue(sb.toString());
            }
            // A blank cache value counts as a miss and falls through to Cassandra.
            if(!StringUtils.hasText(result)){
                result = NosqlUtils.getSKFromCas(address, relatedKey, NoSqlConstants.TYPE_CREDENTIALS);
                //判断缓存是否可回写
                if(coherMap != null && StringUtils.hasText(result) && "true".equalsIgnoreCase(coherMap.get("coherWriteBackFlag"))){
                    // Write-back requires coherMap, a non-blank Cassandra value and
                    // coherWriteBackFlag "true"; cache hits are not written again.
                    CacheUtils.putValue(sb.toString(),result,coherMap.get("coherDataExpireTime"));
                }
            }
        }
        //组成列表，并返回
        return  DpCommonUtils.splitStr(result, splitChar);
    }

}
