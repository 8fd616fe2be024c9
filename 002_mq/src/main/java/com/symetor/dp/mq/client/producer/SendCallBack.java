/*
 * Callback given the record's partition and offset after a send, or the exception when it failed.
 */
package com.symetor.dp.mq.client.producer;

import com.symetor.dp.mq.message.Message;

/**
 * 消息发送回调: exception为null时发送成功
 */
public interface SendCallBack {

	public void onSend(Integer partition, Long offset, Message message, Exception e);
}
