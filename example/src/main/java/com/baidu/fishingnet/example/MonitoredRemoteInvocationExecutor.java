package com.baidu.fishingnet.example;

import com.baidu.bjf.remoting.support.RemoteInvocationExecutorInterceptor;

import java.lang.reflect.InvocationTargetException;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;

/**
 * Plays BJF's remoting server: each served call is reported to the interceptor, and what it gives back
 * after the call goes back over the wire.
 */
public class MonitoredRemoteInvocationExecutor implements RemoteInvocationExecutor {

	private RemoteInvocationExecutorInterceptor interceptor;

	public Object invoke(RemoteInvocation invocation, Object targetObject)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		long begin = System.currentTimeMillis();
		interceptor.beginInvoke(invocation, targetObject);
		try {
			Object result = invocation.invoke(targetObject);
			return interceptor.invokeAfterReturning(invocation, targetObject, System.currentTimeMillis() - begin, result);
		} catch (InvocationTargetException ex) {
			interceptor.invokeAfterThrowing(invocation, targetObject, System.currentTimeMillis() - begin,
					ex.getTargetException());
			throw ex;
		}
	}

	public void setInterceptor(RemoteInvocationExecutorInterceptor interceptor) {
		this.interceptor = interceptor;
	}
}
