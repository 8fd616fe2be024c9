/*
 * Registers this consumer's address in ZooKeeper as an ephemeral node at registorSpu, holding
 * appAddress in UTF-8. The constructor connects and waits for process to count down the latch. The
 * first connection event starts a RegisterThread, which sleeps gDefaultSleepTime and then creates
 * the node. Every later connection event re-registers at once through reRegisterAddress. On
 * session expiry the client is closed and rebuilt, and its new connection event registers again.
 * zk is replaced on reconnect and read by both the event thread and RegisterThread.
 */
package com.symetor.dp.configcenter.client;

import com.symetor.dp.zookeeper.ZookeeperException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * 用于注册代表消费服务的服务器的ip地址
 *
 */
public class ConfigCenterRegistor implements Watcher{

	private static final Logger logger = LogManager
			.getLogger(ConfigCenterRegistor.class);
	
	
	
	/**
	 * 分号，用于分隔同一种信息的多内容
	 */
	protected static final String SPLIT_SEMICOLON = ";";
	
	/**
	 * 冒号，用于将标识和内容分开，比如spuinfo:aaa，将spuinfo和aaa分开。
	 */
	protected static final String SPLIT_COLON = ":";
	
	/**
	 * 下划线，用于分割数据
	 */
	protected static final String SPLIT_UNDERLINE = "_";
	
	
	/**
	 * 斜线，用于分割路径
	 */
	protected static final String SPLIT_SLASH = "/";
	
	/**
	 * 利用CountDownLatch等待或阻塞当前线程
	 * 用在此处为使得zkClient连接"完全"建立之后再使用
	 */
	private CountDownLatch connectedSemaphore = new CountDownLatch(1);
	
	/**
	 * volatile so RegisterThread sees the client that process builds after an expiry.
	 */
	private volatile ZooKeeper zk;
	
	/*
	 * zookeeper连接集群时的地址的组合
	 */
	private String zkConnectStr;
	
	/*zookeeper连接过程中的会话超时时间*/
	private int zkSessionTimeout = 30 * 1000;
	
	/*调用Zookeeper的create方法后，成功创建session的超时时间*/
	private long gZkCreateWaitTime = 90*1000;
	
	/*首次地址注册前的休眠时间*/
	private long gDefaultSleepTime = 180*1000;
	
	/**
	 * 不带spu的app地址，用于spu注册到某具体应用。
	 */
	private String appAddress;
	
	/**
	 * 带spu的注册地址，用于将消费的spu信息存进配置中心
	 */
	private String registorSpu;
	
	/**
	 * 用于标示是否是第一次连接。
	 */
	private boolean firstConnect = true;//初始假设为第一次连接
	
