/*
 * STAND-IN: replaces the maker's cache library (not available here). Only the members that
 * NosqlUtils calls.
 */
package com.symetor.dp.cache.redis.multiconn;

import com.symetor.dp.cache.CacheAccessor;
import com.symetor.dp.cache.redis.SimpleRedisAccessorFactory;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Several Redis servers: a read goes to each in list order until one answers with a value. A
 * server that cannot be reached is skipped; if none can, the last connection error is thrown.
 */
public class MultiRedisAccessorFactory {

	private List<SimpleRedisAccessorFactory> accessorFactoryList = new ArrayList<SimpleRedisAccessorFactory>();

	public void setAccessorFactoryList(List<SimpleRedisAccessorFactory> accessorFactoryList) {
		this.accessorFactoryList = accessorFactoryList;
	}

	public CacheAccessor getCacheAccessor() {
		return key -> {
			JedisConnectionException lastError = null;
			boolean answered = false;
			for (SimpleRedisAccessorFactory factory : accessorFactoryList) {
				try {
					Object value = factory.getCacheAccessor().get(key);
					answered = true;
					if (value != null) {
						return value;
					}
				} catch (JedisConnectionException e) {
					lastError = e;
				}
			}
			if (!answered && lastError != null) {
				throw lastError;
			}
			return null;
		};
	}
}
