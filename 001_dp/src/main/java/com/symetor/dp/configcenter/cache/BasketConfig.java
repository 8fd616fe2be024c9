/*
 * Plain holder for one basket's id, read/write flag and status. DataSourceConfig stores baskets
 * under a "basketId_rwFlag" key and returns only those whose status is A, ignoring case.
 */
package com.symetor.dp.configcenter.cache;

public class BasketConfig {

	/**
	 * 篮子号
	 */
	private String basketId;

	/**
	 * 读写标识
	 */
	private String readWriteFlag;

	/**
	 * 篮子状态
	 */
	private String basketStatus;

	public String getBasketId() {
		return basketId;
	}

	public void setBasketId(String basketId) {
		this.basketId = basketId;
	}

	public String getReadWriteFlag() {
		return readWriteFlag;
	}

	public void setReadWriteFlag(String readWriteFlag) {
		this.readWriteFlag = readWriteFlag;
	}

	public String getBasketStatus() {
		return basketStatus;
	}

	public void setBasketStatus(String basketStatus) {
		this.basketStatus = basketStatus;
	}

}
