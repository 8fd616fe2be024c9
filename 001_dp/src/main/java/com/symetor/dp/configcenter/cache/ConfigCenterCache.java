/*
 * Keeps an in-memory copy of two ZooKeeper configuration trees and answers routing lookups from
 * it. The deployment tree under /dpdeploy (city, location, room, comp, module, tenancy, SPU role,
 * SPU, then app servers and data sources with baskets) is held in cityList. The tenancy tree under
 * /dpmultidb is held in multidbTenancyCache, and multidbCache is a flat list of the comps of all
 * those tenancies. reloadCache rebuilds the lists by walking both trees, while the nodeXxxProcess
 * handlers patch single branches in place after parsing the event path into ids with
 * parseDeployPath or parseServicePath. Reads other than getBasketList's data source listing pass
 * watch=true, so every node and folder that is read keeps raising events. Failures mark
 * cacheStatus unsynchronized, and the whole object can be flushed to and restored from a local
 * JSON file with fastjson.
 */
package com.symetor.dp.configcenter.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.symetor.dp.configcenter.ConfigCenterConstants;
import com.symetor.dp.configcenter.multidb.MultidbCompConfig;
import com.symetor.dp.configcenter.multidb.MultidbModuleConfig;
import com.symetor.dp.configcenter.multidb.MultidbServiceConfig;
import com.symetor.dp.configcenter.multidb.MultidbServiceRdStrategy;
import com.symetor.dp.configcenter.multidb.MultidbStrategyConfig;
import com.symetor.dp.configcenter.multidb.MultidbTenancyConfig;
import com.symetor.dp.zookeeper.ZookeeperException;
import com.symetor.dp.zookeeper.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.util.StringUtils;

public class ConfigCenterCache implements ConfigCenterConstants {
	private static final Logger logger = LogManager.getLogger(ConfigCenterCache.class);
	/**
	 * 城市路由列表
	 */
	private List<CityConfig> cityList = new ArrayList<CityConfig>();
	/**
	 * 多库多活列表
	 */
	private List<MultidbCompConfig> multidbCache = new ArrayList<MultidbCompConfig>();
	/**
	 * 多库多活交易表
	 */
	private List<MultidbTenancyConfig> multidbTenancyCache = new ArrayList<MultidbTenancyConfig>();

	/**
	 * 是否启动nosql及消息队列
	 */
	boolean nosqlInit = false;
	/**
	 * 不需要缓存配置的节点类型集合
	 */
	private Map<String, String> splitNodeMap = new HashMap<String, String>();
	/**
	 * 是否正在刷新缓存
	 */
	private boolean isRefreshing = false;

	public static final String CACHE_STATUS_SYNCHRONIZED = "synchronized";

	public static final String CACHE_STATUS_UNSYNCHRONIZED = "unsynchronized";

	/**
	 * Starts as synchronized. reloadCache, nodeDeletedProcess, nodeDataChangedProcess and
	 * nodeChildrenChangedProcess set it to unsynchronized when they catch a failure. Within this
	 * class, only a reloadCache that finishes both tree walks sets it back.
	 */
	private String cacheStatus = CACHE_STATUS_SYNCHRONIZED;

	/**
	 * Leaves splitNodeMap empty and nosqlInit false, so judgeSplitNode returns false for every
	 * path until setSplitNodeMap or initCacheFromLocalFile supplies the folder names.
	 */
	public ConfigCenterCache() {
		super();
	}

	/**
	 * nosqlInit decides whether comps loaded from ZooKeeper get initThirdClients called;
	 * initCacheFromLocalFile uses the flag stored in the file instead.
	 */
	public ConfigCenterCache(boolean nosqlInit) {
		this.nosqlInit = nosqlInit;

		// 初始化不需要缓存的路由节点
		splitNodeMap.put("services", "services");
		// Keys are the folder names that sit between id levels in both trees. judgeSplitNode only
		// tests whether the last path segment is a key, so the values just need to be non-null.
		splitNodeMap.put("serviceroles", "serviceroles");
		splitNodeMap.put("modules", "modules");
		splitNodeMap.put("cities", "cities");
		splitNodeMap.put("locations", "locations");
		splitNodeMap.put("rooms", "rooms");
		splitNodeMap.put("app_comps", "app_comps");
		splitNodeMap.put("modules", "modules");
		splitNodeMap.put("multitenancy", "multitenancy");
		splitNodeMap.put("spuroles", "spuroles");
		splitNodeMap.put("spus", "spus");
		splitNodeMap.put("dss", "dss");
		splitNodeMap.put("bks", "bks");
		splitNodeMap.put("aps", "aps");
	}

	/**
	 * 获取应用地址
	 * 
	 * @param cityId
	 * @param locationId
	 * @param roomId
	 * @param cpnId
	 * @param mdId
	 * @param multiTenancyId
	 * @param roleId
	 * @param basketId
	 * @param rwFlag
	 * @param dsList
	 * @param optionMap
	 * @return
	 */
	public String getCompAddress(String cityId, String locationId, String roomId, String cpnId, String mdId,
			String multiTenancyId, String roleId, String basketId, String rwFlag, List<String> dsList,
			Map<String, String> optionMap) {
		String appAddress = null;
		// The caller's own city is tried first. getCityById returns null for a null id, an unknown
		// id or a city whose status is not "A", and in each of those cases the search falls
		// through to the loop below.
		CityConfig cityConfig = getCityById(cityId);
		if (cityConfig != null) {
			appAddress = cityConfig.getCompAddress(locationId, roomId, cpnId, mdId, multiTenancyId, roleId, basketId,
					rwFlag, dsList, optionMap);
			if (appAddress != null) {
				return appAddress;
			}
		}

		// Fallback: the other cities with status "A" are tried in list order, and the first
		// non-null address wins. The requested city is skipped by id, so it is not asked twice.
		// Example: cities [C1, C2, C3] and a request for C1 with no match there; C2 returns null,
		// C3 returns an address, and that address is returned.
		for (int i = 0; i < cityList.size(); i++) {
			// 在其他城市搜索
			if ("A".equalsIgnoreCase(cityList.get(i).getCityStatus())
					&& (!cityList.get(i).getCityId().equalsIgnoreCase(cityId))) {
				appAddress = cityList.get(i).getCompAddress(locationId, roomId, cpnId, mdId, multiTenancyId, roleId,
						basketId, rwFlag, dsList, optionMap);
			}

			if (appAddress != null) {
				break;
			}
		}

		// Null when no city with status "A" can supply an address.
		return appAddress;
	}

	/**
	 * 获取数据源编号
	 * 
	 * @param gCity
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
	 * @param apAddress
	 * @return
	 */
	public String getDsNumber(String gCity, String gLocation, String gLocalRoom, String compId, String moduleId,
			String multiTenancyId, String srvRtRole, String spuId, String basketId, String rwFlag, List<String> dsList,
			String apAddress) {
		String dsNumberStr = null;

		// Only the requested city is asked, with no fallback to other cities. A missing city or
		// one whose status is not "A" gives null.
		CityConfig city = getCityById(gCity);
		if (city == null) {
			return dsNumberStr;
		}

		if (!"A".equalsIgnoreCase(city.getCityStatus())) {
			return dsNumberStr;
		}
		return city.getDsNumber(gLocation, gLocalRoom, compId, moduleId, multiTenancyId, srvRtRole, spuId, basketId,
				rwFlag, dsList, apAddress);
	}

