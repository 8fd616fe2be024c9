package com.symetor.dp.configcenter.client;

import java.util.List;
import java.util.Map;

/**
 * In the four-argument getCompAddress, appAddress is a String and directly follows moduleId. In
 * the six-, eight- and nine-argument forms it is an Object placed after shardingKey, so arguments
 * cannot be carried between forms by position.
 */
public interface RouteClient {

	/**
	 * 获取服务地址
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @return
	 */
	String getCompAddress(String multiTenancyId, String compId, String moduleId);
	
	/**
	 * 获取服务地址
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param appAddress
	 * @return
	 */
	String getCompAddress(String multiTenancyId, String compId, String moduleId, String appAddress);
	
	
	/**
	 * 获取服务地址
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param shardingKey
	 * @param appAddress
	 * @param roomId
	 * @return
	 */
	String getCompAddress(String multiTenancyId, String compId, String moduleId, String shardingKey, Object appAddress, String roomId);
	
	
	/**
	 * 获取服务地址
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param shardingKey
	 * @param appAddress
	 * @param roomId
	 * @param dsAddress
	 * @param dsId
	 * @return
	 */
	String getCompAddress(String multiTenancyId, String compId, String moduleId, String shardingKey, Object appAddress, String roomId, String dsAddress, String dsId);
	
	
	/**
	 * 获取服务地址
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param shardingKey
	 * @param appAddress
	 * @param roomId
	 * @param dsAddress
	 * @param dsId
	 * @param tbAddress
	 * @return
	 */
	String getCompAddress(String multiTenancyId, String compId, String moduleId, String shardingKey, Object appAddress, String roomId, String dsAddress, String dsId, String tbAddress);
	
	
	/**
	 * 获取sharding key
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param param
	 * @return
	 */
	String getShardingkey(String multiTenancyId, String compId, String moduleId, Object param);

	/**
	 *  获取module的db信息
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @return
	 */
	Map<String, Map<String, List<String>>> getModuleDbInfo(String multiTenancyId, String compId, String moduleId);

	/**
	 * 获取数据库连接信息
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param hashKey
	 * @return
	 */
	String getDbinfoByShardingkey(String multiTenancyId, String compId, String moduleId, String hashKey);

	/**
	 * 获取db的个数
	 * @param multiTenancyId
	 * @param compId
	 * @return
	 */
	Integer getDsNumber(String multiTenancyId, String compId);

	/**
	 * 获取db的个数
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @return
	 */
	Integer getDsNumber(String multiTenancyId, String compId, String moduleId);

	/**
	 * 获取数据库分表个数
	 * @param multiTenancyId
	 * @param compId
	 * @param moduleId
	 * @param moduleAddress
	 * @param logicDbAddress
	 * @param logicTbAddress
	 * @return
	 */
	Integer getDsNumber(String multiTenancyId, String compId, String moduleId, String moduleAddress, String logicDbAddress, String logicTbAddress);

	/**
	 * 根据sharding key获取db的个数
	 * @param multiTenancyId
	 * @param tbu
	 * @return
	 */
	public Integer getDsNumberByShardingkey(String multiTenancyId, String tbu);
	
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
