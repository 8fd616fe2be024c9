/*
 * Keeps one shared Coherence cache of string keys and values, joined lazily: getValue and putValue
 * call initCacheClient while the field is still null, and that method rejoins under the class lock
 * whenever the cache is missing or inactive.
 */
package com.symetor.dp.common;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import org.springframework.util.StringUtils;

/**
 * coh缓存(Oracle Coherence)访问工具
 */
public class CacheUtils {

	public static final String CACHE_NAME = "dp-coh-cache";

	private static volatile NamedCache<String, String> cache;

	/**
	 * 加入coherence集群并获取缓存
	 */
	public static synchronized void initCacheClient() {
		if (cache == null || !cache.isActive()) {
			cache = CacheFactory.getCache(CACHE_NAME);
		}
	}

	public static String getValue(String key) {
		if (cache == null) {
			initCacheClient();
		}
		return cache.get(key);
	}

	/**
	 * expireTime为过期毫秒数, 为空时不过期
	 */
	public static void putValue(String key, String value, String expireTime) {
		if (cache == null) {
			initCacheClient();
		}
		if (StringUtils.hasText(expireTime)) {
			// Padding is trimmed first, so " 5000 " means 5000 ms; any text that is not a number
			// throws NumberFormatException.
			cache.put(key, value, Long.parseLong(expireTime.trim()));
		} else {
			cache.put(key, value);
		}
	}
}
