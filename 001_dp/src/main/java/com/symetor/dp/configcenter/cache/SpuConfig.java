/*
 * Holds one spu's status, its access points (ApConfig) and its data sources (DataSourceConfig),
 * and answers routing queries over them. getCompAddress decides whether this spu is hit: by a
 * requested spu id, by a dsList match against active data sources, or by a basket lookup. On a hit
 * it rotates over the aps not marked "U" and builds "address,dynDataSourceId,spuId". getDsNumber,
 * getSpuAndDsAndBskt and getdsAndBsktList need status "A" and delegate basket lookups to each data
 * source. The apIndex counter is mutable state shared by every getCompAddress call, and the add,
 * update and remove methods edit the two lists in place.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.common.DpCommonUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * spu对象，包含ap、datasource、spu元信息属性
 *
 */
public class SpuConfig implements ConfigCenterConstants {

	private static final Logger logger = LogManager.getLogger(SpuConfig.class);

	/**
	 * spu id
	 */
	private String spuId;

	/**
	 * spu 当前的状态，A：正常；U：不可用
	 */
	private String spuStatus;

	/**
	 * 应用访问地址
	 */
	private List<ApConfig> aps = new ArrayList<ApConfig>();

	/**
	 * 数据源对象，可能会有多个
	 */
	private List<DataSourceConfig> dataSources = new ArrayList<DataSourceConfig>();

	// 控制spu服务提供者列表的轮询机制
	int apIndex = -1;

	public SpuConfig() {
	}

	/**
	 * 获取应用的对象信息
	 *
	 * @param appId
	 * @return
	 */
	public ApConfig getApById(String appId) {
		ApConfig app = null;
		// A null, empty or whitespace-only id returns null without scanning.
		if (!StringUtils.hasText(appId)) {
			return app;
		}

		for (int i = 0; i < this.aps.size(); i++) {
			// The match ignores case and the first one wins, so a later ap with the same id is
			// never returned. An ap with a null id simply does not match.
			if (appId.equalsIgnoreCase(this.aps.get(i).getApId())) {
				app = this.aps.get(i);
				break;
			}
		}

		return app;
	}

	/**
	 * 返回状态不为U的ap列表
	 *
	 * @return
	 */
	public List<ApConfig> getAvailableAps() {
		List<ApConfig> availableAps = new ArrayList<ApConfig>();
		for (int i = 0; i < this.aps.size(); i++) {
			// Any status other than "U", including null, counts as available. List order is kept,
			// and the rotation in getCompAddress indexes into this order.
			if ("U".equalsIgnoreCase(this.aps.get(i).getApStatus())) {
				continue;
			} else {
				availableAps.add(this.aps.get(i));
			}
		}

		return availableAps;
	}

	/**
	 * 根据datasourceid返回datasource，没有返回null
	 *
	 * @param dataSourceId
	 * @return
	 */
	public DataSourceConfig getDatasourceById(String dataSourceId) {

		DataSourceConfig dataSource = null;
		for (int i = 0; i < this.dataSources.size(); i++) {
			// Every stored data source needs a non-null node id here. A null dataSourceId matches
			// nothing and yields null.
			if (this.dataSources.get(i).getDataSourceNodeId().equalsIgnoreCase(dataSourceId)) {
				dataSource = this.dataSources.get(i);
				break;
			}
		}


		return dataSource;
	}

	/**
	 * 从dataSources列表中删除指定id的节点
	 * @param dataSourceId
	 */
	public void deleteDatasourceById(String dataSourceId) {
		DataSourceConfig dataSource = null;
		// Uses the same first-match, case-insensitive lookup as getDatasourceById, so only one
		// entry is removed per call.
		for (int i = 0; i < this.dataSources.size(); i++) {
			if (this.dataSources.get(i).getDataSourceNodeId().equalsIgnoreCase(dataSourceId)) {
				dataSource = this.dataSources.get(i);
				break;
			}
		}
		if (dataSource != null) {
			this.dataSources.remove(dataSource);
		}
	}

