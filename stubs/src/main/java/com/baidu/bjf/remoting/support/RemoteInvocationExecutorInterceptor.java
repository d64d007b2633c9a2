package com.baidu.bjf.remoting.support;

import org.springframework.remoting.support.RemoteInvocation;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: what BJF's remoting server calls around each served call.
 */
public interface RemoteInvocationExecutorInterceptor {

	void beginInvoke(RemoteInvocation ri, Object target);

	Object invokeAfterReturning(RemoteInvocation ri, Object target, long timetook, Object result);

	void invokeAfterThrowing(RemoteInvocation ri, Object target, long timetook, Throwable ex);
}
