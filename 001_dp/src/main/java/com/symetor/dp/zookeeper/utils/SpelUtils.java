/*
 * Evaluates SpEL text against a root object with one shared parser, parsing the expression again
 * on every call.
 */
package com.symetor.dp.zookeeper.utils;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * SpEL取值工具: 以请求对象为根对象计算表达式
 */
public class SpelUtils {

	private static final ExpressionParser PARSER = new SpelExpressionParser();

	public static Object getValue(String spelExpression, Object root) {
		return PARSER.parseExpression(spelExpression).getValue(root);
	}
}
