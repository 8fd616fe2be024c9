/*
 * Registry of service configurations for one multiDbs configuration file, keyed by the string
 * given to addService. A role list and an overall status gate lookups. The two-argument
 * getServiceById applies those gates, while the one-argument form reads the map directly. The
 * default map is a ConcurrentHashMap, but setMultidbServices can replace it with any map.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

public class MultidbStrategyConfig  implements ConfigCenterConstants{
	private List<String> roleList = new ArrayList<String>();
	
	private String servicesId;		//multiDbs配置文件描述
	private String servicesStatus;
	
	private Map<String, MultidbServiceConfig> services = new ConcurrentHashMap<String, MultidbServiceConfig>();
	
	
	public List<String> getRoleList() {
		return roleList;
	}

	public void setRoleList(List<String> roleList) {
		this.roleList = roleList;
	}

	public void addService(String serviceId, MultidbServiceConfig serviceConfig){
		this.services.put(serviceId, serviceConfig);
	}
	
	public MultidbServiceConfig getServiceById(String serviceId){
		return this.services.get(serviceId);
	}
	
	public MultidbServiceConfig getServiceById(String serviceId, String roleId){
		MultidbServiceConfig serviceConfig = null;
		// Any file status other than "A" (case ignored), including null, yields null.
		if(!"A".equalsIgnoreCase(this.servicesStatus)){
			return serviceConfig;
		}
		// An unknown or blank role yields null, and a known role still gets null when the
		// service's status is "U".
		if(this.isContainsRoleId(roleId)){
			serviceConfig = this.services.get(serviceId);
			if(serviceConfig != null && "U".equalsIgnoreCase(serviceConfig.getStatus())){
				return null;
			}
		}else{
			return serviceConfig;
		}	
		return serviceConfig;
	}
	
	public boolean isContainsRoleId(String roleId){
		boolean containsRole = false;
		if(!StringUtils.hasText(roleId)){
			return containsRole;
		}
		// Linear scan that ignores case, so "admin" matches "ADMIN".
		for(int i =0 ;i<this.roleList.size();i++){
			if(this.roleList.get(i).equalsIgnoreCase(roleId)){
				containsRole = true;
				break;
			}
		}
		return containsRole;
	}
	
	/**
	 * Finds the first service whose srvId matches ignoring case and removes the entry keyed by
	 * that service's getPath(). For example, srvId "T100" with no path was keyed "T100" and is
	 * removed. A service added under another key is not removed.
	 */
	public void deleteServiceById(String serviceId){
		if(!StringUtils.hasText(serviceId)){
			return;
		}
		String path = null;
		for(Map.Entry<String, MultidbServiceConfig> serviceEntry : this.services.entrySet()){
			MultidbServiceConfig multidbService = serviceEntry.getValue();
			if(multidbService.getSrvId().equalsIgnoreCase(serviceId)){
				path = multidbService.getPath();
				break;
			}
		}
		if(StringUtils.hasText(path)){
			this.services.remove(path);
		}
	}

	/********************************get/set******************************************/

	public String getServicesId() {
		return servicesId;
	}

	public void setServicesId(String servicesId) {
		this.servicesId = servicesId;
	}

	public String getServicesStatus() {
		return servicesStatus;
	}

	public void setServicesStatus(String servicesStatus) {
		this.servicesStatus = servicesStatus;
	}

	public void setMultidbServices(Map<String, MultidbServiceConfig> servicesMap) {
		this.services = servicesMap;
	}

	public Map<String, MultidbServiceConfig> getServices() {
		return services;
	}
	
	

}
