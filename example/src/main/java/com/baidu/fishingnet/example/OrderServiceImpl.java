/*
 * placeOrder runs four steps in order: it counts orders with SQL, reads a price through the cache,
 * runs the async method on a pool and waits for it, then asks the remote service for stock. Each
 * step reports to the event object that BJF's own code would call. All collaborators arrive
 * through setters and must be set before placeOrder runs. A failure in the SQL or remote step
 * propagates out of placeOrder, while one in the async step is only logged.
 */
package com.baidu.fishingnet.example;

import com.baidu.bjf.cache.CacheEvent;
import com.baidu.bjf.cache.CacheManagerFacade;
import com.baidu.bjf.cache.CommonCachingModel;
import com.baidu.bjf.orm.SqlEvent;
import com.baidu.bjf.scheduling.ThreadEvent;
import com.baidu.bjf.scheduling.annotation.ThreadedInfo;
import com.baidu.bjf.scheduling.concurrent.CachedThreadPoolExecutor;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Runs SQL, reads the cache, runs an async method and calls the remote service, reporting each to
 * fishingnet's monitor as BJF's ORM, cache facade and scheduling would.
 */
public class OrderServiceImpl implements OrderService {

	private static final Logger LOGGER = Logger.getLogger(OrderServiceImpl.class);

	private static final String SQL = "select id from orders where item = ?";

	/**
	 * The async method, which BJF's scheduling runs on its pool.
	 */
	static final Method NOTIFY_WAREHOUSE;

	static {
		try {
			// getMethod finds public methods only, so notifyWarehouse must stay public with this
			// signature, or class initialization fails with IllegalStateException.
			NOTIFY_WAREHOUSE = OrderServiceImpl.class.getMethod("notifyWarehouse", String.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	private DataSource dataSource;
	private SqlEvent sqlEvent;
	private CacheManagerFacade cacheFacade;
	private CommonCachingModel cachingModel;
	private CacheEvent cacheEvent;
	private CachedThreadPoolExecutor threadPool;
	private ThreadEvent threadEvent;
	private OrderRemoteService remoteOrderService;

	public String placeOrder(String item) {
		int orders = countOrders(item);
		String price = price(item);
		notifyAsync(item);
		// This is the last step: if the remote service throws, the earlier steps have already run
		// and been reported.
		String stock = remoteOrderService.stock(item);
		return item + ": " + orders + " orders, price " + price + ", " + stock;
	}

	private int countOrders(String item) {
		Date begin = new Date();
		int rows = 0;
		// Stays null unless an SQLException occurred, which tells the event whether the query
		// failed.
		Throwable failure = null;
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			PreparedStatement statement = connection.prepareStatement(SQL);
			statement.setString(1, item);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				rows++;
			}
			rs.close();
			statement.close();
			// Returning from try still runs finally, so the SQL event fires on success and on
			// failure alike.
			return rows;
		} catch (SQLException e) {
			failure = e;
			throw new IllegalStateException(e);
		} finally {
			close(connection);
			// Reported after the connection is closed, with the elapsed milliseconds and the rows
			// counted so far, even when the query failed partway.
			sqlEvent.onExecuteSql(SQL, begin, System.currentTimeMillis() - begin.getTime(), rows, failure);
		}
	}

	private void close(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
		}
	}

	/**
	 * Read through the cache: a hit is reported, a miss is put in.
	 */
	public String price(String item) {
		// A hit is reported to the cache event. A miss computes the item length times 3 and stores
		// it, so "cup" gives "9" and a second call for "cup" is a hit.
		Object cached = cacheFacade.getFromCache(item, cachingModel);
		if (cached != null) {
			cacheEvent.onGetFromCache(item, cachingModel, cached);
			return (String) cached;
		}
		String price = String.valueOf(item.length() * 3);
		cacheFacade.putInCache(item, cachingModel, price);
		return price;
	}

	private void notifyAsync(final String item) {
		Method method = NOTIFY_WAREHOUSE;
		ThreadedInfo info = method.getAnnotation(ThreadedInfo.class);
		Object[] args = new Object[] { item };
		// A fresh id ties this onStart to its matching onEnd.
		String traceId = UUID.randomUUID().toString();
		long begin = System.currentTimeMillis();
		boolean success = false;
		threadEvent.onStart(traceId, info, this, method, args);
		try {
			threadPool.submit(new Runnable() {
				public void run() {
					notifyWarehouse(item);
				}
			}).get();
			success = true;
		} catch (Exception e) {
			// Interruption, failure inside the task or rejection by the pool is logged, not
			// rethrown, so placeOrder continues with success still false.
			LOGGER.warn(e.getMessage(), e);
		} finally {
			threadEvent.onEnd(traceId, info, this, method, args, System.currentTimeMillis() - begin, success);
		}
	}

	/**
	 * ExampleServer reads this pool name and these sizes to register the pool, and the thread pool
	 * console shows them.
	 */
	@ThreadedInfo(poolName = "orderPool", corePoolSize = 2, maximumPoolSize = 4)
	public void notifyWarehouse(String item) {
		LOGGER.info("warehouse notified of " + item);
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSqlEvent(SqlEvent sqlEvent) {
		this.sqlEvent = sqlEvent;
	}

	public void setCacheFacade(CacheManagerFacade cacheFacade) {
		this.cacheFacade = cacheFacade;
	}

	public void setCachingModel(CommonCachingModel cachingModel) {
		this.cachingModel = cachingModel;
	}

	public void setCacheEvent(CacheEvent cacheEvent) {
		this.cacheEvent = cacheEvent;
	}

	public void setThreadPool(CachedThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	public void setThreadEvent(ThreadEvent threadEvent) {
		this.threadEvent = threadEvent;
	}

	public void setRemoteOrderService(OrderRemoteService remoteOrderService) {
		this.remoteOrderService = remoteOrderService;
	}
}