	/**
	 * 根据dsList和rwFlag浏览basket是否命中，返回可用的服务地址
	 * @param basketId
	 * @param rwFlag
	 * @param dsList 是建立的dsList中挑选可用的
	 * @param optionMap
	 * 		isInnerAccess 是否使用内网服务
	 * 		spuId 直接访问的spuId
	 * @return 返回 "服务地址,数据源id,spuId" 形式的字符串，未命中返回null
	 */
	public String getCompAddress(String basketId, String rwFlag, List<String> dsList, Map<String, String> optionMap) {

		String appAddress = null;
		// 如果spu是失效状态，则返回null
		if ("U".equalsIgnoreCase(this.spuStatus)) {
			return appAddress;
		}

		boolean containsBasket = false;
		BasketConfig basketConfig = null;
		String dynDatasourceId = null;
		// 如果提供了optionMap并且存在spuid选项，则忽略basketid等选项，直接访问spuId
		if (optionMap != null && StringUtils.hasText(optionMap.get("spuId"))) {
			if (this.spuId.equalsIgnoreCase(optionMap.get("spuId"))) {
				containsBasket = true;
				logger.info(new StringBuilder().append("spu id:").append(this.spuId).append("命中!").toString());
			}
		} else {
			if (dsList != null && dsList.size() > 0) {
				// dsList order sets the priority: the first entry that equals the dynDataSourceId
				// of a data source not marked "U" wins.
				for (int i = 0; i < dsList.size(); i++) {
					String dataSourceId = dsList.get(i);
					for (int j = 0; j < this.dataSources.size(); j++) {
						// Status is checked only in this branch; the basket branch below takes
						// data sources whatever their status.
						if ("U".equalsIgnoreCase(this.dataSources.get(j).getDataSourceStatus())) {
							continue;
						}
						if (this.dataSources.get(j).getDynDataSourceId().equalsIgnoreCase(dataSourceId)) {
							containsBasket = true;
							dynDatasourceId = this.dataSources.get(j).getDynDataSourceId();
							break;
						}
					}
					if (containsBasket) {
						break;
					}
				}
			} else {
				for (int i = 0; i < this.dataSources.size(); i++) {

					// The basket and rwFlag test is left to DataSourceConfig.getBasketById, and
					// the earliest data source in list order with a hit wins.
					basketConfig = this.dataSources.get(i).getBasketById(basketId, rwFlag);
					if (basketConfig != null) {
						containsBasket = true;
						dynDatasourceId = this.dataSources.get(i).getDynDataSourceId();
						break;
					}
				}
			}
		}

		if (containsBasket) {
			String address = null;
			List<ApConfig> aps = this.getAvailableAps();
			int size = aps.size();
			if (size > 0) {
				try {
					// apIndex starts at -1, so the first call picks index 0. With 3 available aps,
					// calls pick 0, 1, 2, 0. If the list shrinks, the modulo pulls the index back
					// into range: apIndex 2 with 2 aps gives (2+1)%2 = 1. The counter moves even
					// when the chosen ap then has no address.
					this.apIndex = (this.apIndex + 1) % size;
					if (optionMap != null && "Y".equalsIgnoreCase(optionMap.get("isInnerAccess"))) {
						address = aps.get(this.apIndex).getInnerUriAddress();
					} else {
						address = aps.get(this.apIndex).getUriAddress();
					}
				} catch (Exception e) {
					// If reading the rotated ap throws, the first available ap is used instead,
					// with the same inner or outer choice.
					if (optionMap != null && "Y".equalsIgnoreCase(optionMap.get("isInnerAccess"))) {
						address = aps.get(0).getInnerUriAddress();
					} else {
						address = aps.get(0).getUriAddress();
					}
				}
			}

			String avaAddress = null;
			// When the chosen ap has no address text, the result is null even though the spu was
			// hit; no other ap is tried.
			if (StringUtils.hasText(address)) {
				StringBuilder addressSb = new StringBuilder();
				addressSb.append(address).append(",");
				if (StringUtils.hasText(dynDatasourceId)) {
					addressSb.append(dynDatasourceId);
				}
				// 记录spuid
				addressSb.append(",").append(this.spuId);
				avaAddress = addressSb.toString();
			}
			appAddress = avaAddress;
		}

		return appAddress;
	}

