/*
 * Groups spus that share a status and a list of role ids, and routes requests to them.
 * getCompAddress checks status and role, then either tries every spu once from a rotating start or
 * scans in list order, leaving hit detection and ap choice to SpuConfig.getCompAddress.
 * getDsNumber, getSpuAndDsAndBskt and getSpuAndDsAndBsktList require status "A" and an exact-case
 * role match, then delegate to the member spus. spuIndex is mutable rotation state shared by every
 * getCompAddress call.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * spu集合组对象。
 *
 */
public class SpusConfig implements ConfigCenterConstants{

	/**
	 * 组id
	 */
	private String spusId;
	/**
	 * 组状态
	 */
	private String spusStatus;

	/**
	 * 服务能力角色列表，编号列表
	 */
	private List<String> roleList = new ArrayList<String>();

	/**
	 * 组下面的spu列表
	 */
	private List<SpuConfig> spuList = new ArrayList<SpuConfig>();

	// 控制spu服务提供者列表的轮询机制
	int spuIndex = 0;

	public SpusConfig() {
	}

	/**
	 * 返回当前可以提供RoldId的Spu的基本信息
	 * @param roleId
	 * @param basketId
	 * @param rwFlag
	 * @param dsList
	 * @param optionMap 是否使用内网访问、直接访问的spuId
	 * @return appAddress = ip:8080,tddlDsNumber,spuId
	 */
	public String getCompAddress(String roleId, String basketId, String rwFlag, List<String> dsList, Map<String, String> optionMap) {
		String appAddress = null;

		// Only "U" blocks here; the other lookups require "A".
		if ("U".equalsIgnoreCase(this.spusStatus)) {
			return appAddress;
		}

		// 寻找roldId是否在服务能力角色列表中
		if (!isContainsRoleId(roleId)) {
			return appAddress;
		}
		
		// 选择一个可以使用的spu
		int spuNumber = this.spuList.size();
		if (spuNumber == 0) {
			return appAddress;
		}
		
		// Rotation applies to the default basket, to any non-null dsList (even an empty one), or
		// to reads. spuIndex starts at 0, so with 3 spus the first call tries 1, 2, 0 and the next
		// starts at 2.
		if (DEFAULT_BASKET_NO.equalsIgnoreCase(basketId) || dsList != null || SRV_READ_FLAG.equalsIgnoreCase(rwFlag)) {
			this.spuIndex = (this.spuIndex + 1) % spuNumber;
			int spuBeginIndex = this.spuIndex;
			int spuNumberTmp = spuNumber;
			boolean fetchAdressResult = false;
			do {
				SpuConfig spu = null;
				try {
					// An index outside the list leaves spu null, and that slot is skipped.
					spu = this.spuList.get(spuBeginIndex);
				} catch (Throwable e) {
				}

				if (spu != null) {
					appAddress = spu.getCompAddress(basketId, rwFlag, dsList, optionMap);
					if (appAddress != null) {
						fetchAdressResult = true;
						break;
					}
				}

				// Each spu is tried at most once, so the loop runs at most spuNumber times.
				spuNumberTmp--;
				spuBeginIndex = (spuBeginIndex + 1) % spuNumber;
			} while (!(spuNumberTmp <= 0 || fetchAdressResult));
			
		} else {		
			/*
			 * 按顺序返回第一个命中的spu地址
			 */
			for (int i = 0; i < this.spuList.size(); i++) {
				appAddress = this.spuList.get(i).getCompAddress(basketId, rwFlag, dsList, optionMap);
				if (appAddress != null) {
					break;
				}
			}
		}
		
		return appAddress;
	}

	public String getDsNumber(String srvRtRole, String spuId, String basketId, String rwFlag, List<String> dsList, String appAddress) {
		String dsNumberStr = null;

		if (!"A".equalsIgnoreCase(this.spusStatus)) {
			return dsNumberStr;
		}

		if (this.roleList.contains(srvRtRole)) {
			// getSpuById returns null for a null or unknown spuId, and then the result stays null.
			SpuConfig spu = this.getSpuById(spuId);
			if (spu != null) {
				dsNumberStr = spu.getDsNumber(basketId, rwFlag, dsList, appAddress);
			}
		}

		return dsNumberStr;
	}

	/**
	 * 按照id获取SPU
	 * @param spuId
	 * @return
	 */
	public SpuConfig getSpuById(String spuId) {
		SpuConfig spuConfig = null;
		// A null id returns null. The match ignores case, and the first one wins.
		if (spuId != null) {
			for (int i = 0; i < this.spuList.size(); i++) {
				if (spuId.equalsIgnoreCase(this.spuList.get(i).getSpuId())) {
					spuConfig = this.spuList.get(i);
					break;
				}
			}
		}
		
		return spuConfig;
	}
	
