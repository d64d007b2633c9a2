package com.baidu.bjf.remoting.support;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: what BJF's remoting client calls around each remote call.
 */
public interface RemoteInvocationInterceptor {

	RemoteInvocation onCreateRemoteInvocation(RemoteInvocation ri, String serviceUrl);

	void beginInvoke(MethodInvocation invocation, String serviceUrl);

	Object invokeAfterReturning(MethodInvocation invocation, long timetook, Object result, String serviceUrl);

	void invokeAfterThrowing(MethodInvocation invocation, long timetook, Throwable ex, String serviceUrl);
}
