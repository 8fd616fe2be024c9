/*
 * Wraps a Kafka producer for fire-and-forget log messages, configured from a classpath properties
 * file. Construction loads the file once. Keys prefixed with mq become producer properties; the
 * other keys set the logging switches, the send switch, the static flow-control settings, the
 * topics whose metadata is fetched early, and an optional daemon timer that rereads the switches.
 * asynSend checks each topic's remaining skip count and sends with a LogCallback when failure
 * logging is on. destroy, called by Spring, flushes and closes the producer and cancels the timer.
 */
package com.symetor.dp.mq.log.sender;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

/**
 * description 日志发送客户端封装类
 */
public class LogSender implements DisposableBean
{
    private static final Logger log = LogManager.getLogger(LogSender.class);

    /**  消息生产者属性文件*/
    private static final String PRODUCER_FLIE_NAME = "log-sender.properties";

    /**  消息生产者持有对象*/
    private Producer<String, String> producer;

    /**  消息发送异常日志记录开关*/
    private volatile boolean exceptionLogEnabled = false;

    /**  消息主动发送标识*/
    private volatile boolean messageSendFlag = true;

    /**  是否需要定时刷新参数(配置文件)*/
    private boolean startTimer = false;

    /**  是否需要记录mq异常*/
    private volatile boolean mqLogEnabled = false;

    //定时读取配置文件的定时器
    private Timer timer;

    //首次延迟时间(ms)
    private Long delay = 1800000L;

    //定时刷新时间间隔(ms)
    private Long period = 1800000L;

    /**  支持多个主题*/
    private String topicList = null;

    /**  消息生产者属性文件*/
    private String cfgFileName = null;

    /**
     * Reads log-sender.properties from the classpath; the two constructors differ only in which
     * resource name reaches initProducer.
     */
    public LogSender()
    {
        initProducer();
    }

    /**
     * A null or blank fileName falls back to log-sender.properties.
     */
    public LogSender(String fileName)
    {
        initProducer(fileName);
    }

    //定时刷新参数任务
    private TimerTask refreshtask = new TimerTask()
    {
        // As an instance field initializer, this task exists before either constructor body runs,
        // so initProducer can schedule it.
        @Override
        public void run()
        {
            long updateStartTm = System.currentTimeMillis();
            // Catching Throwable keeps the timer thread alive, because an exception escaping a
            // TimerTask would cancel the Timer and stop later refreshes.
            try
            {
                reloadByFixRate();
            }
            catch (Throwable e)
            {
                log.error(new StringBuilder("参数定时刷新失败,异常信息为:").append(e.getMessage()).toString(), e);
            }

            // The timing line is written after every run, whether it failed or not.
            if (log.isInfoEnabled())
            {
                // The elapsed time covers the whole reload, including a failed one.
                long costTm = System.currentTimeMillis() - updateStartTm;

                StringBuilder sb = new StringBuilder();
                sb.append("参数定时刷新完毕,耗时:");
                sb.append(costTm);
                sb.append("ms!");

                log.info(sb.toString());
            }
        }
    };

    /*
     * description 加载 producer相关属性参数
     */
    private void initProducer()
    {
        initProducer(null);
    }

