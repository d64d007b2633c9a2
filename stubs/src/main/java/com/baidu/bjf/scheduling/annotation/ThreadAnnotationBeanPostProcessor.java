package com.baidu.bjf.scheduling.annotation;

import com.baidu.bjf.scheduling.concurrent.CachedThreadPoolExecutor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: the async methods and thread pools, which BJF fills from ThreadedInfo annotations.
 */
public class ThreadAnnotationBeanPostProcessor {

	private static final Map<Method, ThreadedInfo> MARKED_METHODS = new ConcurrentHashMap<Method, ThreadedInfo>();

	private static final Map<String, CachedThreadPoolExecutor> THREAD_POOL_EXECUTORS = new ConcurrentHashMap<String, CachedThreadPoolExecutor>();

	public static Map<Method, ThreadedInfo> getMarkedMethods() {
		return MARKED_METHODS;
	}

	public static Map<String, CachedThreadPoolExecutor> getThreadPoolExecutors() {
		return THREAD_POOL_EXECUTORS;
	}
}
