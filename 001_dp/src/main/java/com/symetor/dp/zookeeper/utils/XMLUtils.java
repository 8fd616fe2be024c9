/*
 * Fetches the left-hand value of a strategy comparison from a request that is either an XML string
 * or an object, trying a shared NodeValueConverterImpl for special paths, then a supplied
 * converter, then lookup by element name, then SpEL.
 */
package com.symetor.dp.zookeeper.utils;

import com.symetor.dp.configcenter.strategy.NodeValueConverterImpl;
import com.symetor.dp.configcenter.strategy.StrategyNdVlConverter;

/**
 * 请求报文取值工具
 */
public class XMLUtils {

	private static final NodeValueConverterImpl SPECIAL_CONVERTER = new NodeValueConverterImpl();

	/**
	 * 取报文中第一个名为elementName的元素的文本, 没有时为null
	 */
	public static String getElementText(String xmlPacket, String elementName) {
		// Appending [0] gives the indexed form that convertWithInd takes, selecting the first
		// match.
		return (String) SPECIAL_CONVERTER.convertWithInd(elementName + "[0]", xmlPacket);
	}

	/**
	 * 路径为"XPATH:"开头的xpath, 或"name[n]"形式的第n个元素时, 需要NodeValueConverterImpl取值
	 */
	public static boolean containsSpecialConfig(String pathOrNodeId) {
		// For example "orderNo[2]" and " orderNo[0] " match because the text is trimmed first;
		// "orderNo" and "orderNo[x]" do not.
		return pathOrNodeId != null && (pathOrNodeId.startsWith(NodeValueConverterImpl.XP_PREFIX)
				|| pathOrNodeId.trim().matches(".*\\[\\d+\\]"));
	}

	/**
	 * 取策略节点比较的左侧值: xml报文上的特殊路径由NodeValueConverterImpl取值, 其次使用给定的转换器,
	 * 否则xml报文按元素名取值, 对象按SpEL取值
	 */
	public static Object getLeftValue(String comparedPath, Object obj, StrategyNdVlConverter converter) {
		if (obj instanceof String && containsSpecialConfig(comparedPath)) {
			if (comparedPath.startsWith(NodeValueConverterImpl.XP_PREFIX)) {
				// The prefix is cut off, so only the XPath itself is evaluated.
				return SPECIAL_CONVERTER.convertWithXPath(
						comparedPath.substring(NodeValueConverterImpl.XP_PREFIX.length()), (String) obj);
			}
			return SPECIAL_CONVERTER.convertWithInd(comparedPath, (String) obj);
		}
		if (converter != null) {
			return converter.convert(comparedPath, obj);
		}
		if (obj instanceof String) {
			return getElementText((String) obj, comparedPath);
		}
		// Reached only when obj is not a String, and the path serves as the expression, so
		// "orderNo" reads that property of obj.
		return SpelUtils.getValue(comparedPath, obj);
	}
}
