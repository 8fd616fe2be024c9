package com.symetor.dp.zookeeper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

/**
 * 
 * Title: ConfigCenterDatacontext.java
 * <p/>
 * Description:  
 * 线程级数据上下文
 */
public class ConfigCenterDatacontext {

	private static final ThreadLocal<Map<String, String>> dataContext = new ThreadLocal<Map<String, String>>();

	/**
	 * 构建数据上下文
	 * 
	 * @return
	 */
	public static Map<String, String> build() {
		// Replaces any map this thread already had, dropping its values. ConcurrentHashMap rejects
		// null keys and values.
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		dataContext.set(map);
		return map;
	}

	/**
	 * 判断当前线程中是否存在key对应的数据
	 *
	 * @param key 参数名称
	 * @return Boolean  是否存在
	 */
	public static boolean has(String key) {
		Map<String, String> map = dataContext.get();

		boolean hasKey = false ;

		if(null != map) {
			hasKey = map.containsKey(key);
		}

		return hasKey;
	}

	/**
	 * 设置参数
	 * 
	 * @param key
	 *            参数名称
	 * @param value
	 *            参数值
	 */
	public static void set(String key, String value) {
		Map<String, String> map = dataContext.get();

		//如果当前线程没有上下文数据，重新构建一个
		if(null == map){
			map = build();
		}

		//value为空或空白，放个空字符串
		if(!StringUtils.hasText(value)){
			map.put(key, "");
		}else{
			map.put(key, value);
		}
	}

	/**
	 * 获取参数
	 * 
	 * @param key
	 *            参数名称
	 * @return
	 */
	public static String get(String key) {

		String value = null;

		Map<String, String> map = dataContext.get();

		if (null == map) {
			return value;
		}

		return map.get(key);

	}

	/**
	 * 释放清空当前线程中的数据
	 */
	public static void release() {

		// The map lives as long as the thread. On pooled threads it carries over to the next task
		// unless released.
		dataContext.remove();
	}
}
