package com.baidu.bjf.scheduling.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: the thread pool BJF runs async methods on.
 */
public class CachedThreadPoolExecutor extends ThreadPoolExecutor {

	public CachedThreadPoolExecutor(int corePoolSize, int maximumPoolSize) {
		super(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
}
