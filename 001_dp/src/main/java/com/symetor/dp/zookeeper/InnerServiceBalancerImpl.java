/*
 * Returns the servers of a component, stored under "/comps/<compId>/servers", from a
 * ZookeeperCache that an InnerZookeeperClient fills. Both constructors hand the same cache to the
 * client, so what the client loads is what these lookups read. The cache is used directly when the
 * path has a status other than "unsynchronized", or when the client is disconnected. Otherwise the
 * client first reloads the path synchronously, as it also does for a connected client whose cached
 * list is null. getCompAddressByCompId rotates round-robin over the list, and registration is
 * checked here and then handed to the client.
 */
package com.symetor.dp.zookeeper;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class InnerServiceBalancerImpl implements InnerServiceBalancer {

	private static final Logger logger = LogManager.getLogger(InnerServiceBalancerImpl.class);

	private ZookeeperCache zkCache;
	private InnerZookeeperClient zkClient;


	// 当前要调用的index
	private int currIndex = -1;
	
	/**
	 * 默认构造函数
	 */
	public InnerServiceBalancerImpl(){
		// The no-arg client connects inside its own constructor, before the cache is attached on
		// the next line.
		zkCache = new ZookeeperCacheImpl();
		zkClient = new InnerZookeeperClient();
		zkClient.setZkCache(zkCache);
	}
	
	/**
	 * 构造函数
	 */
	public InnerServiceBalancerImpl(ZookeeperCache zkCache, InnerZookeeperClient zkClient){
		this.zkCache = zkCache;
		this.zkClient = zkClient;
		zkClient.setZkCache(zkCache);
	}
	
	public ZookeeperCache getZkCache() {
		return zkCache;
	}

	/**
	 * Replaces only this side; the client keeps writing to its old cache unless setZkCache is
	 * called on it too.
	 */
	public void setZkCache(ZookeeperCache zkCache) {
		this.zkCache = zkCache;
	}

	public InnerZookeeperClient getZkClient() {
		return zkClient;
	}

	public void setZkClient(InnerZookeeperClient zkClient) {
		this.zkClient = zkClient;
	}
	
	/**
	 * Setting "unsynchronized" makes the next lookup, while connected, reload the path from
	 * ZooKeeper.
	 */
	public void setCompStatus(String compId , String status ) {
		zkCache.setCompStatus(compId, status);
	}

	@Override
	public String getCompAddressByCompId(String compId) {
		String addr = null;
		// For compId "pay", compPath is "/comps/pay/servers".
		String compPath =  new StringBuilder("/comps/").append(compId).append("/servers").toString();
		
		List<String> srvList = null;
		
		// A path with no status yet, on a connected client, takes the else branch and is loaded
		// from ZooKeeper.
		if((zkCache.getCompStatus(compPath) != null
				&& !"unsynchronized".equalsIgnoreCase(zkCache.getCompStatus(compPath)))
				|| !zkClient.isConnnected()) {
			// 已同步 或 连接断开，从本地缓存取地址
			srvList = zkCache.getCompSrvList(compPath);
			// When offline there is nothing more to load, so a null list is returned as null.
			if (srvList == null && zkClient != null
					&& zkClient.isConnnected()) {
				// 首次访问，zk已连接
				zkClient.flushCompServerNodeCache(compPath, true);
				srvList = zkCache.getCompSrvList(compPath);
			}
		} else {
			// 未同步且zk已连接，直接从zk取地址
			zkClient.flushCompServerNodeCache(compPath, true);
			srvList = zkCache.getCompSrvList(compPath);
		}
			
		// A null or empty list yields a null address.
		if(srvList !=null && srvList.size() > 0){
			// A single counter is shared by all compIds. The modulo keeps it in range when lists
			// differ or shrink, and the index is kept locally, since another thread may move the
			// counter past this list's size. It starts at -1, so the first pick is index 0; with
			// currIndex 4 and 3 addresses the next pick is (5)%3 = 2.
			int index = (currIndex+1) % srvList.size();
			currIndex = index;
			addr = srvList.get(index);
		}
		return addr;
	}
	
	public void registerCompSrvAddress(String compId , String address){
		// compId is trimmed before the check but address is not, so a whitespace-only address
		// passes here.
		if(compId == null || "".equalsIgnoreCase(compId.trim()) 
				|| address == null || "".equalsIgnoreCase(address)){
			StringBuilder sb = new StringBuilder();
			sb.append("组件Id或组件地址为空!, compId:");
			if(compId != null){
				sb.append(compId);
			}
			sb.append(", address:");
			if(address != null){
				sb.append(address);
			}
			logger.error(sb.toString());
			throw new ZookeeperException(sb.toString());
		}
		zkClient.registerCompSrvAddress(compId , address);
	}

	@Override
	public List<String> getAddressesByCompId(String compId) {
		// Uses the same source selection as getCompAddressByCompId, but returns the whole list,
		// possibly null, and leaves currIndex unchanged.
		String compPath =  new StringBuilder("/comps/").append(compId).append("/servers").toString();
		List<String> srvList = null;
		
		if((zkCache.getCompStatus(compPath) != null
				&& !"unsynchronized".equalsIgnoreCase(zkCache.getCompStatus(compPath)))
				|| !zkClient.isConnnected()) {
			// 已同步 或 连接断开，从本地缓存取地址
			srvList = zkCache.getCompSrvList(compPath);
			if (srvList == null && zkClient != null
					&& zkClient.isConnnected()) {
				// 首次访问，zk已连接
				zkClient.flushCompServerNodeCache(compPath, true);
				srvList = zkCache.getCompSrvList(compPath);
			}
		} else {
			// 未同步且zk已连接，直接从zk取地址
			zkClient.flushCompServerNodeCache(compPath, true);
			srvList = zkCache.getCompSrvList(compPath);
		}
		return srvList;
	}

	@Override
	public void closeZk() {
		// A failure while closing is logged and not rethrown.
		if(this.zkClient != null){
			try{
				this.zkClient.destroy();
			}catch(Exception e) {
				logger.error(new StringBuilder("关闭ZK客户端过程中发生异常,异常信息为:")
						.append(e.getMessage()).toString(), e);
			}
		}
	}

}
