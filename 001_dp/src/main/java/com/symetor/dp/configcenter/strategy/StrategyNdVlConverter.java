package com.symetor.dp.configcenter.strategy;

/**
 * 根据结点的路径取值的接口
 *
 */
public interface StrategyNdVlConverter {

	/**
	 * 给定一个树节点路径和一个对象，使用路径进行取值转换
	 */
	Object convert(String nodePath, Object obj);
	
}
