/*
 * Kafka key serializer that turns a String key into its UTF-8 bytes; a null or empty key
 * serializes to null, so the record is sent without a key.
 */
package com.symetor.dp.mq.producer;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class KeyEncoder implements Serializer<String> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {

	}

	@Override
	public byte[] serialize(String topic, String object) {
		byte[] respBytes = null;
		if (object != null && !"".equalsIgnoreCase(object)) {
			// The empty array is only a fallback in case encoding fails, and the catch leaves it
			// in place.
			respBytes = new byte[0];
			try {
				respBytes = object.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {

			}
		}
		return respBytes;
	}

	@Override
	public void close() {

	}

}
