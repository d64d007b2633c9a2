/*
 * Checks how RemoteInvocationMonitor handles a remote call's return value inside a trace started
 * on the test thread. A TraceWrappedResult is unwrapped to its value, and its served-side trace
 * node is placed under the RPC node. Any other result object comes back as it is. The
 * MethodInvocation is a dynamic proxy, so no real remote call takes place.
 */
package com.baidu.fishingnet.bjf.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.fishingnet.component.rpc.RpcMethodInfo;
import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;

public class RemoteInvocationMonitorTest {

	private static final String URL = "rmi://server/Service";

	@Test
	public void wrappedResultIsUnwrappedWithItsTraceAndAPlainOnePassesThrough() {
		// getMethod answers String.trim, which gives the monitor a real Method to name; every
		// other call on the proxy gives an empty Object array.
		MethodInvocation invocation = (MethodInvocation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MethodInvocation.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						return "getMethod".equals(method.getName()) ? String.class.getMethod("trim") : new Object[0];
					}
				});
		RemoteInvocationMonitor monitor = new RemoteInvocationMonitor();
		monitor.setMonitorResultSize(true);
		// begin must come before the monitor runs, and the clear in finally keeps this trace from
		// leaking into other tests on the same thread.
		StackTraceManager.begin();
		try {
			monitor.beginInvoke(invocation, URL);
			TraceMethodInfo served = new TraceMethodInfo(new MethodInfo("Impl", "trim"), 0);
			assertEquals("value", monitor.invokeAfterReturning(invocation, 7, new TraceWrappedResult("value", served), URL));

			List<TraceMethodInfo> tree = StackTraceManager.getStackTrace().getTrace().asList();
			RpcMethodInfo rpc = (RpcMethodInfo) tree.get(0).getMethod();
			assertEquals("RPC", rpc.getMarkPrefix());
			assertEquals(7, rpc.timeTook());
			assertTrue(rpc.getReturnSize() > 0);
			assertEquals("URL:" + URL, rpc.getServiceUrl());
			// The served node is attached as the RPC node's child, so it is next in the flattened
			// tree, at level 1.
			assertSame(served, tree.get(1));
			assertEquals(1, served.getLevel());

			Object plain = new Object();
			monitor.beginInvoke(invocation, URL);
			assertSame(plain, monitor.invokeAfterReturning(invocation, 1, plain, URL));
		} finally {
			StackTraceManager.clear();
		}
	}
}
