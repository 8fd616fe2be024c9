/*
 * Instance form of SpelUtils.getValue, for callers that need an object.
 */
package com.symetor.dp.zookeeper.utils;

/**
 * SpelUtils的实例形式
 */
public class SpelExpressionUtils {

	public Object getValue(String spelExpression, Object root) {
		return SpelUtils.getValue(spelExpression, root);
	}
}
