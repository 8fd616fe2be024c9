package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A city holds its locations. Lookups descend city, location, room, component, module.
 */
public class CityConfig implements ConfigCenterConstants {

	/**
	 * 城市状态
	 */
	private String cityStatus;

	private String cityId;

	/**
	 * 机房配置信息列表
	 */
	private List<LocationConfig> locations = new ArrayList<LocationConfig>();

	/**
	 * 组件间进行调用时,获取被访问组件的接入点地址
	 * 
	 * @param locationId 访问主机所在机房id
	 * @param roomId     访问主机所在房间id
	 * @param cpnId      被访问组件id
	 * @param mdId       被访问组件模块id
	 * @param roleId     路由角色id
	 * @param basketId   篮子号(如果不分篮传null或者000000)
	 * @param rwFlag     咨询参数所调服务是读还是写
	 * @param dsList     数据源列表为指定数据源需要在routerRole为ds时才有效
	 * @param optionMap  参数所调服务的临时自定义调用路由角色服务分项配置
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getCompAddress(String locationId, String roomId, String cpnId, String mdId, String multiTenancyId,
			String roleId, String basketId, String rwFlag, List<String> dsList, Map<String, String> optionMap) {
		String appAddress = null;

		// Only an explicit "U" blocks the lookup. A null or unknown city status is treated as
		// usable here, while getSpuAndDsAndBskt requires "A".
		if (UNAVAILABLE_STATUS.equalsIgnoreCase(cityStatus)) {
			return appAddress;
		}

		// 获取当前的机房
		LocationConfig locationConfig = getLocationById(locationId);
		// The caller's own location is tried first, then every other location in list order. The
		// first non-null address is returned.
		if (locationConfig != null) {
			appAddress = locationConfig.getCompAddress(roomId, cpnId, mdId, multiTenancyId, roleId, basketId, rwFlag,
					dsList, optionMap);
			if (appAddress != null) {
				return appAddress;
			}
		}

		// Each stored location id must be non-null, or equalsIgnoreCase throws
		// NullPointerException. A null locationId matches nothing, so every location is searched.
		for (int i = 0; i < locations.size(); i++) {
			/**
			 * 这里直接是相等的情况就不需要再从这个机房找了。
			 */
			if (locations.get(i).getLocationId().equalsIgnoreCase(locationId)) {
				continue;
			} else {
				appAddress = locations.get(i).getCompAddress(roomId, cpnId, mdId, multiTenancyId, roleId, basketId,
						rwFlag, dsList, optionMap);
				if (appAddress != null) {
					return appAddress;
				}
			}
		}
		return appAddress;
	}

	/**
	 * 获取指定机房内模块的数据源编号
	 * 
	 * @param gLocation
	 * @param gLocalRoom
	 * @param compId
	 * @param moduleId
	 * @param multiTenancyId
	 * @param srvRtRole
	 * @param spuId
	 * @param basketId
	 * @param rwFlag
	 * @param dsList
	 * @param appAddress
	 * @return
	 */
	public String getDsNumber(String gLocation, String gLocalRoom, String compId, String moduleId,
			String multiTenancyId, String srvRtRole, String spuId, String basketId, String rwFlag, List<String> dsList,
			String appAddress) {
		String dsNumberStr = null;
		LocationConfig location = getLocationById(gLocation);
		if (location == null) {
			return dsNumberStr;
		}
		// This path requires the location's status to be "A". The city status is not checked here.
		if (!AVAILABLE_STATUS.equalsIgnoreCase(location.getLocationStatus())) {
			return dsNumberStr;
		}

		return location.getDsNumber(gLocalRoom, compId, moduleId, multiTenancyId, srvRtRole, spuId, basketId, rwFlag,
				dsList, appAddress);
	}

	/**
	 * 根据机房id获取对应的机房信息
	 * 
	 * @param locationId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public LocationConfig getLocationById(String locationId) {
		LocationConfig locationConfig = null;
		// A null id yields null. The first case-insensitive match wins, so a later location with a
		// duplicate id is never returned.
		if (locationId != null) {
			for (int i = 0; i < locations.size(); i++) {
				if (locationId.equalsIgnoreCase(locations.get(i).getLocationId())) {
					locationConfig = locations.get(i);
					break;
				}
			}
		}
		return locationConfig;
	}

	/**
	 * 获取组件在指定机房内的spu信息、数据源信息、篮子信息
	 * 
	 * @param gLocation  要查询的机房
	 * @param gLocalRoom 要查询的房间
	 * @param compId     组件名称
	 * @param moduleId   模块名称
	 * @param srvRtRole  获得的资源类型(ds为按照服务配置的数据源list选择,central为中心、hash为分篮)
	 * @param basketId   篮子路由
	 * @param rwFlag     本次访问是读还是写
	 * @return 组件在指定机房内的spu信息、数据源信息、篮子信息编号拼接而成的字符串
	 */
	public String getSpuAndDsAndBskt(String gLocation, String gLocalRoom, String compId, String moduleId,
			String multiTenancyId, String srvRtRole, String basketId, String rwFlag) {
		String spuDsBsktStr = null;
		LocationConfig location = getLocationById(gLocation);
		if (location == null) {
			return spuDsBsktStr;
		}
		// This path requires the city status to be "A" (null fails). The location is looked up
		// before this check.
		if (!AVAILABLE_STATUS.equalsIgnoreCase(cityStatus)) {
			return spuDsBsktStr;
		}

		return location.getSpuAndDsAndBskt(gLocalRoom, compId, moduleId, multiTenancyId, srvRtRole, basketId, rwFlag);
	}

	/**
	 * 获得指定机房的组件spu、数据源、篮子列表信息
	 * 
	 * @param gLocation 要查询的机房
	 * @param compId    组件名称
	 * @param moduleId  模块名称
	 * @param srvRtRole 获得的资源类型(ds为按照服务配置的数据源list选择,central为中心、hash为分篮)
	 * @return 组件在该机房的spu、数据源、篮子列表信息
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String gLocation, String compId,
			String moduleId, String multiTenancyId, String srvRtRole) {
		Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
		LocationConfig location = getLocationById(gLocation);
		if (location == null) {
			return spuAndDsAndBsktList;
		}
		if (!AVAILABLE_STATUS.equalsIgnoreCase(cityStatus)) {
			return spuAndDsAndBsktList;
		}

		return location.getSpuAndDsAndBsktList(compId, moduleId, multiTenancyId, srvRtRole);
	}

	/**
	 * 增加机房
	 * 
	 * @param location
	 */
	public void addLocation(LocationConfig location) {
		// Duplicates are not checked. A second location with an existing id is unreachable through
		// getLocationById.
		locations.add(location);
	}

	public String getCityStatus() {
		return cityStatus;
	}

	public void setCityStatus(String cityStatus) {
		this.cityStatus = cityStatus;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	/**
	 * Returns the live list, so caller changes affect later lookups.
	 */
	public List<LocationConfig> getLocations() {
		return locations;
	}

	public void setLocations(List<LocationConfig> locations) {
		this.locations = locations;
	}

}
