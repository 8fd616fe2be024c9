/*
 * Wraps a Kafka producer that sends String-keyed Message objects and is configured from
 * producer.properties on the classpath. Construction reads the file once: keys beginning with "mq"
 * become Kafka client settings, and the other keys set the flags, id generator, flow-persistence
 * object, monitoring thresholds and topic-to-service routing held in fields. Every public send
 * goes through the private six-argument asynSend, which builds a header and may record a produce
 * flow. It then sends to Kafka, skips the message when RuntimeStatistics reports a skip count, or,
 * when sending is switched off, hands it to the inner-service invoker. An optional daemon Timer
 * rereads part of the same file at a fixed rate and replaces the flags and the callback that later
 * sends read; destroy flushes and closes the producer and stops the timer.
 */
package com.symetor.dp.mq.producer;

import com.symetor.dp.mq.client.producer.MessageByInner;
import com.symetor.dp.mq.client.producer.MessageFlowPersist;
import com.symetor.dp.mq.client.producer.Producer;
import com.symetor.dp.mq.client.producer.SendCallBack;
import com.symetor.dp.mq.exception.MQException;
import com.symetor.dp.mq.message.Message;
import com.symetor.dp.mq.message.MessageHeader;
import com.symetor.dp.mq.utils.MqMsgId;
import com.symetor.dp.zookeeper.utils.ClassCacheUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

/**
 * Implements Producer for callers and DisposableBean so a Spring container calls destroy on
 * shutdown. Instance field initialisers, including refreshtask and topicServiceMap, run before
 * either constructor body calls initProducer, so both exist when initProducer uses them.
 */
public class MessageProducer implements DisposableBean, Producer {
    private static final Logger log = LogManager.getLogger(MessageProducer.class);

    /**
     * Classpath resource read through the class loader by both initProducer and reloadByFixRate.
     * If the resource is absent, getResourceAsStream returns null and Properties.load fails with a
     * NullPointerException.
     */
    private static final String PRODUCER_FLIE_NAME = "producer.properties";

    //kafka消息生产者
    private org.apache.kafka.clients.producer.Producer<String, Message> producer;

    /**
     * 异常是否打印日志
     */
    private boolean exceptionLogEnabled = false;

    /**
     * 异常是否抛出
     */
    private boolean exceptionThrowEnabled = false;

    /**
     * 是否自动产生MessageId
     */
    private boolean generateMessageId = false;

    //消息id生成类
    private MqMsgId mqMsgId;

    /**
     * Default callback used by the four-argument asynSend. It is built from recordFailMsgFlow,
     * exceptionLogEnabled, recordMessageFlow, flowPersist, resendFlag and newAsyncFlag, so
     * initProducer creates it only after those are read, and reloadByFixRate replaces it when any
     * of them changes.
     */
    private DefaultSendCallBack sendCallBack;

    //是否重用业务id作为消息id
    private boolean messageIdReuseBusinessId = false;

    //是否记录消息流水
    private boolean recordMessageFlow = false;

    //是否设置消息多租户id及分布式事务id
    private boolean evttraceidSetted = true;

    //消息流水持久化类
    private MessageFlowPersist flowPersist;

    //是否对失败消息记录流水
    private boolean recordFailMsgFlow = false;

    //消息发送开关,如果设置为false,则不再发送消息
    private boolean messageSendFlag = true;

    //是否本地调用
    private boolean localInvokeFlag = false;

    //是否直连服务
    private boolean innerserviceFlag = false;

    //是否开启定时任务
    private boolean startTimer = false;

    //配置刷新计时器
    private Timer timer;

    //定时任务延迟
    private Long delay = 1800000L;

    //定时任务定时刷新间隔
    private Long period = 1800000L;

    //消息topic列表
    private String topicList = null;

    //是否异步重发
    private boolean resendFlag = false;

    //是否采用新异步方式
    private boolean newAsyncFlag = false;

    //topic与服务的映射
    private Map<String, String> topicServiceMap = new ConcurrentHashMap<String, String>();

    //直连服务id串
    private String innerServiceId = null;

    //路由键字段id
    private String shardingKeyId;

    //直连服务类
    MessageByInner innerServiceInvoker;

    /**
     * 初始化
     */
    public MessageProducer() {
        // With no address argument, bootstrap.servers can come only from the file's mq-prefixed
        // entries.
        this.initProducer(null);
    }

    /**
     * 初始化
     *
     * @param bootServerAddr
     */
    public MessageProducer(String bootServerAddr) {
        // A non-blank address overrides any bootstrap.servers taken from the file's mq-prefixed
        // entries; a null or blank one leaves the file value in place.
        this.initProducer(bootServerAddr);
    }

