package com.baidu.bjf.datasource.c3p0;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: a data source handing on to one c3p0 pool.
 */
public class ComboPooledDataSourceDelegate extends DelegatingDataSource {

	public ComboPooledDataSourceDelegate(ComboPooledDataSource dataSource) {
		super(dataSource);
	}

	public ComboPooledDataSource getDataSource() {
		return (ComboPooledDataSource) getTargetDataSource();
	}
}
