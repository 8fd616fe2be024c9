package com.symetor.dp.mq.client.producer;

/**
 * 消息生产者
 */
public interface Producer {

	/**
	 * 异步发送消息
	 */
	public void asynSend(String topicName, String messageKey, String businessId, String messageBody);
}
