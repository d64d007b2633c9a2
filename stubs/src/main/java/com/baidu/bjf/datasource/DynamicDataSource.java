package com.baidu.bjf.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: a data source group routing to its master, the "write" key.
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	@Override
	protected Object determineCurrentLookupKey() {
		return "write";
	}
}
