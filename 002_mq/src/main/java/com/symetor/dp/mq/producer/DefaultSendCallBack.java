/*
 * SendCallBack that logs send outcomes and hands failed sends to a persister. Successes are logged
 * only at debug level, with business id, key, topic, partition and offset. Failures are logged
 * with their stack trace when exceptionLogEnabled is set. If recordFailMsgFlow is on and a
 * MessageFlowPersist is present, a failure is also passed to it with the literal "03" and the
 * flags fixed at construction.
 */
package com.symetor.dp.mq.producer;

import com.symetor.dp.mq.client.producer.MessageFlowPersist;
import com.symetor.dp.mq.client.producer.SendCallBack;
import com.symetor.dp.mq.message.Message;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DefaultSendCallBack implements SendCallBack {

	private static final Logger log = LogManager.getLogger(DefaultSendCallBack.class);

	private boolean recordFailMsgFlow = false;
	private boolean exceptionLogEnabled = false;
	private MessageFlowPersist flowPersist;
	private boolean recordMessageFlow = false;
	private boolean resendFlag = false;
	private boolean newAsyncFlag = false;

	/**
	 * The flags have no setters, so each instance keeps one logging and persistence policy for its
	 * lifetime.
	 */
	public DefaultSendCallBack(boolean recordFailMsgFlow, boolean exceptionLogEnabled, boolean recordMessageFlow,
							   MessageFlowPersist flowPersist, boolean resendFlag, boolean newAsyncFlag) {
		super();
		this.recordFailMsgFlow = recordFailMsgFlow;
		this.exceptionLogEnabled = exceptionLogEnabled;
		this.flowPersist = flowPersist;
		this.recordMessageFlow = recordMessageFlow;
		this.resendFlag = resendFlag;
		this.newAsyncFlag = newAsyncFlag;
	}

	@Override
	public void onSend(Integer partition, Long offset, Message message, Exception e) {
		if (e == null) {
			// Checking the debug level first avoids building the string on the success path, which
			// runs for every delivered message.
			if (log.isDebugEnabled()) {
				StringBuilder sb  = new StringBuilder();
				sb.append("msg business id:").
				append(message.getMessageHeader().getBusinessId()).
				append(",key:").
				append(message.getMessageHeader().getKey()).
				append(",发送成功,topic:").
				append(message.getMessageHeader().getTopicName()).
				append(",partition:").
				append(partition).
				append(",offset:").
				append(offset);
				log.debug(sb.toString());
			}
		} else {
			if (exceptionLogEnabled) {
				StringBuilder sb  = new StringBuilder();
				sb.append("msg business id:").
				append(message.getMessageHeader().getBusinessId()).
				append(",key:").
				append(message.getMessageHeader().getKey()).
				append(",msg id:").
				append(message.getMessageHeader().getMessageId()).
				append(",发送失败,异常信息为:").
				append(e.getMessage());
				log.error(sb.toString(), e);
			}
			// A null flowPersist turns off failure recording even when recordFailMsgFlow is true.
			if (recordFailMsgFlow && flowPersist != null) {
				// recordMessageFlow is not checked here; like the resend and async flags, it is
				// only passed on to the persister together with the exception's message.
				flowPersist.addProduceFlow(message, "03", recordMessageFlow, this.resendFlag, this.newAsyncFlag, e.getMessage());
			}
		}
	}

}