	/**
	 * 根据dsList和rwFlag浏览basket是否命中，返回可用的数据源编号
	 * @param basketId
	 * @param rwFlag
	 * @param dsList 是建立的dsList中挑选可用的
	 * @return java.lang.String
	 */
	public String getDsNumber(String basketId, String rwFlag, List<String> dsList, String appAddress) {
		String dsNumberStr = null;

		// 如果spu不是正常状态，则返回null
		if (!"A".equalsIgnoreCase(this.spuStatus)) {
			return dsNumberStr;
		}

		List<String> availableDsList = new ArrayList<>();
		// 如果提供dsList，需要在spu服务覆盖的数据源集合中挑选可用的dsNumber
		if (dsList != null && dsList.size() > 0) {
			// Each dsList entry that equals some data source's dynDataSourceId is kept, duplicates
			// included, and basketId and rwFlag play no part in this branch.
			for (int j = 0; j < dsList.size(); j++) {
				for (int k = 0; k < dataSources.size(); k++) {
					if (dataSources.get(k).getDynDataSourceId().equalsIgnoreCase(dsList.get(j))) {
						availableDsList.add(dsList.get(j));
						break;
					}
				}
			}
			if (availableDsList.size() > 0) {
				// The pick is made through DpCommonUtils.getNextInt over the matched ids, and the
				// number is the part after the 10th character, as in DataSourceConfig.getDsNumber.
				// Datasource status is not consulted.
				dsNumberStr = availableDsList.get(DpCommonUtils.getNextInt(availableDsList.size())).substring(10);
			}
		} else {
			// The first data source in list order that yields a number wins.
			for (int i = 0; i < this.dataSources.size(); i++) {
				if (this.dataSources.get(i).getDsNumber(basketId, rwFlag) != null) {
					dsNumberStr = this.dataSources.get(i).getDsNumber(basketId, rwFlag);
					break;
				}
			}

			/*
			 * 如果没有找到主库写权限，则从读库的读权限寻找
			 */
			if (dsNumberStr == null && rwFlag.equalsIgnoreCase(SRV_READ_FLAG)) {
				for (int i = 0; i < this.dataSources.size(); i++) {
					if (this.dataSources.get(i).getDsNumber(basketId, SRV_WRITE_FLAG) != null) {
						dsNumberStr = this.dataSources.get(i).getDsNumber(basketId, SRV_WRITE_FLAG);
						break;
					}
				}

			}
		}

		return dsNumberStr;
	}

	/*
	 * 从服务地址列表中删除指定服务地址对象
	 */
	public void removeAppById(String appId) {
		ApConfig app = null;
		for (int i = 0; i < this.aps.size(); i++) {
			// appId must be non-null here, and only the first case-insensitive match is removed.
			if (appId.equalsIgnoreCase(this.aps.get(i).getApId())) {
				app = this.aps.get(i);
				break;
			}
		}
		if (app != null) {
			this.aps.remove(app);
		}
	}
	
	/**
	 * Returns "spuId,dsNumber,basketId" from the first data source that yields a number, with no
	 * write-flag fallback. A number without text is returned as it is, unformatted.
	 */
	public String getSpuAndDsAndBskt(String basketId, String rwFlag) {
		String dsNumberStr = null;

		// 如果spu不是正常状态，则返回null
		if (!"A".equalsIgnoreCase(this.spuStatus)) {
			return dsNumberStr;
		}
		
		for (int i = 0; i < this.dataSources.size(); i++) {
			dsNumberStr = this.dataSources.get(i).getDsNumber(basketId, rwFlag);
			if (dsNumberStr != null) {
				break;
			}
		}
		
		if (StringUtils.hasText(dsNumberStr)) {
			StringBuilder sb =new StringBuilder();
			sb.append(this.spuId).append(",").append(dsNumberStr).append(",").append(basketId);
			dsNumberStr = sb.toString();
		}
		
		return dsNumberStr;
	}
	
