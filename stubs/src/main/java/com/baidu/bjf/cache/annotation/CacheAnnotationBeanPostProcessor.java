package com.baidu.bjf.cache.annotation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springmodules.cache.interceptor.caching.MethodMapCachingInterceptor;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: the caching interceptors by cache service name, which BJF fills from its cache annotations.
 */
public class CacheAnnotationBeanPostProcessor {

	private static final Map<String, MethodMapCachingInterceptor> CACHE_INTERCEPTORS = new ConcurrentHashMap<String, MethodMapCachingInterceptor>();

	public static Map<String, MethodMapCachingInterceptor> getCacheinterceptors() {
		return CACHE_INTERCEPTORS;
	}
}
