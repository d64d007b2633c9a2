/*
 * Exposes one c3p0 ComboPooledDataSource's settings and live connection counts through plain
 * getters that delegate straight to the pool. Configuration getters pass values through unchanged,
 * and some status getters declare SQLException to the caller. The busy, total and default-user
 * idle counts and the usage ratio instead catch any exception, log it and return zero, so a page
 * rendering them keeps going.
 */
package com.baidu.fishingnet.bjf.management.web.datasource;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 数据库连接池配置详情
 * 
 */
public class PooledDataSourceDetailViewer {

	/**
	 * LOGGER
	 */
	private static final Logger LOGGER = Logger.getLogger(PooledDataSourceDetailViewer.class);

	/**
	 * 连接池
	 */
	private final ComboPooledDataSource pds;

	/**
	 * pds must be non-null, as every getter dereferences it without a check; the four catching
	 * getters would log that failure and return zero.
	 */
	public PooledDataSourceDetailViewer(ComboPooledDataSource pds) {
		this.pds = pds;
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getIdleConnectionTestPeriod()
	 */
	public int getIdleConnectionTestPeriod() {
		return this.pds.getIdleConnectionTestPeriod();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getNumIdleConnections()
	 */
	public int getNumIdleConnections() throws SQLException {
		// Unlike the all-users counts below, this one lets SQLException reach the caller.
		return this.pds.getNumIdleConnections();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getStartTimeMillisDefaultUser()
	 */
	public long getStartTimeMillisDefaultUser() throws SQLException {
		return this.pds.getStartTimeMillisDefaultUser();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getAcquireIncrement()
	 */
	public int getAcquireIncrement() {
		return this.pds.getAcquireIncrement();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getAcquireRetryAttempts()
	 */
	public int getAcquireRetryAttempts() {
		return this.pds.getAcquireRetryAttempts();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getAcquireRetryDelay()
	 */
	public int getAcquireRetryDelay() {
		return this.pds.getAcquireRetryDelay();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getCheckoutTimeout()
	 */
	public int getCheckoutTimeout() {
		return this.pds.getCheckoutTimeout();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getDataSourceName()
	 */
	public String getDataSourceName() {
		return this.pds.getDataSourceName();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getDescription()
	 */
	public String getDescription() {
		return this.pds.getDescription();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getLoginTimeout()
	 */
	public int getLoginTimeout() throws SQLException {
		return this.pds.getLoginTimeout();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getMaxIdleTime()
	 */
	public int getMaxIdleTime() {
		return this.pds.getMaxIdleTime();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getMaxIdleTimeExcessConnections()
	 */
	public int getMaxIdleTimeExcessConnections() {
		return this.pds.getMaxIdleTimeExcessConnections();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getMaxStatements()
	 */
	public int getMaxStatements() {
		return this.pds.getMaxStatements();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getMaxStatementsPerConnection()
	 */
	public int getMaxStatementsPerConnection() {
		return this.pds.getMaxStatementsPerConnection();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getInitialPoolSize()
	 */
	public int getInitialPoolSize() {
		return this.pds.getInitialPoolSize();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getMaxPoolSize()
	 */
	public int getMaxPoolSize() {
		return this.pds.getMaxPoolSize();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getMinPoolSize()
	 */
	public int getMinPoolSize() {
		return this.pds.getMinPoolSize();
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getNumBusyConnectionsAllUsers()
	 */
	public int getNumBusyConnectionsAllUsers() {
		try {
			return this.pds.getNumBusyConnectionsAllUsers();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// A zero here looks the same as a pool with no busy connections; the log entry is the
			// only sign that the read failed.
			return 0;
		}

	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getNumConnectionsAllUsers()
	 */
	public int getNumConnectionsAllUsers() {
		try {
			return this.pds.getNumConnectionsAllUsers();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * @see com.mchange.v2.c3p0.ComboPooledDataSource#getNumIdleConnectionsDefaultUser()
	 */
	public int getNumIdleConnectionsDefaultUser() {
		try {
			return this.pds.getNumIdleConnectionsDefaultUser();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return 0;
		}
	}
	
	
	/**
	 * <p> Description: 占用率,即(busy/all)</p>
	 * @return
	 * double
	 */
	public double getUsageRatio() {
		try {
			// Busy and total are read in two separate calls, so the pair is not one snapshot and
			// can change between them.
			int busy = this.pds.getNumBusyConnectionsAllUsers();
			int all = this.pds.getNumConnectionsAllUsers();
			// Multiplying by 1.0 forces floating division, so 3 busy of 12 gives 0.25 instead of
			// integer 0. With zero connections the division does not throw: 0 busy yields NaN and
			// any busy count yields Infinity, and neither reaches the catch.
			return (busy/(all*1.0));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return 0.0d;
		}
	}	
	
}
