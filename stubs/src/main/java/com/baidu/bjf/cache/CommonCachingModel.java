package com.baidu.bjf.cache;

import org.springmodules.cache.CachingModel;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: a caching model naming the cache it stores into.
 */
public class CommonCachingModel implements CachingModel {

	private static final long serialVersionUID = 1L;

	private String cacheName;

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	@Override
	public String toString() {
		return "CommonCachingModel[cacheName=" + cacheName + "]";
	}
}
