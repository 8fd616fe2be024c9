/*
 * Holds one service's multi-database routing and data-persistence settings and turns its string
 * settings into working objects. A loader fills the fields through the setters, and then
 * initStrategy has to run once. That call builds the persistence Strategy, parses the sharding-key
 * and revoke-key fetch lines into ShardingKeyGetter lists, and loads the before-invoke Invoker by
 * class name. judgeCpStrategy and the getter and invoker getters only give useful results after
 * that call. getPath falls back to srvId, and MultidbStrategyConfig.deleteServiceById removes map
 * entries by that value.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.configcenter.shardingkey.ShardingKeyGetter;
import com.symetor.dp.configcenter.strategy.Strategy;
import com.symetor.dp.configcenter.strategy.StrategyNdVlConverter;
import com.symetor.dp.zookeeper.utils.ClassCacheUtils;
import com.symetor.dp.zookeeper.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class MultidbServiceConfig {
	private String srvId;
	private String status;	//A/U/D
	//路由策略
	private String routeAlg;
	//数据持久策略
	private boolean dataCpPolicySetted = false;
	/**
	 * Policy lines given to the Strategy constructor together with nodeValueConverter; they are
	 * read only when dataCpPolicySetted is true at init time.
	 */
	private ArrayList<String> dataCpPolicy = new ArrayList<String>();
	/**
	 * Stays null until initStrategy builds it, so judgeCpStrategy returns false before init.
	 */
	private Strategy dataCpStategy;
	//持久 MQ
	private String queueName;
	private String cpServerAddress;
	//数据源、节点
	private String partitionNodeName;
	private String partitionClassName;
	private List<String> dsList;
	private String readWriteFlag;
	private Integer basketNumber;
	//接口策略适配
	private String nodeValueConverter;
	//前置方法
	private boolean beforeInvokeFlag = false;
	private String beforeInvokeClassName;
	/**
	 * Created by initStrategy from beforeInvokeClassName only when beforeInvokeFlag is set;
	 * otherwise null unless the setter is used.
	 */
	private Invoker beforeInvoker;
	
	private MultidbModuleConfig moduleConfig;
	
	private List<String> shardingKeyFetchList;			//获取分库分表切分键的策略
	/**
	 * initStrategy appends to this list and never clears it, so each extra call adds another copy
	 * of every getter.
	 */
	private List<ShardingKeyGetter> getterList = new ArrayList<ShardingKeyGetter>();
	
	private List<String> revokeSKFetchList;			//获取撤销分库分表切分键的策略
	/**
	 * Filled the same way as getterList but from revokeSKFetchList, and only when revokeFlag is
	 * already true when initStrategy runs.
	 */
	private List<ShardingKeyGetter> revokeGetterList = new ArrayList<ShardingKeyGetter>();
	private boolean revokeFlag = false;
	
	//无配置时自动生成为交易码
	private String path;
	
	public boolean getRevokeFlag() {
		return revokeFlag;
	}


	public void setRevokeFlag(boolean revokeFlag) {
		this.revokeFlag = revokeFlag;
	}


	public List<ShardingKeyGetter> getRevokeGetterList() {
		return revokeGetterList;
	}


	public void setRevokeGetterList(List<ShardingKeyGetter> revokeGetterList) {
		this.revokeGetterList = revokeGetterList;
	}


	/**
	 * Returns false when the persistence policy is switched off or dataCpStategy has not been
	 * built. Otherwise the result is whatever the Strategy decides for the request package.
	 */
	public boolean judgeCpStrategy(String reqPkg, String redisAddress, String casAddress, Map<String, String> coherMap){
		boolean judgeResult = false;
		if(this.dataCpPolicySetted && this.dataCpStategy != null){
			judgeResult = this.dataCpStategy.judgeRequest(reqPkg, redisAddress, casAddress, coherMap);
		}	
		return judgeResult;
	}

	public void initStrategy(){
		// The strategy is a snapshot of dataCpPolicy at this moment, so editing the policy list
		// later does not change it.
		if(this.isDataCpPolicySetted()){
			this.dataCpStategy = new Strategy(this.nodeValueConverter , this.dataCpPolicy);
		}
		if(this.shardingKeyFetchList != null && this.shardingKeyFetchList.size() > 0){
			for(int i=0; i<this.shardingKeyFetchList.size() ; i++){
				String shardingKeyFetchStr = this.shardingKeyFetchList.get(i);
				// A line with fewer than two comma-separated fields is skipped without error. For
				// example, "n1,a.b" gives a getter with nodeId n1 and spelPath a.b, with no
				// fetcher and no key type. String.split drops trailing empty fields, so "n1,a.b,,"
				// also has only two fields.
				String[] fetcherSplits = shardingKeyFetchStr.split(",");
				if(fetcherSplits != null && fetcherSplits.length > 1){
					ShardingKeyGetter getter = new ShardingKeyGetter();
					//格式:nodeId,spelPath,后处理类,keyType
					getter.setNodeId(fetcherSplits[0]);
					getter.setSpelPath(fetcherSplits[1]);
					// When the node id carries the special configuration XMLUtils checks for, the
					// getter gets the fixed NodeValueConverterImpl instance.
					if(XMLUtils.containsSpecialConfig(fetcherSplits[0])){
						getter.setNodeValueConverter((StrategyNdVlConverter)ClassCacheUtils.getObjectForName("com.symetor.dp.configcenter.strategy.NodeValueConverterImpl"));
					}
					if(fetcherSplits.length > 2){
						// The third field is a class name. The object ClassCacheUtils returns for
						// it is cast to ShardingkeyFetcher, so a class of another type fails here
						// with ClassCastException.
						getter.setFetcher((ShardingkeyFetcher)ClassCacheUtils.getObjectForName(fetcherSplits[2]));
					}
					if(fetcherSplits.length > 3){
						getter.setKeyType(fetcherSplits[3]);
					}
					this.getterList.add(getter);
				}
			}
		}
		// Uses the same line format and steps as above. Setting revokeFlag only after this call
		// leaves revokeGetterList empty.
		if(revokeFlag && this.revokeSKFetchList != null && this.revokeSKFetchList.size() > 0){
			for(int i=0; i<this.revokeSKFetchList.size() ; i++){
				String shardingKeyFetchStr = this.revokeSKFetchList.get(i);
				String[] fetcherSplits = shardingKeyFetchStr.split(",");
				if(fetcherSplits != null && fetcherSplits.length > 1){
					ShardingKeyGetter getter = new ShardingKeyGetter();
					//格式:nodeId,spelPath,后处理类,keyType
					getter.setNodeId(fetcherSplits[0]);
					getter.setSpelPath(fetcherSplits[1]);
					if(XMLUtils.containsSpecialConfig(fetcherSplits[0])){
						getter.setNodeValueConverter((StrategyNdVlConverter)ClassCacheUtils.getObjectForName("com.symetor.dp.configcenter.strategy.NodeValueConverterImpl"));
					}
					if(fetcherSplits.length > 2){
						getter.setFetcher((ShardingkeyFetcher)ClassCacheUtils.getObjectForName(fetcherSplits[2]));
					}
					if(fetcherSplits.length > 3){
						getter.setKeyType(fetcherSplits[3]);
					}
					this.revokeGetterList.add(getter);
				}
			}
		}
		// hasText rejects null, empty and blank names, so the flag alone does not load an invoker.
		if(this.beforeInvokeFlag && StringUtils.hasText(this.beforeInvokeClassName)){
			this.beforeInvoker = (Invoker)ClassCacheUtils.getObjectForName(this.beforeInvokeClassName);
		}
	}

	/*****************************************以下为get/set***************************************************/

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRouteAlg() {
		return routeAlg;
	}

	public void setRouteAlg(String routeAlg) {
		this.routeAlg = routeAlg;
	}

	public boolean isDataCpPolicySetted() {
		return dataCpPolicySetted;
	}

	public void setDataCpPolicySetted(boolean dataCpPolicySetted) {
		this.dataCpPolicySetted = dataCpPolicySetted;
	}

	public ArrayList<String> getDataCpPolicy() {
		return dataCpPolicy;
	}

	public void setDataCpPolicy(ArrayList<String> dataCpPolicy) {
		this.dataCpPolicy = dataCpPolicy;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getCpServerAddress() {
		return cpServerAddress;
	}

	public void setCpServerAddress(String cpServerAddress) {
		this.cpServerAddress = cpServerAddress;
	}

	public List<String> getDsList() {
		return dsList;
	}

	public void setDsList(List<String> dsList) {
		this.dsList = dsList;
	}

	public String getReadWriteFlag() {
		return readWriteFlag;
	}

	public void setReadWriteFlag(String readWriteFlag) {
		this.readWriteFlag = readWriteFlag;
	}

	public String getSrvId() {
		return srvId;
	}

	public void setSrvId(String srvId) {
		this.srvId = srvId;
	}

	public MultidbModuleConfig getModuleConfig() {
		return moduleConfig;
	}

	public void setModuleConfig(MultidbModuleConfig moduleConfig) {
		this.moduleConfig = moduleConfig;
	}

	public Integer getBasketNumber() {
		return basketNumber;
	}

	public void setBasketNumber(Integer basketNumber) {
		this.basketNumber = basketNumber;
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

	public List<String> getShardingKeyFetchList() {
		return shardingKeyFetchList;
	}

	public void setShardingKeyFetchList(List<String> shardingKeyFetchList) {
		this.shardingKeyFetchList = shardingKeyFetchList;
	}

	public List<ShardingKeyGetter> getGetterList() {
		return getterList;
	}

	public void setGetterList(List<ShardingKeyGetter> getterList) {
		this.getterList = getterList;
	}

	public boolean isBeforeInvokeFlag() {
		return beforeInvokeFlag;
	}

	public void setBeforeInvokeFlag(boolean beforeInvokeFlag) {
		this.beforeInvokeFlag = beforeInvokeFlag;
	}

	public Invoker getBeforeInvoker() {
		return beforeInvoker;
	}

	public void setBeforeInvoker(Invoker beforeInvoker) {
		this.beforeInvoker = beforeInvoker;
	}

	public String getBeforeInvokeClassName() {
		return beforeInvokeClassName;
	}

	public void setBeforeInvokeClassName(String beforeInvokeClassName) {
		this.beforeInvokeClassName = beforeInvokeClassName;
	}


	public List<String> getRevokeSKFetchList() {
		return revokeSKFetchList;
	}


	public void setRevokeSKFetchList(List<String> revokeSKFetchList) {
		this.revokeSKFetchList = revokeSKFetchList;
	}


	/**
	 * Falls back to srvId when path is null, empty or blank; for example, path "" with srvId
	 * "T100" gives "T100".
	 */
	public String getPath() {
		return StringUtils.hasText(path) ? path : srvId;
	}


	public void setPath(String path) {
		this.path = path;
	}
	
}
