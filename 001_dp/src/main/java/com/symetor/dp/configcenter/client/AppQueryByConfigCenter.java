/*
 * Reads server and machine-room records that ZooKeeper holds for one tenant and component. The
 * constructor opens a client and blocks until process signals a connection or the wait time runs
 * out. process rebuilds the client when the session expires, replacing both zk and
 * connectedSemaphore. getAppInfo merges the JSON data of every server child node into one map. It
 * then looks up either a server by address, plus that server's room, or a room by id.
 */
package com.symetor.dp.configcenter.client;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.util.StringUtils;

/**
 * 通过配置中心查询应用服务器与机房信息
 *
 */
public class AppQueryByConfigCenter implements Watcher{
	
	private static final Logger logger = LogManager
			.getLogger(AppQueryByConfigCenter.class);
	
	/**
	 * Counted down by process when the connection is up; createZkClient swaps in a fresh one
	 * before each new client so that an earlier count cannot release a later wait.
	 */
	private CountDownLatch connectedSemaphore = new CountDownLatch(1);
	
	private ZooKeeper zk;
	
	/*
	 * zookeeper连接集群时的地址的组合
	 */
	private String zkConnectStr;
	
	/*zookeeper连接过程中的会话超时时间*/
	private int zkSessionTimeout = 30 * 1000;
	
	/*调用Zookeeper的create方法后，成功创建session的超时时间*/
	private long zkCreateWaitTime = 90*1000;
	
	/**
	 * 构造方法
	 * @param zkConnectStr zkConnectStr 服务器地址和端口信息.
	 * @param zkSessionTimeout 连接zk到创建成功的超时时间, 单位:毫秒.
	 * @param zkCreateWaitTime 未使用, 等待连接成功的时间取默认值.
	 */
	public AppQueryByConfigCenter(String zkConnectStr,int zkSessionTimeout,
			long zkCreateWaitTime){
		
		this.zkConnectStr = zkConnectStr;
		this.zkSessionTimeout = zkSessionTimeout;
		
		this.createZkClient();
	}
	
	/**
	 * <pre> 
	 *  方法描述: 创建zk客户端方法.
	 * </pre>
	 */
	private boolean createZkClient(){
		
		//初始化zk客户端.
		boolean createResult = false;
		
		/*zk的构造器,调用该构造器时,客户端立刻返回.并不确保与服务器的连接真正建立.
		 * 在这种情况下如果尝试去连接它可能会有问题. 所以才会建立连接用到Watcher机制.
		 * 因为存在以上的问题,所以每次创建客户端之前设置连接建立指示信号,
		 */
		this.connectedSemaphore = new CountDownLatch(1);
		// If the constructor throws IOException, zk keeps its earlier value (null on the first
		// call), and the check below then yields false.
		try{
			//fixme : 因为zk的构造方法并没有保证连接完成, 所以可能存在性能问题.
			zk = new ZooKeeper(this.zkConnectStr,
					zkSessionTimeout, this);
		}catch(IOException e){
			logger.error(e);
		}
		
		// The await result is ignored, so a timeout is not treated as failure here; the exists
		// probe below decides whether the client works.
		try
		{
			//客户端等待某一时间,并等待连接成功信号灯亮起.
			connectedSemaphore.await(zkCreateWaitTime, TimeUnit.MILLISECONDS);
		}catch(Throwable t){
			logger.warn("等待连接成功信号灯时,发生异常,异常信息为:"+t.getMessage());
		}
		
		try
		{
			// Reading the /zookeeper node, which ZooKeeper servers keep, proves the session
			// answers requests; a lost or unfinished connection throws and is caught, leaving the
			// result false.
			if (zk != null && zk.exists("/zookeeper", false) != null)
			{//连接建立成功
				StringBuilder sb = new StringBuilder();
				sb.append("Created a ZooKeeper Client").append(
						", Server Address = ");
				
				if (this.zkConnectStr != null)
				{
					sb.append(this.zkConnectStr);
				}
				
				logger.warn(sb.toString());
				createResult = true;
			}
		}catch (Exception e){
			logger.error(
				"zk客户端创建过程中发生异常,异常信息为:" + e.getMessage(), e);
		}
		return createResult;
	}
	
