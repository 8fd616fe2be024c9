/*
 * Keeps thread-safe in-memory maps from component path to server address list and to status
 * string, filled by the setters and read back by the getters.
 */
package com.symetor.dp.zookeeper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZookeeperCacheImpl implements ZookeeperCache {
    
    
    //组件路径-组件地址列表映射表
    private ConcurrentHashMap<String, List<String>> compAddressMap = new ConcurrentHashMap<String, List<String>>();
    
    //组件路径-状态
    private ConcurrentHashMap<String, String> compStatusMap = new ConcurrentHashMap<String, String>();
    
    
    public void setCompStatus(String compPath, String status){
        compStatusMap.put(compPath, status);
    }
    
    public void setCompAddr(String compPath, List<String> compAddrList){
        if(compAddrList != null && !compAddrList.isEmpty()){
            compAddressMap.put(compPath, compAddrList);
        }else{
        	// A null or empty list drops the path, so getCompSrvList then returns null rather than
        	// an empty list.
        	compAddressMap.remove(compPath);
        }
    }
    
    public String getCompStatus(String compPath){
        return compStatusMap.get(compPath);
    }
    
    public List<String> getCompSrvList(String compPath){
        return compAddressMap.get(compPath);
    }
    /**
     * 将所有组件状态重置为不同步
     */
    public void resetUnSynchronizeStat(){
        for (Map.Entry<String, String> entry : compStatusMap.entrySet()) {
            // Overwriting existing keys while iterating a ConcurrentHashMap is allowed; paths
            // added during the loop may or may not be reset.
            compStatusMap.put(entry.getKey(), "unsynchronized");
        }
    }
}
