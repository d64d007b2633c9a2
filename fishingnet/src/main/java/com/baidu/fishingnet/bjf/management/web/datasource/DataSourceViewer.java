/*
 * Wraps a c3p0 ComboPooledDataSource for the data-source page. visit builds the wrapper, and the
 * URL and user getters read the pool directly on each call. Each getDetailViewer call builds a new
 * detail viewer over the same pool, and beanName is set separately.
 */
package com.baidu.fishingnet.bjf.management.web.datasource;

import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * 数据库连接池视图
 * 
 */
public class DataSourceViewer {

	private final ComboPooledDataSource pds;

	private String beanName;

	private DataSourceViewer(ComboPooledDataSource pds) {
		this.pds = pds;
	}

	public static DataSourceViewer visit(ComboPooledDataSource pds) {
		return new DataSourceViewer(pds);
	}

	public String getJdbcUrl() {
		return this.pds.getJdbcUrl();
	}

	public String getUsername() {
		return this.pds.getUser();
	}

	public PooledDataSourceDetailViewer getDetailViewer() {
		return new PooledDataSourceDetailViewer(this.pds);
	}

	public String getBeanName() {
		return this.beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
}
