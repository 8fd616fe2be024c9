/*
 * Serializable header carried with each message: the topic and key the message was sent under, its
 * business id, trace and send serial ids, a tenant id, a message id and the send time. It has only
 * plain accessors, with no validation or defaults, so any field stays null until a setter is
 * called.
 */
package com.symetor.dp.mq.message;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 消息头
 */
public class MessageHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private String businessId;

	private String key;

	private String topicName;

	private String evtTraceId;

	private String sndSerialNo;

	private String multitenancyId;

	/**
	 * In the producer tests this equals the business id when reuse is switched on, and otherwise
	 * holds the generator's id.
	 */
	private String messageId;

	/**
	 * java.sql.Timestamp is a serializable Date subclass, so the send time travels with the
	 * header.
	 */
	private Timestamp sendTime;

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getEvtTraceId() {
		return evtTraceId;
	}

	public void setEvtTraceId(String evtTraceId) {
		this.evtTraceId = evtTraceId;
	}

	public String getSndSerialNo() {
		return sndSerialNo;
	}

	public void setSndSerialNo(String sndSerialNo) {
		this.sndSerialNo = sndSerialNo;
	}

	public String getMultitenancyId() {
		return multitenancyId;
	}

	public void setMultitenancyId(String multitenancyId) {
		this.multitenancyId = multitenancyId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Timestamp getSendTime() {
		return sendTime;
	}

	public void setSendTime(Timestamp sendTime) {
		this.sendTime = sendTime;
	}
}
