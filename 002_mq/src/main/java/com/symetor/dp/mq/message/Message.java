/*
 * Serializable pair of a header with routing and tracing fields and a string body. Both fields
 * must be serializable for the message to go over the wire as one object, and the tests decode
 * records back into this shape.
 */
package com.symetor.dp.mq.message;

import java.io.Serializable;

/**
 * 消息: 消息头及消息体
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private MessageHeader messageHeader;

	private String messageBody;

	public MessageHeader getMessageHeader() {
		return messageHeader;
	}

	public void setMessageHeader(MessageHeader messageHeader) {
		this.messageHeader = messageHeader;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
}
