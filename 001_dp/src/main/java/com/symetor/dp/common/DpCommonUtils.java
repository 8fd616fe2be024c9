/*
 * Stateless helpers for the local host name, a random int from the calling thread's generator, and
 * splitting a delimited string into a new list the caller may change.
 */
package com.symetor.dp.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.util.StringUtils;

/**
 * 公共工具
 */
public class DpCommonUtils {

	public static String getHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * [0, bound)之间的随机数
	 */
	public static int getNextInt(int bound) {
		return ThreadLocalRandom.current().nextInt(bound);
	}

	/**
	 * 按分隔符拆分, value为空时返回空列表
	 */
	public static List<String> splitStr(String value, String splitChar) {
		List<String> result = new ArrayList<String>();
		if (StringUtils.hasText(value)) {
			// Empty pieces are kept, so "a,,b" split on "," gives three items with an empty one in
			// the middle; a null or blank value gives an empty list.
			result.addAll(Arrays.asList(StringUtils.delimitedListToStringArray(value, splitChar)));
		}
		return result;
	}
}