	/**
	 * 获取篮子编号列表
	 * 
	 * @param zk
	 * @param gCity
	 * @param gLocation
	 * @param gLocalRoom
	 * @param gAppComp
	 * @param moduleId
	 * @param multiTenancyId
	 * @param spuRoleId
	 * @param spuId
	 * @param rwFlag
	 * @return
	 */
	public List<String> getBasketList(ZooKeeper zk, String gCity, String gLocation, String gLocalRoom, String gAppComp,
			String moduleId, String multiTenancyId, String spuRoleId, String spuId, String rwFlag) {
		// Unlike the other lookups, this one reads ZooKeeper directly instead of the cached tree.
		// The path built is
		// /dpdeploy/cities/{city}/locations/{location}/rooms/{room}/app_comps/{comp}/modules/{module}/multitenancy/{tenancy}/spuroles/{role}/spus/{spu}/dss.
		List<String> basketList = new ArrayList<String>();
		// 获取dsId列表
		StringBuilder sb = new StringBuilder();
		sb.append("/dpdeploy");
		sb.append("/");
		sb.append("cities");
		sb.append("/");
		sb.append(gCity);
		sb.append("/");
		sb.append("locations");
		sb.append("/");
		sb.append(gLocation);
		sb.append("/");
		sb.append("rooms");
		sb.append("/");
		sb.append(gLocalRoom);
		sb.append("/");
		sb.append("app_comps");
		sb.append("/");
		sb.append(gAppComp);
		sb.append("/");
		sb.append("modules");
		sb.append("/");
		sb.append(moduleId);
		sb.append("/");
		sb.append("multitenancy");
		sb.append("/");
		sb.append(multiTenancyId);
		sb.append("/");
		sb.append("spuroles");
		sb.append("/");
		sb.append(spuRoleId);
		sb.append("/");
		sb.append("spus");
		sb.append("/");
		sb.append(spuId);
		sb.append("/");
		sb.append("dss");
		try {
			// Listed with watch=false, so this call leaves no child watch on the dss folder.
			// getBasketsByDatasourceId below still reads each bks folder with watches.
			List<String> dsIdList = zk.getChildren(sb.toString(), false);
			if (dsIdList != null) {
				for (int i = 0; i < dsIdList.size(); i++) {
					// 读取basket
					StringBuilder dsSb = new StringBuilder();
					dsSb.append(sb.toString());
					dsSb.append("/");
					dsSb.append(dsIdList.get(i));
					dsSb.append("/");
					dsSb.append("bks");
					Map<String, BasketConfig> basketMap = getBasketsByDatasourceId(zk, dsSb.toString());
					if (basketMap != null) {
						for (Map.Entry<String, BasketConfig> oneBaseket : basketMap.entrySet()) {
							// Keeps baskets whose read-write flag equals rwFlag, ignoring case,
							// and whose status is anything other than "U".
							if (oneBaseket.getValue().getReadWriteFlag().equalsIgnoreCase(rwFlag)
									&& (!oneBaseket.getValue().getBasketStatus()
											.equalsIgnoreCase("U"))) {
								// Map keys are basketId_rwFlag (see getBasketsByDatasourceId), so
								// the text before the first underscore is the basket id: "B01_R"
								// gives "B01". The same id is added once for each data source that
								// holds it, so the list can repeat ids.
								basketList.add(
										oneBaseket.getKey().substring(0, oneBaseket.getKey().indexOf("_")));
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, a missing path included, is only logged. Baskets gathered before the
			// failure are still returned, and an empty list comes back if nothing was read.
			StringBuilder errorSb = new StringBuilder();
			errorSb.append("获取basket列表时发生异常,异常信息为:");
			errorSb.append(t.getMessage());
			logger.error(errorSb.toString(), t);
		}

		return basketList;

	}

	/**
	 * 获取多库多活配置
	 * 
	 * @param srvId
	 * @param roleId
	 * @return
	 */
	public MultidbServiceConfig getSrvById(String srvId, String roleId) {
		MultidbServiceConfig srvConfig = null;

		// Comps are scanned in multidbCache order, skipping null entries and those with status
		// "U". The first comp that knows the service for this role answers; otherwise the result
		// is null. Because multidbCache holds the comps of every tenancy, the answer comes from
		// whichever tenancy's comp appears first.
		for (int i = 0; i < multidbCache.size(); i++) {
			MultidbCompConfig compConfig = multidbCache.get(i);
			if (compConfig == null || "U".equalsIgnoreCase(compConfig.getStatus())) {
				continue;
			}

			srvConfig = compConfig.getSrvById(srvId, roleId);
			if (srvConfig != null) {
				return srvConfig;
			}
		}

		return srvConfig;
	}

	/**
	 * 获取多租户下多库多活配置
	 * 
	 * @param multiTenancyId
	 * @param srvId
	 * @param roleId
	 * @return
	 */
	public MultidbServiceConfig getSrvById(String multiTenancyId, String srvId, String roleId) {
		MultidbServiceConfig srvConfig = null;

		// Tenancy-scoped variant. Each tenancy that is not null and not status "U" is asked with
		// the same tenancy id, and the first non-null result is returned.
		for (int i = 0; i < multidbTenancyCache.size(); i++) {
			MultidbTenancyConfig tenancyConfig = multidbTenancyCache.get(i);
			if (tenancyConfig == null || "U".equalsIgnoreCase(tenancyConfig.getTenancyStatus())) {
				continue;
			}

			srvConfig = tenancyConfig.getSrvById(multiTenancyId, srvId, roleId);
			if (srvConfig != null) {
				return srvConfig;
			}
		}

		return srvConfig;
	}

	/**
	 * 获取白名单
	 * 
	 * @param serviceId
	 * @return
	 */
	public MultidbServiceRdStrategy getRdStrategyById(String serviceId) {
		MultidbServiceRdStrategy srvRdStrategy = null;

		// Same scan as getSrvById: comps with status "U" are skipped, and the first comp holding a
		// whitelist strategy for the service wins.
		for (int i = 0; i < multidbCache.size(); i++) {
			MultidbCompConfig compConfig = multidbCache.get(i);
			if (compConfig == null || "U".equalsIgnoreCase(compConfig.getStatus())) {
				continue;
			}

			srvRdStrategy = compConfig.getServiceRdStragety(serviceId);
			if (srvRdStrategy != null) {
				return srvRdStrategy;
			}
		}

		return srvRdStrategy;
	}

	/**
	 * 获取多租户交易白名单
	 * 
	 * @param multiTenancyId
	 * @param serviceId
	 * @return
	 */
	public MultidbServiceRdStrategy getRdStrategyById(String multiTenancyId, String serviceId) {
		MultidbServiceRdStrategy srvRdStrategy = null;

		// Each non-null tenancy is asked whatever its status, and the first non-null strategy is
		// returned.
		for (int i = 0; i < multidbTenancyCache.size(); i++) {
			MultidbTenancyConfig tenancyConfig = multidbTenancyCache.get(i);
			if (tenancyConfig == null) {
				continue;
			}

			srvRdStrategy = tenancyConfig.getServiceRdStragetyById(multiTenancyId, serviceId);
			if (srvRdStrategy != null) {
				return srvRdStrategy;
			}
		}

		return srvRdStrategy;
	}

	/**
	 * 获取城市配置信息
	 * 
	 * @param cityId
	 * @return
	 */
	public CityConfig getCityById(String cityId) {
		CityConfig cityConfig = null;
		// A null id returns null at once. Otherwise ids are compared ignoring case, and only a
		// city with status "A" can match, taking the first one in list order.
		if (cityId == null) {
			return cityConfig;
		}

		for (int i = 0; i < cityList.size(); i++) {
			if (cityList.get(i).getCityId().equalsIgnoreCase(cityId)
					&& "A".equalsIgnoreCase(cityList.get(i).getCityStatus())) {
				cityConfig = cityList.get(i);
				break;
			}
		}

		return cityConfig;
	}

	/**
	 * 获取路由缓存
	 * 
	 * @param zk
	 *            zookeeper连接
	 * @param compListToCache
	 *            需要缓存的组件列表
	 * @return 城市路由列表，如果zk没有路由数据，返回null
	 */
	public List<CityConfig> getRouteCache(ZooKeeper zk, List<String> compListToCache) {
		// Walks the /dpdeploy tree depth first and builds a new city list without touching
		// cityList; reloadCache decides whether to install it. At each level the node data is
		// parsed with fastjson into its config type, the node name is set as the id, and the
		// object is attached to its parent before its children are read.
		List<CityConfig> cityListTmp = new ArrayList<CityConfig>();
		try {
			// A missing root counts as no routing data: null is returned and reloadCache keeps the
			// current cityList. exists with watch=true still leaves a watch on the root, so its
			// later creation raises an event.
			Stat stat = zk.exists("/dpdeploy", true);
			if (stat == null) {
				logger.error("/dpdeploy 节点配置不存在!");
				return null;
			}

			// Unlike the root, a missing cities folder throws NoNodeException, which the catch
			// below turns into a ZookeeperException.
			List<String> cityIdList = zk.getChildren("/dpdeploy/cities", true);
			for (String cityId : cityIdList) {
				// 读取city
				StringBuilder sb = new StringBuilder();
				sb.append("/dpdeploy/cities");
				sb.append("/");
				sb.append(cityId);
				// Every node is read with watch=true so that later data changes to it raise a
				// watch event. getChildren with watch=true does the same for changes to a folder's
				// members.
				String cityData = new String(zk.getData(sb.toString(), true, null), "UTF-8");
				CityConfig city = JSON.parseObject(cityData, CityConfig.class);
				city.setCityId(cityId);
				cityListTmp.add(city);
				// 读取location
				sb.append("/");
				sb.append("locations");
				List<String> locationList = zk.getChildren(sb.toString(), true);
				for (String locationId : locationList) {
					// 读取location
					StringBuilder locationSb = new StringBuilder();
					locationSb.append(sb.toString());
					locationSb.append("/");
					locationSb.append(locationId);
					String locationData = new String(zk.getData(locationSb.toString(), true, null),
							"UTF-8");
					LocationConfig locationConfig = JSON.parseObject(locationData, LocationConfig.class);
					locationConfig.setLocationId(locationId);
					city.addLocation(locationConfig);

					// 读取room
					locationSb.append("/");
					locationSb.append("rooms");
					List<String> roomList = zk.getChildren(locationSb.toString(), true);
					for (String roomId : roomList) {
						// 读取room
						StringBuilder roomSb = new StringBuilder();
						roomSb.append(locationSb.toString());
						roomSb.append("/");
						roomSb.append(roomId);
						String roomData = new String(zk.getData(roomSb.toString(), true, null),
								"UTF-8");
						RoomConfig roomConfig = JSON.parseObject(roomData, RoomConfig.class);
						roomConfig.setRoomId(roomId);
						locationConfig.addRoom(roomConfig);

						// 读取组件
						roomSb.append("/");
						roomSb.append("app_comps");
						List<String> compList = zk.getChildren(roomSb.toString(), true);
						for (String compId : compList) {
							// A null or empty compListToCache means every comp is cached.
							// Otherwise comps not in the list are skipped along with their whole
							// subtree. Example: filter [A1] with children [A1, B2] caches only A1.
							boolean containsComp = true;
							if (compListToCache != null && compListToCache.size() > 0) {
								if (!compListToCache.contains(compId)) {
									containsComp = false;
								}
							}

							if (containsComp) {
								// 读取组件数据
								StringBuilder compSb = new StringBuilder();
								compSb.append(roomSb.toString());
								compSb.append("/");
								compSb.append(compId);
								String compData = new String(zk.getData(compSb.toString(), true, null),
										"UTF-8");
								CompConfig comp = JSON.parseObject(compData, CompConfig.class);
								comp.setCompId(compId);
								roomConfig.addComp(comp);

								// 读取模块
								compSb.append("/");
								compSb.append("modules");
								List<String> modules = zk.getChildren(compSb.toString(), true);
								for (String moduleId : modules) {
									// 读取模块数据
									StringBuilder moduleSb = new StringBuilder();
									moduleSb.append(compSb.toString());
									moduleSb.append("/");
									moduleSb.append(moduleId);
									String moduleData = new String(zk.getData(moduleSb.toString(), true, null),
											"UTF-8");
									ModuleConfig module = JSON.parseObject(moduleData, ModuleConfig.class);
									module.setModuleId(moduleId);
									comp.addModule(module);

									// 读取租户
									moduleSb.append("/");
									moduleSb.append("multitenancy");
									List<String> multitenancies = zk.getChildren(moduleSb.toString(), true);
									for (String multitenancyId : multitenancies) {
										// 租户信息
										StringBuilder multitenancySb = new StringBuilder();
										multitenancySb.append(moduleSb.toString());
										multitenancySb.append("/");
										multitenancySb.append(multitenancyId);
										String multitenancyData = new String(zk.getData(multitenancySb.toString(), true, null),
												"UTF-8");
										MultiTenancyConfig multitenancy = JSON.parseObject(multitenancyData, MultiTenancyConfig.class);
										multitenancy.setMultiTenancyId(multitenancyId);
										module.addMultitenancy(multitenancy);

										// 处理SPU list
										multitenancySb.append("/");
										multitenancySb.append("spuroles");
										List<String> spuRoles = zk.getChildren(multitenancySb.toString(), true);
										for (String spuRoleId : spuRoles) {
											// 读取SPU角色数据
											StringBuilder spuRoleSb = new StringBuilder();
											spuRoleSb.append(multitenancySb.toString());
											spuRoleSb.append("/");
											spuRoleSb.append(spuRoleId);
											String spuRoleData = new String(zk.getData(spuRoleSb.toString(), true, null),
													"UTF-8");
											SpusConfig spuRole = JSON.parseObject(spuRoleData, SpusConfig.class);
											spuRole.setSpusId(spuRoleId);
											multitenancy.addSpus(spuRole);

											// 处理SPU
											spuRoleSb.append("/");
											spuRoleSb.append("spus");
											List<String> spus = zk.getChildren(spuRoleSb.toString(), true);
											for (String spuId : spus) {
												StringBuilder spuSb = new StringBuilder();
												spuSb.append(spuRoleSb.toString());
												spuSb.append("/");
												spuSb.append(spuId);
												// The returned list is discarded. The call's effect
												// is a child watch on the SPU node, and a vanished
												// node is only logged there.
												getChildrenList(spuSb.toString(), zk);
												String spuData = new String(zk.getData(spuSb.toString(), true, null),
														"UTF-8");
												SpuConfig spuConfig = JSON.parseObject(spuData, SpuConfig.class);
												spuConfig.setSpuId(spuId);
												spuRole.addSpu(spuConfig);

												// 获取应用服务器地址
												StringBuilder apsSb = new StringBuilder();
												apsSb.append(spuSb.toString());
												apsSb.append("/");
												apsSb.append("aps");
												List<String> apList = zk.getChildren(apsSb.toString(), true);
												// Each app server under aps becomes an ApConfig,
												// with its node name as id, on the SPU.
												for (String apId : apList) {
													StringBuilder apSb = new StringBuilder();
													apSb.append(apsSb);
													apSb.append("/");
													apSb.append(apId);
													String apData = new String(zk.getData(apSb.toString(), true, null),
															"UTF-8");
													ApConfig apConfig = JSON.parseObject(apData, ApConfig.class);
													apConfig.setApId(apId);
													spuConfig.addApp(apConfig);

												}

												// ds
												StringBuilder dssSb = new StringBuilder();
												dssSb.append(spuSb.toString());
												dssSb.append("/");
												dssSb.append("dss");
												List<String> dsList = zk.getChildren(dssSb.toString(), true);
												for (String dsId : dsList) {
													StringBuilder dataSourceSb = new StringBuilder();
													dataSourceSb.append(dssSb.toString());
													dataSourceSb.append("/");
													dataSourceSb.append(dsId);
													// As for the SPU, the child list is dropped; the
													// call leaves a child watch on the data source node,
													// whose bks folder is read next.
													getChildrenList(dataSourceSb.toString(), zk);
													String dataSourceData = new String(zk.getData(dataSourceSb.toString(), true, null),
															"UTF-8");
													DataSourceConfig dataSource = JSON.parseObject(dataSourceData,
															DataSourceConfig.class);
													dataSource.setDataSourceNodeId(dsId);
													spuConfig.addDataSource(dataSource);
													
													// 获取篮子信息
													dataSourceSb.append("/");
													dataSourceSb.append("bks");
													// Baskets come back keyed by basketId_rwFlag and
													// become the data source's whole basket map.
													Map<String, BasketConfig> basketMap = getBasketsByDatasourceId(zk, dataSourceSb.toString());
													dataSource.setBasketMap(basketMap);
												}

											}

										}
									}

								}
							}
						}
					}
				}
			}

			// Returned even when empty, for example when no cities exist. reloadCache treats an
			// empty list like null and keeps the current routes.
			return cityListTmp;
		} catch (Exception e) {
			// A ZookeeperException already raised, for example by getBasketsByDatasourceId, passes
			// through unchanged. Any other failure, a JSON parse error included, is wrapped with
			// the message prefix, so callers see one exception type.
			if (e instanceof ZookeeperException) {
				throw (ZookeeperException) e;
			} else {
				StringBuilder excepSb = new StringBuilder();
				excepSb.append("路由缓存刷新过程中发生异常,异常信息为:");
				excepSb.append(e.getMessage());
				throw new ZookeeperException(excepSb.toString(), e);
			}
		}
	}
	
	/**
	 * 获取某个数据源下面的篮子列表(Map格式)
	 * @param zk
	 * @param dataSourcePath
	 * @return
	 */
	private Map<String, BasketConfig> getBasketsByDatasourceId(ZooKeeper zk, String dataSourcePath) {
		// Each child of the bks folder holds a JSON object whose keys are basket ids and whose
		// values are JSON strings of a BasketConfig. All children are merged into one map keyed
		// basketId_rwFlag, so one basket id can appear once per read-write flag. Example: B01 with
		// flag R and B01 with flag W give keys B01_R and B01_W, and a later B01 with flag R
		// overwrites the earlier one.
		Map<String, BasketConfig> basketMap = new ConcurrentHashMap<String, BasketConfig>();
		
		try {
			List<String> bksList = zk.getChildren(dataSourcePath, true);
			if (bksList != null) {
				for (String bksId : bksList) {
					StringBuilder bksSb = new StringBuilder();
					bksSb.append(dataSourcePath);
					bksSb.append("/");
					bksSb.append(bksId);
					String bksData = new String(zk.getData(bksSb.toString(), true, null),
							"UTF-8");
					// Read as a raw Map<String, String>, so each value must itself be a JSON
					// string; it is parsed a second time as a BasketConfig below.
					Map<String, String> dataSourceBkMap = JSON.parseObject(bksData, Map.class);
					for (Map.Entry<String, String> basketEntry : dataSourceBkMap.entrySet()) {
						String basketId = basketEntry.getKey();
						String basketJson = basketEntry.getValue();
						
						BasketConfig basket = JSON.parseObject(basketJson, BasketConfig.class);
						basket.setBasketId(basketId);
						StringBuilder basketKey = new StringBuilder();
						basketKey.append(basketId);
						basketKey.append("_");
						basketKey.append(basket.getReadWriteFlag());
						
						basketMap.put(basketKey.toString(), basket);
					}
				}
			}
			return basketMap;
		} catch (Exception e) {
			// Any failure, a missing bks folder included, is rethrown as a ZookeeperException
			// naming the path. getRouteCache then aborts its whole walk, while getBasketList only
			// logs the failure.
			StringBuilder logSb = new StringBuilder();
			logSb.append("获取篮子数据时发生异常,路径:");
			logSb.append(dataSourcePath);
			logSb.append(",异常信息为:");
			logSb.append(e.getMessage());
			throw new ZookeeperException(logSb.toString(), e);
		}
	}

	/********************************************************************************************
	 * ************************************Multidb node
	 ********************************************************************************************
	 * 获取多库多活多租户交易缓存
	 * 
	 * @param zk
	 *            zookeeper连接
	 * @param compListToCache
	 *            需要缓存的组件列表
	 * @return 多租户交易配置列表，如果zk没有多库多活节点，抛出异常
	 */
	public List<MultidbTenancyConfig> getServiceCache(ZooKeeper zk, List<String> compListToCache) {
		// Walks /dpmultidb/multitenancy and builds a fresh tenancy list. For each tenancy it
		// parses and links to their parents: the comps (filtered by compListToCache), each comp's
		// optional whitelist folder, its modules, each module's service roles, and the services
		// under each role. Nothing in the current caches is modified.
		List<MultidbTenancyConfig> multidbTenancyCacheTmp = new ArrayList<MultidbTenancyConfig>();
		try {
			// 获取租户列表
			Stat stat = zk.exists("/dpmultidb", true);
			if (stat == null) {
				logger.error("/dpmultidb 节点配置不存在!");
				throw new ZookeeperException("/dpmultidb 节点配置不存在!");
			}

			List<String> multitenancyList = zk.getChildren("/dpmultidb/multitenancy", true);
			for (int m = 0; m < multitenancyList.size(); m++) {
				StringBuilder multitenancySb = new StringBuilder();
				multitenancySb.append("/dpmultidb/multitenancy");
				multitenancySb.append("/");
				multitenancySb.append(multitenancyList.get(m));
				String multitenancyData = new String(zk.getData(multitenancySb.toString(), true, null),
						"UTF-8");
				MultidbTenancyConfig multitenancyConfig = JSON.parseObject(multitenancyData, MultidbTenancyConfig.class);
				multitenancyConfig.setTenancyId(multitenancyList.get(m));
				multidbTenancyCacheTmp.add(multitenancyConfig);

				// 获取组件节点下面的所有组件
				StringBuilder compSb = new StringBuilder();
				compSb.append(multitenancySb.toString());
				compSb.append("/");
				compSb.append("comps");

				List<String> compList = zk.getChildren(compSb.toString(), true);
				for (int i = 0; i < compList.size(); i++) {
					String compId = compList.get(i);

					// Same filter rule as the route walk: an empty or null list caches every comp.
					boolean compToCache = true;
					if (compListToCache != null && compListToCache.size() > 0) {
						if (!compListToCache.contains(compId)) {
							compToCache = false;
						}
					}

					if (compToCache) {
						// 获取每一个组件的数据
						StringBuilder sb = new StringBuilder();
						sb.append(compSb.toString());
						sb.append("/");
						sb.append(compId);
						String compData = new String(zk.getData(sb.toString(), true, null),
								"UTF-8");
						// 组装组件对象
						MultidbCompConfig compConfig = JSON.parseObject(compData, MultidbCompConfig.class);
						compConfig.setCompId(compId);
						// 初始化策略
						compConfig.initStrategy();
						
						// Third-party clients are built only when this cache was constructed with
						// nosqlInit true, once for each comp loaded in each reload.
						if (nosqlInit) {
							if (logger.isInfoEnabled()) {
								logger.info("开始初始化nosql及消息客户端!");
							}
							compConfig.initThirdClients();
						}

						multitenancyConfig.addComp(compConfig);

						// 服务白名单
						StringBuilder serviceRdStrategySb = new StringBuilder();
						serviceRdStrategySb.append(sb.toString());
						serviceRdStrategySb.append("/");
						serviceRdStrategySb.append("services");
						// The whitelist folder is optional, so it is checked before being listed.
						// exists with watch=true leaves a watch even when the folder is missing,
						// and its later creation is handled by nodeCreatedProcess for paths ending
						// in /services.
						if (zk.exists(serviceRdStrategySb.toString(), true) != null) {
							List<String> serviceRdList = zk.getChildren(serviceRdStrategySb.toString(), true);
							if (serviceRdList != null && serviceRdList.size() > 0) {
								for (int j = 0; j < serviceRdList.size(); j++) {
									StringBuilder srvRdDataSb = new StringBuilder();
									srvRdDataSb.append(serviceRdStrategySb.toString());
									srvRdDataSb.append("/");
									srvRdDataSb.append(serviceRdList.get(j));
									String srvRdData = new String(zk.getData(srvRdDataSb.toString(), true, null),
											"UTF-8");

									// Whitelist nodes with no text are skipped. The others are
									// keyed on the comp by their node name.
									if (StringUtils.hasText(srvRdData)) {
										MultidbServiceRdStrategy srvRdStrategy = JSON.parseObject(srvRdData,
												MultidbServiceRdStrategy.class);
										srvRdStrategy.setSrvId(serviceRdList.get(j));
										srvRdStrategy.initStrategy();
										srvRdStrategy.setComConfig(compConfig);

										compConfig.addServiceRdStrategy(srvRdStrategy.getSrvId(), srvRdStrategy);
									}
								}
							}
						}

						// 获取模块列表
						sb.append("/");
						sb.append("modules");
						// Unlike the whitelist folder, modules is listed without a check, so a
						// cached comp without it throws NoNodeException and aborts the reload.
						List<String> moduleList = zk.getChildren(sb.toString(), true);
						for (String moduleId : moduleList) {
							String moduleData = new String(zk.getData(sb.toString() + "/" + moduleId, true, null),
									"UTF-8");
							MultidbModuleConfig moduleConfig = JSON.parseObject(moduleData, MultidbModuleConfig.class);
							moduleConfig.setModuleId(moduleId);
							// Each module gets its strategy built and a link back to its comp
							// before it is added.
							moduleConfig.initStrategy();
							moduleConfig.setComConfig(compConfig);
							compConfig.addModule(moduleConfig);

							StringBuilder servicesBuilder = new StringBuilder();
							servicesBuilder.append(sb.toString());
							servicesBuilder.append("/");
							servicesBuilder.append(moduleId);
							servicesBuilder.append("/");
							servicesBuilder.append("serviceroles");
							// serviceroles is also read without an existence check, so a module
							// without it aborts the reload too.
							List<String> servicesList = zk.getChildren(servicesBuilder.toString(), true);
							if (servicesList != null && servicesList.size() > 0) {
								for (int k = 0; k < servicesList.size(); k++) {
									StringBuilder serviceRoleBuilder = new StringBuilder();
									serviceRoleBuilder.append(servicesBuilder.toString());
									serviceRoleBuilder.append("/");
									serviceRoleBuilder.append(servicesList.get(k));
									String servicesData = new String(
											zk.getData(servicesBuilder.toString() + "/" + servicesList.get(k), true, null),
											"UTF-8");
									// A role node with no text is skipped together with its
									// services folder. Only roles with data get a strategy and
									// services.
									if (StringUtils.hasText(servicesData)) {
										MultidbStrategyConfig servicesStrategy = JSON.parseObject(servicesData, MultidbStrategyConfig.class);
										servicesStrategy.setServicesId(servicesList.get(k));

										// 增加服务策略
										moduleConfig.addServiceStrategy(servicesStrategy);

										// 加载交易配置
										StringBuilder srvBuilder = new StringBuilder();
										srvBuilder.append(serviceRoleBuilder.toString());
										srvBuilder.append("/");
										srvBuilder.append("services");
										// Each service gets its strategy built and its module
										// link. Two services with the same path leave only the
										// later one, and a service with an empty path is dropped.
										List<String> srvList = zk.getChildren(srvBuilder.toString(), true);
										for (String srvId : srvList) {
											String srvData = new String(zk.getData(srvBuilder.toString() + "/" + srvId, true, null),
													"UTF-8");
											MultidbServiceConfig service = JSON.parseObject(srvData, MultidbServiceConfig.class);
											service.setSrvId(srvId);
											service.initStrategy();
											service.setModuleConfig(moduleConfig);

											// Services are keyed by their path field, which defaults
											// to the node name.
											if (StringUtils.hasText(service.getPath())) {
												servicesStrategy.addService(service.getPath(), service);
											}
										}
									}

								}
							}

						}
					}
				}
			}

			return multidbTenancyCacheTmp;
		} catch (Exception e) {
			// Same wrapping rule as getRouteCache: a ZookeeperException passes through, and
			// anything else is wrapped with a message prefix.
			if (e instanceof ZookeeperException) {
				throw (ZookeeperException) e;
			} else {
				StringBuilder excepSb = new StringBuilder();
				excepSb.append("交易缓存刷新过程中发生异常,异常信息为:");
				excepSb.append(e.getMessage());
				throw new ZookeeperException(excepSb.toString(), e);
			}
		}
	}

	/**
	 * 将zk中的数据同步到缓存中
	 * 
	 * @param zk
	 * @param compListToCache
	 */
	public void reloadCache(ZooKeeper zk, List<String> compListToCache) {
		// Full refresh. Multidb tenancies are loaded first, then routes. Each new list replaces
		// the current one only when it is non-empty, so an empty tree in ZooKeeper does not wipe a
		// working cache. Failures are logged, not thrown.
		long startTm = System.currentTimeMillis();
		logger.error("开始刷新本地缓存!");
		// isRefreshing is set before the connection check and cleared in finally, so it is true
		// only while this call runs, the early return included.
		isRefreshing = true;

		try {
			// With no client or a disconnected one, nothing is read and cacheStatus is left as it
			// was.
			if (zk == null || !zk.getState().isConnected()) {
				return;
			}

			// Loaded before routes. If it throws, the route walk in this run is skipped too.
			List<MultidbTenancyConfig> tenancyList = getServiceCache(zk, compListToCache);
			// An empty tenancy list keeps both multidb caches as they were.
			if (tenancyList != null && tenancyList.size() > 0) {
				multidbTenancyCache = tenancyList;
				// multidbCache is rebuilt as the concatenation of every tenancy's comp list, in
				// tenancy order. A comp id present in two tenancies therefore appears twice, and
				// the flat lookups see the first one.
				List<MultidbCompConfig> multidbCacheTmp = new ArrayList<MultidbCompConfig>();
				for (MultidbTenancyConfig tenancy : tenancyList) {
					multidbCacheTmp.addAll(tenancy.getCompList());
				}
				multidbCache = multidbCacheTmp;
			}

			List<CityConfig> cityCache = getRouteCache(zk, compListToCache);
			// Same rule for routes: null or empty keeps the current cityList.
			if (cityCache != null && cityCache.size() > 0) {
				cityList = cityCache;
			}

			// Reached only when both walks finished without throwing, even if one of them returned
			// nothing and its cache was kept.
			if (!ConfigCenterCache.CACHE_STATUS_SYNCHRONIZED.equalsIgnoreCase(cacheStatus)) {
				cacheStatus = ConfigCenterCache.CACHE_STATUS_SYNCHRONIZED;
			}
		} catch (Throwable t) {
			// Caches replaced before the failure stay replaced. Example: tenancies load and are
			// installed, then the route walk throws, so multidbTenancyCache is new while cityList
			// is old, and the status becomes unsynchronized.
			cacheStatus = ConfigCenterCache.CACHE_STATUS_UNSYNCHRONIZED;

			StringBuilder sb = new StringBuilder();
			sb.append("缓存刷新过程中发生异常,异常信息为:");
			sb.append(t.getMessage());
			logger.error(sb.toString(), t);
		} finally {
			isRefreshing = false;
			long costTm = System.currentTimeMillis() - startTm;
			StringBuilder sb = new StringBuilder();
			sb.append("本地缓存刷新完毕,耗时:");
			sb.append(costTm);
			sb.append("ms!");
			logger.error(sb.toString());
		}

	}

	/**
	 * 处理节点删除事件
	 * 
	 * @param path
	 */
	public void nodeDeletedProcess(String path, ZooKeeper zk, List<String> compListToCache) {
		// Applies a node deletion to the cache. /dpmultidb paths go to serviceNodeDeleteProcess.
		// For /dpdeploy paths the ids are parsed and resolved down the cached tree as far as they
		// go, and the deepest object found is the one removed: the deleted node is still in the
		// cache, and its children's ids are not in the path.
		try {
			// 1、不写缓存的节点不做删除处理
			if (!StringUtils.hasText(path) || !containsComp(path, compListToCache)) {
				return;
			}

			// 2、路径末级节点属于分隔节点时不做删除处理
			if (judgeSplitNode(path)) {
				return;
			}

			// 3、判断路由还是多库多活
			if (!path.startsWith("/dpdeploy")) {
				// 判断是否多库多活
				if (path.startsWith("/dpmultidb")) {
					serviceNodeDeleteProcess(path, zk, compListToCache);
				}
				return;
			}

			// 4、解析路由路径
			Map<String, String> compMap = parseDeployPath(path);
			// Example: deleting
			// /dpdeploy/cities/C/locations/L/rooms/R/app_comps/A/modules/M/multitenancy/T/spuroles/SR
			// gives ids down to spuRoleId. spus resolves, spuId is absent so spuConfig stays null,
			// and step 5.4 removes SR from tenancy T.
			String cityId = compMap.get("cityId");
			CityConfig city = getCityById(cityId);
			LocationConfig location = null;
			RoomConfig room = null;
			CompConfig comp = null;
			ModuleConfig module = null;
			MultiTenancyConfig multitenancy = null;
			SpusConfig spus = null;
			SpuConfig spuConfig = null;
			// Each level is looked up only when its parent was found and its id has text. The
			// chain stops at the first missing piece, and all deeper variables stay null.
			if (city != null && StringUtils.hasText(compMap.get("locationId"))) {
				location = city.getLocationById(compMap.get("locationId"));
				if (location != null && StringUtils.hasText(compMap.get("roomId"))) {
					room = location.getRoomById(compMap.get("roomId"));
					if (room != null && StringUtils.hasText(compMap.get("compId"))) {
						comp = room.getCompById(compMap.get("compId"));
						if (comp != null && StringUtils.hasText(compMap.get("moduleId"))) {
							module = comp.getModuleById(compMap.get("moduleId"));
							if (module != null && StringUtils.hasText(compMap.get("multitenancyId"))) {
								multitenancy = module.getById(compMap.get("multitenancyId"));
								if (multitenancy != null && StringUtils.hasText(compMap.get("spuRoleId"))) {
									spus = multitenancy.getSpusConfig(compMap.get("spuRoleId"));
									if (spus != null && StringUtils.hasText(compMap.get("spuId"))) {
										spuConfig = spus.getSpuById(compMap.get("spuId"));
									}
								}
							}
						}
					}
				}
			}

			// 5.1 应用地址删除不做处理
			if (path.indexOf("aps") != -1) {
				// App server lists are not changed by deletions here; nodeChildrenChangedProcess
				// rebuilds them when it is given the aps folder.
				return;
			}

			// 5.2 处理数据源删除事件
			if (path.indexOf("dss") != -1) {
				if (path.indexOf("bks") != -1) {
					// Basket nodes are skipped here. The bks folder is reloaded as a whole by the
					// data and child change handlers.
					return;
				}

				if (!path.endsWith("dss")) {
					// 删除数据源配置
					int dataSourceBeginIndex = path.lastIndexOf("/");
					// For a path like .../spus/S/dss/D, the text after the last slash, D, is the
					// data source id. It is removed from SPU S only if both the role and the SPU
					// are still cached.
					if (dataSourceBeginIndex != -1) {
						String dataSourceId = path.substring(dataSourceBeginIndex + 1);
						if (dataSourceId != null && StringUtils.hasText(dataSourceId)) {
							SpuConfig spu = null;
							if (spus != null) {
								spu = spus.getSpuById(compMap.get("spuId"));
							}
							
							if (spu != null) {
								spu.deleteDatasourceById(dataSourceId);
							}
						}
					}
					return;
				}

				return;
			}

			// 5.3 处理SPU删除事件
			if (spuConfig != null) {
				StringBuilder spuLog = new StringBuilder();
				spuLog.append("发生spu删除事件,spu id:");
				spuLog.append(spuConfig.getSpuId());
				logger.error(spuLog.toString());

				// A path holding aps or dss has already returned above, so a resolved SPU here
				// means the SPU node itself was deleted.
				spus.deleteSpuById(spuConfig.getSpuId());
				return;
			}

			// 5.4 处理SPU角色删除事件
			if (spus != null) {
				StringBuilder spuLog = new StringBuilder();
				spuLog.append("发生spu role删除事件,spu role id:");
				spuLog.append(spus.getSpusId());
				logger.error(spuLog.toString());

				// spuId was absent, so the path named the role itself.
				multitenancy.deleteSpusById(spus.getSpusId());
				return;
			}

			// 5.5 处理multitenancy删除事件
			if (multitenancy != null) {

				StringBuilder spuLog = new StringBuilder();
				spuLog.append("发生multiteanancy删除事件,multitenancy id:");
				spuLog.append(multitenancy.getMultiTenancyId());
				logger.error(spuLog.toString());

				// Reached only when the path carried no SPU role id, so the tenancy node itself
				// was deleted.
				module.deleteMultitenancyById(multitenancy.getMultiTenancyId());
				return;
			}

			// 5.6 处理模块删除事件
			if (module != null) {
				StringBuilder spuLog = new StringBuilder();
				spuLog.append("发生module删除事件,module id:");
				spuLog.append(module.getModuleId());
				logger.error(spuLog.toString());

				// This is the last handled level. When the deepest resolved object is a comp or
				// anything above it, the method ends without changing the cache.
				comp.deleteModuleById(module.getModuleId());
			}

		} catch (Exception e) {
			// A failure part way through leaves the cache as it was at that point and marks it
			// unsynchronized. Within this class, only a successful reloadCache restores the
			// status.
			cacheStatus = ConfigCenterCache.CACHE_STATUS_UNSYNCHRONIZED;
			StringBuilder sb = new StringBuilder();
			sb.append("事件处理过程中发生异常,异常信息为:");
			sb.append(e.getMessage());
			logger.error(sb.toString(), e);
		}
	}

	/**
	 * 处理节点创建事件
	 * 
	 * @param path
	 * @param zk
	 * @param compListToCache
	 */
	public void nodeCreatedProcess(String path, ZooKeeper zk, List<String> compListToCache) {
		// The load watches only a comp's optional whitelist folder for creation; once created it is
		// read and watched as a child change on it is.
		if (StringUtils.hasText(path) && path.startsWith("/dpmultidb") && path.endsWith("/services")) {
			nodeChildrenChangedProcess(path, zk, compListToCache);
		}
	}

	/**
	 * Decides whether an event path belongs to a cached comp. With no filter every path passes.
	 * With a filter, the comp id is cut from between the comps folder and modules, so paths that
	 * stop above modules never pass: the comp node itself, its whitelist folder, or anything
	 * outside a comp. Example: /dpdeploy/.../app_comps/A1/modules/M passes for filter [A1].
	 */
	private boolean containsComp(String path, List<String> compListToCache) {
		boolean containsComp = false;
		if (compListToCache != null && compListToCache.size() > 0) {
			if (path.startsWith("/dpdeploy")) {
				int appIndex = path.indexOf("app_comps");
				int moduleIndex = path.indexOf("modules");
				if (appIndex != -1 && moduleIndex != -1) {
					// indexOf finds the first "app_comps". Adding its length plus the slash (10)
					// reaches the comp id, and moduleIndex - 1 drops the slash before modules.
					String compId = path.substring(appIndex + 10, moduleIndex - 1);
					if (compListToCache.contains(compId)) {
						containsComp = true;
					}
				}
			} else if (path.startsWith("/dpmultidb")) {
				int compIdex = path.indexOf("comps");
				int moduleIndex = path.indexOf("modules");
				if (compIdex != -1 && moduleIndex != -1) {
					// Same cut for /dpmultidb, where "comps" plus a slash is 6 characters. In
					// /dpmultidb/multitenancy/T/comps/C1/modules/M this gives C1.
					String compId = path.substring(compIdex + 6, moduleIndex - 1);
					if (compListToCache.contains(compId)) {
						containsComp = true;
					}
				}
			}
		} else {
			containsComp = true;
		}

		return containsComp;

	}

	/**
	 * 处理多库多活Zookeeper节点删除事件
	 * 
	 * @param path
	 * @param zk
	 * @param compListToCache
	 */
	public void serviceNodeDeleteProcess(String path, ZooKeeper zk, List<String> compListToCache) {
		// Handles deletions under /dpmultidb, with the parsed ids deciding the level. A service id
		// under a role removes one service, a role id alone removes the role, and a module id
		// alone removes the module. A service id with no module removes a comp whitelist entry.
		// Deleting a comp or a tenancy leaves the cache unchanged.
		if (!StringUtils.hasText(path) || !containsComp(path, compListToCache)) {
			return;
		}

		StringBuilder changeSb = new StringBuilder();
		changeSb.append("发生节点删除事件,节点路径:");
		changeSb.append(path);
		logger.error(changeSb.toString());

		if (path.startsWith("/dpmultidb")) {
			// Example: /dpmultidb/multitenancy/T1/comps/C1/modules/M1/serviceroles/R1/services/S1
			// gives all five ids, so service S1 is removed from role R1 of module M1 in comp C1 of
			// tenancy T1.
			Map<String, String> pathMap = parseServicePath(path);
			String multitenancyId = pathMap.get("multitenancyId");
			String compId = pathMap.get("compId");
			String moduleId = pathMap.get("moduleId");
			String serviceId = pathMap.get("serviceId");
			if (StringUtils.hasText(compId)) {
				if (StringUtils.hasText(moduleId)) {
					String serviceRoleId = pathMap.get("serviceRoleId");
					if (StringUtils.hasText(serviceRoleId)) {
						if (StringUtils.hasText(serviceId)) {
							StringBuilder sb = new StringBuilder();
							sb.append("Service info:");
							sb.append(pathMap.toString());
							sb.append(",交易被删除!");
							logger.error(sb.toString());

							// 某个交易被删除
							MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
							// Each level is checked for null, so a service whose comp, module or
							// role is no longer cached is ignored.
							if (srvComp != null) {
								MultidbModuleConfig srvModule = srvComp.getModuleById(moduleId);
								if (srvModule != null) {
									MultidbStrategyConfig multidbStrategy = srvModule.getMultidbStrategyById(serviceRoleId);
									if (multidbStrategy != null) {
										multidbStrategy.deleteServiceById(serviceId);
									}
								}
							}
						} else {
							// A path ending in the role's services folder also arrives here
							// without a service id. judgeSplitNode stops it, so deleting that
							// folder does not remove the role.
							if (judgeSplitNode(path)) {
								return;
							}
							
							StringBuilder logSb = new StringBuilder();
							logSb.append("发生service role删除事件,path:");
							logSb.append(path);
							logger.error(logSb.toString());
							// 删除service role
							MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
							MultidbModuleConfig srvModule = srvComp.getModuleById(moduleId);
							if (srvModule != null) {
								srvModule.deleteServiceRoleById(serviceRoleId);
							}

						}
					} else {
						// Also reached by a path ending in /serviceroles. The split-node check
						// stops it, so the module is removed only for .../modules/M1 itself.
						if (judgeSplitNode(path)) {
							return;
						}
						
						StringBuilder logSb = new StringBuilder();
						logSb.append("发生module删除事件,path:");
						logSb.append(path);
						logger.error(logSb.toString());
						// 删除模块
						MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
						srvComp.deleteModuleById(moduleId);
					}
				} else {
					// No module id: the path is the comp, its modules or whitelist folder, or a
					// whitelist entry. Only an entry such as .../comps/C1/services/S1 removes
					// anything.
					if (StringUtils.hasText(serviceId)) {
						// 删除白名单策略
						StringBuilder sb = new StringBuilder();
						sb.append("service id:");
						sb.append(serviceId);
						sb.append(",白名单策略被删除!");
						logger.error(sb.toString());
						MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
						srvComp.deleteServiceStrategyById(serviceId);
					}
				}
			}
		} else if (path.startsWith("/dpdeploy")) {
			processDeployDataChange(path, zk);
		}
	}

	/**
	 * 处理Zookeeper节点数据变更事件
	 * 
	 * @param path
	 */
	public void nodeDataChangedProcess(String path, ZooKeeper zk, List<String> compListToCache) {
		// 1、不需要缓存的组件节点不做处理
		try {
			// Re-reads a node whose data changed and copies the new values into the cached object
			// in place, so the object and its children stay. The level is chosen from the parsed
			// ids the same way as in serviceNodeDeleteProcess. /dpdeploy paths go to
			// processDeployDataChange.
			if (!StringUtils.hasText(path) || !containsComp(path, compListToCache)) {
				return;
			}

			// 2、判断是否多库多活
			StringBuilder changeSb = new StringBuilder();
			changeSb.append("发生节点数据变更事件,节点路径:");
			changeSb.append(path);
			logger.error(changeSb.toString());
			if (path.startsWith("/dpmultidb")) {
				Map<String, String> pathMap = parseServicePath(path);
				String multitenancyId = pathMap.get("multitenancyId");
				String compId = pathMap.get("compId");
				String moduleId = pathMap.get("moduleId");
				String serviceId = pathMap.get("serviceId");
				if (StringUtils.hasText(compId)) {
					if (StringUtils.hasText(moduleId)) {
						String serviceRoleId = pathMap.get("serviceRoleId");
						if (StringUtils.hasText(serviceRoleId)) {
							if (StringUtils.hasText(serviceId)) {
								StringBuilder sb = new StringBuilder();
								sb.append("Service info:");
								sb.append(pathMap.toString());
								sb.append(",交易配置信息发生变更!");
								logger.error(sb.toString());

								// 交易配置信息发生变更
								MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
								if (srvComp != null) {
									MultidbModuleConfig srvModule = srvComp.getModuleById(moduleId);
									if (srvModule != null) {
										MultidbStrategyConfig multidbStrategy = srvModule.getMultidbStrategyById(serviceRoleId);
										if (multidbStrategy != null) {
											String srvData = null;
											// If reading the service node fails, the whole
											// services folder of this role is reloaded instead.
											// srvData then stays null, so nothing more is done for
											// this node.
											try {
												srvData = new String(zk.getData(path, true, null),
														"UTF-8");
											} catch (Exception e) {
												StringBuilder excpSb = new StringBuilder();
												excpSb.append("service id:");
												excpSb.append(serviceId);
												excpSb.append("获取交易数据时发生异常,异常信息为:");
												excpSb.append(e.getMessage());
												logger.error(excpSb.toString(), e);

												// 重新加载本层目录下面的所有交易配置信息
												int servicesPathEnd = path.lastIndexOf("/");
												// Example: for .../serviceroles/R1/services/S1 the
												// reloaded folder is .../serviceroles/R1/services.
												if (servicesPathEnd != -1) {
													String servicesString = path.substring(0, servicesPathEnd);
													processServiceListChange(srvModule, multidbStrategy, servicesString,
															zk);
												}
											}

											// The service is built as in getServiceCache and
											// handed to addService under its path.
											if (StringUtils.hasText(srvData)) {
												MultidbServiceConfig service = JSON.parseObject(srvData,
														MultidbServiceConfig.class);
												service.setSrvId(serviceId);
												service.initStrategy();
												service.setModuleConfig(srvModule);
												multidbStrategy.addService(service.getPath(), service);
											}

										}
									}
								}
							} else {
								StringBuilder logSb = new StringBuilder();
								logSb.append("service role配置信息发生变更, path:");
								logSb.append(path);
								logger.error(logSb.toString());
								// 服务角色发生变更，重新加载服务角色数据
								String servicesData = getNodeData(path, zk);
								// Only status and role list are copied into the cached role
								// strategy, so its services stay as loaded.
								if (StringUtils.hasText(servicesData)) {
									MultidbStrategyConfig servicesStrategyUpdate = JSON.parseObject(servicesData,
											MultidbStrategyConfig.class);
									MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
									MultidbModuleConfig srvModule = srvComp.getModuleById(moduleId);
									MultidbStrategyConfig multidbStrategy = srvModule.getMultidbStrategyById(serviceRoleId);
									multidbStrategy.setServicesStatus(servicesStrategyUpdate.getServicesStatus());
									multidbStrategy.setRoleList(servicesStrategyUpdate.getRoleList());

								}
							}
						} else {
							StringBuilder logSb = new StringBuilder();
							logSb.append("模块信息发生变更,path:");
							logSb.append(path);
							logger.error(logSb.toString());
							// 模块信息发生变更
							String moduleData = getNodeData(path, zk);
							// Fields are copied onto the cached module instead of replacing it, so
							// its service roles and comp link survive. initStrategy runs after
							// routeAlg, the data copy policy and the converter are copied.
							if (StringUtils.hasText(moduleData)) {
								MultidbModuleConfig moduleConfigUpdate = JSON.parseObject(moduleData,
										MultidbModuleConfig.class);
								MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
								MultidbModuleConfig srvModule = srvComp.getModuleById(moduleId);
								srvModule.setStatus(moduleConfigUpdate.getStatus());
								srvModule.setBasketNumber(moduleConfigUpdate.getBasketNumber());
								srvModule.setRouteAlg(moduleConfigUpdate.getRouteAlg());
								srvModule.setDataCpPolicySetted(moduleConfigUpdate.getDataCpPolicySetted());
								srvModule.setDataCpPolicy(moduleConfigUpdate.getDataCpPolicy());
								srvModule.setNodeValueConverter(moduleConfigUpdate.getNodeValueConverter());
								srvModule.initStrategy();
								srvModule.setQueueName(moduleConfigUpdate.getQueueName());
								srvModule.setCpServerAddress(moduleConfigUpdate.getCpServerAddress());
								srvModule.setPartitionNodeName(moduleConfigUpdate.getPartitionNodeName());
								srvModule.setPartitionClassName(moduleConfigUpdate.getPartitionClassName());
								srvModule.setDsList(moduleConfigUpdate.getDsList());
								srvModule.setBasketNumber(moduleConfigUpdate.getBasketNumber());
							}
						}

					} else {
						if (StringUtils.hasText(serviceId)) {
							StringBuilder sb = new StringBuilder();
							sb.append("service id:");
							sb.append(serviceId);
							sb.append("白名单发生变更!");
							logger.error(sb.toString());

							String srvRdData = null;
							try {
								// As for services, a failed read falls back to reloading the
								// comp's whole whitelist folder.
								srvRdData = new String(zk.getData(path, true, null), "UTF-8");
							} catch (Exception e) {
								StringBuilder excpSb = new StringBuilder();
								excpSb.append("service id:");
								excpSb.append(serviceId);
								excpSb.append("获取白名单数据时发生异常,异常信息为:");
								excpSb.append(e.getMessage());
								logger.error(excpSb.toString(), e);
								
								// 重新加载某个组件下面的白名单集合
								int servicesPathEnd = path.lastIndexOf("/");
								if (servicesPathEnd != -1) {
									String servicesString = path.substring(0, servicesPathEnd);
									// Example: for /dpmultidb/multitenancy/T1/comps/C1/services/S1
									// the reloaded folder is .../comps/C1/services.
									processWhitelistNodeChange(zk, compId, servicesString);
								}
								
							}

							if (StringUtils.hasText(srvRdData)) {
								MultidbServiceRdStrategy srvRdStrategy = JSON.parseObject(srvRdData,
										MultidbServiceRdStrategy.class);
								srvRdStrategy.setSrvId(serviceId);
								srvRdStrategy.initStrategy();
								MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
								srvRdStrategy.setComConfig(srvComp);
								// Stored under the node id, replacing the previous strategy for
								// that service on the comp found in the path's tenancy.
								srvComp.addServiceRdStrategy(serviceId, srvRdStrategy);
							}
						} else {
							StringBuilder compSb = new StringBuilder();
							compSb.append("comp id:");
							compSb.append(compId);
							compSb.append(",组件数据发生变更");
							logger.error(compSb.toString());
							// 组件信息发生变更
							String compData = getNodeData(path, zk);
							// Comp data is copied field by field onto the cached comp, so its
							// modules and whitelist stay attached. initStrategy runs after all
							// fields are set, and third-party clients are built again only when
							// nosqlInit is true.
							if (StringUtils.hasText(compData)) {
								MultidbCompConfig compConfigUpdate = JSON.parseObject(compData, MultidbCompConfig.class);
								MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
								srvComp.setBasketNumber(compConfigUpdate.getBasketNumber());
								srvComp.setBeforeTopicName(compConfigUpdate.getBeforeTopicName());
								srvComp.setCasAddress(compConfigUpdate.getCasAddress());
								srvComp.setCoherMap(compConfigUpdate.getCoherMap());
								srvComp.setCpServerAddress(compConfigUpdate.getCpServerAddress());
								srvComp.setDataCpPolicy(compConfigUpdate.getDataCpPolicy());
								srvComp.setDataCpPolicySetted(compConfigUpdate.getDataCpPolicySetted());
								srvComp.setDataRdPolicy(compConfigUpdate.getDataRdPolicy());
								srvComp.setDataRdPolicySetted(compConfigUpdate.getDataRdPolicySetted());
								srvComp.setDsList(compConfigUpdate.getDsList());
								srvComp.setMsgBrokerAddress(compConfigUpdate.getMsgBrokerAddress());
								srvComp.setPartitionClassName(compConfigUpdate.getPartitionClassName());
								srvComp.setPartitionNodeName(compConfigUpdate.getPartitionNodeName());
								srvComp.setQueueName(compConfigUpdate.getQueueName());
								srvComp.setRedisAddress(compConfigUpdate.getRedisAddress());
								srvComp.setRouteAlg(compConfigUpdate.getRouteAlg());
								srvComp.setStatus(compConfigUpdate.getStatus());
								srvComp.setNodeValueConverter(compConfigUpdate.getNodeValueConverter());
								srvComp.initStrategy();

								if (nosqlInit) {
									if (logger.isInfoEnabled()) {
										logger.info("开始初始化nosql及消息客户端!");
									}
									srvComp.initThirdClients();
								}
							}
						}
					}
				}
			} else if (path.startsWith("/dpdeploy")) {
				processDeployDataChange(path, zk);
			}
		} catch (Exception e) {
			// Errors from getNodeData or parsing end the handler here. Fields already copied keep
			// their new values, and the cache is marked unsynchronized.
			cacheStatus = ConfigCenterCache.CACHE_STATUS_UNSYNCHRONIZED;
			StringBuilder sb = new StringBuilder();
			sb.append("事件处理过程中发生异常,异常信息为:");
			sb.append(e.getMessage());
			logger.error(sb.toString(), e);
		}
	}

	/**
	 * 处理多库多活交易列表数据发生变更的情况
	 * 
	 * @param module
	 * @param strategy
	 * @param path
	 */
	private void processServiceListChange(MultidbModuleConfig module, MultidbStrategyConfig strategy, String path,
			ZooKeeper zk) {
		// 交易列表发生变更,直接将path目录下面所有的交易重新加载一遍
		StringBuilder logSb = new StringBuilder();
		// Rebuilds a role's service map from scratch. Every child of path is read, parsed, linked
		// to the module and keyed by its path field. The new map replaces the old one in a single
		// setMultidbServices call, so services missing from ZooKeeper drop out.
		logSb.append("交易列表发生变更,path:");
		logSb.append(path);
		logger.error(logSb.toString());

		// A vanished folder gives null, and the role then gets an empty map.
		List<String> srvList = getChildrenList(path, zk);
		Map<String, MultidbServiceConfig> services = new ConcurrentHashMap<String, MultidbServiceConfig>();
		if (srvList != null) {
			for (int i = 0; i < srvList.size(); i++) {
				StringBuilder serviceSb = new StringBuilder();
				serviceSb.append(path);
				serviceSb.append("/");
				serviceSb.append(srvList.get(i));

				// getNodeData throws ZookeeperException on any read failure. That leaves the
				// strategy's old map in place and propagates to the caller's outer catch.
				String srvData = getNodeData(serviceSb.toString(), zk);

				if (StringUtils.hasText(srvData)) {
					MultidbServiceConfig service = JSON.parseObject(srvData, MultidbServiceConfig.class);
					service.setSrvId(srvList.get(i));
					service.initStrategy();
					service.setModuleConfig(module);

					services.put(service.getPath(), service);
				}
			}
		}
		strategy.setMultidbServices(services);
	}

	/**
	 * 处理多库多活白名单监听节点的变更
	 * @param zk
	 * @param compId
	 * @param path
	 */
	private void processWhitelistNodeChange(ZooKeeper zk, String compId, String path) {
		// Rebuilds a comp's whitelist map from the children of its services folder and swaps it in
		// with setWhitelistMap, so entries no longer in ZooKeeper disappear. The comp is resolved
		// through the tenancy parsed from path.
		StringBuilder logSb = new StringBuilder();
		logSb.append("白名单列表发生变更,path:");
		logSb.append(path);
		logger.error(logSb.toString());
		
		// The component is looked up in the tenancy that the path names.
		MultidbCompConfig srvComp = getSrvcompById(parseServicePath(path).get("multitenancyId"), compId);
		Map<String, MultidbServiceRdStrategy> serviceWhitelistMap = new ConcurrentHashMap<String, MultidbServiceRdStrategy>();
		// A vanished folder gives null here, and the comp ends up with an empty whitelist map.
		List<String> serviceRdList = getChildrenList(path, zk);
		if (serviceRdList != null && serviceRdList.size() > 0) {
			for (int j = 0; j < serviceRdList.size(); j++) {
				StringBuilder serviceRdSb = new StringBuilder();
				serviceRdSb.append(path);
				serviceRdSb.append("/");
				serviceRdSb.append(serviceRdList.get(j));
				
				String srvRdData = getNodeData(serviceRdSb.toString(), zk);

				if (StringUtils.hasText(srvRdData)) {
					MultidbServiceRdStrategy srvRdStrategy = JSON.parseObject(srvRdData,
							MultidbServiceRdStrategy.class);
					srvRdStrategy.setSrvId(serviceRdList.get(j));
					srvRdStrategy.initStrategy();
					srvRdStrategy.setComConfig(srvComp);
					
					// Keyed by node name, the same keys getServiceCache uses.
					serviceWhitelistMap.put(serviceRdList.get(j), srvRdStrategy);
				}
			}
		}
		
		srvComp.setWhitelistMap(serviceWhitelistMap);
	}

	/**
	 * 处理路由配置发生变更时的场景
	 * 
	 * @param path
	 */
	private void processDeployDataChange(String path, ZooKeeper zk) {
		// 0、判断不需要处理的节点类型
		if (judgeSplitNode(path)) {
			// Changes on the container folders named in splitNodeMap are ignored.
			return;
		}
		
		// 1、解析路由节点,获取相应的对象信息
		Map<String, String> compMap = parseDeployPath(path);
		// Resolution stops at the SPU role. SPU, data source and app server ids are looked up
		// below, per branch.
		String cityId = compMap.get("cityId");
		CityConfig city = getCityById(cityId);
		LocationConfig location = null;
		RoomConfig room = null;
		CompConfig comp = null;
		ModuleConfig module = null;
		MultiTenancyConfig multitenancy = null;
		SpusConfig spus = null;
		if (city != null && StringUtils.hasText(compMap.get("locationId"))) {
			location = city.getLocationById(compMap.get("locationId"));
			if (location != null && StringUtils.hasText(compMap.get("roomId"))) {
				room = location.getRoomById(compMap.get("roomId"));
				if (room != null && StringUtils.hasText(compMap.get("compId"))) {
					comp = room.getCompById(compMap.get("compId"));
					if (comp != null && StringUtils.hasText(compMap.get("moduleId"))) {
						module = comp.getModuleById(compMap.get("moduleId"));
						if (module != null && StringUtils.hasText(compMap.get("multitenancyId"))) {
							multitenancy = module.getById(compMap.get("multitenancyId"));
							if (multitenancy != null && StringUtils.hasText(compMap.get("spuRoleId"))) {
								spus = multitenancy.getSpusConfig(compMap.get("spuRoleId"));
							}
						}
					}
				}
			}
		}

		// 2、判断目录类型

		// 2.1 处理SPU配置
		if (path.indexOf("spus") != -1) {
			// Any path containing spus is handled in this branch. If the role is not cached, the
			// event is dropped.
			if (spus == null) {
				return;
			} else {
				// 2.2 处理应用地址
				if (path.indexOf("aps") != -1
						&& !path.endsWith("aps")) {// APS
					// An app server node: its data is parsed and passed to updateApp with the id
					// from the path. The endsWith test excludes the aps folder itself.
					SpuConfig spu = spus.getSpuById(compMap.get("spuId"));
					if (spu != null) {
						StringBuilder logSb = new StringBuilder();
						logSb.append("app节点数据发生变更,路径:");
						logSb.append(path);
						logger.error(logSb.toString());
						// 获取app address初始化
						String apData = this.getNodeData(path, zk);
						if (apData != null) {
							ApConfig apConfig = JSON.parseObject(apData, ApConfig.class);
							apConfig.setApId(compMap.get("appId"));
							spu.updateApp(apConfig);
						}
					}
				} else if (path.indexOf("bks") != -1
						&& !path.endsWith("bks")) {// BKS
					// Tested before the dss branch because basket paths also contain dss. Any
					// change below bks reloads the whole bks folder.
					SpuConfig spu = spus.getSpuById(compMap.get("spuId"));
					DataSourceConfig dataSource = spu.getDatasourceById(compMap.get("dssId"));
					int bksIndex = path.indexOf("bks");
					if (bksIndex != -1){
						// Cuts the path just after "bks": .../dss/D/bks/B01 becomes .../dss/D/bks,
						// the folder getBasketsByDatasourceId expects.
						String bksPath = path.substring(0, bksIndex + 3);
						Map<String, BasketConfig> basketMap = getBasketsByDatasourceId(zk, bksPath);
						// An empty reload keeps the current basket map.
						if (!basketMap.isEmpty()){
							dataSource.setBasketMap(basketMap);
						}
					}
				} else if (path.indexOf("dss") != -1
						&& !path.endsWith("dss")) {// DS
					// A data source node: the new config, with its id from the path, goes to
					// updateDataSource.
					SpuConfig spu = spus.getSpuById(compMap.get("spuId"));
					String dataSourceData = this.getNodeData(path, zk);
					if (dataSourceData != null) {
						DataSourceConfig dataSourceConfig = JSON.parseObject(dataSourceData, DataSourceConfig.class);
						dataSourceConfig.setDataSourceNodeId(compMap.get("dssId"));
						spu.updateDataSource(dataSourceConfig);
					}
				} else if (!path.endsWith("spus")) {// SPU
					// The SPU node itself: only its status is copied, and the aps and dss under it
					// are left alone.
					SpuConfig spu = spus.getSpuById(compMap.get("spuId"));
					if (spu != null) {
						String spuData = this.getNodeData(path, zk);
						if (spuData != null) {
							SpuConfig spuConfig = JSON.parseObject(spuData, SpuConfig.class);
							spu.setSpuStatus(spuConfig.getSpuStatus());
						}
					}
				}
			}
		} else {// SPUROLES及以上层级
			// Outside spus, the deepest resolved object is the changed node, checked as role,
			// tenancy, module and comp in that order. Example: .../app_comps/A/modules/M has no
			// tenancy id, so module M gets the new status. City, location and room data changes
			// are not applied.
			if (spus != null) {
				StringBuilder logSb = new StringBuilder();
				logSb.append("发生spu role节点数据变更事件,path:");
				logSb.append(path);
				logger.error(logSb.toString());
				
				String spuRoleData = this.getNodeData(path, zk);
				SpusConfig spuRole = JSON.parseObject(spuRoleData, SpusConfig.class);
				spus.setSpusStatus(spuRole.getSpusStatus());
				spus.setRoleList(spuRole.getRoleList());
			} else if (multitenancy != null) {
				StringBuilder logSb = new StringBuilder();
				logSb.append("发生multitenancy节点数据变更事件,path:");
				logSb.append(path);
				logger.error(logSb.toString());
				// 处理多租户配置变更
				String multitenancyData = this.getNodeData(path, zk);
				MultiTenancyConfig multitenancyUpdate = JSON.parseObject(multitenancyData,
						MultiTenancyConfig.class);
				multitenancy.setMultiTenancyList(multitenancyUpdate.getMultiTenancyList());
				multitenancy.setMultiTenancyStatus(multitenancyUpdate.getMultiTenancyStatus());
			} else if (module != null) {
				StringBuilder logSb = new StringBuilder();
				logSb.append("发生module节点数据变更事件,path:");
				logSb.append(path);
				logger.error(logSb.toString());
				// 处理模块配置变更
				String moduleData = this.getNodeData(path, zk);
				ModuleConfig moduleUpdate = JSON.parseObject(moduleData, ModuleConfig.class);
				module.setModuleStatus(moduleUpdate.getModuleStatus());
			} else if (comp != null) {
				StringBuilder logSb = new StringBuilder();
				logSb.append("发生deploy comp节点数据变更事件,path:");
				logSb.append(path);
				logger.error(logSb.toString());
				// 处理组件配置变更
				String compData = this.getNodeData(path, zk);
				CompConfig compUpdate = JSON.parseObject(compData, CompConfig.class);
				comp.setCompStatus(compUpdate.getCompStatus());

			}
		}

	}

	/**
	 * 处理子节点变更事件
	 * 
	 * @param path
	 * @param zk
	 * @param compListToCache
	 */
	public void nodeChildrenChangedProcess(String path, ZooKeeper zk, List<String> compListToCache) {
		// Handles a folder whose members changed. Child watches are set on the folder and on each
		// current child first, since a ZooKeeper watch fires only once. The aps list and a basket
		// map are rebuilt whole; otherwise only new members are added, and removals are left to
		// the delete handlers. The finally block sets the same watches again whatever happened.
		try {
			// The returned list is unused; the call sets the watch on path. Unlike
			// getChildrenList, a missing path throws straight into the catch below.
			zk.getChildren(path, true);
			//获取所有子目录
			List<String> childList = getChildrenList(path, zk);
			if (childList != null){
				for (int i = 0; i < childList.size(); i++){
					StringBuilder childSb = new StringBuilder();
					childSb.append(path);
					childSb.append("/");
					childSb.append(childList.get(i));
					getChildrenList(childSb.toString(), zk);
				}
			}

			// The comp filter runs after the watches are set, so paths of comps that are not
			// cached still keep their watches.
			if (!StringUtils.hasText(path) || !containsComp(path, compListToCache)) {
				return;
			}

			if (path.startsWith("/dpdeploy")) {
				Map<String, String> compMap = parseDeployPath(path);
				String cityId = compMap.get("cityId");
				CityConfig city = getCityById(cityId);
				LocationConfig location = null;
				RoomConfig room = null;
				CompConfig comp = null;
				ModuleConfig module = null;
				MultiTenancyConfig multitenancy = null;
				SpusConfig spus = null;
				if (city != null) {
					location = city.getLocationById(compMap.get("locationId"));
					if (location != null) {
						room = location.getRoomById(compMap.get("roomId"));
						if (room != null && StringUtils.hasText(compMap.get("compId"))) {
							comp = room.getCompById(compMap.get("compId"));
							if (comp != null && StringUtils.hasText(compMap.get("moduleId"))) {
								module = comp.getModuleById(compMap.get("moduleId"));
								if (module != null && StringUtils.hasText(compMap.get("multitenancyId"))) {
									multitenancy = module.getById(compMap.get("multitenancyId"));
									if (multitenancy != null && StringUtils.hasText(compMap.get("spuRoleId"))) {
										spus = multitenancy.getSpusConfig(compMap.get("spuRoleId"));
									}
								}
							}
						}
					}
				}

				// Rebuilds the SPU's app server list from the current children and installs it
				// with setAps, so removed servers drop out.
				if (path.endsWith("aps")) {
					if (spus != null) {
						SpuConfig spu = spus.getSpuById(compMap.get("spuId"));
						if (spu != null) {
							// 应用服务器地址发生变更事件
							StringBuilder logSb = new StringBuilder();
							logSb.append("发生服务器地址变更事件,spu path:");
							logSb.append(path);
							logger.error(logSb.toString());
							// 重新加载服务器地址列表
							List<String> appList = getChildrenList(path, zk);
							List<ApConfig> aps = new ArrayList<ApConfig>();
							if (appList != null) {
								for (int i = 0; i < appList.size(); i++) {
									// 遍历所有可用的应用服务器实例
									StringBuilder apSb = new StringBuilder();
									apSb.append(path);
									apSb.append("/");
									apSb.append(appList.get(i));
									
									// A server deleted between listing and reading throws
									// NoNodeException; it is logged and left out, while other
									// errors abort the handler.
									try {
										String apData = new String(zk.getData(apSb.toString(), true, null),
												"UTF-8");
										ApConfig apConfig = JSON.parseObject(apData, ApConfig.class);
										apConfig.setApId(appList.get(i));
										aps.add(apConfig);
									} catch (KeeperException.NoNodeException nne){
										StringBuilder nnSb = new StringBuilder();
										nnSb.append("服务器节点已不存在,服务器路径:");
										nnSb.append(apSb.toString());
										logger.error(nnSb.toString());
									}
								}
							}
							spu.setAps(aps);
						}
					}
				} else if (path.indexOf("dss") != -1) {
					if (spus != null) {
						SpuConfig spu = spus.getSpuById(compMap.get("spuId"));
						if (spu != null) {
							// A bks folder change reloads every basket of that data source and
							// replaces the map, even when the new map is empty.
							if (path.endsWith("bks")) {// bks
								// 处理数据源和篮子的映射关系
								StringBuilder logSb = new StringBuilder();
								logSb.append("发生篮子变更事件:");
								logSb.append(path);
								logger.error(logSb.toString());
								
								DataSourceConfig dataSource = spu.getDatasourceById(compMap.get("dssId"));
								Map<String, BasketConfig> basketMap = getBasketsByDatasourceId(zk, path);
								dataSource.setBasketMap(basketMap);
							} else if (path.endsWith("dss")) {
								// 数据源新增事件
								List<String> dataSourceList = zk.getChildren(path, true);
								// Data sources already cached by id are left alone. New ones are
								// read, added to the SPU and given a child watch, so their bks
								// folder raises events. Data sources removed from ZooKeeper are
								// not dropped here.
								if (dataSourceList != null && dataSourceList.size() > 0) {
									for (int i = 0; i < dataSourceList.size(); i++) {
										DataSourceConfig dataSource = spu.getDatasourceById(dataSourceList.get(i));
										if (dataSource == null) {
											// 新增数据源事件
											StringBuilder logSb = new StringBuilder();
											logSb.append("发生数据源新增事件:");
											logSb.append(path);
											logger.error(logSb.toString());
											
											StringBuilder dataSourcePath = new StringBuilder();
											dataSourcePath.append(path);
											dataSourcePath.append("/");
											dataSourcePath.append(dataSourceList.get(i));
											String dataSourceData = new String(zk.getData(dataSourcePath.toString(), true, null),
													"UTF-8");
											DataSourceConfig dataSourceConfig = JSON.parseObject(dataSourceData,
													DataSourceConfig.class);
											dataSourceConfig.setDataSourceNodeId(dataSourceList.get(i));
											spu.addDataSource(dataSourceConfig);
											
											// 监听数据源节点下面的子节点
											StringBuilder dataSourceSb = new StringBuilder();
											dataSourceSb.append(path);
											dataSourceSb.append("/");
											dataSourceSb.append(dataSourceList.get(i));
											zk.getChildren(dataSourceSb.toString(), true);
										}
									}
								}
							}
						}
					}

				} else if (path.endsWith("spus")) {
					// Needs the SPU role to be resolved. Existing SPUs are left as they are, and
					// for new ones only the SPU node's data is read, not its aps or dss.
					List<String> spuList = zk.getChildren(path, true);
					if (spuList != null && spuList.size() > 0) {
						for (int i = 0; i < spuList.size(); i++) {
							SpuConfig spu = spus.getSpuById(spuList.get(i));
							if (spu == null) {
								// 新增SPU事件
								StringBuilder sb = new StringBuilder();
								sb.append(path);
								sb.append("/");
								sb.append(spuList.get(i));
								StringBuilder logSb = new StringBuilder();
								logSb.append("新增SPU事件:");
								logSb.append(sb.toString());
								logger.error(logSb.toString());
								
								String spuData = new String(zk.getData(sb.toString(), true, null),
										"UTF-8");
								SpuConfig spuConfig = JSON.parseObject(spuData, SpuConfig.class);
								spuConfig.setSpuId(spuList.get(i));
								spus.addSpu(spuConfig);
							}
						}
					}
				} else if (path.endsWith("modules")) {
					// 模块发生新增变更
					List<String> moduleList = getChildrenList(path, zk);
					// Modules not yet on the comp are read and added. Only the module node itself
					// is read, not its tenancies.
					if (moduleList != null && moduleList.size() > 0){
						for (int i = 0; i < moduleList.size(); i++){
							if (comp.getModuleById(moduleList.get(i)) == null){
								StringBuilder logSb = new StringBuilder();
								logSb.append("发生模块新增事件,模块id:");
								logSb.append(moduleList.get(i));
								logger.error(logSb.toString());
								
								StringBuilder moduleSb = new StringBuilder();
								moduleSb.append(path);
								moduleSb.append("/");
								moduleSb.append(moduleList.get(i));
								String moduleData = getNodeData(moduleSb.toString(), zk);
								ModuleConfig moduleAdd = JSON.parseObject(moduleData, ModuleConfig.class);
								moduleAdd.setModuleId(moduleList.get(i));
								comp.addModule(moduleAdd);
							}
						}
					}
					
				} else if (path.endsWith("multitenancy")) {
					// 租户配置发生变更
					List<String> multitenancyList = getChildrenList(path, zk);
					// Tenancies not yet on the module are read and added from their own node only.
					if (multitenancyList != null){
						for (int i = 0; i < multitenancyList.size(); i++){
							if (module.getById(multitenancyList.get(i)) == null){
								StringBuilder logSb = new StringBuilder();
								logSb.append("发生multitenancy新增事件,path:");
								logSb.append(path);
								logSb.append(",multitenancy id:");
								logSb.append(multitenancyList.get(i));
								logger.error(logSb.toString());
								
								// 新增租户配置事件
								StringBuilder multitenancySb = new StringBuilder();
								multitenancySb.append(path);
								multitenancySb.append("/");
								multitenancySb.append(multitenancyList.get(i));
								String multitenancyData = getNodeData(multitenancySb.toString(), zk);
								MultiTenancyConfig multitenancyAdd = JSON.parseObject(multitenancyData, MultiTenancyConfig.class);
								multitenancyAdd.setMultiTenancyId(multitenancyList.get(i));
								module.addMultitenancy(multitenancyAdd);
							}
						}
					}
				} else if (path.endsWith("spuroles")) {
						// New SPU roles are added from their own node only, and a role node with
						// no text is skipped.
						List<String> spuRoleList = getChildrenList(path, zk);
						if (spuRoleList != null) {
							for (int i = 0; i < spuRoleList.size(); i++) {
								if (multitenancy.getSpusConfig(spuRoleList.get(i)) == null) {
									StringBuilder logSb = new StringBuilder();
									logSb.append("发生spu role新增事件,path:");
									logSb.append(path);
									logSb.append(",spu role id:");
									logSb.append(spuRoleList.get(i));
									logger.error(logSb.toString());
									
									StringBuilder spuRoleSb = new StringBuilder();
									spuRoleSb.append(path);
									spuRoleSb.append("/");
									spuRoleSb.append(spuRoleList.get(i));
									String spuRoleData = getNodeData(spuRoleSb.toString(), zk);
									if (StringUtils.hasText(spuRoleData)) {
										SpusConfig spuRole = JSON.parseObject(spuRoleData, SpusConfig.class);
										spuRole.setSpusId(spuRoleList.get(i));
										multitenancy.addSpus(spuRole);
									}
								}
							}
						}
				} else if (path.endsWith("app_comps")) {
					// New comps are added to the room from their own node only, and a comp node
					// with no text is skipped.
					List<String> deployCompList = getChildrenList(path, zk);
					if (deployCompList != null && deployCompList.size() > 0) {
						for (int d = 0; d < deployCompList.size(); d++) {
							if (room.getCompById(deployCompList.get(d)) == null) {
								StringBuilder deployCompSb = new StringBuilder();
								deployCompSb.append("发生deploy comp新增事件, id:");
								deployCompSb.append(deployCompList.get(d));
								logger.error(deployCompSb.toString());
								
								StringBuilder deployCompPath = new StringBuilder();
								deployCompPath.append(path);
								deployCompPath.append("/");
								deployCompPath.append(deployCompList.get(d));
								String deployCompData = getNodeData(deployCompPath.toString(), zk);
								if (StringUtils.hasText(deployCompData)) {
									CompConfig deployComp = JSON.parseObject(deployCompData, CompConfig.class);
									deployComp.setCompId(deployCompList.get(d));
									room.addComp(deployComp);
								}
							}
						}
					}
				}
				
			} else if (path.startsWith("/dpmultidb")) {
				processServiceNodeChange(path, zk);
			}
		} catch (Exception e) {
			// Any failure marks the cache unsynchronized; members added before the failure stay.
			cacheStatus = ConfigCenterCache.CACHE_STATUS_UNSYNCHRONIZED;
			StringBuilder sb = new StringBuilder();
			sb.append("事件处理过程中发生异常,异常信息为:");
			sb.append(e.getMessage());
			logger.error(sb.toString(), e);
		} finally{
			//再获取一次所有子目录
			List<String> pathList = getChildrenList(path, zk);
			if (pathList != null){
				for (int i = 0; i < pathList.size(); i++){
					StringBuilder pathSb = new StringBuilder();
					pathSb.append(path);
					pathSb.append("/");
					pathSb.append(pathList.get(i));
					getChildrenList(pathSb.toString(), zk);
				}
			}
		}
	}

	/**
	 * 处理多库多活节点变更事件
	 * 
	 * @param path
	 * @param zk
	 */
	private void processServiceNodeChange(String path, ZooKeeper zk) {
		// Adds new members of a /dpmultidb folder to the cache. The folder type comes from the
		// parsed ids and the last path segment: a role's services folder, a module's serviceroles
		// folder, a comp's whitelist folder, a comp's modules folder, or a tenancy's comps folder.
		// Existing members are never replaced or removed.
		Map<String, String> pathMap = parseServicePath(path);
		String multitenancyId = pathMap.get("multitenancyId");
		String compId = pathMap.get("compId");
		String moduleId = pathMap.get("moduleId");
		if (StringUtils.hasText(compId)) {// 组件维度
			if (StringUtils.hasText(moduleId)) {// 模块维度
				String serviceRoleId = pathMap.get("serviceRoleId");
				// 处理交易列表发生变更
				if (StringUtils.hasText(serviceRoleId) && path.endsWith("services")) {
					StringBuilder sb = new StringBuilder();
					sb.append("Service info:");
					sb.append(pathMap.toString());
					sb.append(",交易列表发生变更!");
					logger.error(sb.toString());
					// Example: .../comps/C1/modules/M1/serviceroles/R1/services resolves comp C1
					// in its tenancy, then module M1 and role R1.
					MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
					if (srvComp != null) {
						MultidbModuleConfig srvModule = srvComp.getModuleById(moduleId);
						if (srvModule != null) {
							MultidbStrategyConfig multidbStrategy = srvModule.getMultidbStrategyById(serviceRoleId);
							if (multidbStrategy != null) {
								// A vanished folder returns null, and nothing is added.
								List<String> services = getChildrenList(path, zk);
								if (services != null && services.size() > 0) {
									for (int i = 0; i < services.size(); i++) {
										String srvData = null;
										StringBuilder srvSb = new StringBuilder();
										srvSb.append(path);
										srvSb.append("/");
										srvSb.append(services.get(i));
										try {
											srvData = new String(zk.getData(srvSb.toString(), true, null),
													"UTF-8");
										} catch (Exception e) {
											StringBuilder excpSb = new StringBuilder();
											excpSb.append("service id:");
											excpSb.append(services.get(i));
											excpSb.append("获取交易数据时发生异常,异常信息为:");
											excpSb.append(e.getMessage());
											logger.error(excpSb.toString(), e);
										}

										MultidbServiceConfig service = null;
										if (StringUtils.hasText(srvData)) {
											service = JSON.parseObject(srvData, MultidbServiceConfig.class);
											service.setSrvId(services.get(i));
										}
										// A service is added only when no service with the same
										// path is cached. A failed read or an empty node leaves
										// service null and skips it, and changed data on an
										// existing service is not picked up here.
										if (service != null && multidbStrategy.getServiceById(service.getPath()) == null) {
											// 新增交易配置
											StringBuilder logSb = new StringBuilder();
											logSb.append("新增交易配置,交易码为:");
											logSb.append(service.getPath());
											logger.error(logSb.toString());
											service.initStrategy();
											service.setModuleConfig(srvModule);
											multidbStrategy.addService(service.getPath(), service);

										}

									}
								}
							}
						}
					}
				} else if (path.endsWith("serviceroles")) {
					// New roles get their strategy only; their services folder is not read here.
					List<String> serviceRoles = getChildrenList(path, zk);
					if (serviceRoles != null && serviceRoles.size() > 0) {
						for (int i = 0; i < serviceRoles.size(); i++) {
							MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
							if (srvComp != null) {
								MultidbModuleConfig module = srvComp.getModuleById(moduleId);
								if (module != null) {
									if (module.getMultidbStrategyById(serviceRoles.get(i)) == null) {
										// 新增服务角色事件
										StringBuilder logSb = new StringBuilder();
										logSb.append("发生service role新增事件,path:");
										logSb.append(path);
										logSb.append(",service role:");
										logSb.append(serviceRoles.get(i));
										logger.error(logSb.toString());
										
										StringBuilder pathSb = new StringBuilder();
										pathSb.append(path);
										pathSb.append("/");
										pathSb.append(serviceRoles.get(i));
										String servicesData = getNodeData(pathSb.toString(), zk);
										if (StringUtils.hasText(servicesData)) {
											MultidbStrategyConfig servicesStrategy = JSON.parseObject(servicesData,
													MultidbStrategyConfig.class);
											servicesStrategy.setServicesId(serviceRoles.get(i));

											// 增加服务策略
											module.addServiceStrategy(servicesStrategy);
										}
									}
								}
							}
						}
					}
				}
			} else {// 组件下的白名单及模块列表
				// Comp-level whitelist folder: entries whose service id is not yet on the comp are
				// read and added.
				if (path.endsWith("services")) {// 白名单发生变更
					List<String> services = getChildrenList(path, zk);
					MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
					if (services != null && services.size() > 0) {
						for (int i = 0; i < services.size(); i++) {
							if (srvComp.getServiceRdStragetyById(services.get(i)) == null) {
								// 新增白名单事件
								String serviceId = services.get(i);
								StringBuilder sb = new StringBuilder();
								sb.append("新增白名单,service id:");
								sb.append(serviceId);
								logger.error(sb.toString());

								String srvRdData = null;
								try {
									StringBuilder pathSb = new StringBuilder();
									pathSb.append(path);
									pathSb.append("/");
									pathSb.append(serviceId);
									srvRdData = new String(zk.getData(pathSb.toString(), true, null),
											"UTF-8");
								} catch (Exception e) {
									StringBuilder excpSb = new StringBuilder();
									excpSb.append("service id:");
									excpSb.append(serviceId);
									excpSb.append("获取白名单数据时发生异常,异常信息为:");
									excpSb.append(e.getMessage());
									logger.error(excpSb.toString(), e);
								}

								if (StringUtils.hasText(srvRdData)) {
									MultidbServiceRdStrategy srvRdStrategy = JSON.parseObject(srvRdData,
											MultidbServiceRdStrategy.class);
									srvRdStrategy.setSrvId(serviceId);
									srvRdStrategy.initStrategy();
									srvRdStrategy.setComConfig(srvComp);
									srvComp.addServiceRdStrategy(serviceId, srvRdStrategy);
								}
							}
						}
					}
				} else if (path.endsWith("modules")) {// 模块信息发生变更
					// New modules get their strategy and comp link, but their service roles are
					// not read here.
					List<String> moduleList = getChildrenList(path, zk);
					if (moduleList != null && moduleList.size() > 0) {
						MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compId);
						if (srvComp != null) {
							for (int m = 0; m < moduleList.size(); m++) {
								if (srvComp.getModuleById(moduleList.get(m)) == null) {
									// 新增模块
									StringBuilder sb = new StringBuilder();
									sb.append("comp id:");
									sb.append(compId);
									sb.append(",发生模块新增事件,module id:");
									sb.append(moduleList.get(m));
									logger.error(sb.toString());
									
									StringBuilder pathSb = new StringBuilder();
									pathSb.append(path);
									pathSb.append("/");
									pathSb.append(moduleList.get(m));
									String moduleData = getNodeData(pathSb.toString(), zk);
									MultidbModuleConfig moduleConfig = JSON.parseObject(moduleData, MultidbModuleConfig.class);
									moduleConfig.setModuleId(moduleList.get(m));
									moduleConfig.initStrategy();
									moduleConfig.setComConfig(srvComp);

									srvComp.addModule(moduleConfig);
								}
							}
						}
					}
				}
			}

		} else {
			// New components found under ".../comps" are added to multidbCache and to their tenancy.
			// Components already present in that tenancy are left as they are.
			if (path.endsWith("comps")) {
				List<String> compList = getChildrenList(path, zk);
				if (compList != null && compList.size() > 0){
					for (int c = 0; c < compList.size(); c++){
						MultidbCompConfig srvComp = getSrvcompById(multitenancyId, compList.get(c));
						if (srvComp == null){
							StringBuilder logSb = new StringBuilder();
							logSb.append("发生组件新增事件,comp id:");
							logSb.append(compList.get(c));
							logger.error(logSb.toString());
							
							// 新增组件信息
							StringBuilder pathSb = new StringBuilder();
							pathSb.append(path);
							pathSb.append("/");
							pathSb.append(compList.get(c));
							String compData = getNodeData(pathSb.toString(), zk);
							MultidbCompConfig compConfig = JSON.parseObject(compData, MultidbCompConfig.class);
							compConfig.setCompId(compList.get(c));
							compConfig.initStrategy();
							
							if (nosqlInit) {
								if (logger.isInfoEnabled()) {
									logger.info("开始初始化nosql及消息客户端!");
								}
								compConfig.initThirdClients();
							}

							// If no cached tenancy has this id, the comp still goes into
							// multidbCache and is reachable only through the flat lookups.
							multidbCache.add(compConfig);
							for (MultidbTenancyConfig tenancy : multidbTenancyCache) {
								if (tenancy.getTenancyId().equalsIgnoreCase(multitenancyId)) {
									tenancy.addComp(compConfig);
								}
							}
						}
					}
				}
			}
		}
		
		//获取所有子目录
		getChildrenList(path, zk);
	}
	
	/**
	 * Reads a node's data as UTF-8 and sets its data watch again. Any failure, a missing node
	 * included, becomes a ZookeeperException naming the path. Since no throws clause is declared,
	 * that exception is unchecked.
	 */
	public String getNodeData(String path, ZooKeeper zk){
		String nodeData = null;
		try {
			nodeData = new String(zk.getData(path, true, null), "UTF-8");
		} catch (Exception e) {
			StringBuilder logSb = new StringBuilder();
			logSb.append("获取节点数据时发生异常,路径:");
			logSb.append(path);
			logSb.append(",异常信息为:");
			logSb.append(e.getMessage());
			
			throw new ZookeeperException(logSb.toString(), e);
		}
		
		return nodeData;
	}
	
	/**
	 * Lists children with watch=true. A missing node is logged and gives null, which callers treat
	 * as no children; other failures become a ZookeeperException. Several callers discard the
	 * result and call this only to keep a child watch set.
	 */
	private List<String> getChildrenList(String path, ZooKeeper zk){
		List<String> childrenList = null;
		try {
			childrenList = zk.getChildren(path, true);
		} catch (KeeperException.NoNodeException nne){
			StringBuilder nnSb = new StringBuilder();
			nnSb.append("节点已不存在,节点路径:");
			nnSb.append(path);
			logger.error(nnSb.toString());
		} catch (Exception e) {
			StringBuilder errorSb = new StringBuilder();
			errorSb.append("获取节点列表时发生异常,path:");
			errorSb.append(path);
			errorSb.append(",异常信息为:");
			errorSb.append(e.getMessage());
			throw new ZookeeperException(errorSb.toString(), e);
		}
		
		return childrenList;
	}

	/**
	 * 解析服务路径,获取租户、组件、模块、交易等ID
	 * 
	 * @param path
	 * @return
	 */
	private Map<String, String> parseServicePath(String path) {
		// Cuts ids out of a /dpmultidb path at the first position of each folder name, adding only
		// the keys whose ids are present. Example:
		// /dpmultidb/multitenancy/T1/comps/C1/modules/M1/serviceroles/R1/services/S1 gives T1, C1,
		// M1, R1 and S1. A path ending in a folder name yields ids only down to that folder's
		// owner. Ids must not contain these folder names, since indexOf finds the first match
		// anywhere in the path.
		Map<String, String> pathMap = new HashMap<String, String>();
		if (!StringUtils.hasText(path)) {
			return pathMap;
		}

		// 获取租户ID
		int multitenancyIndex = path.indexOf("multitenancy");
		// 获取组件ID
		int compIndex = path.indexOf("comps");
		// 获取模块ID
		int moduleIndex = path.indexOf("modules");

		// 判断是否有组件ID
		if (compIndex != -1 && moduleIndex != -1) {// 有组件ID
			// Each offset is the folder name plus its slash: comps/ is 6, modules/ 8,
			// serviceroles/ 13 and services/ 9 characters.
			String compId = path.substring(compIndex + 6, moduleIndex - 1);
			pathMap.put("compId", compId);
			// 获取服务角色ID
			int serviceRoleIndex = path.indexOf("serviceroles");
			if (-1 != serviceRoleIndex) {
				String moduleId = path.substring(moduleIndex + 8, serviceRoleIndex - 1);
				pathMap.put("moduleId", moduleId);

				// 交易
				int serviceIndex = path.indexOf("services");
				if (-1 != serviceIndex) {
					String serviceRoleId = path.substring(serviceRoleIndex + 13, serviceIndex - 1);
					pathMap.put("serviceRoleId", serviceRoleId);
					if (!path.endsWith("services")) {
						// Taken to the end of the path, so the service id is everything after
						// services/.
						String serviceId = path.substring(serviceIndex + 9);
						pathMap.put("serviceId", serviceId);
					}
				} else {
					// 服务角色
					if (!path.endsWith("serviceroles")) {
						String serviceRoleId = path.substring(serviceRoleIndex + 13);
						pathMap.put("serviceRoleId", serviceRoleId);
					}
				}
			} else {
				// 判断是否模块
				if (!path.endsWith("modules")) {
					String moduleId = path.substring(moduleIndex + 8);
					pathMap.put("moduleId", moduleId);
				}

			}
		} else {// 无模块路径
			if (compIndex != -1) {
				int servicesIndex = path.indexOf("services");
				if (-1 != servicesIndex) {
					// Comp whitelist path: /dpmultidb/multitenancy/T1/comps/C1/services/S1 gives
					// compId C1 and serviceId S1. For the folder path .../services there is no
					// slash after services, so no serviceId is set.
					String compId = path.substring(compIndex + 6, servicesIndex - 1);
					pathMap.put("compId", compId);

					// 服务
					String servicesStr = path.substring(servicesIndex);
					if (servicesStr != null && StringUtils.hasText(servicesStr)) {
						int slashIndex = servicesStr.indexOf("/");
						if (-1 != slashIndex) {
							String serviceId = servicesStr.substring(slashIndex + 1);
							pathMap.put("serviceId", serviceId);
						}
					}
				} else {
					// 组件
					if (!path.endsWith("comps")) {
						// The comp node itself: everything after comps/ is the comp id.
						String compId = path.substring(compIndex + 6);
						pathMap.put("compId", compId);
					}
				}
			}
		}

		// The tenancy id needs both markers, so /dpmultidb/multitenancy/T1 alone sets no key
		// because comps is absent.
		if (-1 != multitenancyIndex && -1 != compIndex) {
			String multitenancyId = path.substring(multitenancyIndex + 13, compIndex - 1);
			pathMap.put("multitenancyId", multitenancyId);
		}

		return pathMap;
	}

	/**
	 * 获取路由路径参数
	 * 
	 * @param path
	 * @return
	 */
	private Map<String, String> parseDeployPath(String path) {
		// Cuts ids out of a /dpdeploy path level by level; deeper ids are looked for only when the
		// markers above them were found. City, location and room ids are taken only when the next
		// folder name follows them, so /dpdeploy/cities/C gives an empty map. Example:
		// /dpdeploy/cities/C/locations/L/rooms/R/app_comps/A/modules/M/multitenancy/T/spuroles/SR/spus/S/dss/D/bks/B
		// gives C, L, R, A, M, T, SR, S and dssId D; the basket id is not extracted.
		Map<String, String> pathMap = new HashMap<String, String>();
		// 获取城市ID
		int citiesIndex = path.indexOf("cities");
		int locationsIndex = path.indexOf("locations");
		if (citiesIndex != -1 && locationsIndex != -1) {
			// Offsets are the folder name plus its slash: cities/ 7, locations/ 10, rooms/ 6,
			// app_comps/ 10, modules/ 8, multitenancy/ 13, spuroles/ 9, spus/ 5, and aps/ and dss/
			// 4 characters.
			String cityId = path.substring(citiesIndex + 7, locationsIndex - 1);
			if (StringUtils.hasText(cityId)) {
				pathMap.put("cityId", cityId);
			}

			// 获取location id
			int roomsIndex = path.indexOf("rooms");
			if (roomsIndex != -1) {
				String locationId = path.substring(locationsIndex + 10, roomsIndex - 1);
				if (StringUtils.hasText(locationId)) {
					pathMap.put("locationId", locationId);
				}

				// 获取room id以及组件ID
				int appCompsIndex = path.indexOf("app_comps");
				if (appCompsIndex != -1) {
					String roomId = path.substring(roomsIndex + 6, appCompsIndex - 1);
					pathMap.put("roomId", roomId);
					// 获取模块ID
					int modulesIndex = path.indexOf("modules");
					if (modulesIndex != -1) {
						String compId = path.substring(appCompsIndex + 10, modulesIndex - 1);
						pathMap.put("compId", compId);

						// 获取多租户ID
						int multitenancyIndex = path.indexOf("multitenancy");
						if (multitenancyIndex != -1) {

							String moduleId = path.substring(modulesIndex + 8, multitenancyIndex - 1);
							pathMap.put("moduleId", moduleId);

							// 查找SPU id
							int spuRoleIndex = path.indexOf("spuroles");
							if (spuRoleIndex != -1) {
								String multitenancyId = path.substring(multitenancyIndex + 13, spuRoleIndex - 1);
								pathMap.put("multitenancyId", multitenancyId);

								// spus
								int spusIndex = path.indexOf("spus");
								if (spusIndex != -1) {
									String spuRoleId = path.substring(spuRoleIndex + 9, spusIndex - 1);
									pathMap.put("spuRoleId", spuRoleId);

									int apsIndex = path.indexOf("aps");
									int dssIndex = path.indexOf("dss");
									if (apsIndex != -1) {
										String spuId = path.substring(spusIndex + 5, apsIndex - 1);
										pathMap.put("spuId", spuId);
										// appid
										if (!path.endsWith("aps")) {
											String appId = path.substring(apsIndex + 4);
											pathMap.put("appId", appId);
										}
									} else if (dssIndex != -1) {
										String spuId = path.substring(spusIndex + 5, dssIndex - 1);
										pathMap.put("spuId", spuId);
										int bksIndex = path.indexOf("bks");
										if (bksIndex != -1){
											// With a bks folder in the path, dssId is the segment
											// between dss/ and /bks.
											String dssId = path.substring(dssIndex + 4, bksIndex - 1);
											pathMap.put("dssId", dssId);
										} else if (!path.endsWith("dss")){
											String dssId = path.substring(dssIndex + 4);
											pathMap.put("dssId", dssId);
										}
										
									} else if (!path.endsWith("spus")) {
										// With no aps or dss, the rest of the path after spus/ is
										// the SPU id.
										String spuId = path.substring(spusIndex + 5);
										pathMap.put("spuId", spuId);
									}
								} else {
									// spu role id
									if (!path.endsWith("spuroles")) {
										String spuRoleId = path.substring(spuRoleIndex + 9);
										pathMap.put("spuRoleId", spuRoleId);
									}
								}

							} else {// 多租户
								if (!path.endsWith("multitenancy")) {
									String multitenancyId = path.substring(multitenancyIndex + 13);
									pathMap.put("multitenancyId", multitenancyId);
								}
							}
						} else {// 模块
							if (!path.endsWith("modules")) {
								String moduleId = path.substring(modulesIndex + 8);
								pathMap.put("moduleId", moduleId);
							}
						}

					} else {// 组件
						if (!path.endsWith("app_comps")) {
							String compId = path.substring(appCompsIndex + 10);
							pathMap.put("compId", compId);
						}
					}
				}
			}
		}
		return pathMap;
	}

	/**
	 * 根据城市和应用信息组件等信息获取SpusID+dataSourcesID+basketID
	 * 
	 * @param gCity
	 * @param gLocation
	 * @param gLocalRoom
	 * @param compId
	 * @param moduleId
	 * @param multiTenancyId
	 * @param srvRtRole
	 * @param basketId
	 * @param rwFlag
	 * @return
	 */
	public String getSpuAndDsAndBskt(String gCity, String gLocation, String gLocalRoom, String compId, String moduleId,
			String multiTenancyId, String srvRtRole, String basketId, String rwFlag) {
		// Delegates to the city found by getCityById, which has status "A" only. A missing city
		// gives null with no fallback to other cities.
		String spuDsBsktStr = null;

		CityConfig city = getCityById(gCity);
		if (city == null) {
			return spuDsBsktStr;
		}

		return city.getSpuAndDsAndBskt(gLocation, gLocalRoom, compId, moduleId, multiTenancyId, srvRtRole, basketId,
				rwFlag);
	}

	/**
	 * 获取所有的篮子ID组件Basket
	 * @param gCity
	 * @param gLocation
	 * @param compId
	 * @param moduleId
	 * @param multiTenancyId
	 * @param srvRtRole
	 * @return
	 */
	public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String gCity, String gLocation, String compId, String moduleId,
			String multiTenancyId, String srvRtRole){
		// Same rule: only the requested city with status "A" is asked, and otherwise the result is
		// null.
		Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
		
		CityConfig city = getCityById(gCity);
		if (city == null) {
			return spuAndDsAndBsktList;
		}
		
		return city.getSpuAndDsAndBsktList(gLocation, compId, moduleId, multiTenancyId, srvRtRole);
	}
	
	/**
	 * 从本地文件初始化缓存
	 * 
	 * @param cacheDir
	 * @param cacheFileName
	 */
	public void initCacheFromLocalFile(String cacheDir, String cacheFileName) {
		// Restores the caches from the file written by flushCacheToLocalFile. The whole file is
		// parsed as a separate ConfigCenterCache, and its comps get their strategies, whitelist
		// links, optional clients and module and service links rebuilt. Only after that are its
		// lists, flag and split node names copied into this object, so a failure anywhere leaves
		// this cache unchanged.
		StringBuilder fileSb = new StringBuilder();
		fileSb.append(cacheDir);
		fileSb.append(File.separator);
		fileSb.append(cacheFileName);
		try {
			// Blank content changes nothing.
			String jsonStr = FileUtils.readFile(fileSb.toString(), null);

			if (StringUtils.hasText(jsonStr)) {
				// fastjson builds the object through the no-arg constructor and setters, so
				// splitNodeMap and nosqlInit come from the file.
				ConfigCenterCache cache = JSON.parseObject(jsonStr, ConfigCenterCache.class);

				// 加载第三方客户端
				List<MultidbCompConfig> compList = cache.getMultidbCache();
				if (compList != null) {
					for (int i = 0; i < compList.size(); i++) {
						MultidbCompConfig comp = compList.get(i);
						// Rebuilt here because flushCacheToLocalFile leaves the strategy and
						// invoker properties out of the file.
						comp.initStrategy();

						// 初始化白名单
						Map<String, MultidbServiceRdStrategy> rdStrategy = comp.getServiceRdStrategy();
						if (rdStrategy != null && rdStrategy.size() > 0) {
							for (Map.Entry<String, MultidbServiceRdStrategy> rdStrategyEnty : rdStrategy.entrySet()) {
								rdStrategyEnty.getValue().initStrategy();
								rdStrategyEnty.getValue().setComConfig(comp);
							}
						}

						// Uses the flag stored in the file, not this object's flag.
						if (cache.isNosqlInit()) {
							comp.initThirdClients();
						}

						// 加载交易策略
						List<MultidbModuleConfig> moduleList = comp.getModules();
						if (moduleList != null && moduleList.size() > 0) {
							for (int j = 0; j < moduleList.size(); j++) {
								MultidbModuleConfig module = moduleList.get(j);
								// Modules get their comp link back, and services under each role
								// get their strategy and module link.
								module.setComConfig(comp);

								// 服务策略
								List<MultidbStrategyConfig> servicesList = module.getServicesList();
								if (servicesList != null && servicesList.size() > 0) {
									for (int k = 0; k < servicesList.size(); k++) {
										MultidbStrategyConfig multidbStrategy = servicesList.get(k);

										// 交易
										Map<String, MultidbServiceConfig> servicesMap = multidbStrategy.getServices();
										if (servicesMap != null && servicesMap.size() > 0) {
											for (Map.Entry<String, MultidbServiceConfig> serviceEntry : servicesMap.entrySet()) {
												serviceEntry.getValue().initStrategy();
												serviceEntry.getValue().setModuleConfig(module);
											}
										}

									}
								}

							}
						}
					}
				}

				// cacheStatus keeps its current value.
				this.setCityList(cache.getCityList());
				this.setMultidbCache(cache.getMultidbCache());
				this.setMultidbTenancyCache(cache.getMultidbTenancyCache());
				this.setNosqlInit(cache.isNosqlInit());
				this.setSplitNodeMap(cache.getSplitNodeMap());

				if (logger.isInfoEnabled()) {
					logger.info("完成从本地文件初始化本地缓存!");
				}
			}
		} catch (Throwable t) {
			// Read, parse and setup errors are only logged.
			StringBuilder excepSb = new StringBuilder();
			excepSb.append("从本地文件初始化缓存时发生异常,异常信息为:");
			excepSb.append(t.getMessage());
			logger.error(excepSb.toString(), t);
		}
	}

	/**
	 * 将缓存写入本地文件, 供initCacheFromLocalFile读取
	 * 
	 * @param cacheDir
	 * @param cacheFileName
	 */
	public void flushCacheToLocalFile(String cacheDir, String cacheFileName) {
		try {
			// Strategies, sharding-key getters and invokers are rebuilt from their settings when the
			// file is read, so they are not written.
			SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
			filter.getExcludes().addAll(Arrays.asList("getterList", "revokeGetterList", "beforeInvoker",
					"datadRdStrategy", "revokeRdStrategy"));
			// Writes the whole object through its getters, cacheStatus and the refreshing flag
			// included. The excluded names apply to properties of every class in the graph, since
			// the filter names no class. Failures are only logged.
			FileUtils.writeFile(cacheDir + File.separator + cacheFileName, JSON.toJSONString(this, filter));
		} catch (Throwable t) {
			logger.error("缓存写入本地文件时发生异常,异常信息为:" + t.getMessage(), t);
		}
	}

	public List<CityConfig> getCityList() {
		return cityList;
	}

	public void setCityList(List<CityConfig> cityList) {
		this.cityList = cityList;
	}

	/**
	 * Scans all of multidbCache without stopping at a match, so when comps from several tenancies
	 * share the id, the last one in the list is returned.
	 */
	private MultidbCompConfig getSrvcompById(String compId) {
		MultidbCompConfig srvComp = null;
		for (int i = 0; i < multidbCache.size(); i++) {
			if (multidbCache.get(i).getCompId().equalsIgnoreCase(compId)) {
				srvComp = multidbCache.get(i);
			}
		}
		return srvComp;
	}

	/**
	 * 获取多租户多库多活组件配置
	 * 
	 * @param multitenancyId
	 * @param compId
	 * @return
	 */
	private MultidbCompConfig getSrvcompById(String multitenancyId, String compId) {
		// Finds the first tenancy whose id matches, ignoring case, and asks it for the comp. A
		// null or unknown tenancy id gives null.
		MultidbCompConfig srvComp = null;
		MultidbTenancyConfig multidbTenancy = null;
		for (int j = 0; j < multidbTenancyCache.size(); j++) {
			if (multidbTenancyCache.get(j).getTenancyId().equalsIgnoreCase(multitenancyId)) {
				multidbTenancy = multidbTenancyCache.get(j);
				break;
			}
		}

		if (multidbTenancy != null) {
			srvComp = multidbTenancy.getCompById(compId);
		}

		return srvComp;
	}

	public List<MultidbCompConfig> getMultidbCache() {
		return multidbCache;
	}

	public void setMultidbCache(List<MultidbCompConfig> multidbCache) {
		this.multidbCache = multidbCache;
	}

	public boolean isNosqlInit() {
		return nosqlInit;
	}

	public void setNosqlInit(boolean nosqlInit) {
		this.nosqlInit = nosqlInit;
	}

	public Map<String, String> getSplitNodeMap() {
		return splitNodeMap;
	}

	public void setSplitNodeMap(Map<String, String> splitNodeMap) {
		this.splitNodeMap = splitNodeMap;
	}

	/**
	 * True only while reloadCache is running.
	 */
	public boolean isRefreshing() {
		return isRefreshing;
	}

	public void setRefreshing(boolean isRefreshing) {
		this.isRefreshing = isRefreshing;
	}

	public String getCacheStatus() {
		return cacheStatus;
	}

	public void setCacheStatus(String cacheStatus) {
		this.cacheStatus = cacheStatus;
	}

	public List<MultidbTenancyConfig> getMultidbTenancyCache() {
		return multidbTenancyCache;
	}

	public void setMultidbTenancyCache(List<MultidbTenancyConfig> multidbTenancyCache) {
		this.multidbTenancyCache = multidbTenancyCache;
	}
	
	/**
	 * 判断该路径是否属于不需要缓存的路由数据
	 * @param path
	 * @return
	 */
	public boolean judgeSplitNode(String path){
		// True when the last path segment is a key of splitNodeMap. Example:
		// .../modules/M1/serviceroles gives true and .../serviceroles/R1 gives false. A blank path
		// or one with no slash gives false.
		boolean judgeResult = false;
		
		if (StringUtils.hasText(path)) {
			// 路径末级节点名称在分隔节点集合中时返回true
			int lastIndex = path.lastIndexOf("/");
			if (-1 != lastIndex) {
				String lastNodeName = path.substring(lastIndex + 1);
				String exitName = this.splitNodeMap.get(lastNodeName);
				if (exitName != null) {
					judgeResult = true;
				}
			}
		}
		
		return judgeResult;
	}
	
}