	/**
	 * spuId注册服务器构造方法
	 * @param zkConnectStr zkConnectStr 服务器地址和端口信息.
	 * @param zkSessionTimeout 连接zk到创建成功的超时时间, 单位:毫秒.
	 * @param gZkCreateWaitTime 调用zk create方法后到连接成功的超时时间, 单位:毫秒.
	 * @param gDefaultSleepTime 首次地址注册前的休眠时间, 单位:毫秒.
	 * @param registorSpu 消费服务器spu地址，用来当zk掉链子重连时重新注册。
	 * @param appAddress 消费服务器的ip地址
	 */
	public ConfigCenterRegistor(String zkConnectStr,int zkSessionTimeout,
			long gZkCreateWaitTime,long gDefaultSleepTime,String registorSpu,String appAddress){
		
		this.zkConnectStr = zkConnectStr;
		this.zkSessionTimeout = zkSessionTimeout;
		this.gZkCreateWaitTime = gZkCreateWaitTime;
		this.gDefaultSleepTime = gDefaultSleepTime;
		this.registorSpu = registorSpu;
		this.appAddress = appAddress;
		// The first connection event usually arrives during this wait, so RegisterThread is
		// started while the constructor is still blocked.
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
		// On IOException zk keeps its earlier value, and the probe below decides the result.
		try{
			//fixme : 因为zk的构造方法并没有保证连接完成, 所以可能存在性能问题.
			zk = new ZooKeeper(this.zkConnectStr,
					zkSessionTimeout, this);
		}catch(IOException e){
			logger.error(e);
		}
		
		try
		{
			//客户端等待某一时间,并等待连接成功信号灯亮起.
			connectedSemaphore.await(this.gZkCreateWaitTime, TimeUnit.MILLISECONDS);
		}catch(Throwable t){
			logger.warn("等待连接成功信号灯时,发生异常,异常信息为:"+t.getMessage());
		}
		
		try
		{
			// A successful read of /zookeeper shows the session answers requests; any failure
			// leaves the result false.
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
	
	@Override
	public void process(WatchedEvent event) {
		String path = event.getPath();
		if(logger.isInfoEnabled()) {
			logger.info(Thread.currentThread() + ": event=[" + event
					+ "] path=["
					+ path + "]");
		}
		
		if(event.getType() != Watcher.Event.EventType.None){
			//其他事件类型,暂未处理
			if(logger.isInfoEnabled()) {
				logger.info("收到事件,事件类型为:" + event.getType());
			}
		}else{//连接状态变化时会触发消息
			if(event.getState() == Watcher.Event.KeeperState.Expired){
				
				logger.error("session超时，zookeeper服务器连接不上.");
				
				try{
					logger.error("关闭连接.");
					// Ending the old session lets the server drop its ephemeral node; the new
					// client's connection event then re-creates it, because firstConnect is
					// already false.
					this.zk.close();
				}catch(InterruptedException ex){
					logger.warn(null,ex);
				}
				
				/* zookeeper的api,当session已经过期的情况下,我们要重新连接zookeeper就必须要
				 * 先释放zk已经建立的链接,退出zk的所有的watcher机制.最后要重新创建连接
				 */
				this.createZkClient();
			}else if(event.getState() == Watcher.Event.KeeperState.SyncConnected || 
				event.getState() == Watcher.Event.KeeperState.ConnectedReadOnly){
				
				
				logger.warn("连接建立，客户端sessionId=:" + zk.getSessionId());
				
				//发出连接建立指示信号
				connectedSemaphore.countDown();
				
				// Only the first connection uses the delayed thread. Any later SyncConnected or
				// ConnectedReadOnly event calls reRegisterAddress, including a reconnect within
				// the same session, where the node still exists and creation is skipped.
				if(firstConnect){
					firstConnect = false;
					new RegisterThread().start();
				}else{
					if(logger.isInfoEnabled()) {
						logger.info("非第一次连上zk,开始重新地址注册!");
					}
					// This runs on the ZooKeeper event thread, and the unchecked
					// ZookeeperException it may throw leaves process.
					this.reRegisterAddress();
				}
			}
		}
	}
	
	/**
	 * Like the first registration, this creates the node holding appAddress.
	 */
	public void reRegisterAddress(){
		try
		{
			// Between this check and create another client may create the node; create then
			// throws, and the error is wrapped in ZookeeperException.
			if(zk.exists(registorSpu, false)==null){
				if(logger.isInfoEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("开始进行地址注册,");
					sb.append("服务器地址为:").append(this.zkConnectStr);
					sb.append("注册路径为:").append(registorSpu);
					logger.info(sb.toString());
				}
				// An EPHEMERAL node lives only as long as this session, which is why each
				// reconnect registers again; create makes no parent nodes, so the parent of
				// registorSpu must already exist.
				this.zk.create(this.registorSpu,appAddress.getBytes("UTF-8"),  
				ZooDefs.Ids.OPEN_ACL_UNSAFE,
				CreateMode.EPHEMERAL);
				if(logger.isInfoEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("地址注册完成,");
					sb.append("服务器地址为:").append(this.zkConnectStr);
					sb.append("注册路径为:").append(registorSpu);
					logger.info(sb.toString());
				}
			}else{
				// An existing node counts as registered; its data is not compared with appAddress
				// or overwritten.
				logger.warn("注册地址已经存在配置中心，路径为" + registorSpu);
			}
		}catch(Exception e){
			logger.error("注册地址时发生异常，地址为",e);
			throw new ZookeeperException("注册地址时发生异常,异常信息为:"  + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Inner class reading the outer fields, so it uses whatever zk holds when it runs.
	 */
	class RegisterThread extends Thread{
		
		public RegisterThread(){
			
		}
		
		@Override
		public void run() {
			// If the sleep is interrupted, the error is logged and registration goes ahead without
			// the remaining delay.
			try
			{
				// 延时后再进行首次地址注册
				Thread.sleep(gDefaultSleepTime);
			}catch (InterruptedException ie){
				logger.error("注册延迟时发生异常:" + ie.getMessage(), ie);
			}
			
			try
			{
				//开始注册地址
				if(zk.exists(registorSpu, false)==null){
					if(logger.isInfoEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("开始进行地址注册,");
						sb.append("服务器地址为:").append(zkConnectStr);
						sb.append("注册路径为:").append(registorSpu);
						logger.info(sb.toString());
					}
					zk.create(registorSpu,appAddress.getBytes("UTF-8"),  
						ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.EPHEMERAL);
					if(logger.isInfoEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("地址注册完成,");
						sb.append("服务器地址为:").append(zkConnectStr);
						sb.append("注册路径为:").append(registorSpu);
						logger.info(sb.toString());
					}
				}else{
					logger.warn("注册地址已经存在配置中心，路径为" + registorSpu);
				}
			}catch(Exception e){
				logger.error("注册地址时发生异常", e);
				// The exception ends this thread, so the sleep time is not reset to 0.
				throw new ZookeeperException("注册地址时发生异常，异常信息为:"  + e.getMessage(), e);
			}
			
			// 首次注册完成后将睡眠时间置为0.
			gDefaultSleepTime = 0;
		}
		
	}
	
	
	public void closeZk(){
		// Closing ends the session, so the server removes the ephemeral registration node.
		if(zk!=null){
			logger.error("开始关闭zk客户端!");
			try {
				zk.close();
			} catch (InterruptedException e) {
				logger.error("关闭zk客户端过程中发生异常,异常信息为:"
						+ e.getMessage(), e);
			}
		}
	}
	
}
