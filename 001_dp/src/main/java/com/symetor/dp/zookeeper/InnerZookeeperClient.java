/*
 * Holds a ZooKeeper session and copies each component's "/comps/<id>/servers" children into a
 * ZookeeperCache, as address lists with the status "synchronized". Both constructors connect at
 * once, waiting up to zkCreateWaitTime ms on a latch that process() counts down when the session
 * connects. Watches set by the exists, getChildren and getData calls send node events to
 * process(), which reloads the affected servers path. Each connect resets the cached statuses so
 * later lookups reload from ZooKeeper. On connects after the first, the event listener is called
 * and the last registered address is registered again as an ephemeral node. An expired session is
 * closed and replaced by a new client.
 */
package com.symetor.dp.zookeeper;

import com.symetor.dp.zookeeper.eventlistener.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.beans.factory.DisposableBean;

/**
* <b>内部组件服务Zookeeper客户端</b><br>
* <br>
*/
public class InnerZookeeperClient implements Watcher, AsyncCallback.ChildrenCallback, DisposableBean{
	private static final Logger logger = LogManager.getLogger(InnerZookeeperClient.class);
	//Zookeeper连接信号量
	private CountDownLatch connectedSemaphore = new CountDownLatch(1);
	// ZooKeeper对象
	private ZooKeeper zk;
	// zookeeper缓存
	private ZookeeperCache zkCache;
	
	// 连接的服务器列表
	private String zkConnectStr;

	// 客户端对于与服务端心跳的会话超时时间
	private int zkSessionTimeout;
	
	// 本地缓存文件路径
	@SuppressWarnings("unused")
    private String zkCacheDirPath;
	
	// 是否第一次连接zk
	private boolean firstConnect = true;

	/**
	 * Called only on connects after the first, with the live ZooKeeper handle and the event.
	 */
	private EventListener eventListener;
	
	/**
	 * compId and address keep the last registration, so it can be repeated once a new session has
	 * dropped the old ephemeral node.
	 */
	private String compId;
	private String address;

	// zk创建连接等待最长时间
	long zkCreateWaitTime = 90000;

	/**
	 * With no connect string set, createZkClient reads zk_inner.properties; zkCache stays null
	 * until setZkCache.
	 */
	public InnerZookeeperClient(){
		this.createZkClient();
	}
	
	/**
	 * A null wait time keeps the 90000 ms default, and an empty zkConnectStr still falls back to
	 * the properties file.
	 */
	public InnerZookeeperClient(ZookeeperCache zkCache, String zkConnectStr, int zkSessionTimeout,Long zkCreateWtTime){
		this.zkCache = zkCache;
		this.zkConnectStr = zkConnectStr;
		this.zkSessionTimeout = zkSessionTimeout;
		if(zkCreateWtTime!=null)
			this.zkCreateWaitTime = zkCreateWtTime;
		this.createZkClient();
	}
	
	public ZookeeperCache getZkCache() {
		return zkCache;
	}

	public void setZkCache(ZookeeperCache zkCache) {
		this.zkCache = zkCache;
	}

	public String getZkConnectStr() {
		return zkConnectStr;
	}

	/**
	 * Takes effect only when createZkClient runs again, after a session expires; a non-empty value
	 * also stops the properties file from being read.
	 */
	public void setZkConnectStr(String zkConnectStr) {
		this.zkConnectStr = zkConnectStr;
	}

	public int getZkSessionTimeout() {
		return zkSessionTimeout;
	}

	public void setZkSessionTimeout(int zkSessionTimeout) {
		this.zkSessionTimeout = zkSessionTimeout;
	}
	
	/**
	 * Needs zk to have been assigned by createZkClient.
	 */
	public boolean isConnnected(){
		return this.zk.getState().isConnected();
	}
	public EventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	public long getZkCreateWaitTime() {
		return zkCreateWaitTime;
	}

	public void setZkCreateWaitTime(long zkCreateWaitTime) {
		this.zkCreateWaitTime = zkCreateWaitTime;
	}

