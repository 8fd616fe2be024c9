/*
 * Unchecked exception for config center and ZooKeeper failures, with or without a cause, so
 * callers need not declare it.
 */
package com.symetor.dp.zookeeper;

/**
 * 配置中心及zookeeper客户端异常
 */
public class ZookeeperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZookeeperException(String message) {
		super(message);
	}

	public ZookeeperException(String message, Throwable cause) {
		super(message, cause);
	}
}
