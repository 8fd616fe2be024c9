/*
 * Tests the message producer against a local Kafka broker, with each test writing its own
 * producer.properties before it builds a producer. Records are read back and decoded to check the
 * body and header fields, id generation and reuse, the callback's partition and offset,
 * pass-through to an inner service when sending is off, the timed reload of switches, resend, and
 * throttling after repeated failures. The three nested classes are caller-side implementations
 * that the settings name by class. Their static lists collect what the producer hands them,
 * because the test never holds the instances the producer creates.
 */
package com.symetor.dp.mq.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetor.dp.mq.client.producer.MessageByInner;
import com.symetor.dp.mq.client.producer.MessageFlowPersist;
import com.symetor.dp.mq.client.producer.SendCallBack;
import com.symetor.dp.mq.exception.MQException;
import com.symetor.dp.mq.message.Message;
import com.symetor.dp.mq.utils.MqMsgId;
import com.symetor.dp.testsupport.LocalServers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessageProducerTest {

	/** The caller's id generator, named by generate.messageid.class. */
	public static class FixedMsgId implements MqMsgId {
		/**
		 * Fixed values let the header assertions tell ids from this generator apart from ids the
		 * caller passes in.
		 */
		public String getEvtTraceId() { return "trace-gen"; }
		public String getSndSerialNo() { return "serial-gen"; }
		public String getMultitenancyId() { return "CN001"; }
		public String getMsgId() { return "msg-gen"; }
	}

	/** The caller's flow store, named by message.send.flow.record.class. */
	public static class RecordingFlow implements MessageFlowPersist {
		/**
		 * Static because the producer creates its own instance from the class name, and the test
		 * reads the records through the class instead.
		 */
		static final List<String> FLOWS = Collections.synchronizedList(new ArrayList<String>());
		public void addProduceFlow(Message message) {
			FLOWS.add("produce:" + message.getMessageHeader().getBusinessId());
		}
		public void addProduceFlow(Message message, String status, boolean recordMessageFlow, boolean resendFlag,
				boolean newAsyncFlag, String errorText) {
			// Failure flows are kept as status:businessId:errorText, the form the throttling and
			// closed-producer tests match on.
			FLOWS.add(status + ":" + message.getMessageHeader().getBusinessId() + ":" + errorText);
		}
	}

	/** The caller's pass-through service, named by message.innerservice.class. */
	public static class RecordingInner implements MessageByInner {
		static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
		public void sendbyinner(String serviceId, Message message) {
			CALLS.add(serviceId + ":" + message.getMessageBody());
		}
	}

	private static final String FLOW_CLASS = RecordingFlow.class.getName();

	/**
	 * Every producer made by producer() is kept here, so tearDown destroys each one even when an
	 * assertion fails partway through.
	 */
	private final List<MessageProducer> producers = new ArrayList<MessageProducer>();

	@AfterEach
	void tearDown() {
		producers.forEach(MessageProducer::destroy);
		// The monitor switch is static and would otherwise carry throttling into later tests.
		RuntimeStatistics.setMonitorEnabled(false);
	}

	/**
	 * The base lines name the local broker and the project's key and value encoders. The test's
	 * own lines follow them, and the file is written before the no-argument constructor is called.
	 */
	private MessageProducer producer(String... settings) throws Exception {
		List<String> lines = new ArrayList<String>(List.of(
				"mq.bootstrap.servers=" + LocalServers.kafka(),
				"mq.key.serializer=com.symetor.dp.mq.producer.KeyEncoder",
				"mq.value.serializer=com.symetor.dp.mq.producer.ValueEncoder"));
		lines.addAll(List.of(settings));
		LocalServers.writeSettings("producer.properties", lines.toArray(new String[0]));
		MessageProducer producer = new MessageProducer();
		producers.add(producer);
		return producer;
	}

	/** A producer whose broker address has nothing listening, so every send fails after 300 ms. */
	private MessageProducer deadProducer(String... settings) throws Exception {
		List<String> lines = new ArrayList<String>(List.of(settings));
		// These lines come after the test's settings, so every dead producer gets the same 300 ms
		// limit and unused port.
		lines.add("mq.max.block.ms=300");
		lines.add("mq.bootstrap.servers=127.0.0.1:" + LocalServers.freePort());
		MessageProducer producer = producer(lines.toArray(new String[0]));
		// Taken off the tearDown list because the test using it destroys it itself in a finally
		// block.
		producers.remove(producer);
		return producer;
	}

	@Test
	void asynSendDeliversHessianMessageWithHeader() throws Exception {
		MessageProducer producer = producer("message.evttraceid.setted=false");
		producer.asynSend("mq-basic", "key-1", "biz-1", "{\"amount\":\"10\"}");
		// Pushes the queued send out before the records are read back.
		producer.flush();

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

	@Test
	void sendsWithTraceIdsAndFlowRecordOnButNeitherClassNamed() throws Exception {
		// The flow record switch is on but no flow class is named, and the send must still reach
		// the topic.
		MessageProducer producer = producer("message.send.flow.record=true");
		producer.asynSend("mq-unnamed", "k", "b", "sent");
		producer.flush();
		assertEquals(1, LocalServers.readRecords("mq-unnamed", 1).size());
	}

	@Test
	void callbackGetsPartitionAndOffsetAndHeaderMapFillsHeader() throws Exception {
		// With generation and business-id reuse both on, the first send's message id becomes
		// biz-reused. The second send passes an empty business id, so it gets the generator's
		// msg-gen.
		MessageProducer producer = producer("message.evttraceid.setted=true", "generate.messageid=true",
				"messageid.reuse.businessid=true", "generate.messageid.class=" + FixedMsgId.class.getName());
		CountDownLatch done = new CountDownLatch(1);
		List<Object> seen = new ArrayList<Object>();
		SendCallBack callBack = (partition, offset, message, e) -> {
			seen.add(partition);
			seen.add(offset);
			seen.add(e);
			done.countDown();
		};
		producer.asynSend("mq-ids", "k1", "biz-reused", "one", callBack);
		// The callback runs asynchronously, so the test waits up to 20 seconds on the latch before
		// checking what it saw.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The first record on this topic is at partition 0, offset 0, and a null exception marks
		// success.
		assertEquals(List.of(0, 0L), seen.subList(0, 2));
		assertNull(seen.get(2));

		// The header map's evtTraceId replaces the generated trace-gen, while the serial and
		// tenant ids still come from FixedMsgId.
		producer.asynSendWithoutCallback("mq-ids", "k2", "", "two", Map.of("evtTraceId", "trace-given"));
		producer.flush();

		List<ConsumerRecord<String, byte[]>> records = LocalServers.readRecords("mq-ids", 2);
		Message first = LocalServers.decode(records.get(0).value());
		assertEquals("biz-reused", first.getMessageHeader().getMessageId());
		assertEquals("trace-gen", first.getMessageHeader().getEvtTraceId());
		Message second = LocalServers.decode(records.get(1).value());
		assertEquals("msg-gen", second.getMessageHeader().getMessageId());
		assertEquals("trace-given", second.getMessageHeader().getEvtTraceId());
		assertEquals("serial-gen", second.getMessageHeader().getSndSerialNo());
		assertEquals("CN001", second.getMessageHeader().getMultitenancyId());
	}

	@Test
	void failedSendsThrottleTheTopicThenSendingResumes() throws Exception {
		RecordingFlow.FLOWS.clear();
		// With consistantfailtimes=2, failskiptimes=3 and exceptions on, b1 to b3 fail through the
		// callback. Then b4 to b6 are refused at once, and b7 is tried again.
		MessageProducer producer = deadProducer("message.evttraceid.setted=false", "message.send.flow.record=true",
				"message.send.fail.flow.record=true", "message.send.flow.record.class=" + FLOW_CLASS,
				"message.monitor.enabled=true", "message.monitor.consistantfailtimes=2",
				"message.monitor.failskiptimes=3", "exception.throw.enabled=true");
		List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
		SendCallBack callBack = (partition, offset, message, e) -> failures.add(e);
		try {
			for (int i = 1; i <= 3; i++) {
				producer.asynSend("mq-throttle", "k", "b" + i, "body", callBack);
			}
			// All three failures come back through the callback before any send is refused.
			assertEquals(3, failures.size());
			for (int i = 4; i <= 6; i++) {
				String businessId = "b" + i;
				// Refused sends throw MQException straight away and never reach the callback,
				// which is why the failure count stays at 3.
				assertThrows(MQException.class, () -> producer.asynSend("mq-throttle", "k", businessId, "body", callBack));
			}
			assertEquals(3, failures.size());
			// sending resumes: the default callback records the broker's failure as a "03" flow
			producer.asynSend("mq-throttle", "k", "b7", "body");
		} finally {
			// Destroyed here because this producer was taken off the tearDown list.
			producer.destroy();
		}
		// The first flow is b1's pre-send produce record, written before the broker is tried.
		assertEquals("produce:b1", RecordingFlow.FLOWS.get(0));
		// A refused send still records a 03 flow, carrying the flow-control error text.
		assertTrue(RecordingFlow.FLOWS.contains("03:b4:动态流控"));
		// b7's failure flow carries the broker's error instead of the flow-control text, which
		// shows that b7 was really tried.
		assertTrue(RecordingFlow.FLOWS.stream().anyMatch(f -> f.startsWith("03:b7:") && !f.endsWith("动态流控")));
	}

	@Test
	void sendSwitchedOffPassesMessageToInnerService() throws Exception {
		RecordingInner.CALLS.clear();
		MessageProducer producer = producer("message.evttraceid.setted=false", "message.send.flag=false",
				"message.innerservice.flag=true", "message.innerservice.class=" + RecordingInner.class.getName(),
				"message.innerservice.serviceid=mq-inner,svc-a#other,svc-b");
		producer.asynSend("mq-inner", "k", "b", "passed");
		// Checked with no flush or wait, so the pass-through call happens before asynSend returns.
		assertEquals(List.of("svc-a:passed"), RecordingInner.CALLS);

		// Rewrites producer.properties with sending on, and shows that the same topic receives
		// records from a normal producer.
		MessageProducer sending = producer("message.evttraceid.setted=false");
		sending.asynSend("mq-inner", "k", "b", "sent");
		sending.flush();
		List<ConsumerRecord<String, byte[]>> records = LocalServers.readRecords("mq-inner", 1);
		assertEquals(1, records.size());
		assertEquals("sent", LocalServers.decode(records.get(0).value()).getMessageBody());
	}

	@Test
	void timerReloadsChangedSwitches() throws Exception {
		MessageProducer producer = producer("message.evttraceid.setted=false", "message.send.flag=false",
				"refresh.properties.enabled=true", "refresh.properties.delay=200", "refresh.properties.period=200");
		producer.asynSend("mq-reload", "k", "b", "dropped");
		// The file is rewritten while the producer runs, and only the timed reload can bring the
		// changed send flag in.
		LocalServers.writeSettings("producer.properties", "message.send.flag=true");
		Thread.sleep(1000);
		producer.asynSend("mq-reload", "k", "b", "after-reload");
		producer.flush();
		List<ConsumerRecord<String, byte[]>> records = LocalServers.readRecords("mq-reload", 1);
		assertEquals(1, records.size());
		assertEquals("after-reload", LocalServers.decode(records.get(0).value()).getMessageBody());
	}

	@Test
	void resendSendsTheMessageAgainUnderItsHeaderTopicAndKey() throws Exception {
		MessageProducer producer = producer("message.evttraceid.setted=false");
		producer.asynSend("mq-resend", "rk", "b", "again");
		producer.flush();
		Message message = LocalServers.decode(LocalServers.readRecords("mq-resend", 1).get(0).value());
		// Resend takes the topic and key from the decoded header, so the second record comes back
		// with key rk and the same body.
		producer.resend(message);
		producer.flush();
		List<ConsumerRecord<String, byte[]>> records = LocalServers.readRecords("mq-resend", 2);
		assertEquals(2, records.size());
		assertEquals("rk", records.get(1).key());
		assertEquals("again", LocalServers.decode(records.get(1).value()).getMessageBody());
	}

	@Test
	void queuingFailureThrowsOnlyWhenEnabled() throws Exception {
		RecordingFlow.FLOWS.clear();
		MessageProducer quiet = producer("message.evttraceid.setted=false");
		quiet.destroy();
		// Sending after destroy fails to queue, and with exception.throw.enabled off the failure
		// does not reach the caller.
		quiet.asynSend("mq-closed", "k", "b", "body");

		MessageProducer throwing = producer("message.evttraceid.setted=false", "exception.throw.enabled=true",
				"message.send.fail.flow.record=true", "message.send.flow.record.class=" + FLOW_CLASS);
		throwing.destroy();
		// With throwing on, the IllegalStateException from queuing is wrapped in MQException, and
		// a 03 flow for b9 is recorded.
		MQException e = assertThrows(MQException.class, () -> throwing.asynSend("mq-closed", "k", "b9", "body"));
		assertTrue(e.getCause() instanceof IllegalStateException);
		assertTrue(RecordingFlow.FLOWS.get(0).startsWith("03:b9:"));
	}
}