	/**
	 * 事件通知器
	 */
	@Override
	public void process(WatchedEvent event) {
		// The path is null for connection-state events.
		String path = event.getPath();

		if(logger.isInfoEnabled()){
			logger.info(Thread.currentThread() + ": event=[" + event + "] path=[" + path + "]");
		}
		
		// A type other than None is a node change, while None carries only the session state.
		if (event.getType() != Event.EventType.None) {
			processNodeChange(path);
		} else {
			// connect state
			if (event.getState() == Event.KeeperState.Expired) {
				logger.error("session超时，zookeeper服务器连接不上.");
				try {
					logger.error("关闭连接.");
					// The replacement session starts with no watches; because firstConnect is
					// already false, its connect runs the listener and the re-registration.
					zk.close();
				} catch (InterruptedException ex) {
					logger.warn(null, ex);
				}
				createZkClient();
			} else if(event.getState() == Event.KeeperState.SyncConnected || event.getState() == Event.KeeperState.ConnectedReadOnly) {
				logger.warn(new StringBuilder("连接建立，客户端sessionId=:").append(zk.getSessionId()).toString());
				// Releases the wait in createZkClient; on later connects without a new latch, the
				// countDown has no effect.
				connectedSemaphore.countDown();

				// 设置缓存状态
				if (zkCache ==  null)
					logger.warn("cache is null!");
				// Marking every cached path unsynchronized makes the next connected lookup reload
				// it and set its watches again, picking up changes missed while disconnected.
				if (zkCache != null)
					zkCache.resetUnSynchronizeStat();

				// The first connect only clears the flag, because registration then comes from
				// explicit callers.
				if (firstConnect) {
					firstConnect = false;
				} else {
					logger.info("非第一次连上zk,开始进行处理!");
					
					if(eventListener != null){
						eventListener.onEvent(zk, event);
					}

					// Applies only after registerCompSrvAddress has been called with non-empty
					// values.
					if(compId != null && !"".equalsIgnoreCase(compId) 
						&& address != null && !"".equalsIgnoreCase(address)){
						registerCompSrvAddress(compId , address);
					}
				}
			}
		}
	}

	/**
	 * 根据path类型进行相应处理
	 * @param path
	 */
	public void processNodeChange(String path) {
		// 组件服务地址节点变化
		if (path != null && path.startsWith("/comps")
				&& path.indexOf("servers") > -1) {
			if(logger.isInfoEnabled()){
				logger.info(new StringBuilder("收到交易服务地址节点发生变化事件,本地刷新缓存path = ").append(path).toString());
			}
			// Cuts the path back to the servers node; for example,
			// "/comps/pay/servers/10_0_0_1_8080" becomes "/comps/pay/servers".
			path = path.substring(0, path.indexOf("/servers") + "/servers".length());
			this.flushCompServerNodeCache(path, true);
		}
	}
	
