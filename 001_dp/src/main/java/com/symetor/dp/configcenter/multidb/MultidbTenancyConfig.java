/*
 * Groups the component configurations that serve a set of tenancy ids and resolves a service or
 * read strategy across them. Each lookup first returns null when tenancyStatus is "U" or the
 * tenancy id is not in tenancyList. It then walks compList in insertion order, skips components
 * with status "U", and returns the first non-null answer. List order therefore decides which
 * component wins when several hold the same service.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class MultidbTenancyConfig implements ConfigCenterConstants{
	private String tenancyId;
	private List<String> tenancyList = new ArrayList<String>();
	private String tenancyStatus;
	
	private List<MultidbCompConfig> compList = new ArrayList<MultidbCompConfig>();
	
	
	public boolean containsTenancyId(String multiTenancyId){
		boolean containsTenancy = false;
		if(!StringUtils.hasText(multiTenancyId)){
			return containsTenancy;
		}
		for(int i=0 ;i<this.tenancyList.size() ;i++){
			// Comparison ignores case, and a blank id never matches.
			if(multiTenancyId.equalsIgnoreCase(this.tenancyList.get(i))){
				containsTenancy = true;
				break;
			}
		}
		return containsTenancy;
	}
	
	public MultidbCompConfig getCompById(String compId){
		MultidbCompConfig multidbComp = null;
		for(int i=0 ;i<this.compList.size();i++){
			// The first component with a matching id wins. A null compId matches nothing because
			// equalsIgnoreCase(null) is false.
			if(this.compList.get(i).getCompId().equalsIgnoreCase(compId)){
				multidbComp =  this.compList.get(i);
				break;
			}
		}
		return multidbComp;
	}
	
	public MultidbServiceConfig getSrvById(String multiTenancyId, String srvId, String roleId){
		MultidbServiceConfig serviceConfig = null;
		if("U".equalsIgnoreCase(this.tenancyStatus) || !this.containsTenancyId(multiTenancyId)){
			return serviceConfig;
		}
		for(int i=0 ;i<this.compList.size();i++){
			if(!"U".equalsIgnoreCase(this.compList.get(i).getStatus())){
				// roleId is passed through to the component, which applies its own role check.
				serviceConfig = this.compList.get(i).getSrvById(srvId, roleId);
				if(serviceConfig != null){
					return serviceConfig;
				}
			}	
		}
		return serviceConfig;
	}
	
	public MultidbServiceRdStrategy getServiceRdStragetyById(String multiTenancyId, String serviceId){
		MultidbServiceRdStrategy rdStrategy = null;
		if("U".equalsIgnoreCase(this.tenancyStatus) || !this.containsTenancyId(multiTenancyId)){
			return rdStrategy;
		}
		for(int i=0 ;i<this.compList.size();i++){
			if(!"U".equalsIgnoreCase(this.compList.get(i).getStatus())){
				rdStrategy = this.compList.get(i).getServiceRdStragety(serviceId);
				if(rdStrategy != null){
					return rdStrategy;
				}
			}	
		}
		return rdStrategy;
	}
	
	public void addComp(MultidbCompConfig comp){
		// Null components are dropped, so the lookup loops can call methods on every entry.
		if(comp != null){
			this.compList.add(comp);
		}	
	}

	/****************************set/get****************************************/
	public String getTenancyId() {
		return tenancyId;
	}

	public void setTenancyId(String tenancyId) {
		this.tenancyId = tenancyId;
	}

	public String getTenancyStatus() {
		return tenancyStatus;
	}

	public void setTenancyStatus(String tenancyStatus) {
		this.tenancyStatus = tenancyStatus;
	}

	public List<MultidbCompConfig> getCompList() {
		return compList;
	}

	public void setCompList(List<MultidbCompConfig> compList) {
		this.compList = compList;
	}

	public List<String> getTenancyList() {
		return tenancyList;
	}

	public void setTenancyList(List<String> tenancyList) {
		this.tenancyList = tenancyList;
	}
	
	

}
