/*
 * Keeps per-topic send statistics in a static concurrent map, so the sender and its send callbacks
 * drive flow control together. Failures reported by callbacks and skips reported by the sender go
 * to the topic's TopicRuntimeInfo, together with the two static thresholds. The sender queries the
 * remaining skip count before each send. While the monitor switch is off, every operation does
 * nothing or returns zero, and each one creates the topic's entry lazily on first use.
 */
package com.symetor.dp.mq.log.sender;

import com.symetor.dp.mq.producer.TopicRuntimeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * description 消息发送过程中,运行时相关统计信息
 */
public class LogRuntimeStatistics
{
    //主题名 -> 运行时相关统计信息类对象
    private static Map<String,TopicRuntimeInfo> topicRuntimeStatistics = 
            new ConcurrentHashMap<String, TopicRuntimeInfo>();

    /**  流控关闭时查询剩余跳过次数返回的默认值*/
    private final static long ZERO_FAIL_COUNT = 0L;

    /**  失败之后跳过后续多少条消息的发送*/
    public static int failThenSkipTimes = 2000;

    /**  连续失败次数达到多少之后,跳过后续failThenSkipTimes消息的发送*/
    public static int consistantFailTimes = 20;

    /**  流控开关,默认关闭*/
    private static boolean monitorEnabled = false;


    /**
     * description 消息发送失败,累计失败次数
     */
    public static void incrementFailCount(String topicName)
    {
        // When monitoring is off no entry is created, so failures during that time are not
        // counted.
        if (monitorEnabled)
        {
            TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
            if (null == topicRuntime)
            {
                // Calling putIfAbsent and then get makes racing threads share whichever instance
                // won, so no counts are lost to a discarded duplicate.
                topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
                topicRuntime = topicRuntimeStatistics.get(topicName);
            }

            // The current thresholds are read on each call, so a reload changes them for later
            // failures without rebuilding any entries.
            topicRuntime.incrementFailCount(consistantFailTimes, failThenSkipTimes);
        }
    }

    /**
     * description 失败跳过次数累计
     */
    public static void incrementSkipCount(String topicName)
    {
        if (monitorEnabled)
        {
            TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
            if (null == topicRuntime)
            {
                topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
                topicRuntime = topicRuntimeStatistics.get(topicName);
            }

            topicRuntime.incrementSkipCount(failThenSkipTimes);
        }
    }

    /**
     * description 消息发送成功时,重置连续失败次数
     */
    public static void resetConsistantFailCount(String topicName)
    {
        if (monitorEnabled)
        {
            TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
            if (null == topicRuntime)
            {
                topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
                topicRuntime = topicRuntimeStatistics.get(topicName);
            }

            topicRuntime.resetConsistantFailCount();
        }
    }

    /**
     * description 实时查询剩余跳过次数
     */
    public static long getFailSkipCount(String topicName)
    {
        // With the monitor off this returns 0, which LogSender.asynSend treats as permission to
        // send; with the monitor on, querying an unknown topic also creates an empty entry for it.
        if (monitorEnabled)
        {
            TopicRuntimeInfo topicRuntime = topicRuntimeStatistics.get(topicName);
            if (null == topicRuntime)
            {
                topicRuntimeStatistics.putIfAbsent(topicName, new TopicRuntimeInfo());
                topicRuntime = topicRuntimeStatistics.get(topicName);
            }

            return topicRuntime.getFailSkipCount();
        }
        else
        {
            return ZERO_FAIL_COUNT;
        }
    }


    //=========================================get/set==========================================

    public static boolean isMonitorEnabled()
    {
        return monitorEnabled;
    }

    public static void setMonitorEnabled(boolean monitorEnabled)
    {
        LogRuntimeStatistics.monitorEnabled = monitorEnabled;
    }

    /**
     * These settings are static, so they are shared by every LogSender, and the last file loaded
     * or reloaded wins.
     */
    public static void setConsistantFailTimes(int consistantFailTimes)
    {
        LogRuntimeStatistics.consistantFailTimes = consistantFailTimes;
    }

    public static void setFailThenSkipTimes(int failThenSkipTimes)
    {
        LogRuntimeStatistics.failThenSkipTimes = failThenSkipTimes;
    }

    public static int getFailThenSkipTimes()
    {
        return failThenSkipTimes;
    }

    public static int getConsistantFailTimes()
    {
        return consistantFailTimes;
    }

}
