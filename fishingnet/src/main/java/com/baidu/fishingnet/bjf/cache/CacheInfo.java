package com.baidu.fishingnet.bjf.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * One declared cache on the cache page: the service that declares it, its methods, and whether it holds keys.
 */
public class CacheInfo {

	private String cacheServiceName;

	private final List<String> methods = new ArrayList<String>();

	private Boolean usingCache = Boolean.FALSE;

	public String getCacheServiceName() {
		return cacheServiceName;
	}

	public void setCacheServiceName(String cacheServiceName) {
		this.cacheServiceName = cacheServiceName;
	}

	public void addMethod(String method) {
		methods.add(method);
	}

	public List<String> getMethods() {
		return methods;
	}

	public Boolean getUsingCache() {
		return usingCache;
	}

	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}
}
