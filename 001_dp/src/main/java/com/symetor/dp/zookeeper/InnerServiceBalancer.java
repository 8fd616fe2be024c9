package com.symetor.dp.zookeeper;

import java.util.List;

/**
 * 内部组件服务负载均衡服务接口
 */
public interface InnerServiceBalancer {
	/**
	 * 根据组件Id获得组件地址
	 * @param compId 组件Id
	 */
	public String getCompAddressByCompId(String compId);
	
	/**
	 * 根据组件Id获得该组件所有可调用的地址列表
	 * @param compId 组件Id
	 */
	public List<String> getAddressesByCompId(String compId);
	
	/**
	 * 注册组件地址
	 * @param compId 组件Id
	 * @param address 组件地址
	 */
	public void registerCompSrvAddress(String compId, String address);
	
	/**
	 * 关闭ZookeeperClient服务
	 */
	public void closeZk();
	
}
