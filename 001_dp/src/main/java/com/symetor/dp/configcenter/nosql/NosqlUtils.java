/*
 * Resolves sharding keys through Cassandra-index and Redis clients that are built on first use for
 * each address string. Each address is parsed into hosts and merged into one client by a
 * multi-connection factory. The client is then kept in a static map, so later calls with the same
 * string reuse it. getSKFromCas and getSKFromRedis turn a NullPointerException from a null address
 * or an unbuilt client into a null result. Failures while building a client escape as
 * ZookeeperException.
 */
package com.symetor.dp.configcenter.nosql;

import com.symetor.dp.cache.CacheAccessor;
import com.symetor.dp.cache.redis.SimpleRedisAccessorFactory;
import com.symetor.dp.cache.redis.multiconn.MultiRedisAccessorFactory;
import com.symetor.dp.nosql.client.NsqlMapException;
import com.symetor.dp.nosql.index.NsqlMapIndexClient;
import com.symetor.dp.nosql.index.multiconn.MultiNsqlMapIndexClientFactory;
import com.symetor.dp.zookeeper.ZookeeperException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Desc: 交易通道查询分片键的工具类
 */
public class NosqlUtils {
    private static final Logger LOG = LoggerFactory.getLogger(NosqlUtils.class);
    /**
     * Keyed by the exact address string, so two spellings of one cluster get separate clients; the
     * shown code never removes an entry.
     */
    private static ConcurrentHashMap<String, NsqlMapIndexClient> casClientMap = new ConcurrentHashMap<String, NsqlMapIndexClient>();
    private static ConcurrentHashMap<String, CacheAccessor> redisClientMap = new ConcurrentHashMap<String, CacheAccessor>();
    /**
     * Both flags hold the shared Boolean.TRUE instance, so the Cassandra and Redis synchronized
     * blocks lock one object and never build clients at the same time.
     */
    private static Boolean CASS_SYN_FLG = Boolean.valueOf(true);
    private static Boolean REDIS_SYN_FLG = Boolean.valueOf(true);
    /**
     * 根据CAS的地址和info值来获取SK
     * 
     * @param cassandraIPKey
     * @param bizId
     * @param bizType
     * @return
     */
    public static String getSKFromCas(String cassandraIPKey, String bizId,
            String bizType) {
        String res = null;
        try {
            // Type "7" is looked up in the temporary index by id alone; every other type goes to
            // the constant index with the type as a second key.
            if (NoSqlConstants.TYPE_EVT_TRACE_ID.equals(bizType)) { // 如果是流水号的话
                res = getCasClient(cassandraIPKey).findTemporaryIndex(bizId);
            } else {
                res = getCasClient(cassandraIPKey).findConstantIndex(bizId,
                        bizType);
            }
        } catch (NullPointerException npe) {
            // 客户端不可用时返回null
            res = null;
        }
        // Null also when getCasClient returned null for a malformed address, or when the address
        // is null and the map lookup threw.
        return res;
    }