    /**
     * 计时器扫描
     */
    private TimerTask refreshtask = new TimerTask() {
        // Runs on the Timer thread, first after delay and then every period milliseconds; both
        // default to 1800000 ms, i.e. 30 minutes. Catching Throwable keeps the task alive, because
        // an exception escaping a TimerTask would end the Timer thread and stop all later
        // refreshes.
        public void run() {
            long updateStartTm = System.currentTimeMillis();
            try {
                reloadByFixRate();
            } catch (Throwable e) {
                log.error(new StringBuilder("参数定时刷新失败,异常信息为:").append(e.getMessage()).toString(), e);
            }
            long costTm = System.currentTimeMillis() - updateStartTm;
            if (log.isInfoEnabled()) {
                log.info(new StringBuilder("参数定时刷新完毕,耗时:").append(costTm).append("ms!").toString());
            }
        }
    };

    /**
     * 重加载
     */
    private void reloadByFixRate() {
        // Rereads producer.properties and applies only keys that have text; an absent or blank key
        // leaves the current value, except the sharding key id, which is cleared. Kafka client
        // settings, timer settings, message.topics, message.evttraceid.setted and
        // message.innerservice.class are read only at construction, so changing them needs a new
        // instance.
        InputStream is = null;
        Properties pps = new Properties();
        try {
            // Set when a flag the DefaultSendCallBack is built from changes, so the callback is
            // rebuilt once at the end rather than once per flag.
            boolean recreateCallback = false;
            is = this.getClass().getClassLoader().getResourceAsStream(PRODUCER_FLIE_NAME);
            // Any exception from here on, such as a NullPointerException for an absent resource or
            // a NumberFormatException from an integer monitor key, goes to the outer catch. The
            // keys after the failing one are then not applied and the callback is not rebuilt.
            pps.load(is);
            if (StringUtils.hasText(pps.getProperty("exception.log.enabled"))) {
                // Boolean.valueOf yields true only for "true" in any letter case, so a value such
                // as "yes" or "1" turns the flag off.
                boolean exceptionLogTmp = Boolean.valueOf(pps.getProperty("exception.log.enabled"));
                if (exceptionLogEnabled != exceptionLogTmp) {
                    exceptionLogEnabled = exceptionLogTmp;
                    recreateCallback = true;
                }
            }

            if (StringUtils.hasText(pps.getProperty("exception.throw.enabled"))) {
                boolean exceptionThrowTmp = Boolean.valueOf(pps.getProperty("exception.throw.enabled"));
                if (exceptionThrowEnabled != exceptionThrowTmp) {
                    exceptionThrowEnabled = exceptionThrowTmp;
                }
            }
            if (StringUtils.hasText(pps.getProperty("generate.messageid"))) {
                boolean generateMessageTmp = Boolean.valueOf(pps.getProperty("generate.messageid"));
                if (generateMessageId != generateMessageTmp) {
                    generateMessageId = generateMessageTmp;
                    // The generator is looked up only when the flag turns on. Turning the flag off
                    // keeps the loaded mqMsgId, which asynSend still uses for trace fields while
                    // evttraceidSetted is on.
                    if (generateMessageTmp) {
                        mqMsgId = (MqMsgId) ClassCacheUtils.getObjectForName(pps.getProperty("generate.messageid.class"));
                    }
                }
            }

            if (StringUtils.hasText(pps.getProperty("messageid.reuse.businessid"))) {
                boolean messageIdReuseBusinessTmp = Boolean.valueOf(pps.getProperty("messageid.reuse.businessid"));
                if (messageIdReuseBusinessId != messageIdReuseBusinessTmp) {
                    messageIdReuseBusinessId = messageIdReuseBusinessTmp;
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.send.flow.record"))) {
                boolean recordMessageFlowTmp = Boolean.valueOf(pps.getProperty("message.send.flow.record"));
                if (recordMessageFlow != recordMessageFlowTmp) {
                    recordMessageFlow = recordMessageFlowTmp;
                    recreateCallback = true;
                    // flowPersist is created at most once: while an instance exists, a new
                    // message.send.flow.record.class value is not picked up.
                    if (recordMessageFlowTmp && flowPersist == null) {
                        flowPersist = (MessageFlowPersist) ClassCacheUtils.getObjectForName(pps.getProperty("message.send.flow.record.class"));
                    }
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.send.fail.flow.record"))) {
                boolean recordFailMsgFlowTmp = Boolean.valueOf(pps.getProperty("message.send.fail.flow.record"));
                if (recordFailMsgFlow != recordFailMsgFlowTmp) {
                    recordFailMsgFlow = recordFailMsgFlowTmp;
                    recreateCallback = true;
                    // Shares the single flowPersist with the produce-flow flag, so whichever flag
                    // turns on first loads it, and both use the same object.
                    if (recordFailMsgFlowTmp && flowPersist == null) {
                        flowPersist = (MessageFlowPersist) ClassCacheUtils.getObjectForName(pps.getProperty("message.send.flow.record.class"));
                    }
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.send.fail.asyncsend"))) {
                boolean resendFlagTmp = Boolean.valueOf(pps.getProperty("message.send.fail.asyncsend"));
                // The resend mode is passed to the callback and to failure flows; this class does
                // not resend failed messages on its own.
                if (resendFlagTmp != resendFlag) {
                    recreateCallback = true;
                    resendFlag = resendFlagTmp;
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.send.fail.asyncsend.bkab"))) {
                boolean newAsyncFlagTmp = Boolean.valueOf(pps.getProperty("message.send.fail.asyncsend.bkab"));
                if (newAsyncFlagTmp != newAsyncFlag) {
                    recreateCallback = true;
                    newAsyncFlag = newAsyncFlagTmp;
                }
            }

            if (StringUtils.hasText(pps.getProperty("exception.throw.enabled"))) {
                boolean exceptionThrowEnabledTmp = Boolean.valueOf(pps.getProperty("exception.throw.enabled"));
                if (exceptionThrowEnabled != exceptionThrowEnabledTmp) {
                    exceptionThrowEnabled = exceptionThrowEnabledTmp;
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.send.flag"))) {
                boolean messageSendFlagTmp = Boolean.valueOf(pps.getProperty("message.send.flag"));
                // Switching message.send.flag off at runtime sends later messages down the
                // non-Kafka branch of asynSend; the Kafka producer stays open.
                if (messageSendFlag != messageSendFlagTmp) {
                    messageSendFlag = messageSendFlagTmp;
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.local.invoke.flag"))) {
                boolean localInvokeFlagTmp = Boolean.valueOf(pps.getProperty("message.local.invoke.flag"));
                if (localInvokeFlag != localInvokeFlagTmp) {
                    localInvokeFlag = localInvokeFlagTmp;
                }
            }

            if (StringUtils.hasText(pps.getProperty("message.innerservice.flag"))) {
                boolean innerserviceFlagTmp = Boolean.valueOf(pps.getProperty("message.innerservice.flag"));
                if (innerserviceFlag != innerserviceFlagTmp) {
                    innerserviceFlag = innerserviceFlagTmp;
                }
            }

            //是否监控
            if (StringUtils.hasText(pps.getProperty("message.monitor.enabled"))) {
                boolean monitorEnabled = Boolean.valueOf(pps.getProperty("message.monitor.enabled"));
                // These are static RuntimeStatistics calls, so the values are not kept in this
                // producer's fields. Each one is written only when it differs from the value
                // RuntimeStatistics reports.
                if (monitorEnabled != RuntimeStatistics.isMonitorEnabled()) {
                    RuntimeStatistics.setMonitorEnabled(Boolean.valueOf(pps.getProperty("message.monitor.enabled")));
                }
            }

            //连续失败次数阈值
            if (StringUtils.hasText(pps.getProperty("message.monitor.consistantfailtimes"))) {
                // Integer.parseInt throws on a non-numeric value, which ends the refresh through
                // the outer catch.
                int consFailTimes = Integer.parseInt(pps.getProperty("message.monitor.consistantfailtimes"));
                if (consFailTimes != RuntimeStatistics.getConsistantFailTimes()) {
                    RuntimeStatistics.setConsistantFailTimes(Integer.parseInt(pps.getProperty("message.monitor.consistantfailtimes")));
                }
            }

            //自动跳过次数阈值
            if (StringUtils.hasText(pps.getProperty("message.monitor.failskiptimes"))) {
                int failSkipTimes = Integer.parseInt(pps.getProperty("message.monitor.failskiptimes"));
                if (failSkipTimes != RuntimeStatistics.getFailThenSkipTimes()) {
                    RuntimeStatistics.setFailThenSkipTimes(Integer.parseInt(pps.getProperty("message.monitor.failskiptimes")));
                }
            }

            //透传服务id
            if (StringUtils.hasText(pps.getProperty("message.innerservice.serviceid"))) {
                String innerServiceIdTmp = pps.getProperty("message.innerservice.serviceid");
                // A value equal to innerServiceId, ignoring letter case, counts as unchanged.
                // Example: "orders,svcA#pay,svcB#bad" gives {orders=svcA, pay=svcB}, because
                // entries without exactly two comma-separated parts are dropped.
                if (!innerServiceIdTmp.equalsIgnoreCase(innerServiceId)) {
                    String[] innserServicelits = innerServiceIdTmp.split("#");
                    Map<String, String> topicServiceMapTmp = new ConcurrentHashMap<String, String>();
                    if (innserServicelits != null && innserServicelits.length > 0) {
                        for (int i = 0; i < innserServicelits.length; i++) {
                            String oneTopicStr = innserServicelits[i];
                            String[] topicServiceSplits = oneTopicStr.split(",");
                            if (topicServiceSplits != null && topicServiceSplits.length == 2) {
                                topicServiceMapTmp.put(topicServiceSplits[0], topicServiceSplits[1]);
                            }
                        }
                    }
                    // The map is built on its own and then swapped in with one assignment, so a
                    // concurrent asynSend reads either the old map or the complete new one, never
                    // a half-filled one.
                    topicServiceMap = topicServiceMapTmp;
                }
            }

            //路由键字段id
            if (StringUtils.hasText(pps.getProperty("message.innerservice.shardingkey.id"))) {
                String shardingKeyIdTmp = pps.getProperty("message.innerservice.shardingkey.id");
                if (!shardingKeyIdTmp.equalsIgnoreCase(shardingKeyId)) {
                    shardingKeyId = shardingKeyIdTmp;
                }
            } else {
                // Unlike the other keys, a missing or blank sharding key id clears the current
                // value.
                if (StringUtils.hasText(shardingKeyId)) {
                    shardingKeyId = null;
                }
            }

            if (recreateCallback) {
                // Gets the current values of all six inputs, including flowPersist, which may have
                // just been loaded above.
                sendCallBack = new DefaultSendCallBack(recordFailMsgFlow, exceptionLogEnabled, recordMessageFlow, flowPersist, resendFlag, newAsyncFlag);
            }

        } catch (Throwable t) {
            // The error is logged and the refresh ends; fields already changed earlier in this run
            // keep their new values.
            log.error(new StringBuilder("刷新参数文件过程中发生异常,异常信息为:").append(t.getMessage()).toString(), t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                    log.error(new StringBuilder("关闭文件时发生异常,异常信息为:").append(t.getMessage()).toString(), t);
                }
            }
        }
    }

    /**
     * 初始化
     *
     * @param bootServerAddr
     */
    private void initProducer(String bootServerAddr) {
        // Reads producer.properties once, copies the mq-prefixed entries into the Kafka
        // configuration and sets every flag and helper object. It then creates the KafkaProducer,
        // requests metadata for the listed topics, builds the default callback and, if enabled,
        // starts the refresh timer. The order matters: the flags and flowPersist must be set
        // before the callback is built.
        InputStream is = null;
        Properties pps = new Properties();
        Properties producerPps = new Properties();
        try {
            is = this.getClass().getClassLoader().getResourceAsStream(PRODUCER_FLIE_NAME);
            pps.load(is);
            //设置producer创建的属性
            Set<Map.Entry<Object, Object>> entrys = pps.entrySet();
            for (Map.Entry<Object, Object> entry : entrys) {
                // Three characters are dropped, the "mq" prefix and one separator, so
                // "mq.acks=all" reaches Kafka as "acks=all". Keys are cast to String, which holds
                // for entries that Properties.load creates.
                if (((String) entry.getKey()).startsWith("mq")) {
                    String propKey = ((String) entry.getKey()).substring(3);
                    producerPps.put(propKey, entry.getValue());
                }
            }

            if (StringUtils.hasText(bootServerAddr)) {
                producerPps.put("bootstrap.servers", bootServerAddr);
            }

            if (StringUtils.hasText(pps.getProperty("exception.log.enabled"))) {
                exceptionLogEnabled = Boolean.valueOf(pps.getProperty("exception.log.enabled"));
            }

            if (StringUtils.hasText(pps.getProperty("exception.throw.enabled"))) {
                exceptionThrowEnabled = Boolean.valueOf(pps.getProperty("exception.throw.enabled"));
            }
            if (StringUtils.hasText(pps.getProperty("generate.messageid"))) {
                generateMessageId = Boolean.valueOf(pps.getProperty("generate.messageid"));
            }

            if (StringUtils.hasText(pps.getProperty("messageid.reuse.businessid"))) {
                messageIdReuseBusinessId = Boolean.valueOf(pps.getProperty("messageid.reuse.businessid"));
            }

            // Defaults to true, so header trace fields are generated from mqMsgId unless this key
            // is set to something other than "true".
            if (StringUtils.hasText(pps.getProperty("message.evttraceid.setted"))) {
                evttraceidSetted = Boolean.valueOf(pps.getProperty("message.evttraceid.setted"));
            }

            // asynSend fills the header from mqMsgId when evttraceidSetted (true by default) is on
            // and calls it for message ids when generateMessageId is on.
            if ((generateMessageId || evttraceidSetted) && StringUtils.hasText(pps.getProperty("generate.messageid.class"))) {
                mqMsgId = (MqMsgId) ClassCacheUtils.getObjectForName(pps.getProperty("generate.messageid.class"));
            }

            if (StringUtils.hasText(pps.getProperty("message.send.flow.record"))) {
                recordMessageFlow = Boolean.valueOf(pps.getProperty("message.send.flow.record"));
            }

            if (StringUtils.hasText(pps.getProperty("message.send.fail.flow.record"))) {
                recordFailMsgFlow = Boolean.valueOf(pps.getProperty("message.send.fail.flow.record"));
            }

            // Loaded once if either flow flag is on. Without the class name only an error is
            // logged and flowPersist stays null, so asynSend skips recording the produce flow.
            if (recordMessageFlow || recordFailMsgFlow) {
                if (StringUtils.hasText(pps.getProperty("message.send.flow.record.class"))) {
                    flowPersist = (MessageFlowPersist) ClassCacheUtils.getObjectForName(pps.getProperty("message.send.flow.record.class"));
                } else {
                    log.error("message.send.flow.record.class 属性没有设置!");
                }
            }

            if (StringUtils.hasText(pps.getProperty("exception.throw.enabled"))) {
                exceptionThrowEnabled = Boolean.valueOf(pps.getProperty("exception.throw.enabled"));
            }

            if (StringUtils.hasText(pps.getProperty("message.send.flag"))) {
                messageSendFlag = Boolean.valueOf(pps.getProperty("message.send.flag"));
            }

            if (StringUtils.hasText(pps.getProperty("message.local.invoke.flag"))) {
                localInvokeFlag = Boolean.valueOf(pps.getProperty("message.local.invoke.flag"));
            }

            if (StringUtils.hasText(pps.getProperty("message.innerservice.flag"))) {
                innerserviceFlag = Boolean.valueOf(pps.getProperty("message.innerservice.flag"));
            }

            // The invoker is loaded whenever its class is named, regardless of
            // message.innerservice.flag; asynSend needs both the flag and the invoker to use it.
            if (StringUtils.hasText(pps.getProperty("message.innerservice.class"))) {
                innerServiceInvoker = (MessageByInner) ClassCacheUtils.getObjectForName(pps.getProperty("message.innerservice.class"));
            }
            //监控开关
            if (StringUtils.hasText(pps.getProperty("message.monitor.enabled"))) {
                RuntimeStatistics.setMonitorEnabled(Boolean.valueOf(pps.getProperty("message.monitor.enabled")));
            }

            //连续失败次数阈值
            if (StringUtils.hasText(pps.getProperty("message.monitor.consistantfailtimes"))) {
                RuntimeStatistics.setConsistantFailTimes(Integer.parseInt(pps.getProperty("message.monitor.consistantfailtimes")));
            }

            //自动跳过次数阈值
            if (StringUtils.hasText(pps.getProperty("message.monitor.failskiptimes"))) {
                RuntimeStatistics.setFailThenSkipTimes(Integer.parseInt(pps.getProperty("message.monitor.failskiptimes")));
            }

            //定时刷新开关
            if (StringUtils.hasText(pps.getProperty("refresh.properties.enabled"))) {
                // The timer settings are read only here; reloadByFixRate does not revisit them.
                startTimer = Boolean.valueOf(pps.getProperty("refresh.properties.enabled"));
            }

            //定时刷新延时
            if (StringUtils.hasText(pps.getProperty("refresh.properties.delay"))) {
                // Long.valueOf throws NumberFormatException on a non-numeric value. That is not an
                // IOException, so it leaves the constructor.
                delay = Long.valueOf(pps.getProperty("refresh.properties.delay"));
            }

            //定时器刷新间隔
            if (StringUtils.hasText(pps.getProperty("refresh.properties.period"))) {
                period = Long.valueOf(pps.getProperty("refresh.properties.period"));
            }

            //刷新指定的topic元数据
            if (StringUtils.hasText(pps.getProperty("message.topics"))) {
                topicList = pps.getProperty("message.topics");
            }

            //是否异步重发
            if (StringUtils.hasText(pps.getProperty("message.send.fail.asyncsend"))) {
                resendFlag = Boolean.valueOf(pps.getProperty("message.send.fail.asyncsend"));
            }
            //是否采用新异步方式
            if (StringUtils.hasText(pps.getProperty("message.send.fail.asyncsend.bkab"))) {
                newAsyncFlag = Boolean.valueOf(pps.getProperty("message.send.fail.asyncsend.bkab"));
            }

            //直连服务id
            if (StringUtils.hasText(pps.getProperty("message.innerservice.serviceid"))) {
                // Uses the same topic,service#topic,service format as reloadByFixRate, but writes
                // directly into the field's map, which is still empty during construction.
                innerServiceId = pps.getProperty("message.innerservice.serviceid");
                String[] innserServicelits = innerServiceId.split("#");
                if (innserServicelits != null && innserServicelits.length > 0) {
                    for (int i = 0; i < innserServicelits.length; i++) {
                        String oneTopicStr = innserServicelits[i];
                        String[] topicServiceSplits = oneTopicStr.split(",");
                        if (topicServiceSplits != null && topicServiceSplits.length == 2) {
                            topicServiceMap.put(topicServiceSplits[0], topicServiceSplits[1]);
                        }
                    }
                }
            }

            //路由键字段id
            if (StringUtils.hasText(pps.getProperty("message.innerservice.shardingkey.id"))) {
                shardingKeyId = pps.getProperty("message.innerservice.shardingkey.id");
            }

            //kafaka消息生产者初始化
            producer = new KafkaProducer<String, Message>(producerPps);
            // This asks Kafka for each listed topic's partitions up front, so metadata is cached
            // before the first send. The topics are comma-separated, and a topic whose lookup
            // fails is logged and skipped.
            if (StringUtils.hasText(topicList)) {
                if (log.isInfoEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("开始获取topic元数据:");
                    sb.append(topicList);
                    log.info(sb.toString());
                }
                String[] topicSplits = topicList.split(",");
                if (topicSplits != null && topicSplits.length > 0) {
                    for (int i = 0; i < topicSplits.length; i++) {
                        String topicName = topicSplits[i];
                        try {
                            producer.partitionsFor(topicName);
                        } catch (Throwable t) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("topic:");
                            sb.append(topicName);
                            sb.append("元数据获失败!");
                            log.error(sb.toString(), t);
                        }
                    }
                }

                try {
                    // Construction then pauses for two seconds. An interrupt during the sleep is
                    // swallowed and construction continues.
                    Thread.sleep(2 * 1000);
                } catch (Throwable t) {
                }
            }

            if (log.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("mq producer创建成功, server address:");
                sb.append(producerPps.get("bootstrap.servers"));
                log.info(sb.toString());
            }

            //创建发送回调方法
            sendCallBack = new DefaultSendCallBack(recordFailMsgFlow, exceptionLogEnabled, recordMessageFlow, flowPersist, resendFlag, newAsyncFlag);

            // The timer == null check keeps refreshtask from being scheduled twice; a TimerTask
            // can be scheduled only once. new Timer(true) starts a daemon thread, so the timer
            // does not keep the JVM running if destroy is never called.
            if (timer == null && startTimer) {
                timer = new Timer(true);
                timer.schedule(refreshtask, delay, period);
                if (log.isInfoEnabled()) {
                    log.info("参数定时刷新器创建成功!");
                }
            }
        } catch (IOException e) {
            // Only IOException is handled here. Other exceptions, such as a NullPointerException
            // for an absent resource or a bad number, propagate out of the constructor.
            log.error(new StringBuilder("创建消息producer过程中发生异常,异常信息为:").append(e.getMessage()).toString(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                    log.error(new StringBuilder("关闭文件时发生异常，异常信息为:").append(t.getMessage()).toString(), t);
                }
            }
        }
    }

    @Override
    public void asynSend(String topicName, String messageKey, String businessId, String messageBody) {
        // Reads sendCallBack at call time, so a callback rebuilt by the refresh timer applies to
        // all later sends.
        asynSend(topicName, messageKey, businessId, messageBody, sendCallBack);
    }

    /**
     * 异步发送消息
     *
     * @param topicName
     * @param messageKey
     * @param businessId
     * @param messageBody
     */
    public void asynSendWithoutCallback(String topicName, String messageKey, String businessId, String messageBody) {
        // With a null callback no DefaultMessageCallback is created and Kafka gets a null
        // callback, so delivery failures are not reported through a callback. Exceptions raised
        // during the call itself still go through asynSend's catch.
        asynSend(topicName, messageKey, businessId, messageBody, null);
    }

    /**
     * 异步发送消息
     *
     * @param topicName
     * @param messageKey
     * @param businessId
     * @param messageBody
     * @param headerMap
     */
    public void asynSendWithoutCallback(String topicName, String messageKey, String businessId, String messageBody, Map<String, String> headerMap) {
        // headerMap values take priority over generated trace fields; only evtTraceId, sndSerialNo
        // and multitenancyId are read from it.
        asynSend(topicName, messageKey, businessId, messageBody, null, headerMap);
    }

    /**
     * 异步发送消息
     *
     * @param topicName
     * @param messageKey
     * @param businessId
     * @param messageBody
     */
    public void asynSend(String topicName, String messageKey, String businessId, String messageBody, SendCallBack callBack) {
        // A null headerMap leaves all three trace fields to mqMsgId, when the generator is present
        // and evttraceidSetted is on.
        asynSend(topicName, messageKey, businessId, messageBody, callBack, null);
    }

    /**
     * 异步发送消息
     *
     * @param topicName
     * @param messageKey
     * @param businessId
     * @param messageBody
     */
    private void asynSend(String topicName, String messageKey, String businessId, String messageBody, SendCallBack callBack, Map<String, String> headerMap) {
        // Returns once the record is handed to the Kafka client or routed elsewhere; the Kafka
        // delivery outcome reaches only the callback. The Message is created before the try so the
        // catch block can still record it as a failure flow, even if it is only partly built.
        long startTm = System.currentTimeMillis();
        Message message = new Message();
        //消息流水记录耗时
        long flowCostTime = 0;
        try {
            message.setMessageBody(messageBody);
            MessageHeader header = new MessageHeader();
            header.setBusinessId(businessId);
            header.setKey(messageKey);
            header.setTopicName(topicName);
            if (headerMap != null) {
                // Only non-null values are copied. An empty string is copied, but the checks below
                // treat it as missing and replace it from mqMsgId.
                if (headerMap.get("evtTraceId") != null)
                    header.setEvtTraceId(headerMap.get("evtTraceId"));
                if (headerMap.get("sndSerialNo") != null)
                    header.setSndSerialNo(headerMap.get("sndSerialNo"));
                if (headerMap.get("multitenancyId") != null)
                    header.setMultitenancyId(headerMap.get("multitenancyId"));
            }

            // Without generate.messageid.class there is no generator, and the fields stay as given.
            if (!StringUtils.hasText(header.getEvtTraceId()) && evttraceidSetted && mqMsgId != null) {
                header.setEvtTraceId(mqMsgId.getEvtTraceId());
            }
            if (!StringUtils.hasText(header.getSndSerialNo()) && evttraceidSetted && mqMsgId != null) {
                header.setSndSerialNo(mqMsgId.getSndSerialNo());
            }
            if (!StringUtils.hasText(header.getMultitenancyId()) && evttraceidSetted && mqMsgId != null) {
                header.setMultitenancyId(mqMsgId.getMultitenancyId());
            }
            //设置单独的头部msgid
            String msgId = null;
            // Example: with reuse on and businessId "B1", the header message id is "B1"; with
            // reuse off or a blank businessId it comes from mqMsgId.getMsgId(). With
            // generateMessageId off, msgId stays null and the throttling log lines show null.
            if (generateMessageId) {
                if (messageIdReuseBusinessId && StringUtils.hasText(businessId)) {
                    msgId = businessId;
                } else {
                    msgId = mqMsgId.getMsgId();
                }
                header.setMessageId(msgId);
            }

            //记录发送时间
            header.setSendTime(new Timestamp(System.currentTimeMillis()));
            // The send time is set after the header fields are filled and before the produce flow
            // is written, so the recorded flow includes it.
            message.setMessageHeader(header);
            //记录生产流水
            if (recordMessageFlow && flowPersist != null) {
                // Produce flow is written before the send, so it exists even for messages that are
                // later throttled or fail. Without a loaded flow class the message is sent unrecorded.
                long flowPeristStartTime = System.currentTimeMillis();
                flowPersist.addProduceFlow(message);
                flowCostTime = System.currentTimeMillis() - flowPeristStartTime;
            }
            //如果采用真实发送消息
            if (messageSendFlag) {
                // A nonzero skip count for this topic from RuntimeStatistics means the message is
                // not given to Kafka. It is instead counted through incrementSkipCount and, if
                // enabled, written as a failure flow with code "03" and the reason text.
                long failSkipCount = RuntimeStatistics.getFailSkipCount(topicName);
                if (0 == failSkipCount) {
                    ProducerRecord<String, Message> producerRecord = new ProducerRecord<String, Message>(topicName, messageKey, message);
                    DefaultMessageCallback messageCallBack = null;
                    if (callBack != null) {
                        // Wraps the message together with the caller's callback so that the Kafka
                        // completion is reported against this message.
                        messageCallBack = new DefaultMessageCallback(message, callBack);
                    }
                    // Kafka's send returns once the record is buffered, and broker errors arrive
                    // in the callback. Exceptions thrown during the call itself fall into the
                    // catch below.
                    producer.send(producerRecord, messageCallBack);
                } else {
                    if (log.isInfoEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("msg business id:");
                        sb.append(businessId);
                        sb.append(",msg id:");
                        sb.append(msgId);
                        sb.append(",已被动态流控!");
                        log.info(sb.toString());
                    }
                    RuntimeStatistics.incrementSkipCount(topicName);
                    //记录失败记录
                    try {
                        if (this.recordFailMsgFlow) {
                            long flowPeristStartTime = System.currentTimeMillis();
                            flowPersist.addProduceFlow(message, "03", this.recordMessageFlow, resendFlag, newAsyncFlag, "动态流控");
                            flowCostTime += System.currentTimeMillis() - flowPeristStartTime;
                        }
                    } catch (Throwable t) {

                    }
                    //抛出异常
                    if (exceptionThrowEnabled) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("msg business id:");
                        sb.append(businessId);
                        sb.append(",msg id:");
                        sb.append(msgId);
                        sb.append(",已被动态流控!");
                        // The outer catch receives this MQException, skips writing a failure flow
                        // for it and rethrows it unchanged; it is also logged there if
                        // exceptionLogEnabled is on.
                        throw new MQException(sb.toString(), null);
                    }
                }
            } else {
                if (log.isInfoEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("business id:");
                    sb.append(businessId);
                    sb.append(",关闭消息发送,本地调用开关:");
                    sb.append(localInvokeFlag);
                    log.info(sb.toString());
                }
                // With sending off and local invoke off, the message goes to the service mapped to
                // its topic; a topic missing from topicServiceMap passes a null service id. With
                // local invoke on, or without the flag or the invoker, nothing is sent and only a
                // produce flow, if written, remains.
                if (!localInvokeFlag) {
                    //透传
                    if (innerserviceFlag && innerServiceInvoker != null) {
                        innerServiceInvoker.sendbyinner(topicServiceMap.get(topicName), message);
                    }
                }
            }
        } catch (Throwable t) {
            // Reached by exceptions from header building, id generation, flow recording, the Kafka
            // send call or the inner-service call. Logging and rethrowing are separate switches,
            // so with both off the caller sees no error at all.
            StringBuilder sb = new StringBuilder();
            sb.append("msg key:");
            sb.append(messageKey);
            sb.append(",business id:");
            sb.append(businessId);
            sb.append("消息发送发生异常,异常信息为:");
            sb.append(t.getMessage());
            if (exceptionLogEnabled) {
                log.error(sb.toString(), t);
            }
            //记录失败记录
            try {
                // The throttling branch above throws MQException after writing its own failure
                // flow, so leaving that type out avoids a second record for the same message.
                if (this.recordFailMsgFlow && !(t instanceof MQException)) {
                    long flowPeristStartTime = System.currentTimeMillis();
                    flowPersist.addProduceFlow(message, "03", this.recordMessageFlow, resendFlag, newAsyncFlag, t.getMessage());
                    flowCostTime += System.currentTimeMillis() - flowPeristStartTime;
                }
            } catch (Throwable t1) {

            }
            if (exceptionThrowEnabled) {
                // Exceptions other than MQException are wrapped in a new MQException whose message
                // carries the key and business id, with the original as its cause.
                if (t instanceof MQException)
                    throw (MQException) t;
                else
                    throw new MQException(sb.toString(), t);
            }
        } finally {
            if (log.isInfoEnabled()) {
                // Logged on every path, including when an exception is thrown; flowCostTime is the
                // sum of every flow-persistence call made for this message.
                long costTm = System.currentTimeMillis() - startTm;
                StringBuilder sb = new StringBuilder();
                sb.append("message key:");
                sb.append(messageKey);
                sb.append("消息发送结束,");
                sb.append("耗时:");
                sb.append(costTm);
                sb.append("ms,流水记录耗时:");
                sb.append(flowCostTime);
                log.info(sb.toString());
            }
        }

    }

    /**
     * 获取路由键
     *
     * @param messageBody
     * @return
     */
    private String getShardingKey(String messageBody, String shardingKeyid) {
        // Finds a value by text search, without parsing: first occurrence of the id anywhere in
        // the body, then the next colon, then text from two characters past the colon up to the
        // next double quote. Example: body {"uid":"42","x":1} with id "uid" puts the colon at
        // index 6 and returns substring(8, 10) = "42". Returns null if either input is blank or
        // any marker is not found.
        String shardingKey = null;
        if (StringUtils.hasText(messageBody) && StringUtils.hasText(shardingKeyid)) {
            int shardingKeyIndex = messageBody.indexOf(shardingKeyid);
            if (-1 != shardingKeyIndex) {
                int colonIndex = messageBody.indexOf(":", shardingKeyIndex);
                if (-1 != colonIndex) {
                    int endIndex = messageBody.indexOf("\"", colonIndex + 2);
                    if (-1 != endIndex) {
                        shardingKey = messageBody.substring(colonIndex + 2, endIndex);
                    }
                }
            }
        }
        return shardingKey;
    }

    /**
     * 重发
     *
     * @param msg
     */
    public void resend(Message msg) {
        // Sends with the topic and key stored in the message header and no callback, so the
        // outcome is not observed here. The finally block logs completion even if send throws, and
        // the exception still reaches the caller.
        if (msg == null)
            return;
        try {
            ProducerRecord<String, Message> producerRecord = new ProducerRecord<String, Message>(msg.getMessageHeader().getTopicName(), msg.getMessageHeader().getKey(), msg);
            producer.send(producerRecord);
        } finally {
            if (log.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("消息business id:");
                sb.append(msg.getMessageHeader().getBusinessId());
                sb.append(",重发结束!");
                log.info(sb.toString());
            }
        }
    }

    /**
     * flush数据
     */
    public void flush() {
        // Kafka's flush blocks until previously buffered records have completed, sent or failed;
        // an error here is logged and not rethrown.
        try {
            producer.flush();
        } catch (Throwable t) {
            StringBuilder sb = new StringBuilder();
            sb.append("消息客户端flush过程中发生异常,异常信息为:");
            sb.append(t.getMessage());
            log.error(sb.toString(), t);
        }
    }

    @Override
    public void destroy() {
        // Flushes before closing so buffered records are attempted. All three steps share one try,
        // so an exception from close skips timer.cancel; it is only logged.
        try {
            flush();
            producer.close();
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            StringBuilder sb = new StringBuilder();
            sb.append("消息客户端关闭过程中发生异常,异常信息为:");
            sb.append(t.getMessage());
            log.error(sb.toString(), t);
        }
    }
}
