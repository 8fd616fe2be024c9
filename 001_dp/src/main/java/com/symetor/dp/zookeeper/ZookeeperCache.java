package com.symetor.dp.zookeeper;

import java.util.List;

/**
* <b>本地缓存接口</b><br>
* <br>
* 存储zookeeper配置在本地的数据
*/
public interface ZookeeperCache {

	/**
	 * 设置zk节点状态
	 * 
	 * @param compPath
	 *            组件路径
	 * @param status
	 *            节点状态
	 */
	public void setCompStatus(String compPath, String status);
	
	/**
	 * 设置组件地址列表
	 * @param compPath 组件路径
	 * @param addrs 组件地址列表
	 */
	public void setCompAddr(String compPath, List<String> addrs);
	

	/**
	 * 获得本地缓存的指定zk节点的状态
	 * 
	 * @param compPath
	 *            组件路径
	 * @return 节点状态
	 */
	public String getCompStatus(String compPath);
	
	/**
	 * 获取缓存中组件的地址列表
	 * 
	 * @param compPath 组件路径
	 */
	public List<String> getCompSrvList(String compPath);
	
	/**
	 * 重置存储的节点状态为到未同步状态，
	 */
	public void resetUnSynchronizeStat();
}