	/**
	 * 查询服务地址信息
	 * @param multiTenancyId 多租户ID
	 * @param compId 组件ID
	 * @param appAddress 服务器地址
	 * @param roomId 机房ID
	 * @return 服务器(server)与机房(room)信息
	 */
	public Map<String, String> getAppInfo(String multiTenancyId,String compId,String appAddress,String roomId){
		// On any missing node, bad format or exception the caller gets this empty map, never null.
		Map<String, String> appInfo = new HashMap<String, String>();
		// With no live connection nothing is queried and the empty map is returned.
		if(this.zk!=null&&this.zk.getState().isConnected()){
			try {
				
				if(this.zk.exists("/dpmultidb", false)==null){
					logger.error("/dpmultidb"+" 节点配置不存在!");
					return appInfo;
				}
				if(this.zk.exists("/dpmultidb/multitenancy", false)==null){
					logger.error("/dpmultidb/multitenancy"+"节点配置不存在!");
					return appInfo;
				}
				StringBuilder sb = new StringBuilder();
				// For tenant "t1" and component "c1" the path is
				// "/dpmultidb/multitenancy/t1/comps/c1/servers"; if it does not exist, getChildren
				// throws a KeeperException, caught below.
				sb.append("/dpmultidb/multitenancy/").append(multiTenancyId)
				.append("/comps/").append(compId).append("/servers");
				List<String> appList = this.zk.getChildren(sb.toString(), false);
				Map<String, String> appsMap = new HashMap<String, String>();
				if(appList!=null){
					for(int i=0;i<appList.size();i++){
						StringBuilder appSb = new StringBuilder();
						appSb.append(sb.toString()).append("/").append(appList.get(i));
						String appData = null;
						try {
							appData = new String(this.zk.getData(appSb.toString(), false, null),
									"UTF-8");
						} catch (UnsupportedEncodingException e) {
							//需要记录数据获取失败的日志
							logger.error(e);
						}
						if(StringUtils.hasText(appData)){
							// All children share one key space holding both server and room
							// entries; on a duplicate key the later child in list order overwrites
							// the earlier one.
							appsMap.putAll(JSON.parseObject(appData, Map.class));
						}
					}
				}
				if(appsMap!=null&&appsMap.size()>0){
					if(StringUtils.hasText(appAddress)){
						String appData = appsMap.get(appAddress);
						if(StringUtils.hasText(appData)){
							// A server entry must have exactly 11 '#'-separated fields, and field
							// index 2 is a room key in the same merged map; for "a#b#r1#…" the
							// room is looked up under "r1".
							String[] appSplits = appData.split("#");
							if(appSplits!=null&&appSplits.length==11){
								String roomInfo = appsMap.get(appSplits[2]);
								if(StringUtils.hasText(roomInfo)){
									// Both keys are filled together, and only when the room
									// exists, so a caller sees either both or neither.
									appInfo.put("server", appData);
									appInfo.put("room", roomInfo);
								}else{
									logger.error("room:"+appSplits[2]+"信息没有配置!");
								}
							}else{
								logger.error("服务器信息配置格式不正确, server address:"+appAddress);
							}
						}
					}else{
						// roomId is used only when appAddress is blank; if both are blank the map
						// stays empty.
						if(StringUtils.hasText(roomId)){
							String roomInfo = appsMap.get(roomId);
							if(StringUtils.hasText(roomInfo)){
								appInfo.put("room", roomInfo);
							}else{
								logger.error("room:"+roomId+"信息没有配置!");
							}
						}
					}
					
				}
			} catch (KeeperException e) {
				logger.error(e);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
		return appInfo;
	}
	@Override
	public void process(WatchedEvent event) {
		String path = event.getPath();
		if(logger.isInfoEnabled()) {
			logger.info("接收到事件 : event=[" + event
					+ "] path=["
					+ path + "]");
		}
		
		
		// Node events are only logged; only connection-state events (type None) change anything.
		if(event.getType() != Watcher.Event.EventType.None){
			//其他事件类型,暂未处理
			if(logger.isInfoEnabled()) {
				logger.info("收到事件,事件类型为:" + event.getType());
			}
		}else{
			// An expired session is closed and a new client is built, so later getAppInfo calls
			// read through the new session.
			if(event.getState() == Watcher.Event.KeeperState.Expired){
				logger.error("session超时，zookeeper服务器连接不上.");
				
				try{
					logger.error("关闭连接.");
					this.zk.close();
				}catch(InterruptedException ex){
					logger.warn(null,ex);
				}
				this.createZkClient();
			}else if(event.getState() == Watcher.Event.KeeperState.SyncConnected || 
				event.getState() == Watcher.Event.KeeperState.ConnectedReadOnly){

				// A connection releases the waiting createZkClient; later counts on a latch already
				// at zero do nothing.
				logger.warn("连接建立，客户端sessionId=:" + zk.getSessionId());
				
				//发出连接建立指示信号
				connectedSemaphore.countDown();
			}
		}
	}
	//关闭连接，释放资源
	public void close(){
		// Catching Throwable also covers a NullPointerException when no client was ever created.
		try {
			zk.close();
		} catch (Throwable e) {
			logger.error(e);
		}
	}

}
