/*
 * Connects a ZooKeeper client using settings from zk_inner.properties, watches the node
 * /dpparameter/<compId>/type and its children, and turns watch notifications into calls on a
 * configured EventListener. init loads settings and calls createZkClient, which blocks on a latch
 * until process sees a connected state; init then registers watches through initParameterListener.
 * ZooKeeper watches fire once, so every read inside process passes true to re-arm them. The static
 * zk handle and compId are shared with the static updateParameter, which writes each
 * ParameterEvent as JSON into a child of that node. On session expiry process closes and recreates
 * the client, and each later connect triggers a reload and re-registers the watches.
 */
package com.symetor.dp.configcenter.event;

import com.alibaba.fastjson.JSON;
import com.symetor.dp.zookeeper.ZookeeperException;
import com.symetor.dp.zookeeper.utils.ClassCacheUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

public class ParameterEventClient implements Watcher, DisposableBean {


	private static final Logger logger = LogManager.getLogger(ParameterEventClient.class);

	private CountDownLatch connectedSemaphore = new CountDownLatch(1);

	private static final String ZK_INNER_PROPERTIES = "zk_inner.properties";

	/**
	 * Static so updateParameter can publish without an instance; all instances share one handle,
	 * and the latest createZkClient call replaces it.
	 */
	private static ZooKeeper zk;

	/** ZK服务器地址 */
	private String zkConnectStr;
	
	/** ZK服务器会话超时时间 */
	private int zkSessionTimeout = 30000;
	
	/**
	 * Milliseconds createZkClient waits for the connected signal; the zkCreateWaitTime property
	 * overrides it.
	 */
	private long zkCreateWaitTime = 90000;
	//应用组件id
	private static String compId;

	/**
	 * Stays null unless the eventListener property names a class; every callback site checks for
	 * null, so events are then only logged.
	 */
	private EventListener eventListener;

	/**
	 * Separates the first connected event, which only releases init's wait, from later connects,
	 * which reload and re-register watches.
	 */
	private boolean firstConnect = true;

	public String getCompId() {
		return compId;
	}

	//设定组件id，用来在zk中构建事件根节点
	public void setCompId(String compId) {
		// Writes the shared static field, so the value last set on any instance decides the paths
		// all instances and updateParameter use.
		this.compId = compId;
	}

