/*
 * STAND-IN: replaces the maker's cache library (not available here). Only the member that
 * NosqlUtils calls. Backed by Redis through Jedis.
 */
package com.symetor.dp.cache;

/**
 * Reads a value by key from the cache servers.
 */
public interface CacheAccessor {

	Object get(String key);
}
