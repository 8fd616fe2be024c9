/*
 * Represents one node of the strategy tree. It holds its own and its parent's id, the path for the
 * left value, the expected right value, the comparator with its option, and an optional value
 * converter. Strategy builds the tree by calling insertJuniorNode on the root again and again, and
 * walks it through getChildList and isLeaf. The child list is created on the first added child, so
 * a node with no children has a null list.
 */
package com.symetor.dp.configcenter.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 策略树节点
 *
 */
public class StrategyNode {

	/**
	 * 本节点编号
	 */
	private String selfId;
	
	/**
	 * 父节点编号
	 */
	private String parentNodeId;
	
	/**
	 * 父节点
	 */
	private StrategyNode parentNode;
	
	/**
	 * 子节点列表
	 */
	private List<StrategyNode> childList;
	
	/**
	 * 节点比较的左侧值路径
	 */
	private String comparedPath;
	
	/**
	 * 右侧值
	 */
	private Object comparedValue;
	
	/**
	 * 比较器
	 */
	private StrategyNodeComparator nodeComparator;
	
	/**
	 * 比较器需要使用的配置项
	 */
	private String optionValue;//需要的比较器配置
	
	/**
	 * 节点取值转换器，仅在策略未设置取值转换器时使用
	 */
	private StrategyNdVlConverter nodeValueConverter;
	
	/**
	 * 给定一个子节点，将其插入到父节点编号对应的节点下
	 */
	public boolean insertJuniorNode(StrategyNode treeNode){
		
		// Checks this node first, then each subtree in list order, for a node whose id equals the
		// new node's parent id ignoring case. The first match takes the node and the search stops.
		// Returns false when nothing matches, so the caller can retry once the parent is in the
		// tree.
		String juniorParentId = treeNode.getParentNodeId();
		if (this.getSelfId().equalsIgnoreCase(juniorParentId)){
			
			// The back link to the parent is set only here; calling addChildNode on its own does
			// not set it.
			treeNode.setParentNode(this);
			addChildNode(treeNode);
			return true;
			
		}else {
			
			List<StrategyNode> childList = getChildList();
			if (childList == null){
				return false;
			}
			int childNumber = childList.size();
			
			for (int i = 0; i < childNumber; i++){
				StrategyNode childNode = childList.get(i);
				boolean insertFlag = childNode.insertJuniorNode(treeNode);
				if (insertFlag){
					return true;
				}
			}
			
			return false;
			
		}
		
	}
	
	public void addChildNode(StrategyNode treeNode){
		
		initChildList();
		childList.add(treeNode);
		
	}
	
	private void initChildList(){
		
		if (childList == null){
			childList = new ArrayList<StrategyNode>();
		}
		
	}
	
	/**
	 * 判断是否是叶子节点
	 */
	public boolean isLeaf(){
		// A passing path through the tree in Strategy.judgeRequest ends at a node for which this
		// returns true.
		if (childList == null){
			return true;
		}else if (childList.isEmpty()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 判断节点的校验情况
	 */
	public boolean judgeRequest(String reqPkg){

		return false;
		
	}
	
	
	public String getSelfId() {
		return selfId;
	}

	public void setSelfId(String selfId) {
		this.selfId = selfId;
	}

	public String getParentNodeId() {
		return parentNodeId;
	}

	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}

	public StrategyNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(StrategyNode parentNode) {
		this.parentNode = parentNode;
	}

	public List<StrategyNode> getChildList() {
		return childList;
	}

	public void setChildList(List<StrategyNode> childList) {
		this.childList = childList;
	}

	public String getComparedPath() {
		return comparedPath;
	}

	public void setComparedPath(String comparedPath) {
		this.comparedPath = comparedPath;
	}

	public Object getComparedValue() {
		return comparedValue;
	}

	public void setComparedValue(Object comparedValue) {
		this.comparedValue = comparedValue;
	}

	public StrategyNodeComparator getNodeComparator() {
		return nodeComparator;
	}

	public void setNodeComparator(StrategyNodeComparator nodeComparator) {
		this.nodeComparator = nodeComparator;
	}

	public String getOptionValue() {
		return optionValue;
	}

	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}

	public StrategyNdVlConverter getNodeValueConverter() {
		return nodeValueConverter;
	}

	public void setNodeValueConverter(
			StrategyNdVlConverter nodeValueConverter) {
		this.nodeValueConverter = nodeValueConverter;
	}
}