    /*
     * description 加载 producer相关属性参数
     */
    private void initProducer(String fileNme)
    {
        InputStream is = null;
        Properties pps = new Properties();
        Properties producerPps = new Properties();
        
        try
        {
            // Blank names, including null, select the default resource.
            if (!StringUtils.hasText(fileNme))
            {
                fileNme = PRODUCER_FLIE_NAME;
            }
            // The name is remembered so reloadByFixRate rereads the same resource.
            cfgFileName = fileNme;
            is = this.getClass().getClassLoader().getResourceAsStream(fileNme);
            pps.load(is);
            Set<Map.Entry<Object, Object>> psets = pps.entrySet();
            for (Iterator<Map.Entry<Object, Object>> it = psets.iterator(); it.hasNext();)
            {
                Map.Entry<Object, Object> entry = it.next();
                // Keys loaded from a file are strings. Only keys starting with mq go to Kafka,
                // with their first three characters removed, so mq.bootstrap.servers becomes
                // bootstrap.servers.
                if (((String)entry.getKey()).startsWith("mq"))
                {
                    String propKey = ((String)entry.getKey()).substring(3);
                    producerPps.put(propKey, entry.getValue());
                }
            }

            // Each setting changes only when its property has text, so a missing key keeps the
            // field default. Boolean.valueOf yields true only for the text true in any letter
            // case, so any other text sets false.
            if (StringUtils.hasText(pps.getProperty("exception.log.enabled")))
            {
                exceptionLogEnabled = Boolean.valueOf(pps.getProperty("exception.log.enabled"));
            }

            if (StringUtils.hasText(pps.getProperty("message.send.flag")))
            {
                messageSendFlag = Boolean.valueOf(pps.getProperty("message.send.flag"));
            }

            if (StringUtils.hasText(pps.getProperty("message.monitor.enabled")))
            {
                LogRuntimeStatistics.setMonitorEnabled(Boolean.valueOf(pps.getProperty("message.monitor.enabled")));
            }

            // These two values go to static fields and affect every LogSender in the process. A
            // non-numeric value throws NumberFormatException, which is not an IOException, so it
            // leaves initProducer and the constructor.
            if (StringUtils.hasText(pps.getProperty("message.monitor.consistantfailtimes")))
            {
                LogRuntimeStatistics.setConsistantFailTimes(
                    Integer.parseInt(pps.getProperty("message.monitor.consistantfailtimes")));
            }

            if (StringUtils.hasText(pps.getProperty("message.monitor.failskiptimes")))
            {
                LogRuntimeStatistics.setFailThenSkipTimes(
                    Integer.parseInt(pps.getProperty("message.monitor.failskiptimes")));
            }

            if (StringUtils.hasText(pps.getProperty("refresh.properties.enabled")))
            {
                startTimer = Boolean.valueOf(pps.getProperty("refresh.properties.enabled"));
            }

            // Delay and period are timer milliseconds; both default to 1800000, which is 30
            // minutes.
            if (StringUtils.hasText(pps.getProperty("refresh.properties.delay")))
            {
                delay = Long.valueOf(pps.getProperty("refresh.properties.delay"));
            }

            if (StringUtils.hasText(pps.getProperty("refresh.properties.period")))
            {
                period = Long.valueOf(pps.getProperty("refresh.properties.period"));
            }

            if (StringUtils.hasText(pps.getProperty("message.topics")))
            {
                topicList = pps.getProperty("message.topics");
            }
            
            if (StringUtils.hasText(pps.getProperty("exception.mq.log.enabled")))
            {
                mqLogEnabled = Boolean.valueOf(pps.getProperty("exception.mq.log.enabled"));
            }

            // The producer is built only from the mq-prefixed keys gathered above.
            producer = new KafkaProducer<String, String>(producerPps);

            if (StringUtils.hasText(topicList))
            {
                // Topic names are split on commas without trimming, so a space after a comma
                // becomes part of the next name.
                String[] topicSplits = topicList.split(",");
                if (null != topicSplits && topicSplits.length > 0)
                {
                    for (int i = 0; i < topicSplits.length; i++)
                    {
                        String topicName = topicSplits[i];
                        // Loading the metadata here means the first send to the topic does not
                        // have to wait for it to arrive.
                        try
                        {
                            //预先获取主题分区信息,异常忽略
                            producer.partitionsFor(topicName);
                        }
                        catch (Throwable e)
                        {

                        }
                    }
                }
            }

            // timer为null且开启定时刷新时启动定时任务
            if (null == timer && startTimer)
            {
                // true - 创建守护线程
                timer = new Timer(true);
                // refreshtask - 定时任务
                // delay - 第一次运行时的延迟时间毫秒数
                // period - 定时执行的时间间隔
                timer.schedule(refreshtask, this.delay, this.period);
            }

        }
        catch (IOException e)
        {

        }
        finally
        {
            // The stream is null when the resource is missing, and errors while closing it are
            // ignored.
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (Throwable t)
                {

                }
            }
        }
    }

    /*
     * description 重新加载参数文件
     */
    private void reloadByFixRate()
    {
        InputStream is = null;
        Properties pps = new Properties();
        try
        {
            // Without a remembered file name there is nothing to reread.
            if (!StringUtils.hasText(cfgFileName))
            {
                return ;
            }

            is = this.getClass().getClassLoader().getResourceAsStream(this.cfgFileName);
            // Only the switches and the two flow-control thresholds are reapplied; producer
            // properties, topics, the timer settings and the refresh switch take effect only at
            // construction.
            pps.load(is);

            boolean exceptionLogTmp;
            if (StringUtils.hasText(pps.getProperty("exception.log.enabled")))
            {
                exceptionLogTmp = Boolean.valueOf(pps.getProperty("exception.log.enabled"));
                // A field is written only when the file value differs from it, and an absent key
                // leaves the current value in place.
                if (exceptionLogEnabled != exceptionLogTmp)
                {
                    exceptionLogEnabled = exceptionLogTmp;
                }
            }

            boolean messageSendFlagTmp;
            if (StringUtils.hasText(pps.getProperty("message.send.flag")))
            {
                messageSendFlagTmp = Boolean.valueOf(pps.getProperty("message.send.flag"));
                if (messageSendFlag != messageSendFlagTmp)
                {
                    messageSendFlag = messageSendFlagTmp;
                }
            }

            boolean monitorEnabled;
            if (StringUtils.hasText(pps.getProperty("message.monitor.enabled")))
            {
                monitorEnabled = Boolean.valueOf(pps.getProperty("message.monitor.enabled"));
                // Monitor state is static, so a reload by any LogSender switches flow control for
                // all of them.
                if (monitorEnabled != LogRuntimeStatistics.isMonitorEnabled())
                {
                    LogRuntimeStatistics.setMonitorEnabled(Boolean.valueOf(pps.getProperty("message.monitor.enabled")));
                }
            }

            int consFailTimes;
            if (StringUtils.hasText(pps.getProperty("message.monitor.consistantfailtimes")))
            {
                // A malformed number throws here and is caught below, so the settings after it in
                // this reload are not applied.
                consFailTimes = Integer.parseInt(pps.getProperty("message.monitor.consistantfailtimes"));
                if (consFailTimes != LogRuntimeStatistics.getConsistantFailTimes())
                {
                    LogRuntimeStatistics.setConsistantFailTimes(
                        Integer.parseInt(pps.getProperty("message.monitor.consistantfailtimes")));
                }
            }

            int failSkipTimes;
            if (StringUtils.hasText(pps.getProperty("message.monitor.failskiptimes")))
            {
                failSkipTimes = Integer.parseInt(pps.getProperty("message.monitor.failskiptimes"));
                if (failSkipTimes != LogRuntimeStatistics.getFailThenSkipTimes())
                {
                    LogRuntimeStatistics.setFailThenSkipTimes(
                        Integer.parseInt(pps.getProperty("message.monitor.failskiptimes")));
                }
            }
            
            boolean mqLogEnabledTmp;
            if (StringUtils.hasText(pps.getProperty("exception.mq.log.enabled")))
            {
                mqLogEnabledTmp = Boolean.valueOf(pps.getProperty("exception.mq.log.enabled"));
                if (mqLogEnabled != mqLogEnabledTmp)
                {
                    mqLogEnabled = mqLogEnabledTmp;
                }
            }
        }
        catch (Throwable e)
        {
            log.error(new StringBuilder("刷新参数文件过程中发生异常,异常信息为:").append(e.getMessage()).toString(), e);
        }
        finally
        {
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (Throwable t)
                {
                    log.error(new StringBuilder("关闭文件时发生异常,异常信息为:").append(t.getMessage()).toString(), t);
                }
            }
        }
    }

    /**
     * description 消息异步发送
     *
     * @param topicName 主题名
     * @param messageKey 消息key
     * @param messageBody 消息内容,用于异常时记录
     */
    public void asynSend(String topicName, String messageKey, String messageBody)
    {
        // This is read before the try. With the monitor off it is always 0, so the message is
        // sent; any nonzero count means the message is skipped.
        long failSkipCount = LogRuntimeStatistics.getFailSkipCount(topicName);
        try
        {
            // With sending switched off, the message is never sent or counted, and its body is
            // logged only when failure logging is on.
            if (messageSendFlag)
            {
                // 无剩余跳过次数时直接发送
                if (0 == failSkipCount)
                {
                    ProducerRecord<String, String> producerRecord = 
                            new ProducerRecord<String, String>(topicName, messageKey, messageBody);

                    // The callback, and with it failure counting and the reset of consecutive
                    // failures, exists only when failure logging is on; without it the monitor
                    // never sees send outcomes.
                    if (exceptionLogEnabled)
                    {
                        // The callback captures mqLogEnabled as it is now, so a later reload does
                        // not change callbacks already in flight.
                        LogCallback logCallback = new LogCallback(messageBody, topicName, mqLogEnabled);
                        producer.send(producerRecord, logCallback);
                    }
                    else
                    {
                        producer.send(producerRecord);
                    }
                }
                else
                {
                    // Skipped messages are dropped rather than queued. Only their key reaches the
                    // debug log, and the body reaches the error log when failure logging is on.
                    if (log.isDebugEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("msg business id:");
                        sb.append(messageKey);
                        sb.append(",已被动态流控!");

                        log.debug(sb.toString());
                    }

                    if (exceptionLogEnabled)
                    {
                        log.error(messageBody);
                    }

                    // 流控情况下,累计跳过次数
                    LogRuntimeStatistics.incrementSkipCount(topicName);
                }
            }
            else
            {
                if (exceptionLogEnabled)
                {
                    log.error(messageBody);
                }
            }
        }
        catch (Throwable t)
        {
            // Synchronous failures from building the record or handing it to the producer land
            // here. The monitor does not count them, and nothing is rethrown to the caller.
            if (mqLogEnabled)
            {
                // Only the exception message is logged, without the stack trace.
                log.error(t.getMessage());
            }

            if (exceptionLogEnabled)
            {
                log.error(messageBody);
            }
        }
    }

    /**
     * description 消息客户端flush,让消息缓存栈中所有消息都发出去
     */
    public void flush()
    {
        try
        {
            // Blocks until the records already handed to the producer complete; errors are logged,
            // not thrown.
            producer.flush();
        }
        catch (Throwable t)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("消息客户端flush过程中发生异常,异常信息为:");
            sb.append(t.getMessage());

            log.error(sb.toString(), t);
        }
    }

    /*
     * description 消息客户端关闭前先flush,再关闭客户端和定时器
     */
    public void destroy() throws Exception
    {
        try
        {
            // Flush runs before close so buffered records are sent first, and because flush logs
            // its own errors, close still runs.
            flush();
            producer.close();
            // The timer is null unless refresh was enabled at construction.
            if (null != timer)
            {
                timer.cancel();
            }

        }
        catch (Throwable t)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("消息客户端关闭过程中发生异常,异常信息为:");
            sb.append(t.getMessage());

            log.error(sb.toString(), t);
        }
    }

}
