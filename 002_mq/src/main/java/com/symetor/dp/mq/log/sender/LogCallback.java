/*
 * Kafka send callback that reports each send's outcome for its topic to LogRuntimeStatistics. A
 * failed send adds to the topic's failure count and logs the message body at error level, plus the
 * exception message when that is enabled. A successful send resets the topic's consecutive-failure
 * count.
 */
package com.symetor.dp.mq.log.sender;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * description 消息发送回调类
 */
public class LogCallback implements Callback
{
    private static final Logger logger = LogManager.getLogger(LogCallback.class);

    /**
     * Message body of the record, logged only when the send fails.
     */
    private String log;

    /** 主题名*/
    private String topicName;

    /** 是否输出mq异常信息*/
    private boolean mqLogEnabled = false;

    public LogCallback(String log, String topicName, boolean mqLogEnabled)
    {
        this.log = log;
        this.topicName = topicName;
        this.mqLogEnabled = mqLogEnabled;
    }

    /**
     * @see Callback#onCompletion(RecordMetadata, Exception)
     */
    public void onCompletion(RecordMetadata rm, Exception exception)
    {
        if (null != exception)
        {
            // 消息发送失败,累计失败次数
            LogRuntimeStatistics.incrementFailCount(topicName);
            logger.error(log);

            if (mqLogEnabled)
            {
                // The exception text is logged on its own line, without a stack trace.
                logger.error(exception.getMessage());
            }
        }
        else
        {
            // 发送成功,重置连续失败次数
            LogRuntimeStatistics.resetConsistantFailCount(topicName);
        }
    }

}
