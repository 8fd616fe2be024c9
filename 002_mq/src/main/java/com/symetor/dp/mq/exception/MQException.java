/*
 * Unchecked exception, so producer send methods can throw it without declaring it.
 */
package com.symetor.dp.mq.exception;

/**
 * 消息客户端异常
 */
public class MQException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MQException(String message, Throwable cause) {
		super(message, cause);
	}
}
