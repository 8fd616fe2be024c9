/*
 * Holds one module's routing and caching settings and the ordered list of MultidbStrategyConfig
 * entries that service lookups walk. Entries are matched by their servicesId ignoring case.
 * getSrvById asks each entry in turn, and skips the whole module when its status is "U".
 * initStrategy builds the module's own copy strategy from dataCpPolicy and nodeValueConverter, and
 * judgeCpStrategy answers false until then. comConfig links back to the owning component and is
 * set only through its setter.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.strategy.Strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 配置定义
 * 
 *
 */
public class MultidbModuleConfig implements ConfigCenterConstants {
	private String moduleId; //模块Id
	private String status; //数据库路由配置状态
	private String routeAlg; //路由算法
    
	private boolean dataCpPolicySetted = false;
	private ArrayList<String> dataCpPolicy = new ArrayList<String>();
	private Strategy dataCpStategy;
	private String queueName; //缓存同步服务消息队列
	private String cpServerAddress; //缓存同步服务数据同步服务器地址
	private String partitionNodeName; //分库分表策略相关属性
	private String partitionClassName;
	private List<String> dsList;
	private Integer basketNumber;
	private String nodeValueConverter; //json报文中需要转化的节点
	/**
	 * Back reference set only through setComConfig. The component's addModule does not fill it.
	 */
	private MultidbCompConfig comConfig;
	/**
	 * Every lookup searches this list in insertion order, so the first entry with a given id wins.
	 */
	private List<MultidbStrategyConfig> servicesList = new ArrayList<MultidbStrategyConfig>();
	
	/**
	 * Appends without checking for an existing id, so a later duplicate stays hidden from lookups
	 * until the earlier one is removed.
	 */
	public void addServiceStrategy(MultidbStrategyConfig serviceStrategy){
		servicesList.add(serviceStrategy);
	}
	
	/**
	 * Compares the roleId argument with each entry's servicesId ignoring case and removes only the
	 * first match. An entry with a null servicesId throws NullPointerException.
	 */
	public void deleteServiceRoleById(String roleId){
		MultidbStrategyConfig strategy = null;
		for(int i = 0; i <servicesList.size(); i ++){
			if(servicesList.get(i).getServicesId().equalsIgnoreCase(roleId)){
				strategy = servicesList.get(i);
				break;
			}
		}
		
		if(strategy != null){
			servicesList.remove(strategy);
		}
	}
	
	/**
	 * Returns the first entry whose servicesId equals strategyId ignoring case, or null. A null
	 * strategyId matches nothing.
	 */
	public MultidbStrategyConfig getMultidbStrategyById(String strategyId){
		MultidbStrategyConfig multidbStrategy = null;
		for(int i = 0; i < servicesList.size(); i ++){
			if(servicesList.get(i).getServicesId().equalsIgnoreCase(strategyId)){
				multidbStrategy = servicesList.get(i);
				break;
			}
		}
		
		return multidbStrategy;
	}
	
	/**
	 * Returns null at once when the status is "U" in any case. Otherwise it returns the first
	 * non-null result from the entries in list order, or null when none match or the list is
	 * empty.
	 */
	public MultidbServiceConfig getSrvById(String srvId, String roleId){
		MultidbServiceConfig srvConfig = null;
		if("U".equalsIgnoreCase(status)){
			return srvConfig;
		}
		
		for(int i = 0; i < servicesList.size(); i ++){
		    srvConfig = servicesList.get(i).getServiceById(srvId, roleId);
			if(srvConfig != null){
				break;
			}
		}
		
		return srvConfig;
	}

	
	public boolean judgeCpStrategy(String reqPkg, String redisAddress, String casAddress, Map<String, String> coherMap) {
		boolean judgeResult = false;
		
		// False unless the copy policy flag is set and initStrategy has built the strategy. The
		// given addresses and map are passed through unchanged.
		if (dataCpPolicySetted && dataCpStategy != null) {
			//通过模块级的judgeRequest，判断数据是否需要进行缓存处理
			judgeResult = dataCpStategy.judgeRequest(reqPkg, redisAddress, casAddress, coherMap);
		}		

		return judgeResult;
	}
	
	   
	/**
	 * Call after the flag, dataCpPolicy and nodeValueConverter are set. When the flag is false the
	 * strategy field is left untouched.
	 */
	public void initStrategy() {
		if (getDataCpPolicySetted()) {
			dataCpStategy = new Strategy(nodeValueConverter, dataCpPolicy);
		}
	}
	
	/**
	 * 模块Id
	 * @return
	 */
	public String getModuleId() {
		return moduleId;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * 路由算法
	 * @return
	 */
	public String getRouteAlg() {
		return routeAlg;
	}
	public void setRouteAlg(String routeAlg) {
		this.routeAlg = routeAlg;
	}
	/**
	 * 数据缓存的缓存策略是否定义
	 * @return
	 */
	public boolean getDataCpPolicySetted() {
		return dataCpPolicySetted;
	}
	public void setDataCpPolicySetted(boolean dataCpPolicySetted) {
		this.dataCpPolicySetted = dataCpPolicySetted;
	}

	/**
	 * 数据缓存的缓存策略
	 * @return
	 */
	public ArrayList<String> getDataCpPolicy() {
		return dataCpPolicy;
	}
	public void setDataCpPolicy(ArrayList<String> dataCpPolicy) {
		this.dataCpPolicy = dataCpPolicy;
	}
	
	/**
	 * 缓存同步服务消息队列
	 * @return
	 */
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	/**
	 * 缓存同步服务数据同步服务器地址
	 * @return
	 */
	public String getCpServerAddress() {
		return cpServerAddress;
	}
	public void setCpServerAddress(String cpServerAddress) {
		this.cpServerAddress = cpServerAddress;
	}
	
	/**
	 * 相关的db list
	 * @return
	 */
	public List<String> getDsList() {
		return dsList;
	}
	public void setDsList(List<String> dsList) {
		this.dsList = dsList;
	}
	
	
	public Integer getBasketNumber() {
		return basketNumber;
	}
	public void setBasketNumber(Integer basketNumber) {
		this.basketNumber = basketNumber;
	}
	
	
	/**
	 * 所属的构件配置
	 * @return
	 */
	public MultidbCompConfig getComConfig() {
		return comConfig;
	}
	
	public void setComConfig(MultidbCompConfig comConfig) {
		this.comConfig = comConfig;
	}
	
	public String getNodeValueConverter() {
		return nodeValueConverter;
	}
	public void setNodeValueConverter(String nodeValueConverter) {
		this.nodeValueConverter = nodeValueConverter;
	}
	public String getPartitionNodeName() {
		return partitionNodeName;
	}
	public void setPartitionNodeName(String partitionNodeName) {
		this.partitionNodeName = partitionNodeName;
	}
	public String getPartitionClassName() {
		return partitionClassName;
	}
	public void setPartitionClassName(String partitionClassName) {
		this.partitionClassName = partitionClassName;
	}

    /**
     * Returns the live list, so changes made through it are seen by every lookup.
     */
    public List<MultidbStrategyConfig> getServicesList() {
        return servicesList;
    }

    public void setServicesList(List<MultidbStrategyConfig> services) {
        this.servicesList = services;
    }

}
