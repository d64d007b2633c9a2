/*
 * Gives each request a random log id in a thread context while the chain runs. After the chain
 * ends, even by exception, it logs any request info the monitor left in that context. The previous
 * context is restored last, so this request's entries are not left on the thread.
 */
package com.baidu.fishingnet.example;

import com.baidu.fishingnet.iceberg.RequestMonitorWrapHelper;
import com.sun.jmx.snmp.ThreadContext;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Plays the log system: gives each request a log id and writes the request info fishingnet left.
 */
public class LogIdFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(LogIdFilter.class);

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String logId = UUID.randomUUID().toString();
		// push returns the context that was current before, and restore puts it back in finally.
		ThreadContext old = ThreadContext.push(RequestMonitorWrapHelper.ELE_LOG_ID, logId);
		try {
			chain.doFilter(request, response);
		} finally {
			// This is read before restore puts the previous context back. If there is no info,
			// nothing is logged.
			Object requestInfo = ThreadContext.get(RequestMonitorWrapHelper.REQUEST_INFO);
			if (requestInfo != null) {
				LOGGER.info("logId=" + logId + " requestInfo=" + requestInfo);
			}
			ThreadContext.restore(old);
		}
	}

	public void init(FilterConfig filterConfig) {
	}

	public void destroy() {
	}
}
