/*
 * Declares one method that maps a request parameter string to a partition key.
 */
package com.symetor.dp.configcenter.client;

public interface RequestPartitioner {
	
	String getPartitionKey(String param);

}
