/*
 * Records cache hits on the method currently being traced. Flush, put and remove events are
 * ignored. A hit with null content, or with no current TraceMethodInfo, records nothing.
 */
package com.baidu.fishingnet.bjf.cache;

import com.baidu.bjf.cache.CacheEvent;
import com.baidu.fishingnet.component.cache.CacheMonitor;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;

import java.io.Serializable;
import java.util.Date;

import org.springmodules.cache.CachingModel;
import org.springmodules.cache.FlushingModel;

public class CacheEventMonitor implements CacheEvent {
	
	private static final String CACHE_INFO_KEY = "Cache_";

	public void onFlushCache(FlushingModel flushingModel) {
	}
	public void onGetFromCache(Serializable cacheKey, CachingModel model, Object content) {
		if(content != null){
			TraceMethodInfo tmi = StackTraceManager.getStackTrace().current();
			if(tmi == null){
				return;
			}
			// One Date serves as both begin and end, so a hit is recorded as an instant with zero
			// duration.
			Date date = new Date();
			CacheMonitor cm = new CacheMonitor();
			// The id is the prefix plus the key's string form; for example, key 42 gives
			// "Cache_42".
			cm.setId(CACHE_INFO_KEY + cacheKey);
			cm.setBegin(date);
			cm.setEnd(date);
			cm.setDesc(model.toString());
			tmi.addCacheMonitor(cm);
		}
	}
	public void onPutInCache(Serializable cacheKey, CachingModel model, Object content) {
	}

	public void onRemoveFromCache(Serializable cacheKey, CachingModel model) {
	}
	
}
