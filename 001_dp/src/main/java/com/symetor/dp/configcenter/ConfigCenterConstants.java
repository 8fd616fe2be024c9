/*
 * Shared string constants for the config-center cache: role ids, the default tenancy id, the
 * available and unavailable status codes, read and write service flags, route modes, the default
 * basket number and coordination-system key names. The config classes implement this interface so
 * they can use the constants unqualified, and they compare status values against the A and U codes
 * ignoring case.
 */
package com.symetor.dp.configcenter;

public interface ConfigCenterConstants {

	/**
	 * 试算角色ID
	 */
	public static final String TR_ROLE_ID = "tr";

	/**
	 * 基础角色ID
	 */
	public static final String CP_ROLE_ID = "cp";
	/**
	 * 研发角色ID
	 */
	public static final String RD_ROLE_ID = "rd";

	/**
	 * 默认多租户ID
	 */
	public static final String DEFAULT_MULTITENANCY_ID = "CN000";
	/**
	 * 状态---可用
	 */
	public static final String AVAILABLE_STATUS = "A";
	/**
	 * 状态---不可用
	 */
	public static final String UNAVAILABLE_STATUS = "U";

	/**
	 * 服务的读写标志【读】
	 */
	public static final String SRV_READ_FLAG = "0";
	/**
	 * 服务的读写标志【写】
	 */
	public static final String SRV_WRITE_FLAG = "1";

	/**
	 * hash路由模式
	 */
	public static final String ROUTE_HASH = "hash";
	/**
	 * 集中路由模式
	 */
	public static final String ROUTE_CENTRAL = "central";
	/**
	 * 静态数据源路由模式
	 */
	public static final String ROUTE_DS = "ds";

	/**
	 * 默认篮子号(表示不需要进行路由)
	 */
	public static final String DEFAULT_BASKET_NO = "000000";

	/**
	 * 协调系统访问标记
	 */
	public static final String COHER_ACCESS_FLAG = "coherAccessFlag";
	
	/**
	 * 协调系统回写标记
	 */
	public static final String COHER_WRITE_BACK_FLAG = "coherWriteBackFlag";
	
	/**
	 * 协调系统数据过期时间
	 */
	public static final String COHER_DATA_EXPIRE_TIME = "coherDataExpireTime";

}
