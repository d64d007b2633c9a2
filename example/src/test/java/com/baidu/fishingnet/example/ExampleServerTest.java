/*
 * Starts the example server once for the class on free HTTP and RMI ports, captures every log4j
 * message, and drives the application over HTTP. Request info is logged by LogIdFilter after the
 * response, so assertions poll the captured log for a line naming the test's own item. Each test
 * uses a distinct item, so lines from other tests, in whatever order they run, do not match.
 * Console pages are fetched the same way and checked by substring.
 */
package com.baidu.fishingnet.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.bjf.beans.ServiceLocator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The monitors and console pages run through the example start: real Jetty, Struts, Spring AOP and RMI.
 */
public class ExampleServerTest {

	/**
	 * Server threads append to it while tests iterate it, which a copy-on-write list allows
	 * without ConcurrentModificationException.
	 */
	private static final List<String> LOG = new CopyOnWriteArrayList<String>();

	private static Server server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 gets a free port from the operating system. The socket is closed again so
		// the RMI export can bind that port during start.
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("rmi.port", String.valueOf(socket.getLocalPort()));
		socket.close();
		// Attached to the root logger before start, so messages from startup and from every
		// request are captured.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				LOG.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// Port 0 makes Jetty pick a free port, which is read back from the first connector.
		server = ExampleServer.start(0);
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The Spring context is closed through ServiceLocator, which holds the one that start
		// created.
		server.stop();
		((ConfigurableApplicationContext) ServiceLocator.getInstance().getFactory()).close();
	}

	/**
	 * Gives the status code, a blank, and the body.
	 */
	private static String get(String path, String pageName) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a 302 from a console action shows up as its own status.
		connection.setInstanceFollowRedirects(false);
		if (pageName != null) {
			connection.setRequestProperty("page_name", pageName);
		}
		int code = connection.getResponseCode();
		// From 400 up the body is in the error stream. That stream may be null, and an empty
		// stream is read instead.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		Scanner body = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8");
		// \A matches only at the start of input, so the single token is the whole body.
		body.useDelimiter("\\A");
		return code + " " + (body.hasNext() ? body.next() : "");
	}

	/**
	 * The log line holding the text, waited for since the log system writes it after the response.
	 */
	private static String logged(String text) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about 5 seconds in all, before failing.
		for (int i = 0; i < 100; i++) {
			for (String line : LOG) {
				if (line.contains(text)) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not logged: " + text);
	}

	private static String entry(String requestInfo, String name) {
		// Matches from the entry's name up to its first closing brace, so only the entry's flat
		// fields are returned. It also asserts that the entry exists.
		Matcher matcher = Pattern.compile("\\{\"name\":\"" + Pattern.quote(name) + "\"[^}]*\\}").matcher(requestInfo);
		assertTrue(name + " in " + requestInfo, matcher.find());
		return matcher.group();
	}

	/**
	 * Asserts that the served call of stock(item) came back as a remote frame at level 3.
	 */
	private static void assertServed(String requestInfo, String item) {
		// Level 3, one below the level-2 RPC call, together with type remote, shows that the
		// served call's frames came back with the reply.
		Matcher served = Pattern.compile("\\{\"name\":\"[^\"]*\\.stock\\(\\[" + item + "\\]\\)\",\"level\":3[^}]*\"type\":\"remote\"")
				.matcher(requestInfo);
		assertTrue(requestInfo, served.find());
	}

	@Test
	public void filterNamesThePageFromTheHeaderAndTheModuleFromTheParameter() throws Exception {
		// The page name comes from the page_name header and the module from the module_name
		// parameter, in place of the action's annotated names.
		assertTrue(get("/order.action?item=hat&module_name=shop", "cart").startsWith("200 hat: 0 orders"));
		String info = logged("\"item\":\"hat\"");
		assertTrue(info, info.contains("page=cart") && info.contains("module=shop"));
	}

	@Test
	public void actionEntersTheTreeWithItsAnnotatedNames() throws Exception {
		get("/order.action?item=book", null);
		String info = logged("\"item\":\"book\"");
		// With neither header nor parameter, the names come from the action's annotation.
		assertTrue(info, info.contains("page=orderPage") && info.contains("module=orderModule"));
		String action = entry(info, "com.baidu.fishingnet.example.OrderAction.order()");
		assertTrue(action, action.contains("\"level\":0") && action.contains("\"memo\":\"orderModule\""));
	}

	@Test
	public void thrownExceptionIsPublishedAndRethrown() throws Exception {
		// The action throws, so the request fails with 500, and the exception still appears in the
		// logged request info.
		assertTrue(get("/fail.action", null).startsWith("500"));
		String info = logged("java.lang.IllegalStateException");
		assertTrue(info, info.contains("exception={\"name\":\"java.lang.IllegalStateException\""));
		assertTrue(info, info.contains("OrderAction.fail()"));
	}

	@Test
	public void requestInfoHoldsTreeExtraAndContext() throws Exception {
		get("/order.action?item=pen", "cart");
		String info = logged("\"item\":\"pen\"");
		String service = entry(info, "com.baidu.fishingnet.example.OrderService.placeOrder([pen])");
		assertTrue(service, service.contains("\"level\":1") && service.contains("\"memo\":\"place an order\""));
		// The transaction belongs to placeOrder, the intercepted call, and not to the action above
		// it.
		assertTrue(service, service.contains("\"type\":\"tx\"") && service.contains("\"transaction\":\"PROPAGATION_REQUIRED"));
		assertFalse(entry(info, "com.baidu.fishingnet.example.OrderAction.order()").contains("transaction"));
		assertTrue(info, info.contains("{\"info\":\"select id from orders where item = ?\""));
		assertTrue(info, info.contains("\"memo\":\"master\",\"type\":\"SQL\""));
		assertTrue(info, info.contains("\"type\":\"RPC\"}]"));
		assertTrue(info, info.contains("roleInfo=[\"buyer\"]") && info.contains("dataInfo={\"typeId\":\"answer\""));
		// No user is set in the example, so ucid is logged as null.
		assertTrue(info, info.contains("ucid=null"));
	}

	@Test
	public void remoteCallCarriesTheServedTraceBack() throws Exception {
		// "cap" has length 3, and 21 % 10 = 1, so the stock is 1.
		assertTrue(get("/order.action?item=cap", null).endsWith("stock of cap: 1"));
		String info = logged("\"item\":\"cap\"");
		String rpc = entry(info, "com.baidu.fishingnet.example.OrderRemoteService.stock([cap])");
		// A returnsize other than 0 shows that the size of the returned value was measured.
		assertTrue(rpc, rpc.contains("\"level\":2") && rpc.contains("\"type\":\"RPC\"") && !rpc.contains("\"returnsize\":0"));
		assertServed(info, "cap");
	}

	@Test
	public void outOfStockOrderFailsThroughTheRemoteCallAndTheTransaction() throws Exception {
		// "basketball" has length 10, so its stock is 0; the remote service throws and the request
		// fails with 500.
		assertTrue(get("/order.action?item=basketball", null).startsWith("500"));
		String info = logged("OrderRemoteService.stock([basketball])");
		LOG.remove(info);
		assertTrue(info, info.contains("exception={\"name\":\"java.lang.IllegalStateException\""));
		assertTrue(info, entry(info, "com.baidu.fishingnet.example.OrderRemoteService.stock([basketball])").contains("\"type\":\"RPC\""));
		String summary = get("/manage/transaction", null);
		// The failed transaction is listed under the error type, and its tid opens a detail page
		// that counts its one RPC call.
		Matcher tid = Pattern.compile("tid=(tx-\\d+)&type=error").matcher(summary);
		assertTrue(summary, summary.contains("failed[out of stock: basketball]") && tid.find());
		assertTrue(get("/manage/transaction?tid=" + tid.group(1) + "&type=error", null).contains("RPC count:(1)"));

		get("/order.action?item=lid", null);
		// A later order checks that remote calls still bring their served trace back after a
		// failed one.
		String next = logged("\"item\":\"lid\"");
		assertServed(next, "lid");
	}

	@Test
	public void profilerCallbackAndTransactionPrintAreLogged() throws Exception {
		get("/order.action?item=mug", null);
		// The profiler callback logs each stop watch with its result, here the answer from
		// placeOrder.
		assertTrue(logged("OrderServiceImpl.placeOrder([mug])").contains("result: mug: 0 orders"));
		assertNotNull(logged("[PROPAGATION_REQUIRED,ISOLATION_DEFAULT]"));
	}

	@Test
	public void cacheHitIsRecordedOnTheCallThatHadIt() throws Exception {
		get("/order.action?item=cup", null);
		String first = logged("\"item\":\"cup\"");
		// Removed so the next lookup finds the second request's line and not the first one again.
		LOG.remove(first);
		get("/order.action?item=cup", null);
		String second = logged("\"item\":\"cup\"");
		// The first call is a miss and the second a hit. The hit is recorded on placeOrder, the
		// call that read the cache, not on the action above it.
		assertTrue(entry(first, "com.baidu.fishingnet.example.OrderService.placeOrder([cup])").contains("\"cache\":false"));
		assertTrue(entry(second, "com.baidu.fishingnet.example.OrderService.placeOrder([cup])").contains("\"cache\":true"));
		assertTrue(entry(second, "com.baidu.fishingnet.example.OrderAction.order()").contains("\"cache\":false"));
	}

	@Test
	public void transactionPageShowsSummaryAndDetail() throws Exception {
		get("/order.action?item=box", null);
		String summary = get("/manage/transaction", null);
		Matcher tid = Pattern.compile("tid=(tx-\\d+)&type=costtime").matcher(summary);
		// The transaction appears in the costtime ranking, and the first tid found there opens its
		// detail page.
		assertTrue(summary, summary.contains("Here lists top time cost transaction status(") && tid.find());
		String detail = get("/manage/transaction?tid=" + tid.group(1) + "&type=costtime", null);
		assertTrue(detail, detail.contains("SQL count:(1)") && detail.contains("[select id from orders where item = ?"));
		// An unknown type answers 200 with an error text instead of a page.
		assertEquals("200 error type parameter!", get("/manage/transaction?tid=" + tid.group(1) + "&type=other", null));
	}

	@Test
	public void cachePageListsRemovesAndSwitches() throws Exception {
		get("/order.action?item=pot", null);
		assertTrue(get("/manage/cache", null).contains("<TD>prices</TD><TD>com.baidu.fishingnet.example.OrderServiceImpl.price<br></TD><TD>true</TD>"));
		// Removing a cache redirects, and the listing then shows false in that cache's column.
		assertTrue(get("/manage/cache?cacheName=prices&cacheServiceName=orderCacheService", null).startsWith("302"));
		assertTrue(get("/manage/cache", null).contains("<TD>false</TD>"));

		// type=1 with value 0 turns cache reads off and redirects. An unrecognized type changes
		// nothing and returns the page, and value 1 turns reads back on, leaving them on for the
		// other tests.
		assertTrue(get("/manage/cache?type=1&value=0", null).startsWith("302"));
		assertTrue(get("/manage/cache", null).contains("type=1&value=1' >Open Read from Cache"));
		String unchanged = get("/manage/cache?type=x&value=1", null);
		assertTrue(unchanged, unchanged.startsWith("200") && unchanged.contains("Open Read from Cache"));
		assertTrue(get("/manage/cache?type=1&value=1", null).startsWith("302"));
		assertTrue(get("/manage/cache", null).contains("Close Read from Cache"));
	}

	@Test
	public void threadPoolPageListsAsyncMethodsAndPools() throws Exception {
		String page = get("/manage/threadpool", null);
		assertTrue(page, page.contains("<TD>com.baidu.fishingnet.example.OrderServiceImpl.notifyWarehouse</TD><TD>orderPool</TD><TD>2</TD><TD>4</TD>"));
		// The pool appears twice, beside the async method and in the pool list, both times with
		// the sizes from the annotation.
		assertTrue(page, page.contains("<TR><TD>orderPool</TD><TD>2</TD><TD>4</TD>"));
	}

	@Test
	public void dataSourcePageListsGroupsAndUngroupedPools() throws Exception {
		String page = get("/manage/datasource", null);
		assertTrue(page, page.contains("<TD>DynamicDataSource</TD><TD>orderDataSource</TD>"));
		assertTrue(page, page.contains("<TD>jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1</TD><TD>reader</TD>"));
		assertTrue(page, page.contains("<TD>ComboPooledDataSource</TD><TD>reportDataSource</TD>"));
		assertTrue(page, page.contains("configurations (1)") && !page.contains("<TD>write</TD>"));
	}

	@Test
	public void rpcPageListsServersClientsAndInterfaceMethods() throws Exception {
		String page = get("/manage/rpc", null);
		assertTrue(page, page.contains("Here lists all RMI servers (1)") && page.contains("OrderRemoteServiceImpl"));
		assertTrue(page, page.contains("/OrderRemoteService</TD>") && page.contains("<TD>5(max=20)</TD>"));
		assertTrue(page, page.contains("Here lists all RPC clients (1)") && page.contains("<TD>3(max=10)</TD>"));
		String methods = get("/manage/rpc?c=com.baidu.fishingnet.example.OrderRemoteService", null);
		assertTrue(methods, methods.contains("<td>stock</td><td>String stock(String)</td>"));
		String quoted = get("/manage/rpc;a'b", null);
		// A path with a quote must come back escaped as &#39; inside the link and never appear
		// raw.
		assertTrue(quoted, quoted.contains("href='/manage/rpc;a&#39;b?c=") && !quoted.contains("a'b"));
	}
}
