package com.symetor.dp.configcenter.client;

import java.util.List;
import java.util.Map;

/**
 * In the four-argument getCompAddress, routeRoleId directly follows shardingkey. In the six-,
 * eight- and nine-argument forms multiTenancyId comes between them, so arguments cannot be carried
 * between forms by position.
 */
public interface RouteClient {

	/**
	 * 获取服务地址
	 * @param srvId
	 * @param shardingkey
	 * @param logStr
	 * @return
	 */
	String getCompAddress(String srvId, String shardingkey, String logStr);
	
	/**
	 * 获取服务地址
	 * @param srvId
	 * @param shardingkey
	 * @param routeRoleId
	 * @param logStr
	 * @return
	 */
	String getCompAddress(String srvId, String shardingkey, String routeRoleId, String logStr);
	
	
	/**
	 * 获取服务地址
	 * @param srvId
	 * @param shardingkey
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @param obj
	 * @param logStr
	 * @return
	 */
	String getCompAddress(String srvId, String shardingkey, String multiTenancyId, String routeRoleId, Object obj, String logStr);
	
	
	/**
	 * 获取服务地址
	 * @param srvId
	 * @param shardingkey
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @param obj
	 * @param basketNo
	 * @param spuId
	 * @param logStr
	 * @return
	 */
	String getCompAddress(String srvId, String shardingkey, String multiTenancyId, String routeRoleId, Object obj, String basketNo, String spuId, String logStr);
	
	
	/**
	 * 获取服务地址
	 * @param srvId
	 * @param shardingkey
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @param obj
	 * @param basketNo
	 * @param spuId
	 * @param logStr
	 * @param isInnerAccess
	 * @return
	 */
	String getCompAddress(String srvId, String shardingkey, String multiTenancyId, String routeRoleId, Object obj, String basketNo, String spuId, String logStr, String isInnerAccess);
	
	
	/**
	 * 获取sharding key
	 * @param serviceId
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @param object
	 * @return
	 */
	String getShardingkey(String serviceId, String multiTenancyId, String routeRoleId, Object object);

	/**
	 *  获取module的db信息
	 * @param serviceId
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @return
	 */
	Map<String, Map<String, List<String>>> getModuleDbInfo(String serviceId, String multiTenancyId, String routeRoleId);

	/**
	 * 获取数据库连接信息
	 * @param serviceId
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @param shardingKey
	 * @return
	 */
	String getDbinfoByShardingkey(String serviceId, String multiTenancyId, String routeRoleId, String shardingKey);

	/**
	 * 获取db的个数
	 * @param srvId
	 * @param bkNo
	 * @return
	 */
	Integer getDsNumber(String srvId, String bkNo);

	/**
	 * 获取db的个数
	 * @param srvId
	 * @param bkNo
	 * @param logStr
	 * @return
	 */
	Integer getDsNumber(String srvId, String bkNo, String logStr);

	/**
	 * 获取数据库分表个数
	 * @param srvId
	 * @param bkNo
	 * @param shardingKey
	 * @param multiTenancyId
	 * @param routeRoleId
	 * @param logStr
	 * @return
	 */
	Integer getDsNumber(String srvId, String bkNo, String shardingKey, String multiTenancyId, String routeRoleId, String logStr);

	/**
	 * 根据sharding key获取db的个数
	 * @param srvId
	 * @param shardingKey
	 * @return
	 */
	public Integer getDsNumberByShardingkey(String srvId, String shardingKey);
	
	/**
	 * 获取所属模块的ID.
	 * @return
	 */
	public String getModuleId();
	
	/**
	 * 获取模块utc号对应可写的篮子列表.
	 * @return
	 */
	public List<String> getWritableBasketList();
	
	/**
	 * 获得与模块绑定的spu.
	 * @return
	 */
	public String getSpuId();
}
