/*
 * A caller implements this source of the trace, serial, tenant and message ids that the producer
 * writes into headers.
 */
package com.symetor.dp.mq.utils;

/**
 * 消息头id生成器, 由调用方实现, 类名配置在producer.properties的generate.messageid.class
 */
public interface MqMsgId {

	public String getEvtTraceId();

	public String getSndSerialNo();

	public String getMultitenancyId();

	public String getMsgId();
}