    /**
     * 获取查询location的Cassandra的访问客户端
     * 
     * @param cassandraIPKey
     * @return
     */
    public static NsqlMapIndexClient getCasClient(String cassandraIPKey) {
        if (null != casClientMap && casClientMap.get(cassandraIPKey)!=null) {
            return casClientMap.get(cassandraIPKey);
        } else {
            List<String> ips = new ArrayList<String>();
            String port = "";
            String keyspace = "";
            // Clusters are separated by "|", hosts by ",", and each host is ip:port:keyspace. For
            // example, "h1:9042:ks,h2:9042:ks|h3:9042:ks2" gives ips [h1,h2,h3], with port 9042
            // and keyspace ks2 taken from the last host read.
            String[] clsts = split(cassandraIPKey, "\\|");
            for (String clst : clsts) {
                String[] clstAddr = split(clst, ",");
                for (String ipaddr : clstAddr) {
                    String[] addr = split(ipaddr, ":");
                    // One entry with fewer than three parts aborts the whole parse with null and
                    // caches nothing, so the next call parses again.
                    if (addr == null || addr.length < 3) {
                        LOG.error("分布式数据库地址为空。");
                        return null;
                    } else {
                        ips.add(addr[0]);
                        port = addr[1];
                        keyspace = addr[2];
                    }
                }
            }

            // 进行线程同步，避免多线程同时初始化
            synchronized (CASS_SYN_FLG) {
                // Another thread may have built the client while this one waited.
                if (casClientMap.get(cassandraIPKey) != null) {
                    return casClientMap.get(cassandraIPKey);
                }
                try {
                    LOG.info("cassandra IP Key is: " + cassandraIPKey);
                    // All hosts from every "|"-separated cluster go into one client that uses a
                    // single port and keyspace.
                    MultiNsqlMapIndexClientFactory multiClientFactory = new MultiNsqlMapIndexClientFactory(
                            ips, port, keyspace);
                    NsqlMapIndexClient newClient = multiClientFactory
                            .getClient();
                    casClientMap.put(cassandraIPKey, newClient);
                    return casClientMap.get(cassandraIPKey);
                } catch (NsqlMapException e) {
                    LOG.error("初始化Cassandra访问客户端异常:" + e.getMessage(), e);
                    // This method declares no throws, so ZookeeperException is unchecked;
                    // getSKFromCas does not catch it, so it reaches the fetcher's caller.
                    throw new ZookeeperException(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * 根据Redis的地址和业务索引值来获取SK
     * 
     * @param redisIPKey
     * @param bizId
     * @return
     */
    public static String getSKFromRedis(String redisIPKey, String bizId) {
        String res = null;
        try {
            // A null address or accessor surfaces as NullPointerException and becomes null here; a
            // ZookeeperException from building the accessor is not caught.
            res = (String) getRedisClient(redisIPKey).get(bizId);
        } catch (NullPointerException npe) {
            res = null;
        }
        return res;
    }

    /**
     * 获取Redis的访问客户端
     * 
     * @param redisIPKey
     * @return
     */
    public static CacheAccessor getRedisClient(String redisIPKey) {
        if ((null != redisClientMap) && (redisClientMap.get(redisIPKey) != null)) {
            return redisClientMap.get(redisIPKey);
        } else {
            // 同步初始化Redis访问客户端
            synchronized (REDIS_SYN_FLG) {
                // Another thread may have built the accessor while this one waited.
                if (redisClientMap.get(redisIPKey) != null) {
                    return redisClientMap.get(redisIPKey);
                }
                try {
                    SimpleRedisAccessorFactory accFact = null;
                    // Each non-blank "|"-separated part becomes its own factory, configured from
                    // redis.properties plus that part's server info. For example, "r1:6379|
                    // |r2:6379" yields two factories.
                    String[] arrIPKey = redisIPKey.split("\\|");
                    List<SimpleRedisAccessorFactory> aFactList = new ArrayList<SimpleRedisAccessorFactory>();
                    LOG.info("redis IP Key is: " + redisIPKey);
                    for (String ip : arrIPKey) {
                        if (StringUtils.isNotBlank(ip)) {
                            accFact = new SimpleRedisAccessorFactory(
                                    "redis.properties");
                            accFact.setSrvInfoList(ip);
                            aFactList.add(accFact);
                        }
                    }
                    MultiRedisAccessorFactory multiAccFact = new MultiRedisAccessorFactory();
                    multiAccFact.setAccessorFactoryList(aFactList);
                    CacheAccessor newAccessor = multiAccFact
                            .getCacheAccessor();
                    redisClientMap.put(redisIPKey, newAccessor);
                    return redisClientMap.get(redisIPKey);
                } catch (Throwable e) {
                    LOG.error("初始化Redis访问客户端异常:" + e.getMessage(), e);
                    throw new ZookeeperException(e.getLocalizedMessage(), e);
                }
            }
        }
    }
    
    /** 根据正则表达式分离出字符串来 */
    private static String[] split(String value, String regex) {
        // Null in gives null out; getCasClient checks this only for the innermost host split.
        return value != null ? value.split(regex) : null;
    }
}
