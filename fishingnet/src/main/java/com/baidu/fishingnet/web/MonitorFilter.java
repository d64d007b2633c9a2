/*
 * Servlet filter that sets up per-thread monitoring for each request. It starts the stack trace,
 * then records the page name from a request header and the module name from a request parameter
 * into ThreadLocalContext. After the rest of the chain has run, it clears both the thread context
 * and the stack trace in a finally block. This keeps one request's data from reaching the next
 * request served on the same thread.
 */
package com.baidu.fishingnet.web;

import com.baidu.fishingnet.bjf.ThreadLocalContext;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class MonitorFilter implements Filter {

	public static final String PAGE_NAME_ELE = "page_name";
	
	/**
	 * The module name is read from the request parameter "module_name", while the page name comes
	 * from the "page_name" header.
	 */
	public static final String MODULE_NAME_ELE = "module_name";

	@Override
	public void destroy() {
	}
	
	/**
	 * A missing or blank header leaves the page name as it was. A non-blank one is set, and then
	 * disableSetPageName is called.
	 */
	protected void logPageName(HttpServletRequest request){
		String pageName = request.getHeader(PAGE_NAME_ELE);
		if(StringUtils.isNotBlank(pageName)){
			ThreadLocalContext.setPageName(pageName);
			ThreadLocalContext.disableSetPageName();
		}
	}
	
	/**
	 * Same pattern as the page name, but the value comes from a request parameter rather than a
	 * header.
	 */
	protected void logModuleName(HttpServletRequest request){
		String moduleName =request.getParameter(MODULE_NAME_ELE);
		if(StringUtils.isNotBlank(moduleName)){
			ThreadLocalContext.setModuleName(moduleName);
			ThreadLocalContext.disableSetModuleName();
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// The cast assumes an HTTP request; any other request type fails with a ClassCastException
		// before tracking begins.
		HttpServletRequest	httpRequest = (HttpServletRequest)request ;
		StackTraceManager.begin();
		logPageName(httpRequest);
		logModuleName(httpRequest);
		try{
		    chain.doFilter(request, response);
		}finally {
			ThreadLocalContext.clear();
			StackTraceManager.clear();
		}
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
	}
}
