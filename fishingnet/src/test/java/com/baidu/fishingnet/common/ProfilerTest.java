/*
 * Puts each profiler as advice on a Spring ProxyFactory proxy of Impl, whose outer calls inner
 * back through the same proxy, so one call gives a nested call. StackTraceProfiler is checked for
 * building the trace tree and for stopping at its max size. SimpleProfiler is checked for the stop
 * watches it hands to a callback. The @After method resets the shared thread-local state between
 * tests.
 */
package com.baidu.fishingnet.common;

import static org.junit.Assert.assertEquals;

import com.baidu.fishingnet.bjf.annotation.MonitorInvokeSetting;
import com.baidu.fishingnet.bjf.profiler.MonitorCallback;
import com.baidu.fishingnet.bjf.profiler.SimpleProfiler;
import com.baidu.fishingnet.bjf.profiler.StopWatch;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

/**
 * StackTraceProfiler and SimpleProfiler through a Spring AOP proxy, with a call nested in another.
 */
public class ProfilerTest {

	public interface Service {
		@MonitorInvokeSetting(memo = "outer call")
		String outer();

		String inner();
	}

	public static class Impl implements Service {
		private Service self;

		public String outer() {
			return self.inner() + "!";
		}

		public String inner() {
			return "in";
		}
	}

	/**
	 * impl.self is set to the proxy so that outer's call to inner also passes through the advice;
	 * a plain this.inner() would bypass the Spring AOP proxy.
	 */
	private static Service proxy(MethodInterceptor interceptor) {
		Impl impl = new Impl();
		ProxyFactory factory = new ProxyFactory(impl);
		factory.addInterface(Service.class);
		factory.addAdvice(interceptor);
		impl.self = (Service) factory.getProxy();
		return impl.self;
	}

	@After
	public void clear() {
		StackTraceManager.clear();
		SimpleProfiler.enabled.set(false);
		SimpleProfiler.callback.set(null);
	}

	@Test
	public void nestedCallsJoinTheTreeUpToMaxSize() {
		StackTraceProfiler profiler = new StackTraceProfiler();
		// With maxSize 1, the nested inner call is still added, giving two nodes, while the later
		// top-level call adds none, so the size stays 2.
		profiler.setMaxSize(1);
		Service service = proxy(profiler);
		StackTraceManager.begin();

		assertEquals("in!", service.outer());
		List<TraceMethodInfo> tree = StackTraceManager.getStackTrace().getTrace().asList();
		assertEquals(2, tree.size());
		assertEquals("outer call", tree.get(0).getMethod().getMemo());
		assertEquals("inner", tree.get(1).getMethod().getMethodName());
		assertEquals(1, tree.get(1).getLevel());

		assertEquals("in", service.inner());
		assertEquals(2, StackTraceManager.getStackTrace().getSize());
	}

	@Test
	public void monitoredCallHandsItsStopWatchesToTheCallback() {
		final List<StopWatch> watched = new ArrayList<StopWatch>();
		SimpleProfiler.callback.set(new MonitorCallback() {
			public void monitored(List<StopWatch> stackTrace) {
				watched.addAll(stackTrace);
			}

			public String monitorName() {
				return "Impl.outer";
			}
		});
		SimpleProfiler.enabled.set(true);

		// outer's watch comes first, with id outer and result "in!", then inner's with "in", and
		// both arrive in one list.
		proxy(new SimpleProfiler()).outer();
		assertEquals(2, watched.size());
		assertEquals("outer", watched.get(0).getId());
		assertEquals("in!", watched.get(0).getResult());
		assertEquals("in", watched.get(1).getResult());
	}
}