	/**
	 * Builds a map keyed by dynDataSourceId to each data source's basket list. It is null, not
	 * empty, when no data source yields a list, and a repeated dynDataSourceId keeps the later
	 * list.
	 */
	public Map<String, List<String>> getdsAndBsktList() {
		Map<String, List<String>> dsAndBsktList = null;
        List<String> bsktList = null;
		// 如果spu不是正常状态，则返回null
		if (!"A".equalsIgnoreCase(this.spuStatus)) {
			return dsAndBsktList;
		}
		
		for (int i = 0; i < this.dataSources.size(); i++) {
			bsktList = this.dataSources.get(i).getBsktList();
			if (bsktList != null) {
				if (dsAndBsktList == null) {
					dsAndBsktList = new HashMap<>();
				}
				dsAndBsktList.put(this.dataSources.get(i).getDynDataSourceId(), bsktList);
			}
		}
		
		return dsAndBsktList;
		
	}
	
	/*
	 * 增加服务地址
	 */
	public void addApp(ApConfig apConfig) {
		if (apConfig == null) {
			return;
		}
		// The id check ignores case. An ap with a blank id is never found, so each such ap is
		// appended.
		if (getApById(apConfig.getApId()) != null) {
			return; //如果存在，不予以处理
		}
		this.aps.add(apConfig);
	}
	
	/*
	 * 修改服务地址
	 */
	public void updateApp(ApConfig apConfig) {
		if (apConfig == null) {
			return;
		}
		
		// Fields are copied onto the existing object rather than replacing it, so lists already
		// holding that object see the change. An unknown id is appended like addApp.
		ApConfig oriAppConfig = getApById(apConfig.getApId());
		if (oriAppConfig != null) {
			oriAppConfig.setApId(apConfig.getApId());
			oriAppConfig.setApStatus(apConfig.getApStatus());
			oriAppConfig.setInnerUriAddress(apConfig.getInnerUriAddress());
			oriAppConfig.setIpAddress(apConfig.getIpAddress());
			oriAppConfig.setUriAddress(apConfig.getUriAddress());
		} else {
			this.aps.add(apConfig);
		}
	}
	
	/*
	 * 修改数据源
	 */
	public void updateDataSource(DataSourceConfig dataSource) {
		if (dataSource != null) {
			// Only status and dynDataSourceId are copied, and an unknown node id is ignored, not
			// added.
			DataSourceConfig oriDataSource = getDatasourceById(dataSource.getDataSourceNodeId());
			if (oriDataSource != null) {
				oriDataSource.setDataSourceStatus(dataSource.getDataSourceStatus());
				oriDataSource.setDynDataSourceId(dataSource.getDynDataSourceId());
			}
		}
	}
	
	/*
	 * 新增数据源
	 */
	public void addDataSource(DataSourceConfig dataSource) {
		// There is no null or duplicate check. Lookups by node id return the first of any
		// duplicates.
		this.dataSources.add(dataSource);
	}
	
	public String getSpuId() {
		return spuId;
	}

	public void setSpuId(String spuId) {
		this.spuId = spuId;
	}

	public String getSpuStatus() {
		return spuStatus;
	}

	public void setSpuStatus(String spuStatus) {
		this.spuStatus = spuStatus;
	}

	/**
	 * Returns the live list, so changes made by callers alter routing directly.
	 */
	public List<ApConfig> getAps() {
		return aps;
	}

	public void setAps(List<ApConfig> aps) {
		this.aps = aps;
	}

	public List<DataSourceConfig> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<DataSourceConfig> dataSources) {
		this.dataSources = dataSources;
	}
	
}
