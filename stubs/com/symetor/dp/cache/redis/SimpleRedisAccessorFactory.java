/*
 * STAND-IN: replaces the maker's cache library (not available here). Only the members that
 * NosqlUtils calls. Connects to one Redis server with Jedis.
 */
package com.symetor.dp.cache.redis;

import com.symetor.dp.cache.CacheAccessor;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

/**
 * One Redis server, given as "host:port". The properties resource named in the constructor is
 * not read by this stand-in.
 */
public class SimpleRedisAccessorFactory {

	private JedisPooled jedis;

	public SimpleRedisAccessorFactory(String propertiesResource) {
	}

	public void setSrvInfoList(String serverInfo) {
		this.jedis = new JedisPooled(HostAndPort.from(serverInfo.trim()));
	}

	public CacheAccessor getCacheAccessor() {
		return jedis::get;
	}
}