	/**
	 * 删除指定id的SPU
	 * @param spuId
	 */
	public void deleteSpuById(String spuId) {
		SpuConfig spuConfig = null;
		// Only the first case-insensitive match is removed.
		if (spuId != null) {
			for (int i = 0; i < this.spuList.size(); i++) {
				if (spuId.equalsIgnoreCase(this.spuList.get(i).getSpuId())) {
					spuConfig = this.spuList.get(i);
					break;
				}
			}
		}
		
		if (spuConfig != null) {
			this.spuList.remove(spuConfig);
		}
	}
	
	/**
	 * 判断给定的roleid是否在服务角色列表中
	 * @param roleId
	 * @return
	 */
	public boolean isContainsRoleId(String roleId) {
		boolean containsRole = false;
		for (int i = 0; i < this.roleList.size(); i++) {
			if (this.roleList.get(i).equalsIgnoreCase(roleId)) {
				containsRole = true;
				break;
			}
		}

		return containsRole;
	}

	/**
	 * Like containsRdRole and containsCpRole, this scans the whole list without stopping early and
	 * compares ignoring case.
	 */
	public boolean containsTrRole() {
		boolean containTrRole = false;
		for (int i = 0; i < this.roleList.size(); i++) {
			if ("tr".equalsIgnoreCase(this.roleList.get(i))) {
				containTrRole = true;
			}
		}
		return containTrRole;
	}

	public boolean containsRdRole() {
		boolean containRdRole = false;
		for (int i = 0; i < this.roleList.size(); i++) {
			if ("rd".equalsIgnoreCase(this.roleList.get(i))) {
				containRdRole = true;
			}
		}
		return containRdRole;
	}

	public boolean containsCpRole() {
		boolean containCpRole = false;
		for (int i = 0; i < this.roleList.size(); i++) {
			if ("cp".equalsIgnoreCase(this.roleList.get(i))) {
				containCpRole = true;
			}
		}
		return containCpRole;
	}
	
	/*
	 * 返回指定role和命中方式下spuid，ds和basketid
	 */
	public String getSpuAndDsAndBskt(String srvRtRole, String basketId, String rwFlag) {
		String spuDsBsktStr = null;

		if (!"A".equalsIgnoreCase(this.spusStatus)) {
			return spuDsBsktStr;
		}

		// The first spu in list order that returns a non-null string wins.
		if (this.roleList.contains(srvRtRole)) {
			for (int i = 0; i < this.spuList.size(); i++) {
				spuDsBsktStr = this.spuList.get(i).getSpuAndDsAndBskt(basketId, rwFlag);
				if (spuDsBsktStr != null) {
					break;
				}
			}
		}
		
		return spuDsBsktStr;
	}
	
	/*
	 * 返回指定role下各个spu的数据源和basketid列表
	 */
	public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String srvRtRole) {
		// The result is keyed by spuId and is null, not empty, when the status is not "A", the
		// role is absent or no spu yields a map. A repeated spuId keeps the later map.
		Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
		Map<String, List<String>> dsAndBsktList = null;
		if (!"A".equalsIgnoreCase(this.spusStatus)) {
			return null;
		}
		
		if (this.roleList.contains(srvRtRole)) {
			for (int i = 0; i < this.spuList.size(); i++) {
				dsAndBsktList = this.spuList.get(i).getdsAndBsktList();
				if (dsAndBsktList != null) {
					if (spuAndDsAndBsktList == null) {
						spuAndDsAndBsktList = new HashMap<>();
					}
					spuAndDsAndBsktList.put(this.spuList.get(i).getSpuId(), dsAndBsktList);
				}
			}
		}
		
		return spuAndDsAndBsktList;
	}
	
	/*
	 * 对spulist添加spu
	 */
	public void addSpu(SpuConfig spu) {
		// There is no null or duplicate check, so getSpuById returns the first of any duplicate
		// ids.
		this.spuList.add(spu);
	}
	
	public String getSpusId() {
		return spusId;
	}

	public void setSpusId(String spusId) {
		this.spusId = spusId;
	}

	public String getSpusStatus() {
		return spusStatus;
	}

	public void setSpusStatus(String spusStatus) {
		this.spusStatus = spusStatus;
	}

	public List<String> getRoleList() {
		return roleList;
	}

	public void setRoleList(List<String> roleList) {
		this.roleList = roleList;
	}

	/**
	 * Returns the live list, whose order drives both the rotation and the first-match scans.
	 */
	public List<SpuConfig> getSpuList() {
		return spuList;
	}

	public void setSpuList(List<SpuConfig> spuList) {
		this.spuList = spuList;
	}
}
