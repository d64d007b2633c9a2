/*
 * Renders a management HTML page from two static maps that ThreadAnnotationBeanPostProcessor
 * exposes: annotated async methods with their declared pool settings, and named
 * CachedThreadPoolExecutor instances with their live counters. doAction creates one StringBuilder,
 * and printAll writes a heading and then two tables into it. Each table is written the same way:
 * an optional banner, a header row, one row per map entry, and the shared tail. Both maps are read
 * again on every request, so the counts show the moment of rendering.
 */
package com.baidu.fishingnet.bjf.management.web.threadpool;

import com.baidu.bjf.management.web.WebManagerModule;
import com.baidu.bjf.scheduling.annotation.ThreadAnnotationBeanPostProcessor;
import com.baidu.bjf.scheduling.annotation.ThreadedInfo;
import com.baidu.bjf.scheduling.concurrent.CachedThreadPoolExecutor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Management page listing the async methods and thread pools known to
 * ThreadAnnotationBeanPostProcessor, rendered as one HTML string; no request parameters are read.
 */
public class ThreadPoolWebManagerModule implements WebManagerModule {

	@Override
	public String doAction(String requestUrl, HttpServletRequest request,
			HttpServletResponse response) {
		StringBuilder out = new StringBuilder();
		// All output goes into out; the request and response objects are never consulted.
		this.printAll(out, requestUrl);

		return out.toString();
	}

	private void printAll(StringBuilder out, String url) {
		out.append("<h1>Thread Pool Summary</h1>");
		Map<Method, ThreadedInfo> markedMethods = ThreadAnnotationBeanPostProcessor
				.getMarkedMethods();
		// The banner count is the map size when it is read, so three annotated methods give
		// "status(3)".
		String head = "Here lists all async methods status("
				+ markedMethods.size() + ")";
		// The methods table comes before the pools table, and each is closed by getTableTail, so
		// the two tables never nest.
		printMarkedMethodMonitorStatusInfo(out, url, head, markedMethods);

		Map<String, CachedThreadPoolExecutor> threadPoolExecutors = ThreadAnnotationBeanPostProcessor
				.getThreadPoolExecutors();
		head = "Here lists all thread pool status(" + threadPoolExecutors.size()
				+ ")";
		printThreadPoolMonitorStatusInfo(out, url, head,
				threadPoolExecutors);
	}

	private void printThreadPoolMonitorStatusInfo(StringBuilder out, String url,
			String head, Map<String, CachedThreadPoolExecutor> threadPoolExecutors) {
		// A null head only drops the highlighted banner; the table is still written.
		if (head != null) {
			out.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
			out.append(head);
			out.append("</FONT>");
		}
		out.append(getThreadPoolTableHead());

		Set<Map.Entry<String, CachedThreadPoolExecutor>> entrySet = threadPoolExecutors
				.entrySet();
		// Rows appear in the iteration order of the map that getThreadPoolExecutors returns, so
		// their order depends on that map's implementation.
		for (Map.Entry<String, CachedThreadPoolExecutor> entry : entrySet) {
			String name = entry.getKey();
			CachedThreadPoolExecutor value = entry.getValue();
			out.append(getThreadPool(name, value));
		}

		out.append(getTableTail());
	}

	private Object getThreadPool(String name, CachedThreadPoolExecutor value) {
		// Cell order must match the columns of getThreadPoolTableHead; %d also accepts the long
		// completedTaskCount.
		String contentTemplate = "<TR><TD>%s</TD><TD>%d</TD><TD>%d</TD><TD>%d</TD><TD>%d</TD></TR>";
		// Each getter is called separately, so the cells of one row are read at slightly different
		// moments and may not agree exactly while tasks are running.
		int corePoolSize = value.getCorePoolSize();
		int maximumPoolSize = value.getMaximumPoolSize();
		int  activeCount = value.getActiveCount();
		long completedTaskCount = value.getCompletedTaskCount();
		return String.format(contentTemplate, name, corePoolSize,
				maximumPoolSize, activeCount, completedTaskCount);
	}

	private void printMarkedMethodMonitorStatusInfo(StringBuilder out, String url,
			String head, Map<Method, ThreadedInfo> markedMethods) {
		if (head != null) {
			out.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
			out.append(head);
			out.append("</FONT>");
		}
		out.append(getMethodsTableHead());

		Set<Map.Entry<Method, ThreadedInfo>> entrySet = markedMethods.entrySet();
		for (Map.Entry<Method, ThreadedInfo> entry : entrySet) {
			Method m = entry.getKey();
			ThreadedInfo threadedInfo = entry.getValue();
			out.append(getMethodRow(m, threadedInfo));
		}
		out.append(getTableTail());
	}


	private String getMethodRow(Method m, ThreadedInfo threadedInfo) {
		// Cell order must match the columns of getMethodsTableHead.
		String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD><TD>%d</TD><TD>%d</TD></TR>";
		// Only the declaring class's fully qualified name and the method name are used, without
		// parameter types, so overloaded methods get identical text in this cell.
		String name = m.getDeclaringClass().getName() + "." + m.getName();
		int corePoolSize = threadedInfo.corePoolSize();
		int maximumPoolSize = threadedInfo.maximumPoolSize();
		String poolName = threadedInfo.poolName();
		// A blank poolName is shown under a fixed default name, with both sizes forced to -1 so
		// the annotation's own sizes are not shown for it.
		if (StringUtils.isBlank(poolName)) {
			poolName = "___default_thread_pool___";
			corePoolSize = -1;
			maximumPoolSize = -1;
		}
		return String.format(contentTemplate, name, poolName,
				corePoolSize, maximumPoolSize);
	}

	private String getMethodsTableHead() {
		StringBuffer buffer = new StringBuffer();
		// The opened TABLE is not closed here; the caller must append getTableTail after the rows,
		// so head and tail always go in pairs.
		buffer.append("<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
		buffer.append("<THEAD>");
		buffer.append("   <TR bgcolor=#cccccc>");
		buffer.append("     <TH>method name</TH>");
		buffer.append("     <TH>pool name</TH>");
		buffer.append("     <TH>corePoolSize</TH>");
		buffer.append("     <TH>maximumPoolSize</TH>");
		buffer.append("   </TR>");
		buffer.append(" </THEAD> ");
		return buffer.toString();
	}

	private String getThreadPoolTableHead() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
		buffer.append("<THEAD>");
		buffer.append("   <TR bgcolor=#cccccc>");
		buffer.append("     <TH>pool name</TH>");
		buffer.append("     <TH>corePoolSize</TH>");
		buffer.append("     <TH>maximumPoolSize</TH>");
		buffer.append("     <TH>activeCount</TH>");
		buffer.append("     <TH>completedTaskCount</TH>");
		buffer.append("   </TR>");
		buffer.append(" </THEAD> ");
		return buffer.toString();
	}

	private String getTableTail() {
		// The trailing br separates one table from the next when they are printed back to back.
		return "</TABLE><br>";
	}

	@Override
	public String getName() {
		return "Thread Pool Manager";
	}

	/**
	 * Nothing needs setting up or releasing, because every request reads the static maps directly.
	 */
	@Override
	public void init() {

	}

	@Override
	public void destroy() {

	}

}
