/*
 * Kafka value serializer that writes a whole Message as a Hessian 2 object graph into an in-memory
 * byte array. An IOException while writing is logged and rethrown as a SerializationException, so
 * the send fails. Errors while closing the streams are only logged, so bytes already produced are
 * still returned. configure and close do nothing, so calls share no state.
 */
package com.symetor.dp.mq.producer;

import com.caucho.hessian.io.Hessian2Output;
import com.symetor.dp.mq.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ValueEncoder implements Serializer<Message> {
	
	private static final Logger log = LogManager.getLogger(ValueEncoder.class);

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		
	}

	@Override
	public byte[] serialize(String topic, Message object) {
		// An IOException fails the send as a SerializationException.
		byte[] respBytes = new byte[0];
		ByteArrayOutputStream os = null;
		Hessian2Output h2o = null;
		try {
			os = new ByteArrayOutputStream();
			h2o = new Hessian2Output(os);
			h2o.writeObject(object);
			// Hessian2Output buffers its output, so it must be flushed before reading the byte
			// array or the result could be incomplete.
			h2o.flush();
			respBytes = os.toByteArray();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new SerializationException(e.getMessage(), e);
		} finally {
			// Both streams are closed in finally, on success and on failure alike. Each close has
			// its own catch, so a failure closing the Hessian stream still lets the byte stream
			// close.
			if (h2o != null) {
				try {
					h2o.close();
				} catch (IOException e) {
					log.error("关闭Hession序列化输出流时发生异常,异常信息为:" + e.getMessage(), e);
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					log.error("关闭Hession序列化输出字节流时发生异常,异常信息为:" + e.getMessage(), e);
				}
			}
		}
		return respBytes;
	}

	@Override
	public void close() {
		
	}

}
