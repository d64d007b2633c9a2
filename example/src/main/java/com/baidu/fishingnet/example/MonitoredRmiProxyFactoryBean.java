/*
 * Wraps each proxied remote call with calls to the remoting interceptor. The outgoing invocation
 * passes through onCreateRemoteInvocation, and invoke reports the begin, then either the result or
 * the failure with the elapsed milliseconds. The interceptor must be set before the first call.
 */
package com.baidu.fishingnet.example;

import com.baidu.bjf.remoting.rmi.OperationTimeoutRmiProxyFactoryBean;
import com.baidu.bjf.remoting.support.RemoteInvocationInterceptor;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Plays BJF's remoting client: each remote call is reported to the interceptor, and what it gives back
 * after the call is what the caller gets.
 */
public class MonitoredRmiProxyFactoryBean extends OperationTimeoutRmiProxyFactoryBean {

	private RemoteInvocationInterceptor remoteInvocationInterceptor;

	@Override
	protected RemoteInvocation createRemoteInvocation(MethodInvocation mi) {
		// The interceptor receives the built invocation and the service URL, and its return value,
		// not the original invocation, is what gets sent.
		return remoteInvocationInterceptor.onCreateRemoteInvocation(super.createRemoteInvocation(mi), getServiceUrl());
	}

	@Override
	public Object invoke(MethodInvocation mi) throws Throwable {
		long begin = System.currentTimeMillis();
		remoteInvocationInterceptor.beginInvoke(mi, getServiceUrl());
		try {
			Object result = super.invoke(mi);
			// The interceptor's return value replaces the remote result as what the caller
			// receives.
			return remoteInvocationInterceptor.invokeAfterReturning(mi, System.currentTimeMillis() - begin, result,
					getServiceUrl());
		} catch (Throwable ex) {
			// Every throwable from the call is reported with the elapsed time and rethrown
			// unchanged.
			remoteInvocationInterceptor.invokeAfterThrowing(mi, System.currentTimeMillis() - begin, ex, getServiceUrl());
			throw ex;
		}
	}

	public void setRemoteInvocationInterceptor(RemoteInvocationInterceptor remoteInvocationInterceptor) {
		this.remoteInvocationInterceptor = remoteInvocationInterceptor;
	}
}
