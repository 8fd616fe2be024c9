/*
 * Declares one callback that takes a message, a queue name, a message key and a Producer.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.mq.client.producer.Producer;

/**
 * 调用接口
 *
 */
public interface Invoker {
	public void invoke(Object message, String queueName, String msgKey, Producer producer);
}
