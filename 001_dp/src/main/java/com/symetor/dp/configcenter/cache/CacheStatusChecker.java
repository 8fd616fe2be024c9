/*
 * Runs a periodic check on the config-center cache and reloads it whenever its status is not
 * "synchronized" (compared ignoring case). The constructor stores the cache, the ZooKeeper client
 * and the component list, and parses optional delay and period strings in milliseconds, each
 * defaulting to 300000. It then schedules the task on a daemon Timer. Each run waits up to 5 ms
 * for the one permit of a static fair semaphore, so checkers created from this class never reload
 * at the same time.
 */
package com.symetor.dp.configcenter.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.util.StringUtils;

public class CacheStatusChecker implements Serializable {

	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = 930858419017892073L;

	/**
	 * 日志记录器
	 */
	private static final Logger logger = LogManager.getLogger(CacheStatusChecker.class);

	/**
	 * 缓存更新默认延时时间
	 */
	private Long refreshDelay = 300000L;

	/**
	 * 缓存更新默认执行周期
	 */
	private Long refreshPeriod = 300000L;

	/**
	 * 定时器
	 */
	private Timer timer;

	/**
	 * 缓存类
	 */
	private ConfigCenterCache cache;

	/**
	 * zk客户端
	 */
	private ZooKeeper zk;

	/**
	 * 待缓存的组件列表
	 */
	private List<String> compList;

	/**
	 * 并发访问资源许可数
	 */
	private final static int permits = 1;

	/**
	 * 并发访问许可证
	 */
	private final static Semaphore available = new Semaphore(permits, true);

	/**
	 * 构造函数
	 *
	 * @param ccCache
	 * @param compListToCache
	 * @param ccZk
	 * @param refreshDelayStr
	 * @param refreshPeriodStr
	 */
	public CacheStatusChecker(ConfigCenterCache ccCache, List<String> compListToCache, ZooKeeper ccZk,
			String refreshDelayStr, String refreshPeriodStr) {
		cache = ccCache;
		zk = ccZk;
		compList = compListToCache;
		// Long.valueOf throws NumberFormatException on non-numeric text, and that exception leaves
		// the constructor before any timer is created.
		if (StringUtils.hasText(refreshDelayStr)) {
			refreshDelay = Long.valueOf(refreshDelayStr);
		}
		if (StringUtils.hasText(refreshPeriodStr)) {
			refreshPeriod = Long.valueOf(refreshPeriodStr);
		}

		// 启动缓存状态检查器
		timer = new Timer(true);
		// refreshtask is an instance field, so it is initialized before the constructor body runs
		// and is non-null here. Timer.schedule rejects a negative delay or a period of zero or
		// less with IllegalArgumentException.
		timer.schedule(refreshtask, refreshDelay, refreshPeriod);
		if (logger.isInfoEnabled()) {
			logger.info("缓存状态定时检查器创建成功!");
		}
	}

	/**
	 * The client set here is the one passed to reloadCache on later runs of the task.
	 */
	public void setZk(ZooKeeper zk) {
		this.zk = zk;
	}

	/**
	 * 缓存状态定时检查器
	 */
	private TimerTask refreshtask = new TimerTask() {
		@Override
		public void run() {
			long updateStartTm = System.currentTimeMillis();
			boolean monitorChecked = false;
			try {
				// If another checker holds the single permit for more than 5 ms, this run skips
				// the check and only logs its elapsed time.
				if (available.tryAcquire(permits, 5, TimeUnit.MILLISECONDS)) {
					monitorChecked = true;
					if (!"synchronized".equalsIgnoreCase(cache.getCacheStatus())) {
						logger.error("缓存状态为不一致状态,重新刷新缓存!");
						// The reload uses whatever zk and compList the checker holds at this
						// moment.
						cache.reloadCache(zk, compList);
					}
				}
			} catch (Throwable e) {
				// Catching Throwable keeps an exception from ending the Timer thread, which would
				// cancel every later check.
				logger.error("配置中心缓存状态检查失败,异常信息为:" + e.getMessage(), e);
			} finally {
				// The permit is released only if it was acquired; releasing without acquiring
				// would raise the count above one.
				if (monitorChecked) {
					available.release();
				}
				long costTm = System.currentTimeMillis() - updateStartTm;
				if (logger.isInfoEnabled()) {
					logger.info("配置中心缓存状态检查完成,耗时:" + costTm + "ms!");
				}
			}
		}
	};
}
