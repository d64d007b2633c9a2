package com.baidu.bjf.scheduling;

import com.baidu.bjf.scheduling.annotation.ThreadedInfo;

import java.lang.reflect.Method;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: what BJF's scheduling calls around an async method.
 */
public interface ThreadEvent {

	void onStart(String traceId, ThreadedInfo annotation, Object instance, Method method, Object[] args);

	void onEnd(String traceId, ThreadedInfo annotation, Object instance, Method method, Object[] args, long costTime,
			boolean success);
}