	/**
	 * Any missing address or compId is logged and init returns without connecting; every exception
	 * is caught and logged, never rethrown to the caller.
	 */
	public void init() {
		logger.error("开始初始化配置中心统一参数客户端!");
    	Properties pps = new Properties();
    	InputStream in = null;
    	try {
    		try {
        		in = this.getClass().getClassLoader().getResourceAsStream(ZK_INNER_PROPERTIES);
                pps.load(in);
        	    zkConnectStr = pps.getProperty("paraServerAddress");
        	    if(!StringUtils.hasText(zkConnectStr))
        	    {
        	    	// paraServerAddress wins; zkServerAddress is used only when the first is
        	    	// missing or blank.
        	    	zkConnectStr = pps.getProperty("zkServerAddress");
        	    }
        	    if(!StringUtils.hasText(zkConnectStr))
        	    {
        	    	logger.error("无法获取到参数配置中心服务器地址!");
        	    	return;
        	    }
        	    // A compId set before init takes precedence over app_comp from the file.
        	    if(!StringUtils.hasText(this.compId) && StringUtils.hasText( pps.getProperty("app_comp")))
        	    {
        	    	this.compId = pps.getProperty("app_comp");
        	    }
        	    if(!StringUtils.hasText(this.compId))
        	    {
        	    	logger.error("无法获取到参数配置中心组件id!");
        	    	return;
        	    } 
        	    if(StringUtils.hasText(pps.getProperty("sessionTimeout")))
    			{
        	    	// A non-numeric value throws NumberFormatException here, which ends init
        	    	// before any connection attempt.
        	    	this.zkSessionTimeout = Integer.parseInt(pps.getProperty("sessionTimeout"));
    			}
        	    if(StringUtils.hasText(pps.getProperty("zkCreateWaitTime")))
    			{
        	    	this.zkCreateWaitTime = Long.valueOf(pps.getProperty("zkCreateWaitTime"));
    			}
        	    if(StringUtils.hasText(pps.getProperty("eventListener")))
    			{
    				// The object ClassCacheUtils returns must implement EventListener; otherwise
    				// the cast throws and init stops before connecting.
    				this.eventListener = (EventListener) ClassCacheUtils.getObjectForName(pps.getProperty("eventListener"));
    			}
        	    boolean createResult = createZkClient();
        	    if(!createResult)
        	    {
        	    	// Thrown only so the catch below logs it. The client keeps trying, and its later
        	    	// connect takes the reconnect path, which reloads and registers the watches.
        	    	this.firstConnect = false;
        	    	throw new ZookeeperException("创建配置中心参数客户端失败!");
        	    }

        	    logger.error("开始注册配置中心参数监听器!");
        	    // Reached only after createZkClient confirmed a working session.
        	    initParameterListener();
			} catch (Throwable t) {
				StringBuilder excepSb = new StringBuilder();
				excepSb.append("参数配置中心初始化过程中发生异常,异常信息为:");
				excepSb.append(t.getMessage());
				logger.error(excepSb.toString(), t);
			}
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(new StringBuilder("关闭统一参数配置中心客户端文件时发生异常,异常信息为:")
							.append(e.getMessage()).toString(), e);
				}
			}
		}
		
	}

	/**
	 * 对事件类型的目录注册监听
	 **/
	private void initParameterListener()
	{
		// With compId app1 the watched node is /dpparameter/app1/type.
		StringBuilder sb = new StringBuilder();
		sb.append("/dpparameter/");
		sb.append(compId);
		sb.append("/type");
	    try
	    {
	        // Passing true leaves a watch even when the node is missing, so its later creation
	        // still produces an event.
	        Stat stat = zk.exists(sb.toString(), true);
	        if (stat == null) {
	        	logger.error(new StringBuilder("没有设置参数配置中心监听信息! ").append(sb.toString()).toString());
	            return;
	        }
	        // The child-list watch reports added or removed parameter types as NodeChildrenChanged
	        // on this node.
	        List<String> eventTypeList = zk.getChildren(sb.toString(), true);
	        if ((eventTypeList != null) && (eventTypeList.size() > 0)) {
	          for (int i = 0; i < eventTypeList.size(); i++)
	          {
	        	  // Each child is read only to leave a data watch on it; the returned bytes are
	        	  // discarded.
	        	  StringBuilder eventTypeSb = new StringBuilder();
	        	  eventTypeSb.append(sb.toString());
	        	  eventTypeSb.append("/");
	        	  eventTypeSb.append(eventTypeList.get(i));
	        	  //注册目录监听器
	        	  zk.getData(eventTypeSb.toString(), true, null);
	          }
	        }
	  } catch (Throwable t) {
		  // A failure stops registration midway; watches already set stay in place and the error
		  // is only logged.
		  StringBuilder excepSb = new StringBuilder();
		  excepSb.append("配置中心参数监听器注册过程中,发生异常,异常信息为:");
		  excepSb.append(t.getMessage());
		  logger.error(excepSb.toString(), t);
	  }
	  logger.error("配置中心参数监听器设置完毕!");
		
	}
	//创建一个zookeeper客户端
	private boolean createZkClient(){
		boolean createResult = false;
		// Fresh latch per attempt, set before the client, released by process on SyncConnected or
		// ConnectedReadOnly. The await result is ignored; the check below decides success. With
		// the default, this waits at most 90000 ms.
		connectedSemaphore = new CountDownLatch(1);
		try {
			// This object is the watcher, so state events for the new session reach process. On
			// IOException zk keeps its previous value, null or an old handle, and the check below
			// leaves the result false.
			zk = new ZooKeeper(zkConnectStr, zkSessionTimeout, this);
		} catch (IOException e) {
			logger.error(e);
		}
		try {
            connectedSemaphore.await(this.zkCreateWaitTime, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            logger.warn(new StringBuilder("等待连接成功信号灯时,发生异常,异常信息为:")
        			.append(t.getMessage()).toString());
        }
		try
		{
			// The built-in /zookeeper node exists on every server, so a non-null Stat proves a
			// real round trip over the session.
			if ((zk != null) && (zk.exists("/zookeeper", false) != null)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Created a ZooKeeper Client, Server Address = ");
				if (zkConnectStr != null) {
					sb.append(zkConnectStr);
				}
				logger.warn(sb.toString());
				createResult = true;
			}
		}catch (Exception e) {
			logger.error(new StringBuilder("zk客户端创建过程中发生异常,异常信息为:")
				.append(e.getMessage()).toString(), e);
			
		}
		// init treats false as failure; the expiry branch in process ignores the result.
		return createResult;
		
	}

	/**
	 * Returns the text after the slash that follows the first "type" after the compId. For
	 * example, "/dpparameter/app1/type/rate" gives "rate", "/dpparameter/prototype/type/a/b" gives
	 * "a/b", and "/dpparameter/app1/type" gives null.
	 */
	private String getEventType(String path)
	{
		String eventType = null;
		if (path.startsWith("/dpparameter")) {
		      // The search starts at the slash after the compId: for /dpparameter/app1/type/rate,
		      // indexOf("/", 13) is 17, "type" is found at 18, the substring is type/rate, and the
		      // text after its slash is rate.
		      int typeIndex = path.indexOf("type", path.indexOf("/", "/dpparameter/".length()));
		      if (typeIndex != -1) {
		        String eventTypeSubStr = path.substring(typeIndex);
		        int eventTypeIndex = eventTypeSubStr.indexOf("/");
		        if (eventTypeIndex != -1) {
		        	eventType = eventTypeSubStr.substring(eventTypeIndex + 1);
		        }
			}
		}
		return eventType;
	}
	
	public void process(WatchedEvent event)
	{
	    // getPath is null for connection-state events; only the node-event branches use it.
	    String path = event.getPath();
	    logger.info(new StringBuilder("本地触发事件,事件类型为:")
	    		.append(event.getType()).append(",事件状态为:")
	    		.append(event.getState()).append(",路径为:").append(path).toString());
	    // Connection events have type None; only they reach the state checks below, so the
	    // NodeCreated of a node published by updateParameter is not taken for a reconnect.
	    if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
	      //目录被删除事件
	      String eventType = getEventType(path);
	      // Deleting the type node itself gives a null type and is dropped; deletes pass no data
	      // map.
	      if ((StringUtils.hasText(eventType)) && (this.eventListener != null)) {
	    	  this.eventListener.process(ParameterEventType.DELETE, path, eventType, null);
	      }
	    } else if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
	      //参数类型数据发生变更事件
	      String eventType = getEventType(path);
	      if (StringUtils.hasText(eventType)) {
	    	  StringBuilder typeDataSb = new StringBuilder();
	    	  typeDataSb.append("发生参数类型数据变更事件,参数类型:");
	    	  typeDataSb.append(eventType);
	    	  logger.error(typeDataSb.toString());
	    	  if (this.eventListener != null) {
	    		  try {
					// Re-reading with true fetches the new value and re-arms the one-shot data
					// watch; this happens only when a listener is set. The map holds one entry
					// keyed by the type name.
					String eventTypeData = new String(zk.getData(path, true, null), "UTF-8");
					Map<String, String> eventMap = new HashMap<String,String>();
					eventMap.put(eventType, eventTypeData);
					this.eventListener.process(ParameterEventType.UPDATE, path, eventType, eventMap);
	    		  } catch (Throwable t) {
	    			  typeDataSb = new StringBuilder();
	  				  typeDataSb.append("处理参数类型数据变更时发生异常,异常信息为:");
	  				  typeDataSb.append(t.getMessage());
	  				  logger.error(typeDataSb.toString(), t);
	    		  }
	    	  }
	      }
	    } else if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged)
	    {
	    	// Only the type node itself qualifies: /dpparameter/app1/type passes,
	    	// /dpparameter/app1/type/rate does not.
	    	if ((path.startsWith("/dpparameter")) && (path.endsWith("type")))
	    	{
	    		try {
	    			// Builds a full snapshot of type name to UTF-8 data while re-arming the
	    			// child-list watch and each child's data watch; no children yields an empty
	    			// map, still delivered with a null parameter type.
	    			Map<String, String> eventMap = new HashMap<String, String>();
	    			StringBuilder childrenInfoSb = new StringBuilder();
	    			childrenInfoSb.append("发生参数类型列表变更事件:");
	    			childrenInfoSb.append(path);
	    			logger.error(childrenInfoSb.toString());
	    			List<String> eventTypeList = zk.getChildren(path, true);
	    			if ((eventTypeList != null) && (eventTypeList.size() > 0))
	    			{
	    				for (int i = 0; i < eventTypeList.size(); i++) {
	    					StringBuilder eventTypeSb = new StringBuilder();
	    					eventTypeSb.append(path);
	    					eventTypeSb.append("/");
	    					eventTypeSb.append(eventTypeList.get(i));
	    					eventMap.put(eventTypeList.get(i), 
	    							new String(zk.getData(eventTypeSb.toString(), true, null), "UTF-8"));
	    				}
	    			}	
	    			if (this.eventListener != null) {
	    				this.eventListener.process(ParameterEventType.CHIDREN_CHANGE, path, null, eventMap);
	    			}
	    		} catch (Exception e) {
	    			StringBuilder excepSb = new StringBuilder();
  				  	excepSb.append("处理参数类型列表变更时发生异常,异常信息为:");
  				  	excepSb.append(e.getMessage());
  				  	logger.error(excepSb.toString(), e);
	    		}
	    	}
	    }
	    else if (event.getType() == Watcher.Event.EventType.None
	    		&& event.getState() == Watcher.Event.KeeperState.Expired) {
	      logger.error("本地触发事件,参数客户端连接超时,zookeeper服务器连接不上");
	      try {
	    	  logger.error("本地触发事件,开始关闭连接,并进行重连");
	    	  // By now firstConnect is false, so the connect of the new session takes the
	    	  // reconnect branch and reloads.
	    	  zk.close();
	      } catch (Exception e) {
	    	  logger.error(new StringBuilder("本地触发事件,关闭连接时发生异常,异常为:")
		    			  .append(e.getMessage()).toString(), e);
	      }
	      createZkClient();
	    } else if (event.getType() == Watcher.Event.EventType.None
	    			&& ((event.getState() == Watcher.Event.KeeperState.SyncConnected)
	    			|| (event.getState() == Watcher.Event.KeeperState.ConnectedReadOnly))) {
	    	// Releases a createZkClient waiting on the current latch; when nothing waits, as on a
	    	// same-session reconnect, counting down a zero latch does nothing.
	    	this.connectedSemaphore.countDown();
	    	if (this.firstConnect) {
	    		this.firstConnect = false;
	    	} else {
	    		logger.error("参数配置中心重新连接,刷新本地缓存!");
	    		if (this.eventListener != null) {
	    			// Runs on every connect after the first, including recovery from a short
	    			// disconnect within the same session, not only after expiry.
	    			this.eventListener.reloadAll();
	    		}
	    		logger.error("重新设置配置中心参数监听器!");
	    		initParameterListener();
	    	}
	    }
	  }

	//客户端调用此函数发布参数变更事件
	public static void updateParameter(List<ParameterEvent> eventList)
	{
	    // A null list publishes nothing; each event goes to
	    // /dpparameter/<compId>/type/<parameterType>, so with compId app1 and type rate the node
	    // is /dpparameter/app1/type/rate.
	    if (eventList != null) {
	      StringBuilder sb = new StringBuilder();
	      sb.append("/dpparameter/");
	      sb.append(compId);
	      sb.append("/type/");
	      for (int i = 0; i < eventList.size(); i++) {
	    	  ParameterEvent parameterEvent = eventList.get(i);
	    	  StringBuilder eventTypeSb = new StringBuilder();
	    	  eventTypeSb.append(sb.toString());
	    	  eventTypeSb.append(parameterEvent.getParameterType());
	    	  // The whole ParameterEvent is serialized, and that JSON becomes the node data
	    	  // listeners read for this type.
	    	  String eventJsonStr = JSON.toJSONString(parameterEvent);
	    	  try {
	    		  Stat checkStat = zk.exists(eventTypeSb.toString(), true);
	    		  if (checkStat == null) {
	    			  zk.create(eventTypeSb.toString(), eventJsonStr.getBytes("UTF-8"), 
	    					  	ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	    		  } else {
	    			  // Version -1 skips the version check, so the write replaces whatever data
	    			  // the node holds.
	    			  zk.setData(eventTypeSb.toString(), eventJsonStr.getBytes("UTF-8"), -1);
	    		  }
	    	  }catch (Throwable t) {
	    		  	StringBuilder excepSb = new StringBuilder();
	    		  	excepSb.append("发布参数变更事件时发生异常,异常信息为:");
	    		  	excepSb.append(t.getMessage());
				  	logger.error(excepSb.toString(), t);
				  	// Events before the failing one stay published; those after it in the list are
				  	// not written.
				  	throw new ZookeeperException(excepSb.toString(), t);
	    	  }
	      }
	    }
  }
	
	/**
	 * Closes the shared static handle, ending the session used by every instance and by
	 * updateParameter; a null handle when init never connected throws inside the try and is only
	 * logged.
	 */
	public void destroy() throws Exception {
		try {
			//关闭zk客户端连接
			zk.close();
		} catch (Exception e) {
			StringBuilder excepSb = new StringBuilder();
			excepSb.append("关闭参数配置中心过程中发生异常,异常信息为:");
			excepSb.append(e.getMessage());
		  	logger.error(excepSb.toString(), e);
		}
		
	}
}
