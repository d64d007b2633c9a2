package com.baidu.bjf.cache;

import java.io.Serializable;

import org.springmodules.cache.CachingModel;
import org.springmodules.cache.FlushingModel;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: what BJF's cache facade calls on each cache operation.
 */
public interface CacheEvent {

	void onFlushCache(FlushingModel flushingModel);

	void onGetFromCache(Serializable cacheKey, CachingModel model, Object content);

	void onPutInCache(Serializable cacheKey, CachingModel model, Object content);

	void onRemoveFromCache(Serializable cacheKey, CachingModel model);
}
