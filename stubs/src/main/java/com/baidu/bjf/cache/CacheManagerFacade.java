/*
 * Keeps cached values in one concurrent map keyed by the string form of the key and shared by
 * every cache name, so the same key under two caches overwrites. Puts record keys per cache name
 * and obey the write bit. Removal ignores both bits, and flushing does nothing.
 */
package com.baidu.bjf.cache;

import java.beans.PropertyEditor;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springmodules.cache.CacheException;
import org.springmodules.cache.CachingModel;
import org.springmodules.cache.FlushingModel;
import org.springmodules.cache.provider.AbstractCacheProviderFacade;
import org.springmodules.cache.provider.CacheModelValidator;
import org.springmodules.cache.provider.InvalidCacheModelException;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: BJF's cache facade over an in-memory store. RWFLAG bit value 2 allows reads from the cache and
 * bit value 1 allows writes to it; both are on at start. The keys put are recorded per cache name.
 */
public class CacheManagerFacade extends AbstractCacheProviderFacade {

	private static volatile byte rwFlag = 3;

	private final Map<String, Object> cacheManager = new ConcurrentHashMap<String, Object>();

	private final Map<String, Set<String>> storedKeys = new ConcurrentHashMap<String, Set<String>>();

	public static byte getRWFLAG() {
		return rwFlag;
	}

	public static void setRWFLAG(byte flag) {
		rwFlag = flag;
	}

	public Map<String, Object> getCacheManager() {
		return cacheManager;
	}

	public Set<String> getStoredKeys(String cacheName) {
		return storedKeys.get(cacheName);
	}

	public void setStoredKeys(String cacheName, Set<String> keys) {
		storedKeys.put(cacheName, keys);
	}

	@Override
	protected Object onGetFromCache(Serializable key, CachingModel model) throws CacheException {
		if ((rwFlag & 2) == 0) {
			return null;
		}
		return cacheManager.get(String.valueOf(key));
	}

	@Override
	protected synchronized void onPutInCache(Serializable key, CachingModel model, Object obj) throws CacheException {
		if ((rwFlag & 1) == 0) {
			return;
		}
		cacheManager.put(String.valueOf(key), obj);
		String cacheName = ((CommonCachingModel) model).getCacheName();
		Set<String> keys = storedKeys.get(cacheName);
		if (keys == null) {
			keys = new HashSet<String>();
			storedKeys.put(cacheName, keys);
		}
		keys.add(String.valueOf(key));
	}

	@Override
	protected void onRemoveFromCache(Serializable key, CachingModel model) throws CacheException {
		cacheManager.remove(String.valueOf(key));
	}

	@Override
	protected void onFlushCache(FlushingModel model) throws CacheException {
	}

	@Override
	protected boolean isSerializableCacheElementRequired() {
		return false;
	}

	@Override
	protected void validateCacheManager() {
		assertCacheManagerIsNotNull(cacheManager);
	}

	public CacheModelValidator modelValidator() {
		return new CacheModelValidator() {
			public void validateCachingModel(Object model) throws InvalidCacheModelException {
				if (!(model instanceof CommonCachingModel)) {
					throw new InvalidCacheModelException("not a CommonCachingModel: " + model);
				}
			}

			public void validateFlushingModel(Object model) {
			}
		};
	}

	public PropertyEditor getCachingModelEditor() {
		return null;
	}

	public PropertyEditor getFlushingModelEditor() {
		return null;
	}
}
