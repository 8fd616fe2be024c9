/*
 * Builds a ZooKeeper-backed configuration client that works out where this process runs, keeps a
 * local ConfigCenterCache in step with the config tree, and answers routing questions from that
 * cache. The constructor reads zk_inner.properties and resolves city, location, room, component,
 * module, spu and addresses from Docker environment variables, a lookup through
 * AppQueryByConfigCenter, or a local spu file, in that order of precedence. It then connects,
 * loads the cache and builds a CacheStatusChecker. As the session's Watcher, process() forwards
 * node events to the cache, reconnects on expiry, and in registry modes registers this server as
 * an ephemeral node. The routing methods share one pattern: look up the service config by tenancy,
 * service and role, pick the route algorithm and basket count from service, then module, then
 * component settings, derive a basket and ask the cache for an address or data-source number.
 */
package com.symetor.dp.configcenter.client;

import com.alibaba.fastjson.JSON;
import com.symetor.dp.common.DpCommonUtils;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.cache.ApConfig;
import com.symetor.dp.configcenter.cache.CacheStatusChecker;
import com.symetor.dp.configcenter.cache.ConfigCenterCache;
import com.symetor.dp.configcenter.multidb.MultidbServiceConfig;
import com.symetor.dp.configcenter.multidb.MultidbServiceRdStrategy;
import com.symetor.dp.configcenter.shardingkey.ShardingKeyGetter;
import com.symetor.dp.mq.client.producer.Producer;
import com.symetor.dp.mq.producer.MessageProducer;
import com.symetor.dp.zookeeper.ZookeeperException;
import com.symetor.dp.zookeeper.utils.ClassCacheUtils;
import com.symetor.dp.zookeeper.utils.ConfigCenterDatacontext;
import com.symetor.dp.zookeeper.utils.ConsistantHashUtil;
import com.symetor.dp.zookeeper.utils.SpelExpressionUtils;
import com.symetor.dp.zookeeper.utils.SpelUtils;
import com.symetor.dp.zookeeper.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

/**
 * 配置中心客户端
 *
 */
public class ConfigCenterClient implements ConfigCenterConstants, RouteClient, Watcher, DisposableBean {

	private static final Logger logger = LogManager.getLogger(ConfigCenterClient.class);

	/**
	 * Classpath resource read once by the constructor. If it is missing, Properties.load receives
	 * null and throws, and that is rethrown as a ZookeeperException.
	 */
	private static final String ZK_INNER_PROPERTIES = "zk_inner.properties";

	/**
	 * Name of the environment variable whose value picks how addresses are resolved in the
	 * constructor, getPath and registerCompSrvAddress.
	 */
	private static final String RUNTIME = "RUNTIME";

	/**
	 * When RUNTIME equals this value (case ignored), identity and address come from environment
	 * variables instead of the hostname-keyed properties.
	 */
	private static final String RUNTIME_DOCKER = "docker";

	/**
	 * Shared between createZkClient, which waits on it, and process, which counts it down on
	 * SyncConnected or ConnectedReadOnly. Once a latch has reached zero, later countDown calls on
	 * it do nothing.
	 */
	private CountDownLatch connectedSemaphore = new CountDownLatch(1);

	// 消息服务器MAP
	private Map<String, MessageProducer> messageBrokerMap = new ConcurrentHashMap<String, MessageProducer>();

	/**
	 * Instance evaluator used by the public getShardingkey and the private list variant.
	 * getCompAddress uses the static SpelUtils instead.
	 */
	private SpelExpressionUtils spelUtils = new SpelExpressionUtils();

	// 配置中心缓存
	private ConfigCenterCache cache;

	/**
	 * Replaced by createZkClient after a session expiry, so code must read the field each time
	 * rather than keep a reference. cacheChecker receives the new instance through setZk, and
	 * RegisterThread reads it through the outer instance.
	 */
	private ZooKeeper zk;

	// 全局变量zk地址
	private String gZkAddr;

	// 全局变量zk备节点地址
	private String gZkAddr2;

	// 全局变量会话超时时间
	private String gTimeOut;

	// 全局变量接入部署编号
	private String gNginxId;

	// 全局变量机房
	private String gLocalRoom;

	// 全局变量应用服务器地址
	private String gLocalAddr;

	// 内部服务器地址
	private String innerServiceAddr;

	// 全局变量城市
	private String gCity;

	// 全局变量地点
	private String gLocation;

	// 全局应用组件号
	private String gAppComp;

	// 全局变量应用模块ID
	private String moduleId;

	// 全局变量 spu id
	private String spuId;

	// 中心篮子编号
	private String gDefaultCentralBkNo;

	// 全局变量篮子个数
	private String gDefaultBsktNum;

	// 操作
	private String gOperation;

	// 租户ID
	private String multiTenancyId;

	// spu 组件角色
	private String spuRoleId;

	// 应用服务器地址
	private String appIpAddress;

	// P4名字空间地址
	private String p4RouteUri;

	// Inner _URI名字空间地址
	private String innerRouteUri;

	// 是否使用本地缓存刷新
	private String loadCacheFromLocal = "false";

	// 是否刷新缓存至本地文件中
	private String flushCacheToFileEnabled = "true";

	// 刷新延迟时间
	private String refreshDelay;

	// 刷新周期
	private String refreshPeriod;

	// 本地缓存地址
	private String localCacheDir;

	/**
	 * Set to "unsynchronized" by initcache when the first connection fails. The first connect
	 * event seen by process then reloads the cache and sets it back to "synchronized".
	 */
	private String cacheStatus = "synchronized";

	// 判断是在连接配置中心时的第一次连接，用来判断是转载缓存还是正常处理事件
	private boolean firstConnect = true;

	// 标识当前配置中心状态是否打开
	private boolean gIsOn = false;

	// zk 创建等待时间
	private long gZkCreateWaitTime;

	// 注册延迟时间
	private long gDefaultSleepTime;

	// 创建开始时间
	private long createStartTime = 0;

	// 创建结束时间
	private long createEndTime = 0;

	// 地址注册器
	private ConfigCenterRegistor ccRegistor;

	/**
	 * Passed unchanged to the cache's node-event handlers and to the CacheStatusChecker. Nothing
	 * in this class assigns it.
	 */
	private List<String> compListToCache;

	/**
	 * Role used when a caller passes none. The defaultRoleId property replaces it, but only when
	 * that property has text.
	 */
	private String defaultRoleId = "tr";

	/**
	 * Local spu file, read from cacheDirPath when the config-center lookup leaves the spu or
	 * zk-server info empty. Its keys are hostnames and room names.
	 */
	public static final String configcenterspus = "configcenterspus.properties";

	/**
	 * Cache snapshot file under cacheDirPath. It is read when loadCacheFromLocal is "true" and the
	 * first connection failed, and written after a successful one.
	 */
	public static final String configcentercache = "configcentercache.json";

	/**
	 * Default operation. Only "registry" and "regAndAcq" lead to address registration. Any
	 * operation other than "registry", this one included, keeps the cache reloaded on connect.
	 */
	public static final String SERVER_OPERATION_TYPE = "query";

	/**
	 * Stays null under Docker or when the hostname cannot be resolved. In that case hostname-keyed
	 * property and spu-file lookups are skipped.
	 */
	private String hostName = null;

	/**
	 * Static, so a value set from one instance's properties applies to every instance. It is
	 * passed to sharding-key fetchers as their separator.
	 */
	public static String splitStr = ",";
	
	/**
	 * Given to the ConfigCenterCache constructor. It is true only when the property text parses as
	 * "true", case ignored.
	 */
	private boolean nosqlInit = false;
	
	/**
	 * Built at the end of the constructor with the zk current at that moment, and updated via
	 * setZk after a reconnect.
	 */
	private CacheStatusChecker cacheChecker;
	
	/**
	 * Compared with "true", case ignored, to decide whether a second registrar on zkServerAddress2
	 * is created.
	 */
	private String anotherRoomRegister = "false";

	/**
	 * 构造函数
	 * 
	 */
	public ConfigCenterClient() {
		// Uses "query", which triggers no address registration.
		this(SERVER_OPERATION_TYPE);
	}

