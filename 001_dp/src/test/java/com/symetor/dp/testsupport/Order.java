package com.symetor.dp.testsupport;

/** A request object whose getters the test services' shardingKeyFetchList read. */
public class Order {
	private final String branch;
	private final String orderNo;

	public Order(String branch, String orderNo) {
		this.branch = branch;
		this.orderNo = orderNo;
	}

	public String getBranch() {
		return branch;
	}

	public String getOrderNo() {
		return orderNo;
	}
}
