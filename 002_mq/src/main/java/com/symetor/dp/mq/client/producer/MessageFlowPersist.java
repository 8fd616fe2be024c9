package com.symetor.dp.mq.client.producer;

import com.symetor.dp.mq.message.Message;

/**
 * 消息流水持久化, 由调用方实现, 类名配置在producer.properties的message.send.flow.record.class
 */
public interface MessageFlowPersist {

	/**
	 * 记录生产流水(发送前)
	 */
	public void addProduceFlow(Message message);

	/**
	 * 记录失败流水, status为"03"
	 */
	public void addProduceFlow(Message message, String status, boolean recordMessageFlow, boolean resendFlag,
			boolean newAsyncFlag, String errorText);
}