	/**
	 * 构造函数
	 * 
	 */
	public ConfigCenterClient(String operation) {

		// Construction steps run in order: load properties, resolve identity and addresses,
		// optionally create the second-room registrar, connect, load the cache, then build the
		// checker. The properties block wraps every failure in a ZookeeperException. A
		// NumberFormatException from sessionTimeout outside that block propagates as it is. The
		// outer finally closes both input streams whatever happens.
		if (logger.isInfoEnabled()) {
			logger.info("开始初始化配置中心客户端!");
		}
		Properties pps = new Properties();

		InputStream in = null;

		InputStream spuInputStream = null;

		try {
			try {

				in = this.getClass().getClassLoader().getResourceAsStream(ZK_INNER_PROPERTIES);

				pps.load(in);

				// Returning here leaves gIsOn false and cache, zk and cacheChecker unset. The
				// finally block still closes the properties stream.
				if ("OFF".equalsIgnoreCase(pps.getProperty("configcenter.manager"))) {
					logger.info("配置中心开关为关闭，不进行本地缓存初始化");
					return;
				}

				// Any value other than ON or OFF, including a missing property, counts as a
				// configuration error.
				if (!"ON".equalsIgnoreCase(pps.getProperty("configcenter.manager"))) {

					logger.error("初始化zk_inner.propertites配置文件的configcenter.manager异常");
					throw new ZookeeperException("初始化zk_inner.propertites配置文件的configcenter.manager异常");
				}
				gIsOn = true;

				gZkAddr = pps.getProperty("zkServerAddress");

				gZkAddr2 = pps.getProperty("zkServerAddress2");

				gTimeOut = pps.getProperty("sessionTimeout");

				gDefaultCentralBkNo = pps.getProperty("centralBkNo");

				gCity = pps.getProperty("city");

				gLocation = pps.getProperty("location");

				gLocalRoom = pps.getProperty("room");

				gAppComp = pps.getProperty("app_comp");

				moduleId = pps.getProperty("moduleId");

				multiTenancyId = pps.getProperty("multitenancy");

				spuRoleId = pps.getProperty("spurole");

				spuId = pps.getProperty("spuId");

				gDefaultBsktNum = pps.getProperty("basketNum");

				// Long.valueOf throws NumberFormatException for a missing or non-numeric value.
				// The surrounding catch turns that into a ZookeeperException.
				gZkCreateWaitTime = Long.valueOf(pps.getProperty("zkCreateWaitTime"));

				gDefaultSleepTime = Long.valueOf(pps.getProperty("sleepTime"));

				// A missing property makes this null. That has the same effect as "false", because
				// every check uses "true".equalsIgnoreCase.
				loadCacheFromLocal = pps.getProperty("loadCacheFromLocal");

				localCacheDir = pps.getProperty("cacheDirPath");

				// Unlike loadCacheFromLocal, a missing property keeps the default "true" through
				// getProperty's default argument.
				flushCacheToFileEnabled = pps.getProperty("flushCacheToFileEnabled", flushCacheToFileEnabled);

				refreshDelay = pps.getProperty("refreshDelay");

				refreshPeriod = pps.getProperty("refreshPeriod");
				
				if(StringUtils.hasText(pps.getProperty("nosqlInit"))) {
					nosqlInit = Boolean.valueOf(pps.getProperty("nosqlInit"));
				}

				if (StringUtils.hasText(pps.getProperty("splitStr"))) {
					splitStr = pps.getProperty("splitStr");
				}

				if (StringUtils.hasText(pps.getProperty("defaultRoleId"))) {
					defaultRoleId = pps.getProperty("defaultRoleId");
				}
				
				if(StringUtils.hasText(pps.getProperty("anotherRoomRegister"))){
					anotherRoomRegister = pps.getProperty("anotherRoomRegister");
				}

				// Created last in this block so that nosqlInit is already known. A failure here is
				// also wrapped as a configuration exception.
				cache = new ConfigCenterCache(nosqlInit);

			} catch (Exception e) {

				logger.error("初始化zk_inner.propertites配置文件异常" + e.getMessage(), e);
				throw new ZookeeperException("初始化zk_inner.propertites配置文件异常", e);
			}

			// 获取运行环境，docker 环境下从环境变量中取地址信息
			String serverType = System.getenv(RUNTIME);

			String route = null;

			String ip = null;

			// Builds an 11-field route joined by '#', in the same order the spu-info parser below
			// reads it: city, location, room, app_comp, module, spu, multitenancy, spurole, P4
			// uri, inner uri, ip:port. An unset variable is appended as the text "null".
			if (RUNTIME_DOCKER.equalsIgnoreCase(serverType)) {

				ip = System.getenv("NODEIP");

				String port = System.getenv("NODEPORT");

				String uri = System.getenv("P4_URI");

				StringBuilder routeSb = new StringBuilder();

				routeSb.append(System.getenv("CITY")).append("#");

				routeSb.append(System.getenv("LOCATION")).append("#");

				routeSb.append(System.getenv("ROOM")).append("#");

				routeSb.append(System.getenv("APP_COMP")).append("#");

				routeSb.append(System.getenv("MODULE_ID")).append("#");

				routeSb.append(System.getenv("SPU_ID")).append("#");

				routeSb.append(System.getenv("MULTITENANCY")).append("#");

				routeSb.append(System.getenv("SPUROLE")).append("#");

				routeSb.append(System.getenv("P4_URI")).append("#");

				routeSb.append(System.getenv("INNER_URI")).append("#");

				routeSb.append(System.getenv("NODEIP")).append(":").append(System.getenv("NODEPORT"));

				route = routeSb.toString();

				if (logger.isInfoEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("runtime:").append(RUNTIME_DOCKER).append(",").append("ip:").append(ip).append(",").append("port:").append(port).append(",").append("uri:").append(uri).append(",").append("route:").append(route);

					logger.info(sb.toString());
				}
				StringBuilder addrBuilder = new StringBuilder();

				// For example NODEIP "host", NODEPORT "8080" and P4_URI "/svc" give
				// "host:8080/svc".
				addrBuilder.append(ip).append(":").append(port).append(uri);

				gLocalAddr = addrBuilder.toString();

			} else {
				// Hostname-specific keys win over defaults. For hostname "app01" the keys read are
				// "app01.addr" and "app01.inner.addr", falling back to "default.addr" and
				// "default.inner.addr" when missing or empty.
				try {

					hostName = DpCommonUtils.getHostName();

					gLocalAddr = pps.getProperty(hostName + ".addr");

					innerServiceAddr = pps.getProperty(hostName + ".inner.addr");

					gLocalAddr = ((gLocalAddr == null) || (gLocalAddr.isEmpty())) ? pps.getProperty("default.addr") : gLocalAddr;

					innerServiceAddr = ((innerServiceAddr == null) || (innerServiceAddr.isEmpty())) ? pps.getProperty("default.inner.addr") : innerServiceAddr;

				} catch (UnknownHostException uhe) {
					logger.warn("发生UnknownHostException异常，使用默认地址信息", uhe);
					gLocalAddr = pps.getProperty("default.addr");
					innerServiceAddr = pps.getProperty("default.inner.addr");
				}
			}

			try {

				// 取nginxId
				gNginxId = pps.getProperty("nginxId");

				// A missing or empty nginxId becomes "". The third field of the zk server info may
				// replace it later.
				gNginxId = ((gNginxId == null) || (gNginxId.isEmpty())) ? "" : (gNginxId);

			} catch (MissingResourceException mre) {

				logger.info("本次部署为非全局路由，nginxId无配置", mre);

				gNginxId = "";
			}

			// A null operation becomes "" so the equalsIgnoreCase calls on gOperation in process
			// never see null. No registration follows from it.
			if (operation == null) {

				operation = "";
			}

			gOperation = operation;

			String apSpuInfo = null;

			String zkServerInfo = null;

			String addAddr = null;

			// Temporary connection to the configured zkServerAddress, used only to look up this
			// server's spu and zk-server info. It is closed before the main client connects.
			AppQueryByConfigCenter appZkQuery = new AppQueryByConfigCenter(gZkAddr, Integer.parseInt(gTimeOut), gZkCreateWaitTime);

			// Under Docker the spu info is the environment route itself. Only the zk-server info
			// is looked up, keyed by the room field.
			if (RUNTIME_DOCKER.equalsIgnoreCase(serverType)) {
				apSpuInfo = route;
				addAddr = ip;

				if ((route != null) && (StringUtils.hasText(route))) {

					String[] appSplits = route.split("#");

					// The route built above has 11 fields unless an environment value itself
					// contains '#'.
					if ((appSplits == null) || (appSplits.length != 11)) {
						logger.error("服务器信息配置格式不正确, server address:" + route);
					} else {
						Map<String, String> serverMap = appZkQuery.getAppInfo(multiTenancyId, gAppComp, null, appSplits[2]);

						zkServerInfo = serverMap.get("room");
					}
				}
			} else {
				// Both "server" and "room" must have text for the lookup result to be used.
				// Otherwise the local spu file is tried next.
				if (StringUtils.hasText(hostName)) {

					Map<String, String> serverMap = appZkQuery.getAppInfo(multiTenancyId, gAppComp, hostName, null);

					if (logger.isInfoEnabled()) {
						StringBuilder sb = new StringBuilder();

						sb.append("通过配置中心获取到的服务器配置信息:").append(serverMap == null ? "" : serverMap.toString()).append(",hostname:").append(hostName);

						logger.info(sb.toString());
					}
					if (StringUtils.hasText(serverMap.get("server")) && StringUtils.hasText(serverMap.get("room"))) {
						apSpuInfo = serverMap.get("server");

						zkServerInfo = serverMap.get("room");
					}
				}
			}
			appZkQuery.close();

			try {
				// Taken when either value is still empty. Both are then read again from the file,
				// so one found earlier can be overwritten. Under Docker hostName is null and the
				// environment route is kept.
				if ((!StringUtils.hasText(apSpuInfo)) || (!StringUtils.hasText(zkServerInfo))) {

					// 从本地spu配置文件获取spu配置信息

					Properties spuPps = new Properties();
					StringBuilder pathSb = new StringBuilder();
					pathSb.append(localCacheDir).append(File.separator).append(configcenterspus);
					// A missing file raises FileNotFoundException, which skips the rest of this
					// block, including the ip extraction below, with only a warning.
					spuInputStream = new FileInputStream(pathSb.toString());

					spuPps.load(spuInputStream);

					if ((hostName != null) && (!"".equalsIgnoreCase(hostName))) {

						apSpuInfo = spuPps.getProperty(hostName);

						if (logger.isInfoEnabled()) {
							StringBuilder sb = new StringBuilder();
							sb.append("通过本地配置文件对应的配置:").append(apSpuInfo);
							logger.info(sb.toString());
						}
					}

					zkServerInfo = spuPps.getProperty(gLocalRoom);

					if (logger.isInfoEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("Room:").append(gLocalRoom).append(",").append("配置中心服务器配置信息:").append(zkServerInfo);
						logger.info(sb.toString());
					}
				}

				// With exactly 11 fields, the identity fields replace those from the properties.
				// Both gLocalAddr and innerServiceAddr become the last field, so under Docker
				// gLocalAddr ends up as NODEIP:NODEPORT without the uri. Any other field count
				// leaves the identity fields unchanged.
				if ((apSpuInfo != null) && (!"".equalsIgnoreCase(apSpuInfo))) {

					String[] appSpuSplits = apSpuInfo.split("#");

					if ((appSpuSplits != null) && (appSpuSplits.length == 11)) {
						gCity = appSpuSplits[0];

						gLocation = appSpuSplits[1];

						gLocalRoom = appSpuSplits[2];

						gAppComp = appSpuSplits[3];

						moduleId = appSpuSplits[4];

						spuId = appSpuSplits[5];

						multiTenancyId = appSpuSplits[6];

						spuRoleId = appSpuSplits[7];

						p4RouteUri = appSpuSplits[8];

						innerRouteUri = appSpuSplits[9];

						appIpAddress = appSpuSplits[10];

						gLocalAddr = appIpAddress;

						innerServiceAddr = appIpAddress;
					}

					// Expected format "primary#secondary#nginxId". Any other field count keeps the
					// addresses from the properties file.
					if ((gLocalRoom != null) && (!"".equalsIgnoreCase(gLocalRoom)) && (zkServerInfo != null) && (!"".equalsIgnoreCase(zkServerInfo))) {

						String[] zkSrvSplits = zkServerInfo.split("#");

						if ((zkSrvSplits != null) && (zkSrvSplits.length == 3)) {

							gZkAddr = zkSrvSplits[0];

							gZkAddr2 = zkSrvSplits[1];

							gNginxId = zkSrvSplits[2];

							if (logger.isInfoEnabled()) {
								StringBuilder sb = new StringBuilder();
								sb.append("通过zk或本地spu配置文件获取到得基本信息").append(",").append("gcity:").append(gCity).append(",").append("gLocation:").append(gLocation).append(",").append("gLocalRoom:").append(gLocalRoom).append(",").append("gAppComp:").append(gAppComp).append(",")
										.append("moduleId:").append(moduleId).append(",").append("spuId:").append(spuId).append(",").append("gZkAddr:").append(gZkAddr).append(",").append("gZkAddr2:").append(gZkAddr2).append(",")
										.append("gNginxId:").append(gNginxId).append(",").append("p4RouteUri:").append(p4RouteUri).append(",").append("innerRouteUri:").append(innerRouteUri).append(",").append("appIpAddress:")
										.append(appIpAddress);
								logger.info(sb.toString());
							}
						}
					}
				}

				// 从本地地址中截取 ip 地址
				if ((!StringUtils.hasText(appIpAddress)) && (StringUtils.hasText(gLocalAddr))) {
					int addrIndex = gLocalAddr.indexOf("/");
					if (-1 != addrIndex) {
						appIpAddress = gLocalAddr.substring(0, addrIndex);
					}
				}
			} catch (FileNotFoundException fnfe) {
				logger.warn("没有设置本地spu配置文件!", fnfe);
			} catch (Exception e) {

				logger.error("获取spu配置文件时发生异常,异常信息为:" + e.getMessage(), e);

			}

			// The second registrar is created only when the secondary address is set and differs
			// from the primary (case ignored), anotherRoomRegister is "true", and the operation
			// registers. It receives getPath's result, which can be null under Docker without
			// ENDPOINT.
			if ((gZkAddr2 != null) && (!"".equalsIgnoreCase(gZkAddr2)) && "true".equalsIgnoreCase(anotherRoomRegister) && (!gZkAddr2.equalsIgnoreCase(gZkAddr))
					&& ((gOperation.equalsIgnoreCase("registry")) || (gOperation.equalsIgnoreCase("regAndAcq")))) {
				// 向另外机房注册地址
				ccRegistor = new ConfigCenterRegistor(gZkAddr2, Integer.parseInt(gTimeOut), gZkCreateWaitTime, gDefaultSleepTime, getPath(), getApStr());
			}
			
			// 创建zk连接
			boolean createResult = createZkClient();
			
			// 初始化缓存
			initcache(createResult);
			
			// 构造配置中心缓存状态检查器
			cacheChecker = new CacheStatusChecker(cache, compListToCache,zk,refreshDelay,refreshPeriod);
		} finally {
			// Close failures are only logged, so they never hide an exception from the try block.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("关闭配置中心客户端文件时发生异常,异常信息为:" + e.getMessage(), e);
				}
			}
			if (spuInputStream != null) {
				try {
					spuInputStream.close();
				} catch (IOException e) {
					logger.error("关闭配置中心spu文件时发生异常,异常信息为:" + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 获取AP连接信息
	 * 
	 * @return
	 */
	private String getApStr() {
		// Same status "A" JSON payload that registerCompSrvAddress writes. It is used here for the
		// second-room registrar.
		ApConfig apConfig = new ApConfig();
		apConfig.setApStatus("A");
		apConfig.setIpAddress(appIpAddress);
		apConfig.setUriAddress(gLocalAddr);
		apConfig.setInnerUriAddress(innerServiceAddr);
		return JSON.toJSONString(apConfig);
	}

	/**
	 * 获取ap节点路径
	 * 
	 * @return
	 */
	private String getPath() {
		// Same node path as registerCompSrvAddress builds, but without checking that the parent
		// "aps" node exists.
		StringBuilder sb = new StringBuilder();
		sb.append("/dpdeploy/cities/").append(this.gCity).append("/locations/").append(this.gLocation).append("/rooms/").append(this.gLocalRoom).append("/app_comps/").append(this.gAppComp).append("/modules/").append(this.moduleId)
				.append("/multitenancy/").append(this.multiTenancyId).append("/spuroles/").append(this.spuRoleId).append("/spus/").append(this.spuId).append("/aps").append("/");

		// 处理runtime为docker的情况
		String serverType = System.getenv(RUNTIME);

		if (RUNTIME_DOCKER.equalsIgnoreCase(serverType)) {

			String endpoint = System.getenv("ENDPOINT");

			if (logger.isInfoEnabled()) {
				StringBuilder envSb = new StringBuilder();
				envSb.append("地址注册服务器类型:").append(RUNTIME_DOCKER).append(",").append("节点id:").append(endpoint);
				logger.info(envSb.toString());
			}

			// Returns null instead of a path when ENDPOINT is unset under Docker.
			if (!StringUtils.hasText(endpoint)) {
				logger.error("服务器类型为 docker,endpoint没有设置!");
				return null;
			}

			// Replaces '.', ':' and '/' with '_', turning an address into one path segment. For
			// example "host:8080/svc" becomes "host_8080_svc".
			sb.append(endpoint.replaceAll("\\.|:|/", "_"));

		} else {

			sb.append(gLocalAddr.replaceAll("\\.|:|/", "_"));
		}

		return sb.toString();
	}

	/**
	 * 创建zk连接并获取连接状态
	 */
	private boolean createZkClient() {

		// The result is true only when the "/zookeeper" node can be read, whether or not the
		// connect event arrived within the wait.
		boolean createResult = false;

		try {
			// A fresh latch is needed on every call, including the reconnect after session expiry.
			// A latch that has already been counted down would let the await return at once. It is
			// set before the client exists, so an early connect event counts this one down.
			connectedSemaphore = new CountDownLatch(1);

			// The constructor returns before the session is established. Events, including the
			// connect event, are delivered to process on the client's event thread.
			zk = new ZooKeeper(gZkAddr, Integer.parseInt(gTimeOut), this);

			createStartTime = System.currentTimeMillis();

			// Returns false on timeout, and that result is ignored. The exists check below decides
			// whether the client counts as connected.
			connectedSemaphore.await(gZkCreateWaitTime, TimeUnit.MILLISECONDS);

			// process() sets createEndTime when the connect event arrives, so a value still at 0
			// here means no connect event came within the wait. A non-zero value is cleared so the
			// next connect starts from 0.
			if (createEndTime == 0) {
				StringBuilder sb = new StringBuilder();

				sb.append("本次zookeeper连接地址为:").append(gZkAddr).append(",").append("连接超时,连接耗时:").append(System.currentTimeMillis() - createStartTime);

				if (logger.isInfoEnabled()) {
					logger.info(sb.toString());
				}

			} else {
				createEndTime = 0;
			}

			// Cleared so that the next connect event's timing starts from 0.
			createStartTime = 0;

			// On a session that is not connected, exists throws, for example with a
			// connection-loss KeeperException. The catch below logs it and the method returns
			// false.
			if (null == zk.exists("/zookeeper", false)) {
				logger.error("Zookeeper连接创建失败,\"/zookeeper\"路径不存在");
			} else {
				createResult = true;
			}
		} catch (Exception e) {
			logger.error("Zookeeper连接创建异常,异常为:" + e.getMessage(), e);
		}
		return createResult;
	}

	/**
	 * 初始化缓存
	 * 
	 * @param createResult
	 *            是否连接上zk
	 */
	private void initcache(boolean createResult) {

		// After a failed connection the cache is marked unsynchronized and, if enabled, first
		// filled from the local snapshot file.
		if (!createResult) {
			cacheStatus = "unsynchronized";
			if ("true".equalsIgnoreCase(loadCacheFromLocal)) {
				cache.initCacheFromLocalFile(localCacheDir, configcentercache);
			}
		}
		// Called whether or not the connection succeeded, with the same zk instance either way.
		cache.reloadCache(zk, null);
		// The snapshot file is written only after a successful connection, and only when flushing
		// is enabled.
		if (createResult && "true".equalsIgnoreCase(flushCacheToFileEnabled)) {
			cache.flushCacheToLocalFile(localCacheDir, configcentercache);
		}
	}

	@Override
	public String getCompAddress(String srvId, String shardingkey, String logStr) {
		// With no role or request object, the role comes from the service's rd strategy's role id,
		// if one exists, or from defaultRoleId.
		return getCompAddress(srvId, shardingkey, null, null, null, logStr);
	}

	@Override
	public String getCompAddress(String srvId, String shardingkey, String routeRoleId, String logStr) {
		// Passes the caller's role through, so the rd-strategy step in the full overload is
		// skipped.
		return getCompAddress(srvId, shardingkey, null, routeRoleId, null, logStr);
	}

	@Override
	public String getShardingkey(String serviceId, String multiTenancyId, String routeRoleId, Object object) {
		// Tries each configured getter in order and stops at the first one that yields a key. A
		// path containing '&' is split and the non-empty values are joined, so "a&b" with values
		// "12" and "" gives "12". A getter with a fetcher converts the raw value through the
		// component's cas address and coherMap and keeps the first element. A non-String SpEL
		// value causes a ClassCastException.
		StringBuilder infoSb = new StringBuilder();
		String shardingkey = null;
		// Tenancy used when the caller passes none.
		String multitenancyId = "CN000";
		String role = null;
		long startTm = 0;
		if (!StringUtils.hasText(routeRoleId)) {
			role = defaultRoleId;
		} else {
			role = routeRoleId;
		}
		if (StringUtils.hasText(multiTenancyId)) {
			multitenancyId = multiTenancyId;
		}

		if (logger.isInfoEnabled()) {
			infoSb.append("service id:").append(serviceId).append(",").append("multitenancy id:").append(multitenancyId).append(",").append("role:").append(role);

			// The start time is set only when info logging is on. The finally block reads it only
			// under the same condition.
			startTm = System.currentTimeMillis();
		}

		try {
			MultidbServiceConfig srvConfig = cache.getSrvById(multitenancyId, serviceId, role);
			// Returns null when no config exists for this tenancy, service and role. The finally
			// block still writes the timing log.
			if (srvConfig == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到对应的交易配置信息,交易码:").append(serviceId).append(",role:").append(role);
				logger.error(sb.toString());
				return null;
			}

			long nosqlStartTm = System.currentTimeMillis();

			// 根据交易配置从请求对象中取sharding key
			for (int i = 0; i < srvConfig.getGetterList().size(); i++) {
				ShardingKeyGetter skGetter = srvConfig.getGetterList().get(i);

				String fetchedShardingKey = null;
				if (StringUtils.hasText(skGetter.getSpelPath())) {
					if (-1 != skGetter.getSpelPath().indexOf("&")) {
						String[] spelSplits = skGetter.getSpelPath().split("&");
						StringBuilder nodeSb = new StringBuilder();
						for (int j = 0; j < spelSplits.length; j++) {
							Object spelValue = spelUtils.getValue(spelSplits[j], object);
							if (StringUtils.hasText((String) spelValue)) {
								nodeSb.append(spelValue);
							}
						}

						fetchedShardingKey = nodeSb.toString();
					} else {
						fetchedShardingKey = (String) spelUtils.getValue(skGetter.getSpelPath(), object);
					}
				}

				// 如果取到单据号则根据配置的类型进行转换
				if (StringUtils.hasText(fetchedShardingKey)) {
					if (skGetter.getFetcher() == null) {
						shardingkey = fetchedShardingKey;
					} else {
						List<String> casShardingK = skGetter.getFetcher().getShardingKey(srvConfig.getModuleConfig().getComConfig().getCasAddress(gLocalRoom), fetchedShardingKey, skGetter.getKeyType(), splitStr,
								srvConfig.getModuleConfig().getComConfig().getCoherMap());
						if ((casShardingK != null) && (casShardingK.size() > 0) && (StringUtils.hasText(casShardingK.get(0)))) {

							shardingkey = casShardingK.get(0);
						}
					}
				}
				if (StringUtils.hasText(shardingkey)) {
					break;
				}
			}

			if (logger.isInfoEnabled()) {
				long nosqlCosttm = System.currentTimeMillis() - nosqlStartTm;
				infoSb.append(",").append("nosql cost time:").append(nosqlCosttm).append("ms,");
			}

			return shardingkey;
		} finally {
			if (logger.isInfoEnabled()) {
				long costTm = System.currentTimeMillis() - startTm;
				infoSb.append(",").append("sharding key:").append(shardingkey).append(",").append("cost tm:").append(costTm);
				logger.info(infoSb.toString());
			}
		}
	}

	/**
	 * Variant over an explicit getter list. Only getters without a fetcher can supply the key: a
	 * value found by a getter that has a fetcher is dropped and the next getter is tried. A null
	 * list returns null.
	 */
	private String getShardingkey(List<ShardingKeyGetter> getterList, Object object, String casAddress, Map<String, String> coherMap) {
		String shardingkey = null;

		if (getterList == null) {
			return shardingkey;
		}

		// 根据交易配置从请求对象中取sharding key
		for (int i = 0; i < getterList.size(); i++) {
			ShardingKeyGetter skGetter = getterList.get(i);

			String fetchedShardingKey = null;
			if (StringUtils.hasText(skGetter.getSpelPath())) {
				// 取spel表达式
				if (-1 != skGetter.getSpelPath().indexOf("&")) {
					String[] spelSplits = skGetter.getSpelPath().split("&");
					StringBuilder nodeSb = new StringBuilder();
					for (int j = 0; j < spelSplits.length; j++) {
						Object spelValue = spelUtils.getValue(spelSplits[j], object);
						if (StringUtils.hasText((String) spelValue)) {
							nodeSb.append(spelValue);
						}
					}

					fetchedShardingKey = nodeSb.toString();
				} else {
					fetchedShardingKey = (String) spelUtils.getValue(skGetter.getSpelPath(), object);
				}

			}

			// 取到单据号且没有配置转换器时直接使用
			if (StringUtils.hasText(fetchedShardingKey) && (skGetter.getFetcher() == null)) {
				shardingkey = fetchedShardingKey;
			}

			if (StringUtils.hasText(shardingkey)) {
				break;
			}
		}
		return shardingkey;
	}

	@Override
	public String getDbinfoByShardingkey(String serviceId, String multiTenancyId, String routeRoleId, String shardingKey) {
		// Supports the "hash" algorithm only. Every other algorithm, a missing basket count or an
		// empty sharding key returns null. Unlike getCompAddress, it does not cut the key at its
		// last '.' before hashing.
		StringBuilder infoSb = new StringBuilder();
		infoSb.append("service id:").append(serviceId).append(",").append("sharding key:").append(shardingKey);

		String spuDsBsktStr = null;
		try {
			if (!StringUtils.hasText(routeRoleId)) {
				routeRoleId = defaultRoleId;
			}

			infoSb.append(",").append("route role:").append(routeRoleId);

			if (!StringUtils.hasText(multiTenancyId)) {
				multiTenancyId = "CN000";
			}

			MultidbServiceConfig srvConfig = cache.getSrvById(multiTenancyId, serviceId, routeRoleId);

			if (srvConfig == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到对应的交易配置信息,交易码:").append(serviceId);
				logger.error(sb.toString());
				return null;
			}

			// The most specific setting wins: service first, then module, then component. The
			// first one with text is used.
			String routeAlg = null;
			if (StringUtils.hasText(srvConfig.getRouteAlg())) {
				routeAlg = srvConfig.getRouteAlg();
			} else if (StringUtils.hasText(srvConfig.getModuleConfig().getRouteAlg())) {
				routeAlg = srvConfig.getModuleConfig().getRouteAlg();
			} else if (StringUtils.hasText(srvConfig.getModuleConfig().getComConfig().getRouteAlg())) {
				routeAlg = srvConfig.getModuleConfig().getComConfig().getRouteAlg();
			}

			infoSb.append(",").append("route alg:").append(routeAlg);

			if (!StringUtils.hasText(routeAlg)) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到交易码对应的路由算法,交易码:").append(serviceId);
				logger.error(sb.toString());
				return null;
			}
			String basketId = null;
			Integer basketNumber = null;
			// The basket count uses the same service, module, component fallback, checking for
			// null rather than text.
			if ("hash".equalsIgnoreCase(routeAlg)) {
				if (srvConfig.getBasketNumber() != null) {
					basketNumber = srvConfig.getBasketNumber();
				} else if (srvConfig.getModuleConfig().getBasketNumber() != null) {
					basketNumber = srvConfig.getModuleConfig().getBasketNumber();
				} else if (srvConfig.getModuleConfig().getComConfig().getBasketNumber() != null) {
					basketNumber = srvConfig.getModuleConfig().getComConfig().getBasketNumber();
				}

				if (basketNumber == null) {
					StringBuilder sb = new StringBuilder();
					sb.append("篮子个数没有设置,交易码:").append(serviceId);
					logger.error(sb.toString());
					return null;
				}

				if (!StringUtils.hasText(shardingKey)) {
					StringBuilder sb = new StringBuilder();
					sb.append("无法获取到sharding key,交易码:").append(serviceId);
					logger.error(sb.toString());
					return null;
				}

				// Consistent hash of the key over basketNumber baskets. The result is the basket
				// id passed to the cache lookup.
				basketId = ConsistantHashUtil.getBasketnumberByShardingKey(shardingKey, basketNumber);
			} else {

				StringBuilder sb = new StringBuilder();
				sb.append("交易配种不为分不分表策略,交易码:").append(serviceId);
				logger.error(sb.toString());
				return null;
			}

			infoSb.append(",").append("篮子号:").append(basketId);

			infoSb.append(",").append("multitenancy id:").append(multiTenancyId);

			String rwFlag = srvConfig.getReadWriteFlag();

			String compId = srvConfig.getModuleConfig().getComConfig().getCompId();

			String moduleId = srvConfig.getModuleConfig().getModuleId();

			infoSb.append(",").append("rw flag:").append(rwFlag).append(",").append("comp id:").append(compId).append(",").append("module id:").append(moduleId);

			// The lookup uses this instance's city, location and room together with the service's
			// component, module and read-write flag.
			spuDsBsktStr = cache.getSpuAndDsAndBskt(gCity, gLocation, gLocalRoom, compId, moduleId, multiTenancyId, routeRoleId, basketId, rwFlag);

			infoSb.append(",").append("spuDsBsktStr:").append(spuDsBsktStr);
		} finally {
			if (logger.isInfoEnabled()) {
				logger.info(infoSb.toString());
			}
		}

		return spuDsBsktStr;
	}

	@Override
	public Map<String, Map<String, List<String>>> getModuleDbInfo(String serviceId, String multiTenancyId, String routeRoleId) {
		// Unlike the single-basket lookup, no algorithm or basket is derived. The cache is asked
		// for all spu, data-source and basket lists of the service's module in this city and
		// location, with no room argument.
		StringBuilder infoSb = new StringBuilder();
		infoSb.append("service id:").append(serviceId);

		Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
		try {
			if (!StringUtils.hasText(routeRoleId)) {
				routeRoleId = defaultRoleId;
			}

			infoSb.append(",").append("route role:").append(routeRoleId);

			if (!StringUtils.hasText(multiTenancyId)) {
				multiTenancyId = "CN000";
			}
			MultidbServiceConfig srvConfig = cache.getSrvById(multiTenancyId, serviceId, routeRoleId);

			if (srvConfig == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到对应的交易配置信息,交易码:").append(serviceId);
				logger.error(sb.toString());
				return null;
			}

			infoSb.append(",").append("multitenancy id:").append(multiTenancyId);

			String rwFlag = srvConfig.getReadWriteFlag();

			String compId = srvConfig.getModuleConfig().getComConfig().getCompId();

			String moduleId = srvConfig.getModuleConfig().getModuleId();

			infoSb.append(",").append("rw flag:").append(rwFlag).append(",").append("comp id:").append(compId).append(",").append("module id:").append(moduleId);

			spuAndDsAndBsktList = cache.getSpuAndDsAndBsktList(gCity, gLocation, compId, moduleId, multiTenancyId, routeRoleId);
		} finally {
			if (logger.isInfoEnabled()) {
				logger.info(infoSb.toString());
			}
		}

		return spuAndDsAndBsktList;
	}

	@Override
	public String getCompAddress(String srvId, String shardingkey, String multiTenancyId, String routeRoleId, Object obj, String logStr) {
		// No basket number, spu id or inner-access flag.
		return getCompAddress(srvId, shardingkey, multiTenancyId, routeRoleId, obj, null, null, logStr);
	}

	@Override
	public String getCompAddress(String srvId, String shardingkey, String multiTenancyId, String routeRoleId, Object obj, String basketNo, String spuId, String logStr) {
		// No inner-access flag, so the option map holds at most the spu id.
		return getCompAddress(srvId, shardingkey, multiTenancyId, routeRoleId, obj, basketNo, spuId, logStr, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getCompAddress(String srvId, String shardingkey, String multiTenancyId, String routeRoleId, Object obj, String basketNo, String spuId, String logStr, String isInnerAccess) {
		// Resolves the role, service config and basket, then formats the cache's address into a
		// seven-field comma-separated route. Missing config, missing algorithm or missing basket
		// count return null. Any Throwable after that is logged, and whatever routeSb holds is
		// returned. Final so the finally block can time the whole call.
		final long startTm = System.currentTimeMillis();
		StringBuilder routeSb = new StringBuilder();
		StringBuilder infoSb = new StringBuilder();
		infoSb.append("hn:").append(hostName).append(",");
		if (StringUtils.hasText(logStr)) {
			infoSb.append(logStr).append(",");
		}
		infoSb.append("service id:").append(srvId);
		String role = null;
		Map<String, String> optionMap = null;
		// The option map is created only when a spu id or inner-access flag is given. Otherwise
		// null goes to the cache lookups.
		if (StringUtils.hasText(spuId)) {
			optionMap = new HashMap<String, String>();
			optionMap.put("spuId", spuId);
			infoSb.append(",").append("spuId:").append(spuId);
		}
		if (StringUtils.hasText(isInnerAccess)) {
			if (optionMap == null) {
				optionMap = new HashMap<String, String>();
			}
			optionMap.put("isInnerAccess", isInnerAccess);
			infoSb.append(",").append("inner flag:").append(isInnerAccess);
		}
		String multitenancyId = "CN000";
		if (StringUtils.hasText(multiTenancyId)) {
			multitenancyId = multiTenancyId;
		}
		String basketId = null;
		Integer basketNumber = null;
		String appAddress = null;
		List<String> dsList = null;
		List<String> casShardingK = null;
		try {

			// Paired with release in the finally block, so every call that builds the context also
			// releases it, early returns included.
			ConfigCenterDatacontext.build();

			// 获取redis tr rd信息
			if (!StringUtils.hasText(routeRoleId)) {
				// 获取读写分离策略
				MultidbServiceRdStrategy serviceRdStrategy = cache.getRdStrategyById(multitenancyId, srvId);

				if ((serviceRdStrategy != null) && (obj != null)) {
					long rdJudgeTime = System.currentTimeMillis();

					// Redis and cas addresses are chosen for this instance's room and passed to
					// the strategy judgement.
					String redisAddress = serviceRdStrategy.getComConfig().getRedisAddress(gLocalRoom);
					String casAddress = serviceRdStrategy.getComConfig().getCasAddress(gLocalRoom);
					Map<String, String> coherMap = serviceRdStrategy.getComConfig().getCoherMap();
					// 服务级策略
					if (serviceRdStrategy.isDataRdPolicySetted()) {

						boolean rdStrategyJudgeResult = serviceRdStrategy.judgeRdStrategy(obj, redisAddress, casAddress, coherMap);
						if (rdStrategyJudgeResult) {
							routeRoleId = "rd";
						} else {
							routeRoleId = "tr";
						}

						// 组件级策略
					} else if (serviceRdStrategy.getComConfig().getDataRdPolicySetted()) {

						boolean rdStrategyJudgeResult = serviceRdStrategy.getComConfig().judgeRdStrategy(obj, redisAddress, casAddress, coherMap);

						if (rdStrategyJudgeResult) {
							routeRoleId = "rd";
						} else {
							routeRoleId = "tr";
						}
					}

					if (logger.isInfoEnabled()) {
						long costTm = (System.currentTimeMillis() - rdJudgeTime);
						infoSb.append(",").append("redis time:").append(costTm);
					}
				}

				if ((!StringUtils.hasText(routeRoleId)) && (serviceRdStrategy != null)) {
					routeRoleId = serviceRdStrategy.getServiceRoleId();
				}

			}

			if (!StringUtils.hasText(routeRoleId)) {
				routeRoleId = defaultRoleId;
			}

			role = routeRoleId;

			infoSb.append(",").append("route role:").append(role);

			MultidbServiceConfig srvConfig = cache.getSrvById(multitenancyId, srvId, role);

			if (srvConfig == null) {
				infoSb.append(",").append("找不到对应的交易配置信息,交易码:").append(srvId);
				logger.error(infoSb.toString());
				return null;
			}

			String routeAlg = null;
			if (StringUtils.hasText(srvConfig.getRouteAlg())) {
				routeAlg = srvConfig.getRouteAlg();
			} else if (StringUtils.hasText(srvConfig.getModuleConfig().getRouteAlg())) {
				routeAlg = srvConfig.getModuleConfig().getRouteAlg();
			} else if (StringUtils.hasText(srvConfig.getModuleConfig().getComConfig().getRouteAlg())) {
				routeAlg = srvConfig.getModuleConfig().getComConfig().getRouteAlg();
			}

			infoSb.append(",").append("route alg:").append(routeAlg);

			if (!StringUtils.hasText(routeAlg)) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到交易码对应的路由算法,交易码:").append(srvId);
				logger.error(sb.toString());
				return null;
			}

			// An explicit basketNo is used as it is, and no basket count or sharding key is
			// resolved. Otherwise the key comes from the argument or, failing that, from the
			// configured getters.
			if ("hash".equalsIgnoreCase(routeAlg)) {
				if (!StringUtils.hasText(basketNo)) {
					if (srvConfig.getBasketNumber() != null) {
						basketNumber = srvConfig.getBasketNumber();
					} else if (srvConfig.getModuleConfig().getBasketNumber() != null) {
						basketNumber = srvConfig.getModuleConfig().getBasketNumber();
					} else if (srvConfig.getModuleConfig().getComConfig().getBasketNumber() != null) {
						basketNumber = srvConfig.getModuleConfig().getComConfig().getBasketNumber();
					}

					if (basketNumber == null) {
						StringBuilder sb = new StringBuilder();
						sb.append("篮子个数没有设置,交易码:").append(srvId);
						logger.error(sb.toString());
						return null;
					}

					if (!StringUtils.hasText(shardingkey)) {

						List<ShardingKeyGetter> getterList = srvConfig.getGetterList();

						// With no getters or no request object this is logged but not fatal: the
						// key stays empty and a random basket is picked further down.
						if ((getterList.size() == 0) || (obj == null)) {
							StringBuilder sb = new StringBuilder();
							sb.append("交易sharding key获取策略没有配置,交易码:").append(srvId);
							logger.error(sb.toString());
						} else {

							long nosqlStartTm = System.currentTimeMillis();

							// 根据交易配置从请求对象中取sharding key
							for (int i = 0; i < getterList.size(); i++) {
								ShardingKeyGetter skGetter = getterList.get(i);

								String fetchedShardingKey = null;
								if (StringUtils.hasText(skGetter.getSpelPath())) {
									if (-1 != skGetter.getSpelPath().indexOf("&")) {
										String[] spelSplits = skGetter.getSpelPath().split("&");
										StringBuilder nodeSb = new StringBuilder();
										for (int j = 0; j < spelSplits.length; j++) {
											// The static SpelUtils is used here, not the spelUtils
											// field. Values are joined the same way as in
											// getShardingkey.
											Object spelValue = SpelUtils.getValue(spelSplits[j], obj);
											if (StringUtils.hasText((String) spelValue)) {
												nodeSb.append(spelValue);
											}
										}

										fetchedShardingKey = nodeSb.toString();
									} else {
										fetchedShardingKey = (String) SpelUtils.getValue(skGetter.getSpelPath(), obj);
									}
								}

								// 如果取到单据号则根据配置的类型进行转换
								if (StringUtils.hasText(fetchedShardingKey)) {

									if (skGetter.getFetcher() == null) {
										shardingkey = fetchedShardingKey;
									} else {

										// The whole fetcher result is kept, because every element
										// goes into the route's cas field joined by '|'. The first
										// non-empty element becomes the sharding key.
										casShardingK = skGetter.getFetcher().getShardingKey(srvConfig.getModuleConfig().getComConfig().getCasAddress(gLocalRoom), fetchedShardingKey, skGetter.getKeyType(), splitStr,
												srvConfig.getModuleConfig().getComConfig().getCoherMap());
										if ((casShardingK != null) && (casShardingK.size() > 0) && (StringUtils.hasText(casShardingK.get(0)))) {

											shardingkey = casShardingK.get(0);
										}
									}
								}
								if (StringUtils.hasText(shardingkey)) {
									break;
								}
							}

							if (logger.isInfoEnabled()) {
								long nosqlCostTm = System.currentTimeMillis() - nosqlStartTm;
								infoSb.append(",").append("nosql time:").append(nosqlCostTm);
							}
						}
					}

					// A missing key is logged and leaves basketId null, which leads to the random
					// basket below.
					if (!StringUtils.hasText(shardingkey)) {
						StringBuilder sb = new StringBuilder();
						sb.append("无法获取到sharding key,交易码:").append(srvId);
						logger.error(sb.toString());
					} else {
						// Drops everything from the last '.', so "ORD123.01" hashes as "ORD123"
						// and "a.b.c" as "a.b".
						if (shardingkey.lastIndexOf(".") != -1) {
							shardingkey = shardingkey.substring(0, shardingkey.lastIndexOf("."));
						}
						basketId = ConsistantHashUtil.getBasketnumberByShardingKey(shardingkey, basketNumber);
					}
				} else {
					basketId = basketNo;
				}

				infoSb.append(",").append("sharding key:").append(shardingkey);

				// Runs only when the flag, the request object and an invoker are all present. The
				// producer is null when no broker address exists for this room, and shardingkey is
				// null when an explicit basketNo was given.
				if (srvConfig.isBeforeInvokeFlag() && (obj != null) && (srvConfig.getBeforeInvoker() != null)) {
					Producer producer = null;

					String msgBrokerAddress = srvConfig.getModuleConfig().getComConfig().getMsgBrokerAddress(gLocalRoom);

					if (StringUtils.hasText(msgBrokerAddress)) {
						producer = srvConfig.getModuleConfig().getComConfig().getMsgBroker(msgBrokerAddress);
					}
					String topicName = srvConfig.getModuleConfig().getComConfig().getBeforeTopicName();

					srvConfig.getBeforeInvoker().invoke(obj, topicName, shardingkey, producer);
				}

			} else if ("central".equalsIgnoreCase(routeAlg)) {
				basketId = DEFAULT_BASKET_NO;
			} else if ("ds".equalsIgnoreCase(routeAlg)) {
				if ((srvConfig.getDsList() != null) && (srvConfig.getDsList().size() > 0)) {
					dsList = srvConfig.getDsList();
				} else if ((srvConfig.getModuleConfig().getDsList() != null) && (srvConfig.getModuleConfig().getDsList().size() > 0)) {
					dsList = srvConfig.getModuleConfig().getDsList();
				} else if ((srvConfig.getModuleConfig().getComConfig().getDsList() != null) && (srvConfig.getModuleConfig().getComConfig().getDsList().size() > 0)) {
					dsList = srvConfig.getModuleConfig().getComConfig().getDsList();
				}
			}

			// Reached only when no basketNo was passed, so basketNumber was resolved above and is
			// not null.
			if (("hash".equalsIgnoreCase(routeAlg)) && (!StringUtils.hasText(basketId))) {
				basketId = ConsistantHashUtil.getRandomBasketnumber(basketNumber);
			}

			infoSb.append(",").append("篮子号:").append(basketId);

			if (dsList != null) {
				infoSb.append(",").append("ds list:").append(dsList.toString());
			}

			infoSb.append(",").append("multitenancy id:").append(multitenancyId);

			String rwFlag = srvConfig.getReadWriteFlag();

			String compId = srvConfig.getModuleConfig().getComConfig().getCompId();

			String moduleId = srvConfig.getModuleConfig().getModuleId();

			infoSb.append(",").append("rw flag:").append(rwFlag).append(",").append("comp id:").append(compId).append(",").append("module id:").append(moduleId);

			if (this.cache != null) {
				// A read-flagged service with no read address falls back to the write-flagged
				// address with the same arguments.
				appAddress = cache.getCompAddress(gCity, gLocation, gLocalRoom, compId, moduleId, multitenancyId, role, basketId, rwFlag, dsList, optionMap);

				if ((appAddress == null) && (SRV_READ_FLAG.equalsIgnoreCase(rwFlag))) {
					appAddress = this.cache.getCompAddress(gCity, gLocation, gLocalRoom, compId, moduleId, multitenancyId, role, basketId, SRV_WRITE_FLAG, dsList, optionMap);
				}

			}

			infoSb.append(",").append("app address:").append(appAddress);

			// Route layout: address, role, sharding key, cas keys joined by '|', basket, P4 uri,
			// inner uri. For appAddress "h:1,/p4,/in", role "tr", key "K", no cas keys and basket
			// "5" it gives "h:1,tr,K,,5,/p4,/in". A null basket is appended as "null", and the
			// uris are filled only when the address has exactly three parts.
			if ((appAddress != null) && (StringUtils.hasText(appAddress))) {
				String[] addrSplits = appAddress.split(",");

				routeSb.append(addrSplits[0]).append(",");
				// append role id
				routeSb.append(role).append(",");

				// append sharding key

				if (StringUtils.hasText(shardingkey)) {
					routeSb.append(shardingkey);
				}

				routeSb.append(",");

				// append cas sharding key
				if ((casShardingK != null) && (casShardingK.size() > 0)) {
					for (int i = 0; i < casShardingK.size(); i++) {

						if (i != 0) {
							routeSb.append("|");
						}

						routeSb.append(casShardingK.get(i));
					}
				}

				routeSb.append(",");

				// append basket id
				routeSb.append(basketId).append(",");

				// set p4 uri
				if (3 == addrSplits.length) {
					routeSb.append(addrSplits[1]);
				}

				routeSb.append(",");

				// set inner uri
				if (3 == addrSplits.length) {
					routeSb.append(addrSplits[2]);
				}
			}

		} catch (Throwable t) {
			StringBuilder sb = new StringBuilder();
			sb.append(infoSb.toString()).append(",").append("寻址过程中发生异常,异常信息为:").append(t.getMessage());
			logger.error(sb.toString(), t);
		} finally {
			if (logger.isInfoEnabled()) {
				long costTm = (System.currentTimeMillis() - startTm);
				infoSb.append(",").append("cost Tm:").append(costTm);
				logger.info(infoSb.toString());
			}

			ConfigCenterDatacontext.release();
		}

		// The result is an empty string when no address was found.
		return routeSb.toString();
	}

	/**
	 * 获取交易撤销标志
	 * 
	 * @param sysTxType
	 *            交易类型
	 * @return 交易撤销标志
	 */
	@SuppressWarnings("unused")
	private boolean getTxRevokeFlag(String sysTxType) {
		// True when the fourth character is '1' or '2'. A value with text but fewer than four
		// characters makes charAt throw StringIndexOutOfBoundsException.
		boolean revokeFlag = false;
		if ((StringUtils.hasText(sysTxType)) && ((sysTxType.charAt(3) == '1') || (sysTxType.charAt(3) == '2'))) {
			revokeFlag = true;
		}
		return revokeFlag;
	}

	@Override
	public List<String> getWritableBasketList() {
		// Uses this instance's own identity and the current zk, with the write flag.
		return this.cache.getBasketList(zk,gCity, gLocation, gLocalRoom, gAppComp, moduleId, multiTenancyId, spuRoleId, spuId, SRV_WRITE_FLAG);
	}

	/**
	 * 获取模块id
	 */
	@Override
	public String getModuleId() {
		// Returns the module id, possibly replaced by the value from the spu info.
		return moduleId;
	}

	/**
	 * 数据复制 判断是否需要数据复制 , 进行数据复制处理
	 * 
	 * @param srvId
	 *            交易id
	 * @param reqPkg
	 *            请求报文
	 * @return 处理状态
	 */
	public String copyRequest(String srvId, String reqPkg) {
		// Returns "01" unless a copy message was handed to asynSend without an exception, which
		// gives "00". Only the service-level copy policy is checked, against the raw request text,
		// and the config lookup uses defaultRoleId without a tenancy argument.
		String status = "01";
		MultidbServiceConfig srvConfig = this.cache.getSrvById(srvId, defaultRoleId);

		String evtTraceId = XMLUtils.getElementText(reqPkg, "SYS_EVT_TRACE_ID");

		if (srvConfig == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("找不到对应的交易配置信息,交易码:").append(srvId).append(",").append("evt_trace_id:").append(evtTraceId);
			logger.error(sb.toString());
			return status;
		}

		boolean srvCp = false;

		String cpSrvAddr = null;

		String topicName = null;

		String partitionNodeName = null;

		String partitionClassName = null;

		if (StringUtils.hasText(reqPkg)) {
			// 服务配置级复制配置
			if (srvConfig.isDataCpPolicySetted()) {
				if (srvConfig.judgeCpStrategy(reqPkg, null, null, srvConfig.getModuleConfig().getComConfig().getCoherMap())) {
					srvCp = true;
					cpSrvAddr = srvConfig.getCpServerAddress();
					topicName = srvConfig.getQueueName();
					partitionNodeName = srvConfig.getPartitionNodeName();
					partitionClassName = srvConfig.getPartitionClassName();
				}
			}
		}
		String msgKey = null;
		if (srvCp) {
			// A copy judged necessary but missing its server address or topic still returns "01".
			if (!StringUtils.hasText(cpSrvAddr) || !StringUtils.hasText(topicName)) {
				StringBuilder sb = new StringBuilder();
				sb.append("交易码:").append(srvId).append(",").append("evt_trace_id:").append(evtTraceId).append(",").append("数据复制服务器地址或队列名称没有设置!");
				logger.error(sb.toString());
				return status;
			}

			MessageProducer messageProducer;
			// The check and put happen under one lock, so concurrent calls for the same address
			// create a single producer.
			synchronized (this.messageBrokerMap) {
				messageProducer = this.messageBrokerMap.get(cpSrvAddr);
				if (messageProducer == null) {
					messageProducer = new MessageProducer(cpSrvAddr);
					this.messageBrokerMap.put(cpSrvAddr, messageProducer);
				}
			}
			try {
				// Message key precedence: text of the configured partition element, then the
				// partitioner class's key, then the trace id. A partitioner that returns empty
				// text also falls back to the trace id.
				if (StringUtils.hasText(partitionNodeName)) {
					msgKey = XMLUtils.getElementText(reqPkg, partitionNodeName);
				} else if (StringUtils.hasText(partitionClassName)) {
					RequestPartitioner partitioner = (RequestPartitioner) ClassCacheUtils.getObjectForName(partitionClassName);
					msgKey = partitioner.getPartitionKey(reqPkg);
				}
				if (!StringUtils.hasText(msgKey)) {
					msgKey = evtTraceId;
				}
				messageProducer.asynSend(topicName, msgKey, null, reqPkg);

				status = "00";

				if (logger.isInfoEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("交易码:").append(srvId).append(",").append("evt_trace_id:").append(evtTraceId).append(", ").append("topic name:").append(topicName).append(",").append("消息服务器:").append(cpSrvAddr)
							.append(",").append("消息发送成功");
					logger.info(sb.toString());
				}
			} catch (Throwable e) {
				StringBuilder sb = new StringBuilder();

				sb.append("数据复制失败,异常信息为:").append(e.getMessage());
				logger.error(sb.toString(), e);
			}
		}

		return status;
	}

	@Override
	public Integer getDsNumber(String srvId, String bkNo) {
		// No sharding key, so a hash service needs a non-empty basket number to get a result.
		return getDsNumber(srvId, bkNo, null);
	}

	@Override
	public Integer getDsNumberByShardingkey(String srvId, String shardingKey) {
		// The basket is derived from the key only when the service routes by hash.
		return getDsNumber(srvId, null, shardingKey, null, null, null);
	}

	@Override
	public Integer getDsNumber(String srvId, String bkNo, String logStr) {
		// Tenancy and role fall back to their defaults in the full overload.
		return getDsNumber(srvId, bkNo, null, null, null, logStr);
	}

	@Override
	public Integer getDsNumber(String srvId, String bkNo, String shardingKey, String multiTenancyId, String routeRoleId, String logStr) {
		String dsNumberStr = null;
		Integer dsNumber = null;
		StringBuilder infoSb = new StringBuilder();
		String multitenancyId = "CN000";
		if (!StringUtils.hasText(multiTenancyId)) {
			multitenancyId = "CN000";
		} else {
			multitenancyId = multiTenancyId;
		}

		// When defaultRoleId has no text, "rd" is used rather than "tr".
		if (!StringUtils.hasText(routeRoleId)) {
			if (StringUtils.hasText(defaultRoleId)) {
				routeRoleId = defaultRoleId;
			} else {
				routeRoleId = "rd";
			}
		}

		try {

			MultidbServiceConfig srvConfig = this.cache.getSrvById(multitenancyId, srvId, routeRoleId);

			if (srvConfig == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到对应的交易配置信息,交易码:").append(srvId);
				logger.error(sb.toString());
				return null;
			}

			String routeAlg = null;
			if (StringUtils.hasText(srvConfig.getRouteAlg())) {
				routeAlg = srvConfig.getRouteAlg();
			} else if (StringUtils.hasText(srvConfig.getModuleConfig().getRouteAlg())) {
				routeAlg = srvConfig.getModuleConfig().getRouteAlg();
			} else if (StringUtils.hasText(srvConfig.getModuleConfig().getComConfig().getRouteAlg())) {
				routeAlg = srvConfig.getModuleConfig().getComConfig().getRouteAlg();
			}

			if (!StringUtils.hasText(routeAlg)) {
				StringBuilder sb = new StringBuilder();
				sb.append("找不到交易码对应的路由算法,交易码:").append(srvId);
				logger.error(sb.toString());
				return null;
			}

			Integer basketNumber = null;
			List<String> dsList = null;

			if ("hash".equalsIgnoreCase(routeAlg)) {

				// The key is hashed only when no basket number was given. A given bkNo takes
				// precedence over the key.
				if ((!StringUtils.hasText(bkNo)) && (StringUtils.hasText(shardingKey))) {

					// 获取模块篮子总个数
					if (srvConfig.getBasketNumber() != null) {
						basketNumber = srvConfig.getBasketNumber();
					} else if (srvConfig.getModuleConfig().getBasketNumber() != null) {
						basketNumber = srvConfig.getModuleConfig().getBasketNumber();
					} else if (srvConfig.getModuleConfig().getComConfig().getBasketNumber() != null) {
						basketNumber = srvConfig.getModuleConfig().getComConfig().getBasketNumber();
					}

					if (basketNumber == null) {
						StringBuilder sb = new StringBuilder();
						sb.append("篮子个数没有设置,交易码:").append(srvId);
						logger.error(sb.toString());
						return null;
					}

					bkNo = ConsistantHashUtil.getBasketnumberByShardingKey(shardingKey, basketNumber);
				}

				if (!StringUtils.hasText(bkNo)) {
					StringBuilder sb = new StringBuilder();
					sb.append("篮子号为空,交易码:").append(srvId);
					logger.error(sb.toString());
					return null;
				}
			} else if ("central".equalsIgnoreCase(routeAlg)) {
				bkNo = DEFAULT_BASKET_NO;
			} else if ("ds".equalsIgnoreCase(routeAlg)) {
				if ((srvConfig.getDsList() != null) && (srvConfig.getDsList().size() > 0)) {
					dsList = srvConfig.getDsList();
				} else if ((srvConfig.getModuleConfig().getDsList() != null) && (srvConfig.getModuleConfig().getDsList().size() > 0)) {
					dsList = srvConfig.getModuleConfig().getDsList();
				} else if ((srvConfig.getModuleConfig().getComConfig().getDsList() != null) && (srvConfig.getModuleConfig().getComConfig().getDsList().size() > 0)) {
					dsList = srvConfig.getModuleConfig().getComConfig().getDsList();
				}
			}

			if (!StringUtils.hasText(multiTenancyId)) {
				multitenancyId = "CN000";
			}

			String rwFlag = srvConfig.getReadWriteFlag();

			String compId = srvConfig.getModuleConfig().getComConfig().getCompId();

			String moduleId = srvConfig.getModuleConfig().getModuleId();

			if (!StringUtils.hasText(routeRoleId)) {
				routeRoleId = defaultRoleId;
			}

			if (logger.isInfoEnabled()) {
				infoSb.append("service id:").append(srvId).append(",").append("sharding key:").append(shardingKey).append(",").append("route alg:").append(routeAlg).append(",").append("basket No:").append(bkNo)
						.append(",").append("multitenancyId:").append(multitenancyId).append(",").append("route role:").append(routeRoleId).append(",").append("rw flag:").append(rwFlag).append(",").append("comp id:")
						.append(compId).append(",").append("module id:").append(moduleId).append(",").append("app srv address:").append(appIpAddress).append(",").append("spu id:").append(spuId).append(",")
						.append("room:").append(gCity).append("_").append(gLocation).append("_").append(gLocalRoom);
			}

			// Unlike address lookups, this one also passes this instance's spuId and appIpAddress.
			dsNumberStr = this.cache.getDsNumber(gCity, gLocation, gLocalRoom, compId, moduleId, multitenancyId, routeRoleId, spuId, bkNo, rwFlag, dsList, appIpAddress);

			if (logger.isInfoEnabled()) {
				infoSb.append(",").append("ds number:").append(dsNumberStr);
			}

			if (dsNumberStr == null) {
				return dsNumber;
			}
			// A non-numeric value throws NumberFormatException. The finally block still logs
			// first.
			dsNumber = new Integer(dsNumberStr);
		} finally {
			if (logger.isInfoEnabled()) {
				logger.info(infoSb.toString());
			}
		}

		return dsNumber;
	}

	/**
	 * 资源销毁
	 */
	public void destroy() {

		// Called by Spring as a DisposableBean. Closing the session removes the ephemeral address
		// node it created. Each step's failure is handled so the registrar and the producers are
		// still shut down.
		if (this.zk != null) {
			try {
				logger.info("关闭zk连接.");
				this.zk.close();
			} catch (Throwable ex) {
				logger.error("关闭zk过程中发生异常,异常信息为:" + ex.getMessage(), ex);
			}
		}
		if (ccRegistor != null) {
			ccRegistor.closeZk();
		}
		for (Map.Entry<String, MessageProducer> entry : this.messageBrokerMap.entrySet()) {
			MessageProducer messageProducer = entry.getValue();
			messageProducer.destroy();
		}
	}

	/**
	 * 判断缓存是否正在刷新.如果正在刷新等待其刷新完成.
	 */
	private void judgeCacheRefreshing() {
		// Waits in 10-second steps while the cache reports refreshing, for at most seven sleeps
		// (70 seconds). Interruptions are swallowed. Because this runs on the ZooKeeper event
		// thread, later events queue behind the wait.
		if (this.cache.isRefreshing()) {
			logger.error("配置中心缓存正在刷新!");
			int i = 0;
			do {
				try {
					i++;
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			} while ((this.cache.isRefreshing()) && (i <= 6));
			logger.error("配置中心缓存刷新完毕，开始处理事件!");
		}
	}

	/**
	 * 触发事件处理
	 */
	@Override
	public void process(WatchedEvent event) {
		// Node events are matched by type first. Connection-state events have type None and fall
		// through to the state checks.
		String path = event.getPath();

		StringBuilder logSb = new StringBuilder();

		logSb.append("本地触发事件,事件类型为:").append(event.getType()).append(",事件状态为:").append(event.getState()).append(",路径为:").append(path).append(",hostname:").append(hostName);

		logger.error(logSb.toString());

		// 节点删除
		if (event.getType() == Watcher.Event.EventType.NodeDeleted) {

			// Each node event waits for any refresh in progress before the cache applies the
			// change, with the current zk and component list.
			judgeCacheRefreshing();

			this.cache.nodeDeletedProcess(path, zk, compListToCache);

		} else if (event.getType() == Watcher.Event.EventType.NodeCreated) {

			judgeCacheRefreshing();

			this.cache.nodeCreatedProcess(path, zk, compListToCache);

		} else if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {

			judgeCacheRefreshing();

			this.cache.nodeDataChangedProcess(path, zk, compListToCache);

		} else if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {

			judgeCacheRefreshing();

			this.cache.nodeChildrenChangedProcess(path, zk, compListToCache);

		} else if (event.getState() == Watcher.Event.KeeperState.Expired) { // 会话超时，重新连接

			logger.error("本地触发事件,连接超时,zookeeper服务器连接不上");

			try {
				logger.info("本地触发事件,开始关闭连接,并进行重连");
				this.zk.close();
			} catch (Exception e) {
				logger.error("本地触发事件,关闭连接时发生异常,异常为:" + e.getMessage(), e);
			}

			createZkClient();
			cacheChecker.setZk(zk);

		} else if ((event.getState() == Watcher.Event.KeeperState.SyncConnected) || (event.getState() == Watcher.Event.KeeperState.ConnectedReadOnly)) { // 成功连接上Zk或者连接到Zk为只读状态

			// createEndTime alternates: set when it is zero, cleared otherwise. createZkClient
			// reads it after its wait to tell whether the connect event arrived in time.
			if (createEndTime == 0) {
				createEndTime = System.currentTimeMillis();

				long time = createEndTime - createStartTime;

				logger.info("本地触发事件,zookeeper连接创建成功,服务器地址为:" + gZkAddr + ",连接ID为:" + zk.getSessionId() + ",连接耗时" + time + "ms");
			} else {
				createEndTime = 0;
			}

			createStartTime = 0;

			// Releases createZkClient's wait on the first connect of a session. On later
			// reconnects of the same session the latch is already at zero.
			connectedSemaphore.countDown();

			logger.info("本地触发事件，开始判断地址是否需要注册，信息为" + this.gOperation);

			// Runs on every connect or reconnect. RegisterThread skips creation when the node
			// already exists.
			if ((this.gOperation.equalsIgnoreCase("registry")) || (this.gOperation.equalsIgnoreCase("regAndAcq"))) {
				registerCompSrvAddress();
			}

			// Pure registry clients never reload. The first connect reloads only when initcache
			// marked the cache unsynchronized, and every later connect reloads unconditionally.
			if (!this.gOperation.equalsIgnoreCase("registry")) {
				if (firstConnect) {
					firstConnect = false;

					if (!"synchronized".equalsIgnoreCase(cacheStatus)) {
						logger.warn("第一次连上zk并且缓存状态为未同步状态,开始刷新本地缓存!");
						cache.reloadCache(zk, null);
						cacheStatus = "synchronized";
					}

				} else {
					logger.warn("非第一次连上zk,开始刷新本地缓存!");
					cache.reloadCache(zk, null);
				}
			}
		} else if (event.getState() == Watcher.Event.KeeperState.Disconnected) {// 服务器失去连接

			// Only logged. The client library keeps reconnecting on its own, and a lost session
			// arrives later as Expired.
			logger.error(
					new StringBuilder().append("本地触发事件,zookeeper连接断开,服务器地址为:").append(gZkAddr).append(",").append("连接ID为:").append(zk.getSessionId()).toString());
		} else if (event.getState() == Watcher.Event.KeeperState.SaslAuthenticated) {
			logger.info(new StringBuilder().append("本地触发事件,zookeeper连接认证成功,服务器地址为:").append(gZkAddr).append(",").append("连接ID为:").append(zk.getSessionId()).toString());
		} else {
			logger.warn(new StringBuilder().append("警告！！！本地触发事件,事件类型未在逻辑判断处理中,事件类型为:").append(event.getType()).append(",状态为:").append(event.getState()).append(",路径为:").append(path).toString());
		}
	}

	/**
	 * 地址注册 判断是否需要注册地址
	 */
	public void registerCompSrvAddress() {
		// Nothing is registered when the configuration manager was OFF.
		if (!this.gIsOn) {
			logger.info("配置中心开关为OFF,不进行动态地址注册");
			return;
		}

		String pathExist = null;
		String path = null;
		// An empty local address throws right away, since it would give an unusable node name
		// outside Docker.
		if ((gLocalAddr == null) || (gLocalAddr.isEmpty()))
			throw new ZookeeperException("zk_inner.propertites文件addr参数配置有误");
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("/dpdeploy/cities/").append(gCity).append("/locations/").append(gLocation).append("/rooms/").append(gLocalRoom).append("/app_comps/").append(gAppComp).append("/modules/").append(moduleId)
					.append("/multitenancy/").append(multiTenancyId).append("/spuroles/").append(spuRoleId).append("/spus/").append(spuId).append("/aps");

			pathExist = sb.toString();

			// The parent "aps" node must already exist. Registration creates only the leaf, so a
			// missing parent throws a ZookeeperException.
			if (this.zk.exists(pathExist, null) == null) {

				StringBuilder excSb = new StringBuilder();
				excSb.append("注册地址时判断父路径不存在,父路径地址为:").append(pathExist);
				throw new ZookeeperException(excSb.toString());
			}

			sb.append("/");

			// 处理runtime为docker的情况
			String serverType = System.getenv(RUNTIME);

			if (RUNTIME_DOCKER.equalsIgnoreCase(serverType)) {

				String endpoint = System.getenv("ENDPOINT");

				if (logger.isInfoEnabled()) {
					StringBuilder envSb = new StringBuilder();
					envSb.append("地址注册服务器类型:").append(RUNTIME_DOCKER).append(",").append("节点id:").append(endpoint);
					logger.info(envSb.toString());
				}

				// Under Docker without ENDPOINT, registration is skipped with an error log instead
				// of throwing.
				if (!StringUtils.hasText(endpoint)) {
					logger.error("服务器类型为 docker,endpoint没有设置!");
					return;
				}

				sb.append(endpoint.replaceAll("\\.|:|/", "_"));

			} else {

				sb.append(gLocalAddr.replaceAll("\\.|:|/", "_"));
			}

			path = sb.toString();

			ApConfig apConfig = new ApConfig();
			apConfig.setApStatus("A");
			apConfig.setIpAddress(appIpAddress);
			apConfig.setUriAddress(gLocalAddr);
			apConfig.setInnerUriAddress(innerServiceAddr);
			String apJsonStr = JSON.toJSONString(apConfig);

			// Registration runs on its own thread so the delay does not block the caller, which
			// may be the event thread.
			RegisterThread thread = new RegisterThread(path, apJsonStr);
			logger.info(new StringBuilder().append("等待").append(this.gDefaultSleepTime).append("ms后开始动态注册").toString());
			thread.start();
		} catch (KeeperException ke) {
			logger.error("注册地址时判断父路径是否存在发生异常:" + ke.getMessage(), ke);
			throw new ZookeeperException("注册地址时判断父路径是否存在发生KeeperException异常", ke);
		} catch (InterruptedException ie) {
			logger.error("注册地址时判断父路径是否存在发生异常:" + ie.getMessage(), ie);
			throw new ZookeeperException("注册地址时判断父路径是否存在发生InterruptedException异常", ie);
		}
	}

	/**
	 * Holds the node path and payload for one delayed registration. The zk client and the delay
	 * are read from the outer instance when it runs.
	 */
	class RegisterThread extends Thread {
		private String path;

		private String apJsonStr;

		/**
		 * 地址注册线程
		 * 
		 * @param path
		 *            节点路径
		 * @param apJsonStr
		 *            ap连接串
		 */
		public RegisterThread(String path, String apJsonStr) {
			this.path = path;
			this.apJsonStr = apJsonStr;
		}

		@Override
		public void run() {
			try {
				// An interrupted delay is logged, and the registration goes ahead.
				Thread.sleep(ConfigCenterClient.this.gDefaultSleepTime);
			} catch (InterruptedException ie) {
				logger.error("注册延迟时发生异常:" + ie.getMessage(), ie);
			}

			try {
				// Creates an ephemeral node with the UTF-8 JSON payload and an open ACL, so it
				// disappears when this session ends. If the node appears between the check and the
				// create, create throws NodeExistsException, which is rethrown below.
				if (ConfigCenterClient.this.zk.exists(path, false) == null) {
					ConfigCenterClient.this.zk.create(path, this.apJsonStr.getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
					logger.info(new StringBuilder().append("注册地址完成，路径为").append(this.path).toString());
				} else {
					logger.warn(new StringBuilder().append("注册地址已经存在配置中心，路径为").append(this.path).toString());
				}
			} catch (Exception e) {
				logger.error("注册地址时发生异常", e);
				throw new ZookeeperException("注册地址时发生异常", e);
			}

			// After the first completed registration, later ones, for example after a reconnect,
			// start without a delay. A failure above leaves the delay unchanged because it throws
			// before reaching this step.
			ConfigCenterClient.this.gDefaultSleepTime = 0;
		}
	}

	@Override
	public String getSpuId() {
		
		// Returns the spu id, possibly replaced by the value from the spu info.
		return spuId;
	}
}
