/*
 * Holds one data source's status, node id, dynamic data source id and its baskets, which a
 * ConcurrentHashMap keys as "basketId_rwFlag". Basket lookups return only baskets whose status is
 * A ignoring case. getDsNumber and getBsktList also require the data source's own status to be A
 * and return null otherwise.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceConfig implements ConfigCenterConstants {

	/**
	 * 数据源状态
	 */
	private String dataSourceStatus;

	/**
	 * 数据源节点ID
	 */
	private String dataSourceNodeId;

	/**
	 * 动态数据源ID
	 */
	private String dynDataSourceId;

	/**
	 * 篮子配置信息,键为"篮子号_读写标识"
	 */
	private Map<String, BasketConfig> basketMap = new ConcurrentHashMap<String, BasketConfig>();

	/**
	 * 根据篮子id获取对应的篮子信息
	 * 
	 * @param basketId
	 * @param rwFlag
	 * @return
	 */
	public BasketConfig getBasketById(String basketId, String rwFlag) {
		BasketConfig basketConfig = null;
		StringBuilder sb = new StringBuilder();
		// The key is a plain concatenation, so basket 000001 with flag 0 becomes "000001_0". A
		// null basketId or rwFlag is appended as the text "null".
		sb.append(basketId);
		sb.append("_");
		sb.append(rwFlag);
		basketConfig = basketMap.get(sb.toString());

		/**
		 * 篮子不存在或不可用时返回null
		 */
		if (basketConfig == null) {
			return null;
		}
		if (!AVAILABLE_STATUS.equalsIgnoreCase(basketConfig.getBasketStatus())) {
			return null;
		}
		return basketConfig;
	}

	/**
	 * 获取包含指定篮子的当前数据源编号
	 * 
	 * @param basketId
	 * @param rwFlag
	 * @return
	 */
	public String getDsNumber(String basketId, String rwFlag) {
		String dsNumberStr = null;
		// A null or non-A data source status returns null before any basket is looked up.
		if (!AVAILABLE_STATUS.equalsIgnoreCase(dataSourceStatus)) {
			return dsNumberStr;
		}
		BasketConfig basket = getBasketById(basketId, rwFlag);
		// The number is the dynamic id from index 10 onward, so a 12-character id yields its last
		// 2 characters and a 10-character id yields "". A shorter id throws
		// StringIndexOutOfBoundsException, and a null id throws NullPointerException.
		if (basket != null) {
			// 数据源编号为动态数据源ID第10位之后的部分
			dsNumberStr = dynDataSourceId.substring(10);
		}
		return dsNumberStr;
	}

	/**
	 * 得到组件数据源下的篮子列表
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<String> getBsktList() {
		// The method returns null rather than an empty list when no basket is available. The order
		// of the list follows the map's iteration order, which ConcurrentHashMap does not fix.
		List<String> bsktList = null;
		if (!AVAILABLE_STATUS.equalsIgnoreCase(dataSourceStatus)) {
			return null;
		}

		for (BasketConfig basketConfig : basketMap.values()) {
			if (basketConfig != null && AVAILABLE_STATUS.equalsIgnoreCase(basketConfig.getBasketStatus())) {
				if (bsktList == null)
					bsktList = new ArrayList<String>();
				// Because keys include the flag, a basket stored as both 000001_0 and 000001_1 and
				// available under both is listed twice.
				bsktList.add(basketConfig.getBasketId());
			}
		}
		return bsktList;
	}
	
	public String getDataSourceStatus() {
		return dataSourceStatus;
	}

	public void setDataSourceStatus(String dataSourceStatus) {
		this.dataSourceStatus = dataSourceStatus;
	}

	public String getDataSourceNodeId() {
		return dataSourceNodeId;
	}

	public void setDataSourceNodeId(String dataSourceNodeId) {
		this.dataSourceNodeId = dataSourceNodeId;
	}

	public String getDynDataSourceId() {
		return dynDataSourceId;
	}

	public void setDynDataSourceId(String dynDataSourceId) {
		this.dynDataSourceId = dynDataSourceId;
	}

	public Map<String, BasketConfig> getBasketMap() {
		return basketMap;
	}

	public void setBasketMap(Map<String, BasketConfig> basketMap) {
		this.basketMap = basketMap;
	}

}
