/*
 * Assembles the example application: a Spring context, then the registrations BJF would make at
 * startup, then the console modules, and last an embedded Jetty server with the filters and the
 * console servlet. The registrations go into static registries, so they are in place before the
 * server accepts the first request. start returns the running server so callers can read its port
 * and stop it, while main blocks on join.
 */
package com.baidu.fishingnet.example;

import com.baidu.bjf.beans.ServiceLocator;
import com.baidu.bjf.cache.CacheManagerFacade;
import com.baidu.bjf.cache.annotation.CacheAnnotationBeanPostProcessor;
import com.baidu.bjf.management.web.WebManagerModule;
import com.baidu.bjf.scheduling.annotation.ThreadAnnotationBeanPostProcessor;
import com.baidu.bjf.scheduling.annotation.ThreadedInfo;
import com.baidu.bjf.scheduling.concurrent.CachedThreadPoolExecutor;
import com.baidu.fishingnet.bjf.management.web.cache.CacheWebManagerModule;
import com.baidu.fishingnet.bjf.management.web.datasource.DataSourceWebManagerModule;
import com.baidu.fishingnet.bjf.management.web.rpc.RPCWebManagerModule;
import com.baidu.fishingnet.bjf.management.web.threadpool.ThreadPoolWebManagerModule;
import com.baidu.fishingnet.bjf.management.web.transaction.TransactionWebManagerModule;
import com.baidu.fishingnet.bjf.profiler.SimpleProfiler;
import com.baidu.fishingnet.web.MonitorFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springmodules.cache.interceptor.caching.MethodMapCachingInterceptor;

/**
 * The example start: a web application on embedded Jetty that does BJF's part at start. Settings (system
 * properties): http.port (default 8080), rmi.port (default 1099).
 */
public final class ExampleServer {

	private ExampleServer() {
	}

	public static void main(String[] args) throws Exception {
		// Integer.getInteger reads the system property and falls back to 8080 when it is absent or
		// not a number.
		start(Integer.getInteger("http.port", 8080)).join();
	}

	public static Server start(int port) throws Exception {
		// The context must hold the beans fetched below: a CacheManagerFacade,
		// "priceCachingModel", and a CachedThreadPoolExecutor named after the async method's
		// poolName. getBean throws if any of them is missing.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		// BJF's InitSystemListener
		ServiceLocator.getInstance().setFactory(context);
		// what BJF fills from its annotations
		// not a Spring bean: springmodules 0.8's afterPropertiesSet needs a Spring 2 method gone from Spring 5
		MethodMapCachingInterceptor cachingInterceptor = new MethodMapCachingInterceptor();
		cachingInterceptor.setCacheProviderFacade(context.getBean(CacheManagerFacade.class));
		// The model is keyed by the class name plus ".price", which is the name the cache console
		// lists for the cached method.
		cachingInterceptor.setCachingModels(Collections.singletonMap(OrderServiceImpl.class.getName() + ".price",
				context.getBean("priceCachingModel")));
		// "orderCacheService" is the service name the cache console passes when removing a cache.
		CacheAnnotationBeanPostProcessor.getCacheinterceptors().put("orderCacheService", cachingInterceptor);
		// The annotation read from NOTIFY_WAREHOUSE supplies the pool name, here "orderPool". The
		// pool bean is both looked up and registered under that name.
		ThreadedInfo threadedInfo = OrderServiceImpl.NOTIFY_WAREHOUSE.getAnnotation(ThreadedInfo.class);
		ThreadAnnotationBeanPostProcessor.getMarkedMethods().put(OrderServiceImpl.NOTIFY_WAREHOUSE, threadedInfo);
		ThreadAnnotationBeanPostProcessor.getThreadPoolExecutors().put(threadedInfo.poolName(),
				context.getBean(threadedInfo.poolName(), CachedThreadPoolExecutor.class));
		SimpleProfiler.callback.set(new LoggingMonitorCallback());
		SimpleProfiler.enabled.set(true);

		// The keys are the console paths under /manage, and insertion order is the order the
		// console index lists them.
		Map<String, WebManagerModule> modules = new LinkedHashMap<String, WebManagerModule>();
		modules.put("transaction", new TransactionWebManagerModule());
		modules.put("cache", new CacheWebManagerModule());
		modules.put("threadpool", new ThreadPoolWebManagerModule());
		modules.put("datasource", new DataSourceWebManagerModule());
		modules.put("rpc", new RPCWebManagerModule());
		// Each module is initialized once, before the server starts taking console requests.
		for (WebManagerModule module : modules.values()) {
			module.init();
		}

		ServletContextHandler handler = new ServletContextHandler();
		EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
		// Filters run in the order they are added. LogIdFilter therefore wraps MonitorFilter and
		// reads the request info only after monitoring has finished, and both filters wrap the
		// Struts actions.
		handler.addFilter(LogIdFilter.class, "/*", request);
		handler.addFilter(MonitorFilter.class, "/*", request);
		handler.addFilter(StrutsPrepareAndExecuteFilter.class, "/*", request);
		handler.addServlet(new ServletHolder(new ManageServlet(modules)), "/manage/*");
		// Port 0 lets Jetty pick a free port, which callers read back from the connector.
		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		return server;
	}
}
