/*
 * Kafka producer completion callback that records each send outcome per topic in
 * RuntimeStatistics, then forwards the result to an optional SendCallBack. A failure increments
 * the topic's failure count, while a success clears its consecutive-failure count, and both happen
 * before the listener runs.
 */
package com.symetor.dp.mq.producer;

import com.symetor.dp.mq.client.producer.SendCallBack;
import com.symetor.dp.mq.message.Message;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

public class DefaultMessageCallback implements Callback {
	private Message message;
	private SendCallBack sendCallBack;

	public DefaultMessageCallback(Message message, SendCallBack sendCallBack) {
		super();
		this.message = message;
		this.sendCallBack = sendCallBack;
	}
	public DefaultMessageCallback() {
		
	}

	public Message getMessage() {
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	@Override
	public void onCompletion(RecordMetadata metadata, Exception exception) {
        if(exception != null){
			RuntimeStatistics.incrementFailCount(this.message.getMessageHeader().getTopicName());
		}else{
			RuntimeStatistics.resetConsistantFailCount(this.message.getMessageHeader().getTopicName());
		}
		if (sendCallBack != null) {
			// Partition and offset stay null when Kafka supplies no metadata, so the listener must
			// accept nulls alongside the exception.
			Integer partition = null;
			Long offset = null;
			if (metadata != null) {
				partition = metadata.partition();
				offset = metadata.offset();
			}
			this.sendCallBack.onSend(partition, offset, message, exception);
		}
	}

}
