package com.symetor.dp.mq.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.symetor.dp.mq.message.Message;
import com.symetor.dp.testsupport.LocalServers;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class MessageProducerTest {

	@Test
	void asynSendDeliversHessianMessageWithHeader() throws Exception {
		LocalServers.writeSettings("producer.properties",
				"mq.bootstrap.servers=" + LocalServers.kafka(),
				"mq.key.serializer=com.symetor.dp.mq.producer.KeyEncoder",
				"mq.value.serializer=com.symetor.dp.mq.producer.ValueEncoder",
				"message.evttraceid.setted=false");
		MessageProducer producer = new MessageProducer();
		producer.asynSend("mq-basic", "key-1", "biz-1", "{\"amount\":\"10\"}");
		producer.destroy();

		List<ConsumerRecord<String, byte[]>> records = LocalServers.readRecords("mq-basic", 1);
		assertEquals(1, records.size());
		assertEquals("key-1", records.get(0).key());
		Message message = LocalServers.decode(records.get(0).value());
		assertEquals("{\"amount\":\"10\"}", message.getMessageBody());
		assertEquals("mq-basic", message.getMessageHeader().getTopicName());
		assertEquals("key-1", message.getMessageHeader().getKey());
		assertEquals("biz-1", message.getMessageHeader().getBusinessId());
		assertNotNull(message.getMessageHeader().getSendTime());
	}
}
