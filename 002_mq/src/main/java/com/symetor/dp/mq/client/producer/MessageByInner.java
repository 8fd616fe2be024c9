/*
 * A caller implements this hook, which receives a message and its target service id when normal
 * sending is switched off.
 */
package com.symetor.dp.mq.client.producer;

import com.symetor.dp.mq.message.Message;

/**
 * 消息发送关闭时的直连服务透传, 由调用方实现, 类名配置在producer.properties的message.innerservice.class
 */
public interface MessageByInner {

	public void sendbyinner(String serviceId, Message message);
}
