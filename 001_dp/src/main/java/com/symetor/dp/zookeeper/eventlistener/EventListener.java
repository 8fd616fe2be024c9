/*
 * Callback contract that receives a ZooKeeper client together with a watched event.
 */
package com.symetor.dp.zookeeper.eventlistener;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.ZooKeeper;

public interface EventListener {
    
    void onEvent(ZooKeeper zooKeeper, WatchedEvent event);
    
}
