/*
 * Holds one component's multi-database routing settings, together with its modules, its
 * per-service read strategies and its per-room addresses, and sets up the clients those addresses
 * point to. Setters fill the plain fields first. initStrategy then builds the copy and read
 * Strategy objects from the policy lists and nodeValueConverter, and until it runs both judge
 * methods return false. initThirdClients turns the per-room broker, CAS and Redis addresses into
 * clients, keeping one MessageProducer per distinct broker address in messageBrokerMap, which
 * getMsgBroker reads. Service lookups walk the module list in order and honour status "U" on
 * modules and strategies, and status "A" on the component for read strategies.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.common.CacheUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.nosql.NosqlUtils;
import com.symetor.dp.configcenter.strategy.Strategy;
import com.symetor.dp.mq.client.producer.Producer;
import com.symetor.dp.mq.producer.MessageProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MultidbCompConfig implements ConfigCenterConstants {
    private static final Logger LOG = LoggerFactory.getLogger(MultidbCompConfig.class);
	private String compId; //对应构件ID
	private String status; //数据库路由配置状态
	private String routeAlg; //路由算法
	/**
	 * Both flags default to false. While a flag is false, initStrategy builds no Strategy for it
	 * and the matching judge method answers false whatever the policy list holds.
	 */
	private boolean dataCpPolicySetted = false;
	private boolean dataRdPolicySetted = false;
	private ArrayList<String> dataCpPolicy = new ArrayList<String>();
	private ArrayList<String> dataRdPolicy = new ArrayList<String>();
	/**
	 * Both strategy fields are built only by initStrategy from the matching policy list and
	 * nodeValueConverter, and stay null until then.
	 */
	private Strategy dataCpStategy;
	private Strategy datadRdStrategy;
	private String queueName; //消息队列
	private String cpServerAddress; //数据同步服务器地址
	private String partitionNodeName; //分库分表策略相关属性
	private String partitionClassName;
	private List<String> dsList;
	private Integer  basketNumber;
	private String nodeValueConverter; //json报文中需要转化的节点
	private String beforeTopicName;
	private List<MultidbModuleConfig> modules = new ArrayList<MultidbModuleConfig>();

	/**
	 * Keyed by service id. setWhitelistMap and setServiceRdStrategy both replace this whole map.
	 */
	private Map<String, MultidbServiceRdStrategy> serviceRdStrategy = new ConcurrentHashMap<String, MultidbServiceRdStrategy>(); //服务白名单策略
	private Map<String, String> msgBrokerAddress = new ConcurrentHashMap<String, String>();//XXXX->message broker address, XXXX -> room ID
	private Map<String, String> casAddress = new ConcurrentHashMap<String, String>(); //缓存中心的地址
	private Map<String, String> redisAddress = new ConcurrentHashMap<String, String>(); //缓存中心的地址
	/**
	 * Keyed by broker address, not by room, so rooms that share an address share one producer.
	 * Filled by initThirdClients.
	 */
	private Map<String, Producer> messageBrokerMap = new ConcurrentHashMap<String, Producer>();//address->Producer
	/**
	 * initThirdClients reads this map for its coherAccessFlag entry. The judge methods take their
	 * own map argument instead of this field.
	 */
	private Map<String, String> coherMap =  new ConcurrentHashMap<String, String>(); // 缓存中心的组地址，端口
	
	public Map<String, String> getCasAddress() {
		return casAddress;
	}
	
	public void setCasAddress(Map<String, String> casAddress) {
		this.casAddress = casAddress;
	}
	
	
	public Map<String, String> getRedisAddress() {
		return redisAddress;
	}


	public void setRedisAddress(Map<String, String> redisAddress) {
		this.redisAddress = redisAddress;
	}


	

	/**
	 * Returns null for an unknown room. Pass the result to getMsgBroker to reach that room's
	 * producer.
	 */
	public String getMsgBrokerAddress(String roomId) {
		return msgBrokerAddress.get(roomId);
	}
	
	/**
	 * Returns null until initThirdClients has created a producer for this address, and always null
	 * for a blank address.
	 */
	public Producer getMsgBroker(String brokerAddress){
		return messageBrokerMap.get(brokerAddress);
	}
	
	/**
	 * Scans modules in list order, skipping null entries and modules whose status is "U" in any
	 * case, and returns the first non-null match, or null when no module matches. Example: for
	 * modules [A with status "u", B], with the service defined in both, the result is B's config.
	 */
	public MultidbServiceConfig getSrvById(String srvId, String roleId) {
		MultidbServiceConfig srvConfig = null;
		for (int i = 0; i < modules.size(); i ++) {
			MultidbModuleConfig moduleConfig = modules.get(i);
			if (moduleConfig == null) {
				continue;
			}

			if ("U".equalsIgnoreCase(moduleConfig.getStatus())) {
				continue;
			}
			srvConfig = moduleConfig.getSrvById(srvId, roleId);
			if (srvConfig != null) {
				break;
			}
		}
		return srvConfig;
	}

	/**
	 * Null, empty or whitespace-only ids are ignored, and an unknown id leaves the map unchanged.
	 */
	public void deleteServiceStrategyById(String serviceId){
	    if(StringUtils.hasText(serviceId)){
	        serviceRdStrategy.remove(serviceId);
	    }
	}

	/**
	 * Returns null unless the component status is "A" in any case, and also when the stored
	 * strategy has status "U". Example: component status "a" with strategy status "u" gives null.
	 * With the default ConcurrentHashMap, a null serviceId throws NullPointerException.
	 */
	public MultidbServiceRdStrategy getServiceRdStragety(String serviceId) {
		
		MultidbServiceRdStrategy rdStrategy = null;
		if (!"A".equalsIgnoreCase(status)) {
			return rdStrategy;
		}

		rdStrategy = serviceRdStrategy.get(serviceId);
		if (rdStrategy != null) {
			if ("U".equalsIgnoreCase(rdStrategy.getStatus())) {
				return null;
			}
		}
		
		return rdStrategy;
	}

	/**
	 * Unlike getServiceRdStragety, this applies no status checks, so disabled strategies are
	 * returned too. Blank ids give null without touching the map.
	 */
	public MultidbServiceRdStrategy getServiceRdStragetyById(String serviceId) {
		MultidbServiceRdStrategy rdStrategy = null;
		if(StringUtils.hasText(serviceId)){
			rdStrategy = serviceRdStrategy.get(serviceId);
		}

		return rdStrategy;
	}

	
	
	/**
	 * 获取room的缓存中心地址
	 * @param roomId
	 * @return
	 */
	public String getCasAddress(String roomId) {
		return casAddress.get(roomId);
	}
	
	/**
	 * 获取room的缓存中心地址
	 * @param roomId
	 * @return
	 */
	public String getRedisAddress(String roomId) {
		return redisAddress.get(roomId);
	}
	
	/**
	 * 判断请求是否符合构件级缓存相关条件
	 * @param reqPkg	请求报文
	 * @param coherMap	缓存中心配置
	 * @return boolean	是否做缓存处理
	 */
	public boolean judgeCpStrategy(String reqPkg, String redisAddress, String casAddress, Map<String, String> coherMap) {
		boolean judgeResult = false;
		
		// Answers false when no copy policy was set or initStrategy has not built the strategy.
		// Otherwise the strategy decides, using the given addresses and map rather than this
		// object's fields.
		if (dataCpPolicySetted && dataCpStategy != null) {
			//通过构件级的judgeRequest，判断数据是否需要进行缓存处理
			judgeResult = dataCpStategy.judgeRequest(reqPkg, redisAddress,casAddress, coherMap);
		}		
		return judgeResult;
	}

	/**
	 * With the default ConcurrentHashMap, a null id or strategy throws NullPointerException. An
	 * existing id is overwritten.
	 */
	public void addServiceRdStrategy(String serviceId, MultidbServiceRdStrategy rdStrategy) {
		serviceRdStrategy.put(serviceId, rdStrategy);
	}
	
	/**
	 * Appends without checking for duplicates, and does not set the module's comConfig back
	 * reference.
	 */
	public void addModule(MultidbModuleConfig module) {
		modules.add(module);
	}
	
	/**
	 * 判断读写策略
	 * @param obj	请求报文
	 * @param coherMap	缓存中心配置
	 * @return boolean
	 */
	public boolean judgeRdStrategy(Object obj, String redisAddress, String casAddress, Map<String, String> coherMap) {
		boolean judgeResult = false;
		// Same gate as judgeCpStrategy but over the read policy: false unless dataRdPolicySetted
		// is true and initStrategy has run.
		if (dataRdPolicySetted && datadRdStrategy != null) {
			judgeResult = datadRdStrategy.judgeRequest(obj, redisAddress,casAddress, coherMap);
		}
		
		return judgeResult;
	}
	
	/**
	 * 初始化消息、coh及nosql客户端
	 */
	public void initThirdClients() {
		
		if(LOG.isInfoEnabled()) {
		    LOG.info("开始初始化消息服务器客户端!");
		}
		// Creates a producer only for a non-blank address not already in messageBrokerMap, so
		// repeated calls and rooms sharing an address reuse one instance.
		for (Map.Entry<String, String> brokerEntry : msgBrokerAddress.entrySet()) {
			if (StringUtils.hasText(brokerEntry.getValue()) && messageBrokerMap.get(brokerEntry.getValue()) == null) {
				MessageProducer producer = new MessageProducer(brokerEntry.getValue());
				messageBrokerMap.put(brokerEntry.getValue(), producer);
			}

			if(LOG.isInfoEnabled()){
				StringBuilder logSb = new StringBuilder();
				logSb.append("room:");
				logSb.append(brokerEntry.getKey());
				logSb.append(",msg broker address:");
				logSb.append(brokerEntry.getValue());
				logSb.append(",消息客户端创建成功");
				LOG.info(logSb.toString());
			}
		}
		
		// Cache client setup runs only when this object's coherMap has coherAccessFlag equal to
		// "true" ignoring case. A null map skips it.
		if (coherMap != null && "true".equalsIgnoreCase(coherMap.get("coherAccessFlag")) ) {
			//获取coh访问客户端
			long cohStartTime = System.currentTimeMillis();
			
			CacheUtils.initCacheClient();
			
			long cohCostTime = System.currentTimeMillis() - cohStartTime;
			
			if(LOG.isInfoEnabled()){
				StringBuilder logSb = new StringBuilder();
				logSb.append("coh客户端初始化结束,耗时:");
				logSb.append(cohCostTime);
				LOG.info(logSb.toString());
			}
		}
		long nosqlInitStartTime = System.currentTimeMillis();
		
		// Asks NosqlUtils for a client for each CAS and Redis address. The elapsed time is logged
		// in finally, so it is reported even if one of these calls throws, and that exception
		// still leaves this method.
		try{
			if(casAddress != null && casAddress.isEmpty() == false){
				for(Map.Entry<String, String> casEntry: casAddress.entrySet()) {
					NosqlUtils.getCasClient(casEntry.getValue());
				}
			}
			
			if(redisAddress != null && redisAddress.isEmpty() == false){
				for(Map.Entry<String, String> redisEntry: redisAddress.entrySet()){
					NosqlUtils.getRedisClient(redisEntry.getValue());
				}
			}
		}finally{
			long costTm = System.currentTimeMillis() - nosqlInitStartTime;


			StringBuilder sb = new StringBuilder();
			sb.append("nosql客户端初始化结束,初始化耗时:");
			sb.append(costTm);
			sb.append("ms!");
			LOG.error(sb.toString());
		}
	}
	
	/**
	 * Call after the flags, policy lists and nodeValueConverter are set. A false flag leaves its
	 * strategy field untouched rather than clearing it.
	 */
	public void initStrategy() {
		if (getDataCpPolicySetted()) {
			dataCpStategy = new Strategy(nodeValueConverter, dataCpPolicy);
		}
		
		if (getDataRdPolicySetted()) {
			datadRdStrategy = new Strategy(nodeValueConverter, dataRdPolicy);
		}
	}

	/**
	 * Matches moduleId ignoring case and returns the first hit, or null. Unlike getSrvById, it
	 * does not skip "U" modules, and a null entry or a module with a null id throws
	 * NullPointerException.
	 */
	public MultidbModuleConfig getModuleById(String moduleId) {
		MultidbModuleConfig module = null;
		for(int i = 0; i < modules.size(); i ++){
			if(modules.get(i).getModuleId().equalsIgnoreCase(moduleId)){
				module = modules.get(i);
				break;
			}
		}
		return module;
	}
	
	/**
	 * comp_id
	 * @return
	 */
	public String getCompId() {
		return compId;
	}
	public void setCompId(String compId) {
		this.compId = compId;
	}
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
	public boolean getDataCpPolicySetted() {
		return dataCpPolicySetted;
	}
	public void setDataCpPolicySetted(boolean dataCpPolicySetted) {
		this.dataCpPolicySetted = dataCpPolicySetted;
	}
	public boolean getDataRdPolicySetted() {
		return dataRdPolicySetted;
	}
	public void setDataRdPolicySetted(boolean dataRdPolicySetted) {
		this.dataRdPolicySetted = dataRdPolicySetted;
	}
	public ArrayList<String> getDataCpPolicy() {
		return dataCpPolicy;
	}
	public void setDataCpPolicy(ArrayList<String> dataCpPolicy) {
		this.dataCpPolicy = dataCpPolicy;
	}
	public ArrayList<String> getDataRdPolicy() {
		return dataRdPolicy;
	}
	public void setDataRdPolicy(ArrayList<String> dataRdPolicy) {
		this.dataRdPolicy = dataRdPolicy;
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
	public Integer getBasketNumber() {
		return basketNumber;
	}
	public void setBasketNumber(Integer basketNumber) {
		this.basketNumber = basketNumber;
	}

	/**
	 * Returns the live list, so changes made through it affect every lookup directly.
	 */
	public List<MultidbModuleConfig> getModules() {
		return modules;
	}

	public void setModules(List<MultidbModuleConfig> modules) {
		this.modules = modules;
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

	
	public String getNodeValueConverter() {
		return nodeValueConverter;
	}

	public void setNodeValueConverter(String nodeValueConverter) {
		this.nodeValueConverter = nodeValueConverter;
	}

	public String getBeforeTopicName() {
		return beforeTopicName;
	}

	public void setBeforeTopicName(String beforeTopicName) {
		this.beforeTopicName = beforeTopicName;
	}
	

	public Map<String, String> getMsgBrokerAddress() {
		return msgBrokerAddress;
	}

	public void setMsgBrokerAddress(Map<String, String> msgBrokerAddress) {
		this.msgBrokerAddress = msgBrokerAddress;
	}

	/**
	 * Same effect as setServiceRdStrategy: replaces the whole service strategy map.
	 */
	public void setWhitelistMap(Map<String, MultidbServiceRdStrategy> whiteListMap) {
		this.serviceRdStrategy = whiteListMap;
	}

	public Map<String, MultidbServiceRdStrategy> getServiceRdStrategy() {
		return serviceRdStrategy;
	}

	public void setServiceRdStrategy(Map<String, MultidbServiceRdStrategy> serviceRdStrategy) {
		this.serviceRdStrategy = serviceRdStrategy;
	}

	/**
	 * Removes only the first module whose id matches ignoring case, so later modules with the same
	 * id stay. Null entries or null ids fail here just as in getModuleById.
	 */
	public void deleteModuleById(String moduleId) {
		MultidbModuleConfig module = null;
		for(int i = 0; i < modules.size(); i ++){
			if(modules.get(i).getModuleId().equalsIgnoreCase(moduleId)){
				module = modules.get(i);
				break;
			}
		}
		if(module != null){
			modules.remove(module);
		}
		
	}

	public Map<String, String> getCoherMap() {
		return coherMap;
	}

	public void setCoherMap(Map<String, String> coherMap) {
		this.coherMap = coherMap;
	}
	
	
}
