/*
 * Holds one location's id, status and room list, and routes queries down to its rooms.
 * getCompAddress tries the caller's room first, then every other room in list order, and returns
 * the first non-null address. getDsNumber and getSpuAndDsAndBskt query only the named room.
 * getSpuAndDsAndBsktList merges the results of all rooms. Rooms are found by getRoomById, which
 * matches ignoring case and returns the first hit.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationConfig implements ConfigCenterConstants {

	/**
	 * 机房ID
	 */
	private String locationId;

	/**
	 * 机房状态
	 */
	private String locationStatus;

	/**
	 * 房间号配置信息列表
	 */
	private List<RoomConfig> rooms = new ArrayList<RoomConfig>();

	/**
	 * 组件间进行调用时,获取被访问组件的接入点地址
	 * 
	 * @param roomId    访问主机所在房间
	 * @param cpnId     被访问组件id
	 * @param mdId      被访问组件模块id
	 * @param roleId    路由角色id
	 * @param basketId  篮子号(如果不分篮传null或者000000)
	 * @param rwFlag    咨询参数所调服务是读还是写
	 * @param dsList    数据源列表为指定数据源需要在routerRole为ds时才有效
	 * @param optionMap 参数所调服务的临时自定义调用路由角色服务分项配置
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getCompAddress(String roomId, String cpnId, String mdId, String multiTenancyId, String roleId,
			String basketId, String rwFlag, List<String> dsList, Map<String, String> optionMap) {
		String appAddress = null;

		// Only an explicit U, in any case, stops the search; a null status lets it proceed.
		if (UNAVAILABLE_STATUS.equalsIgnoreCase(locationStatus)) {
			return appAddress;
		}

		// 获取当前的房间
		RoomConfig roomConfig = getRoomById(roomId);
		// A null or unknown roomId skips this step, and the loop below then asks every room.
		if (roomConfig != null) {
			appAddress = roomConfig.getCompAddress(cpnId, mdId, multiTenancyId, roleId, basketId, rwFlag, dsList,
					optionMap);
			if (appAddress != null) {
				return appAddress;
			}
		}

		// The caller's room is skipped because it was already asked. For rooms R1, R2, R3 and
		// roomId R2, the order is R2, R1, R3. A null roomId equals no room, so every room is
		// tried. A room with a null id makes getRoomId().equalsIgnoreCase throw
		// NullPointerException.
		for (int i = 0; i < rooms.size(); i++) {
			/**
			 * 这里直接是相等的情况就不需要再从这个房间找了。
			 */
			if (rooms.get(i).getRoomId().equalsIgnoreCase(roomId)) {
				continue;
			} else {
				appAddress = rooms.get(i).getCompAddress(cpnId, mdId, multiTenancyId, roleId, basketId, rwFlag, dsList,
						optionMap);
				if (appAddress != null) {
					return appAddress;
				}
			}
		}
		// This is still null when no room returned an address.
		return appAddress;
	}

	/**
	 * 获取指定房间内模块的数据源编号
	 * 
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
	public String getDsNumber(String gLocalRoom, String compId, String moduleId, String multiTenancyId, String srvRtRole,
			String spuId, String basketId, String rwFlag, List<String> dsList, String appAddress) {
		String dsNumberStr = null;
		RoomConfig room = getRoomById(gLocalRoom);
		if (room == null) {
			return dsNumberStr;
		}
		// This gate checks the room's own status and requires A ignoring case.
		if (!AVAILABLE_STATUS.equalsIgnoreCase(room.getRoomStatus())) {
			return dsNumberStr;
		}

		return room.getDsNumber(compId, moduleId, multiTenancyId, srvRtRole, spuId, basketId, rwFlag, dsList,
				appAddress);
	}

	/**
	 * 获取组件在指定房间内的spu信息、数据源信息、篮子信息
	 * 
	 * @param gLocalRoom
	 * @param compId
	 * @param moduleId
	 * @param srvRtRole
	 * @param basketId
	 * @param rwFlag
	 * @return
	 */
	public String getSpuAndDsAndBskt(String gLocalRoom, String compId, String moduleId, String multiTenancyId,
			String srvRtRole, String basketId, String rwFlag) {
		String spuDsBsktStr = null;
		RoomConfig room = getRoomById(gLocalRoom);
		if (room == null) {
			return spuDsBsktStr;
		}
		// Here the location's status, not the room's, must be A; the room's own status is not
		// checked on this path.
		if (!AVAILABLE_STATUS.equalsIgnoreCase(locationStatus)) {
			return spuDsBsktStr;
		}

		return room.getSpuAndDsAndBskt(compId, moduleId, multiTenancyId, srvRtRole, basketId, rwFlag);
	}

	/**
	 * 获得组件在当前机房的所有spu、数据源、篮子列表信息
	 * 
	 * @param compId
	 * @param moduleId
	 * @param srvRtRole
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String compId, String moduleId,
			String multiTenancyId, String srvRtRole) {
		Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
		if (!AVAILABLE_STATUS.equalsIgnoreCase(locationStatus)) {
			return null;
		}

		// Null is returned, rather than an empty map, when there are no rooms and also when every
		// room returns null.
		if (rooms == null || rooms.size() == 0) {
			return null;
		} else {
			for (RoomConfig room : rooms) {
				Map<String, Map<String, List<String>>> tmpMap = room.getSpuAndDsAndBsktList(compId, moduleId,
						multiTenancyId, srvRtRole);
				if (tmpMap == null) {
					continue;
				} else {
					if (spuAndDsAndBsktList == null) {
						spuAndDsAndBsktList = new HashMap<String, Map<String, List<String>>>();
					}
					// putAll lets a later room replace an earlier room's entry with the same key,
					// so for duplicate keys the last room in list order wins. The inner maps are
					// stored as given, not merged.
					spuAndDsAndBsktList.putAll(tmpMap);
				}
			}
		}
		return spuAndDsAndBsktList;
	}
	
	/**
	 * 增加房间号
	 * @param room
	 */
	public void addRoom(RoomConfig room) {
		rooms.add(room);
	}

	
	/**
	 * 根据房间号id获取对应的房间号信息
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public RoomConfig getRoomById(String roomId) {
		RoomConfig roomConfig = null;
		// A null roomId returns null without scanning the rooms.
		if (roomId != null) {
			for (int i = 0; i < rooms.size(); i++) {
				if (roomId.equalsIgnoreCase(rooms.get(i).getRoomId())) {
					roomConfig = rooms.get(i);
					break;
				}
			}
		}
		return roomConfig;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationStatus() {
		return locationStatus;
	}

	public void setLocationStatus(String locationStatus) {
		this.locationStatus = locationStatus;
	}

	public List<RoomConfig> getRooms() {
		return rooms;
	}

	public void setRooms(List<RoomConfig> rooms) {
		this.rooms = rooms;
	}

}