	/**
	 * 注册组件地址
	 * @param compId 组件Id
	 * @param address 组件地址
	 */
	public void registerCompSrvAddress(String compId , String address){
		// Stored before trimming, so a later re-registration trims the value again.
		this.compId = compId;
		this.address = address;
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("收到内部组件注册地址请求: Comp Id:").append(compId).append(", address:").append(address).toString());
		}
		address = address.trim();
		StringBuilder compPath = new StringBuilder();
		compPath.append("/comps/");
		compPath.append(compId);
		compPath.append("/servers/");
		compPath.append(address.replaceAll("\\.|:|/", "_"));
		try{
			Stat stats = zk.exists(compPath.toString(), false);
			if(stats == null){
				// An EPHEMERAL node disappears when the session ends, which is why process()
				// registers the address again.
				zk.create(compPath.toString(), address.getBytes("UTF-8"),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			}else{
				// Reading with watch true means a later change to this node's data also triggers
				// an event.
				String orgAddr = new String(zk.getData(compPath.toString(), true, null), "UTF-8");
				if(orgAddr != null){
					if(orgAddr.trim().equalsIgnoreCase(address)){
						logger.warn(new StringBuilder("Comp id:").append(compId).append(", address:").append(address).append("地址已经存在!").toString());
					}else{
						zk.create(compPath.toString(), address.getBytes("UTF-8"),
								ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
					}
				}
			}
		}catch(Exception e){
			logger.error(new StringBuilder("组件地址注册过程中发生异常,compId=").append(compId)
					.append(", address").append(address).append(",异常描述:").append(e.getMessage()).toString(), e);
			// Any failure is logged and rethrown as ZookeeperException, while compId and address
			// stay as already updated.
			throw new ZookeeperException(new StringBuilder("组件地址注册过程中发生异常,compId=").append(compId)
					.append(", address").append(address).append(",异常描述:").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * 创建zookeeper客户端，并获得连接
	 */
	@SuppressWarnings("resource")
    private void createZkClient() {
		Properties pps = new Properties();
		InputStream in = null;
		try {
			// Properties are read only when no connect string is set. A missing resource, or a
			// missing or non-numeric sessionTimeout, ends in an exception that is rethrown as
			// ZookeeperException.
			if (zkConnectStr == null ||  "".equalsIgnoreCase(zkConnectStr)) {
				// Connection field not set
				in = this.getClass().getClassLoader().getResourceAsStream("zk_inner.properties");
				pps.load(in);
				zkConnectStr = pps.getProperty("zkServerAddress");
				zkSessionTimeout = Integer.parseInt(pps
						.getProperty("sessionTimeout"));
				zkCacheDirPath = pps.getProperty("cacheDirPath");
				String waitTimeStr = pps.getProperty("zkCreateWaitTime");
				if(waitTimeStr!=null && !"".equalsIgnoreCase(waitTimeStr)){
					this.zkCreateWaitTime = Long.valueOf(waitTimeStr);
				}
			}		
			// A fresh latch is made for each connect, before the client, so that an early connect
			// event counts it down.
			connectedSemaphore = new CountDownLatch(1);// 新建一个新的cd对象
			// This instance is the default watcher, so the connect event that counts down the
			// latch reaches process().
			zk = new ZooKeeper(zkConnectStr, zkSessionTimeout, this);
		}catch (Exception e) {
			logger.error(e.getMessage());
			throw new ZookeeperException(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(new StringBuilder("关闭配置中心客户端文件时发生异常,异常信息为:").append(e.getMessage()).toString());
				}
			}
		}
		// The await below returns on countDown or after zkCreateWaitTime ms without throwing.
		// 连接后等待，由回调函数减数

		try {
			// A timeout is not treated as an error; the probe below decides what is logged.
			connectedSemaphore.await(this.zkCreateWaitTime,TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			logger.warn(new StringBuilder("等待连接成功信号灯时,发生异常,异常信息为:").append(t.getMessage()).toString());
		}
		try {
			// The "/zookeeper" node exists on a ZooKeeper server, so reading it shows the session
			// is usable. Whether or not the probe succeeds, the client is kept and nothing is
			// thrown.
			if (zk != null && zk.exists("/zookeeper", false) != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Created a ZooKeeper Client, Server Address = ");
				if (zkConnectStr != null)
					sb.append(zkConnectStr);
				logger.warn(sb.toString());
				return;
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("zk客户端创建过程中发生异常,异常信息为:").append(e.getMessage()).toString(), e);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Create ZooKeeper Client Error! Server Address: ");
		if (zkConnectStr != null)
			sb.append(zkConnectStr);
		logger.error(sb.toString());
	}

	/*
	 * 更新缓存
	 */
	public void flushCompServerNodeCache(String compServerNode, boolean sync) {
		// When disconnected, only logs, leaving the cached list and status as they were.
		if(!zk.getState().isConnected()){
			logger.error(new StringBuilder("zookeeper state = ").append(zk.getState()).toString());
		}else{
			try {
				// The watch fires when the servers node is created or deleted.
				Stat stats = zk.exists(compServerNode, true);
				if (stats != null) {
					if (sync) {
						// The child watch fires when a server is added or removed, so the list is
						// reloaded on the next event.
						List<String> servers = zk.getChildren(compServerNode, true);
						updateCompServerNodeCache(compServerNode, servers);
						// The "synchronized" status makes the balancer read from the cache instead
						// of reloading.
						zkCache.setCompStatus(compServerNode, "synchronized"); // 设置状态
					} else {
						// Asynchronous: processResult fills the cache and sets the status later.
						zk.getChildren(compServerNode, true, this, null);
					}
				} else {
					logger.warn(new StringBuilder("znode ").append(compServerNode).append(" is not existed").toString());
					// A missing node stores a null list marked "synchronized", so lookups return
					// null until an event or a reconnect reset.
					updateCompServerNodeCache(compServerNode, null);
					zkCache.setCompStatus(compServerNode, "synchronized"); // 设置状态
				}
			} catch (KeeperException.NoNodeException nne) {
				logger.warn(new StringBuilder("znode ").append(compServerNode).append("is not existed,清除本地cache").toString());
				// This branch clears the list but leaves the status unchanged.
				updateCompServerNodeCache(compServerNode, null);
				logger.error(nne);
			}catch (Exception ex) {
				// Other failures leave both the list and the status as they were.
				logger.error(ex);
			}
		}
		
	}

	/**
	 * Each child node's data is the address, and it is read with a watch.
	 */
	public void updateCompServerNodeCache(String compServerNode, List<String> servers) {
		if (servers != null && servers.size() > 0) {
			List<String> compSrvList = new ArrayList<String>();
			try {
				for (Iterator<String> iter = servers.iterator(); iter
						.hasNext();) {
					String server = iter.next();
					// For example, "/comps/pay/servers" + "/" + "10_0_0_1_8080".
					String serverPath = new StringBuilder(String.valueOf(compServerNode)).append("/").append(server).toString();
					String addr = new String(zk.getData(serverPath, true, null), "UTF-8");
					compSrvList.add(addr);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// If any read fails, the previous list is kept whole instead of storing part of a
				// new one.
				return;
			}
			zkCache.setCompAddr(compServerNode, compSrvList);
		} else {
			// A null or empty child list stores null.
			zkCache.setCompAddr(compServerNode, null);
		}
	}

	@Override
	public void processResult(int rc, String path, Object ctx,
			List<String> children) {
		// rc is not checked, so when the read fails children may be null, and null is stored.
		if (path.startsWith("/comps")) {

			updateCompServerNodeCache(path, children);
			zkCache.setCompStatus(path, "synchronized"); // 设置状态
		}
	}

	@Override
	public void destroy() throws Exception {
		// Called when Spring disposes the bean; close errors are logged and not rethrown.
		if(this.zk != null){
			try{
				logger.error("关闭zk连接.");
				zk.close();
			}catch(Throwable ex){
				logger.error(new StringBuilder("关闭zk过程中发生异常,异常信息为:").append(ex.getMessage()).toString(), ex);
			}
		}
	}
}
