/*
 * Plain holder for one access point's id, status, unified URI, IP address and inner URI. It has
 * only getters and setters, with no defaults or validation, so every field stays null until it is
 * set.
 */
package com.symetor.dp.configcenter.cache;

public class ApConfig {

	/**
	 * 接入点ID
	 */
	private String apId;

	/**
	 * 接入点状态
	 */
	private String apStatus;

	/**
	 * 接入点统一URI地址
	 */
	private String uriAddress;

	/**
	 * 接入点IP地址
	 */
	private String ipAddress;

	/**
	 * 接入点内部URI地址
	 */
	private String innerUriAddress;

	public String getInnerUriAddress() {
		return innerUriAddress;
	}

	public void setInnerUriAddress(String innerUriAddress) {
		this.innerUriAddress = innerUriAddress;
	}

	public String getApStatus() {
		return apStatus;
	}

	public void setApStatus(String apStatus) {
		this.apStatus = apStatus;
	}

	public String getUriAddress() {
		return uriAddress;
	}

	public void setUriAddress(String uriAddress) {
		this.uriAddress = uriAddress;
	}

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

}
