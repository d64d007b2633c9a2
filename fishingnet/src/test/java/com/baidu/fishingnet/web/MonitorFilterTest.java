/*
 * Runs MonitorFilter around a chain that changes the page name, tries to enter a trace node and
 * records what it saw. The request is a dynamic proxy that answers only the page_name header and
 * getParameter, and null for everything else. The test shows the filter taking the page name from
 * the header and the module name from the module_name parameter. The filter begins a trace for
 * each request and clears the page name and trace when the request ends.
 */
package com.baidu.fishingnet.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.baidu.fishingnet.bjf.ThreadLocalContext;
import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class MonitorFilterTest {

	private final List<String> seen = new ArrayList<String>();

	private static HttpServletRequest request(final String pageHeader, final Map<String, String> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(MonitorFilterTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getHeader".equals(method.getName()) && "page_name".equals(args[0])) {
							return pageHeader;
						}
						return "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null;
					}
				});
	}

	private void filter(HttpServletRequest request) throws Exception {
		new MonitorFilter().doFilter(request, null, new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse res) {
				// Although the chain sets its own page name, the recorded value is still the one
				// the filter took from the header.
				ThreadLocalContext.setPageName("changed");
				boolean traced = StackTraceManager.enter(new MethodInfo("C", "m")) != null;
				StackTraceManager.leave();
				seen.add(ThreadLocalContext.getPageName() + "/" + ThreadLocalContext.getModuleName() + "/" + traced);
			}
		});
	}

	@Test
	public void namesTheRequestAndClearsAtItsEnd() throws Exception {
		filter(request("home", Collections.singletonMap("module_name", "shop")));
		// A page_name parameter is not read as a module name, so the second request's module is
		// null.
		filter(request("cart", Collections.singletonMap("page_name", "notAModule")));
		assertEquals(Arrays.asList("home/shop/true", "cart/null/true"), seen);
		assertNull(ThreadLocalContext.getPageName());
		// Outside the filter no trace is running, so enter gives null.
		assertNull(StackTraceManager.enter(new MethodInfo("C", "m")));
	}
}
