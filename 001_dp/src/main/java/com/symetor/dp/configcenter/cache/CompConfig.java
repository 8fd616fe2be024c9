/*
 * Holds one component's id, status and module list, and answers routing queries by delegating to
 * its modules. getCompAddress first matches the component id ignoring case, then asks each module
 * in list order and returns the first non-null address. The other lookups pick a single module
 * through getModuleById. getModules returns the live list, so callers and this object share it.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompConfig implements ConfigCenterConstants {

	/**
	 * 组件id
	 */
	private String compId;

	/**
	 * 组件状态
	 */
	private String compStatus;

	/**
	 * 模块配置信息列表
	 */
	private List<ModuleConfig> modules = new ArrayList<ModuleConfig>();

	/**
	 * 组件间进行调用时,获取被访问组件的接入点地址
	 * 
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
	public String getCompAddress(String cpnId, String mdId, String multiTenancyId, String roleId, String basketId,
			String rwFlag, List<String> dsList, Map<String, String> optionMap) {
		String appAddress = null;

		// Only an explicit U, in any case, blocks the lookup; a null or any other status value
		// lets it proceed.
		if (UNAVAILABLE_STATUS.equalsIgnoreCase(compStatus)) {
			return appAddress;
		}

		// A null cpnId, or one that differs from compId, returns null without asking any module.
		if (cpnId != null) {
			if (cpnId.equalsIgnoreCase(compId)) {
				for (int i = 0; i < modules.size(); i++) {
					// Every module receives the same arguments, and the first non-null answer
					// stops the loop, so list order decides between modules that could both
					// answer.
					appAddress = modules.get(i).getCompAddress(mdId, multiTenancyId, roleId, basketId, rwFlag, dsList,
							optionMap);

					if (appAddress != null) {
						break;
					}
				}
			}
		}
		return appAddress;
	}

	/**
	 * 获取模块的数据源编号
	 * 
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
	@SuppressWarnings("unchecked")
	public String getDsNumber(String moduleId, String multiTenancyId, String srvRtRole, String spuId, String basketId,
			String rwFlag, List<String> dsList, String appAddress) {
		String dsNumberStr = null;
		ModuleConfig module = getModuleById(moduleId);
		// This gate uses the module's own status and requires A ignoring case; a missing module or
		// a null status returns null.
		if (module != null && AVAILABLE_STATUS.equalsIgnoreCase(module.getModuleStatus())) {
			return module.getDsNumber(multiTenancyId, srvRtRole, spuId, basketId, rwFlag, dsList, appAddress);
		}
		return dsNumberStr;
	}

	/**
	 * 获取组件当前模块的spu信息、数据源信息、篮子信息
	 * 
	 * @param moduleId
	 * @param srvRtRole
	 * @param basketId
	 * @param rwFlag
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getSpuAndDsAndBskt(String moduleId, String multiTenancyId, String srvRtRole, String basketId,
			String rwFlag) {
		String spuDsBsktStr = null;
		ModuleConfig module = getModuleById(moduleId);
		// This gate uses the component status rather than the module's, and requires A. A null
		// compStatus returns null here, although getCompAddress would proceed with it.
		if (module != null && AVAILABLE_STATUS.equalsIgnoreCase(compStatus)) {
			return module.getSpuAndDsAndBskt(multiTenancyId, srvRtRole, basketId, rwFlag);
		}
		return spuDsBsktStr;
	}

	/**
	 * 获得组件当前模块spu、数据源、篮子列表信息
	 * 
	 * @param moduleId
	 * @param srvRtRole
	 * @return
	 */
	public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String moduleId, String multiTenancyId,
			String srvRtRole) {
		Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
		ModuleConfig module = getModuleById(moduleId);
		// As in getSpuAndDsAndBskt, this needs the component status, not the module status, to be
		// A.
		if (module != null && AVAILABLE_STATUS.equalsIgnoreCase(compStatus)) {
			return module.getSpuAndDsAndBsktList(multiTenancyId, srvRtRole);
		}
		return spuAndDsAndBsktList;
	}
	
	/**
	 * 增加模块
	 * 
	 * @param module
	 */
	public void addModule(ModuleConfig module) {
		modules.add(module);
	}

	/**
	 * 根据模块id获取对应的模块信息
	 * 
	 * @param moduleId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ModuleConfig getModuleById(String moduleId) {
		ModuleConfig moduleConfig = null;
		for (int i = 0; i < modules.size(); i++) {
			// moduleId is the receiver of equalsIgnoreCase, so a null id throws
			// NullPointerException. A module with a null id never matches, and the first match in
			// list order is returned.
			if (moduleId.equalsIgnoreCase(modules.get(i).getModuleId())) {
				moduleConfig = modules.get(i);
				break;
			}
		}
		return moduleConfig;
	}

	/**
	 * 根据模块id删除对应的模块信息
	 * 
	 * @param moduleId
	 */
	public void deleteModuleById(String moduleId) {
		ModuleConfig module = getModuleById(moduleId);
		if (module != null) {
			// Only the first module matching the id is removed, so a second module with the same
			// id stays in the list.
			modules.remove(module);
		}
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	public String getCompStatus() {
		return compStatus;
	}

	public void setCompStatus(String compStatus) {
		this.compStatus = compStatus;
	}

	public List<ModuleConfig> getModules() {
		return modules;
	}

	/**
	 * Setting a null list makes every later lookup throw NullPointerException when it reads the
	 * list size.
	 */
	public void setModules(List<ModuleConfig> modules) {
		this.modules = modules;
	}
}
