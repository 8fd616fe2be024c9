/*
 * STAND-IN: replaces the maker's nosql index library (not available here).
 */
package com.symetor.dp.nosql.client;

/**
 * Failure to reach the index cluster.
 */
public class NsqlMapException extends Exception {

	private static final long serialVersionUID = 1L;

	public NsqlMapException(String message, Throwable cause) {
		super(message, cause);
	}
}
