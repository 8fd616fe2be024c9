/*
 * Builds a tree of StrategyNode checks from comma-separated config lines and tests a request
 * against it. initStrategy picks the root line and then tries to attach each other line under its
 * parent by id. judgeRequest requires the root's comparison to pass and then searches depth-first
 * for one passing path down to a leaf. Left values are read through XMLUtils with the strategy's
 * converter if one is set; otherwise the node's own converter is used, or null when the node has
 * none. The redis and CAS addresses and the map given to judgeRequest go unchanged to every
 * comparator call.
 */
package com.symetor.dp.configcenter.strategy;

import com.symetor.dp.zookeeper.ZookeeperException;
import com.symetor.dp.zookeeper.utils.ClassCacheUtils;
import com.symetor.dp.zookeeper.utils.XMLUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class Strategy {

	private static final Logger logger = LogManager.getLogger(Strategy.class);
	
	private StrategyNode root;
	
	private StrategyNdVlConverter nodeValueConverter;
	
	/**
	 * The converter is optional, and with a null class name each node falls back to its own
	 * converter. A null or empty list leaves root null, and judgeRequest then returns false for
	 * every request.
	 */
	public Strategy(String converterClassName, List<String> strategyNodeList){
		
		if (converterClassName != null){
			nodeValueConverter = (StrategyNdVlConverter) 
					ClassCacheUtils.getObjectForName(converterClassName);
		}
		
		if (strategyNodeList != null && 
				strategyNodeList.size() > 0){
			initStrategy(new LinkedList<String>(strategyNodeList));
		}
		
	}
	

	public StrategyNdVlConverter getNodeValueConverter() {
		return nodeValueConverter;
	}


	public void setNodeValueConverter(StrategyNdVlConverter nodeValueConverter) {
		this.nodeValueConverter = nodeValueConverter;
	}



	public StrategyNode getRoot() {
		return root;
	}

	public void setRoot(StrategyNode root) {
		this.root = root;
	}


	public boolean judgeRequest(Object obj, String redisAddress,
			String casAddress,Map<String, String> coherMap) {
		
		boolean judgeResult = false;
		
		if (this.root != null){
			
			String comparedPath = this.root.getComparedPath();
			Object leftValue = null;
			if (nodeValueConverter != null){
				leftValue = XMLUtils.getLeftValue(comparedPath, 
						obj, nodeValueConverter);
			}else{//使用节点定义的转换器
				if (leftValue == null && this.root.getNodeValueConverter() != null){
					leftValue = XMLUtils.getLeftValue(comparedPath, 
							obj, root.getNodeValueConverter());
				}else{
					leftValue = XMLUtils.getLeftValue(comparedPath,
							obj, null);
				}
			}
			boolean comparedResult = this.root.getNodeComparator().compare(
					leftValue, this.root.getComparedValue(),
					redisAddress, casAddress,
					this.root.getOptionValue(), coherMap);
			
			// A failing root ends the check at once with false, so no child is looked at.
			if (!comparedResult){
				if (logger.isDebugEnabled()){
					StringBuilder sb = new StringBuilder();
					sb.append("node id:")
						.append(this.root.getSelfId())
						.append(",compared left value:")
						.append(leftValue)
						.append(",比较失败");
					logger.debug(sb.toString());
				}
				return judgeResult;
			}
			
			//判断是否有子节点
			if (this.root.getChildList() != null && 
					this.root.getChildList().isEmpty() == false){
				//首先处理自己的子节点
				Stack<StrategyNode> strategyStack = new Stack<StrategyNode>();
				
				int childNumber = this.root.getChildList().size();
				
				// Top-level children are pushed from last to first, so the first child is popped
				// and tried first.
				for (int i = childNumber - 1; i >= 0; i--){
					StrategyNode child = this.root.getChildList().get(i);
					strategyStack.push(child);
				}
				
				// Runs a depth-first search. A node that passes either ends the search as a
				// passing leaf or pushes its children. A node that fails drops its whole subtree,
				// and the search moves on to what is left on the stack. The result stays false if
				// the stack empties without a passing leaf.
				while (strategyStack.isEmpty() == false){
					StrategyNode sn = strategyStack.pop();
					// A descendant without a comparator stops the whole check with a
					// ZookeeperException rather than counting as a failed comparison.
					if (sn.getNodeComparator() == null){
						logger.error(new StringBuilder("strategy node id:")
							.append(sn.getSelfId())
							.append(",校验器没有配置!").toString());
						throw new ZookeeperException(
							new StringBuilder("strategy node id:")
							.append(sn.getSelfId())
							.append(",校验器没有配置!").toString());
					}
					Object snLeftValue = null;
					if (nodeValueConverter != null){
						snLeftValue = XMLUtils.getLeftValue(sn.getComparedPath(), 
								obj, nodeValueConverter);
					}else{//使用节点定义的转换器
						if (sn.getNodeValueConverter() != null){
							snLeftValue = XMLUtils.getLeftValue(sn.getComparedPath(),
									obj, sn.getNodeValueConverter());
						}else{
							snLeftValue = XMLUtils.getLeftValue(sn.getComparedPath(), 
									obj, null);
						}
					}
					boolean snCompareResult = sn.getNodeComparator().compare(
							snLeftValue, sn.getComparedValue(), 
							redisAddress, casAddress, 
							sn.getOptionValue(), coherMap);
					
					if (snCompareResult){
						//判断是不是叶子结点
						if (sn.isLeaf()){
							judgeResult = true;
							return judgeResult;
						}else{
							List<StrategyNode> childNodeList = sn.getChildList();
							int childNodeNumber = childNodeList.size();
							// Deeper children are pushed in list order, so here the last child is
							// popped first, unlike at the top level.
							for (int i = 0; i < childNodeNumber; i++){
								StrategyNode nodeChild = childNodeList.get(i);
								strategyStack.push(nodeChild);
							}
						}
					}else{
													
						if (logger.isDebugEnabled()){
							StringBuilder sb = new StringBuilder();
							sb.append("strategy node id:")
								.append(sn.getSelfId())
								.append(",compared left value:")
								.append(snLeftValue)
								.append(",校验没有通过!");
							logger.debug(sb.toString());
						}
					}
				}
			}else{
				// A root with no children is its own leaf, so passing it is enough.
				judgeResult = true;
			}
			
		}
		
		return judgeResult;
		
	}

	/**
	 * The root is the first line with a blank parent id. That line is removed from the list passed
	 * in; the constructor passes a copy, so a config's own list keeps it.
	 */
	public void initStrategy(List<String> strategyNodeList){

		if (strategyNodeList != null && strategyNodeList.size() > 0){
			
			//首先创建根节点
			for (int i = 0; i < strategyNodeList.size(); i++){
				
				String strategyNodeStr = strategyNodeList.get(i);
				// This split drops trailing empty fields, so a line needs more than two fields
				// left after that to be considered. A blank second field marks the root; for
				// example 1,,Cmp,path,v gives id 1 and an empty parent.
				String[] strNodeEleList = strategyNodeStr.split(",");
				if (strNodeEleList == null || strNodeEleList.length <= 2){
					continue;
				}
				
				if (StringUtils.hasText(strNodeEleList[1]) == false){
				
					StrategyNode root = createStrategyNode(strategyNodeStr);
					
					this.setRoot(root);
					
					// Only the first line with a blank parent becomes root. It is removed from the
					// list so it is not queued again below as a child.
					strategyNodeList.remove(i);
					break;
					
				}
				
			}
			
			if (this.root == null){
				throw new ZookeeperException(
						new StringBuilder("没有设置根节点,策略信息为:")
							.append(strategyNodeList.toString())
							.toString());
			}
			
			LinkedList<StrategyNode> strategyNodeQueue = new LinkedList<StrategyNode>();
			
			for (int k = 0; k < strategyNodeList.size(); k++){
				strategyNodeQueue.add(createStrategyNode(strategyNodeList.get(k)));
			}
			
			// The number of insert attempts is capped at 0+1+...+n for n queued lines, for example
			// 6 for 3 lines. If every parent is present, each pass over the remaining queue places
			// at least one more line, so this many attempts suffice for lines in any order.
			int totalNumber = 0;
			for (int m = 0; m <= strategyNodeList.size(); m++){
				totalNumber += m;
			}
			
			for (int p = 0; p < totalNumber && 
					strategyNodeQueue.isEmpty() == false; p++){
				StrategyNode strategyNode = strategyNodeQueue.pop();
				boolean insertResult = this.root.insertJuniorNode(strategyNode);
				// A line whose parent is not in the tree yet goes to the back of the queue. Lines
				// still unplaced when the count runs out are left out of the tree.
				if (insertResult == false){
					strategyNodeQueue.add(strategyNode);
				}
			}
			
		}
		
	}
	
	/**
	 * The fields are, in order: id, parent id, comparator class name, compared path, compared
	 * value and an optional option value. A line with fewer than five fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private StrategyNode createStrategyNode(String strategyNodeStr){
		
		// Trailing empty fields are kept, so a blank compared value is read as "".
		String[] strNodeEleList = strategyNodeStr.split(",", -1);
		
		StrategyNode strategyNode = new StrategyNode();
		strategyNode.setSelfId(strNodeEleList[0]);
		strategyNode.setParentNodeId(strNodeEleList[1]);
		strategyNode.setNodeComparator((StrategyNodeComparator)
				ClassCacheUtils.getObjectForName(strNodeEleList[2]));
		//根据树的节点路径设置节点取值转换器
		strategyNode.setComparedPath(strNodeEleList[3]);
		// A path flagged by XMLUtils.containsSpecialConfig gets NodeValueConverterImpl as the
		// node's converter, which is used only when the strategy has no converter of its own.
		if (XMLUtils.containsSpecialConfig(strNodeEleList[3])){
			strategyNode.setNodeValueConverter(
					(StrategyNdVlConverter)ClassCacheUtils
						.getObjectForName("com.symetor.dp.configcenter.strategy.NodeValueConverterImpl"));
		}		
		// Class names are matched ignoring case. For the in and not-in comparators the value is a
		// #-separated list turned into map keys, so A#B becomes {A=, B=}. Every other comparator
		// gets the raw string.
		if("com.symetor.dp.configcenter.strategy.comparator.LocalInOperator".equalsIgnoreCase(
				strNodeEleList[2]) || 
				"com.symetor.dp.configcenter.strategy.comparator.LocalNotInOperator".equalsIgnoreCase(
						strNodeEleList[2])){
			//校验器时in和not in的情况
			String comparedValue = strNodeEleList[4];
			String[] comparedValueList = comparedValue.split("#");
			Map<String, String> comparedMap = new HashMap<String, String>();
			for (int i = 0; i < comparedValueList.length; i++){
				comparedMap.put(comparedValueList[i], "");
			}
			strategyNode.setComparedValue(comparedMap);
		}else {
			strategyNode.setComparedValue(strNodeEleList[4]);
		}
		
		// The option value stays null when the line has only five fields.
		if (strNodeEleList.length > 5){
			strategyNode.setOptionValue(strNodeEleList[5]);
		}
		return strategyNode;
	}
	
}
