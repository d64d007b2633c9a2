/*
 * Checks ThreadEventMonitor's start and end callbacks for a method marked @ThreadedInfo. They must
 * stamp the pool name on the current trace node and publish a timed ThreadInfo to the monitor bus.
 * An end event must also close a cache entry that carries the same thread id.
 */
package com.baidu.fishingnet.bjf.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.bjf.scheduling.annotation.ThreadedInfo;
import com.baidu.fishingnet.component.cache.CacheMonitor;
import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.thread.ThreadInfo;
import com.baidu.fishingnet.component.thread.ThreadInfoSet;
import com.baidu.fishingnet.core.MonitorBus;

import java.lang.reflect.Method;

import org.junit.Test;

public class ThreadEventMonitorTest {

	@ThreadedInfo(poolName = "pool")
	public void async() {
	}

	@Test
	public void startIsRecordedAndEndStampsTheMatchingCacheEntry() throws Exception {
		ThreadEventMonitor monitor = new ThreadEventMonitor();
		Method method = getClass().getMethod("async");
		ThreadedInfo info = method.getAnnotation(ThreadedInfo.class);
		StackTraceManager.begin();
		try {
			TraceMethodInfo node = StackTraceManager.enter(new MethodInfo("S", "call"));
			monitor.onStart("t1", info, this, method, null);
			// The sleep keeps start and end apart, so the recorded time is above zero.
			Thread.sleep(5);
			monitor.onEnd("t1", info, this, method, null, 5, true);
			assertEquals("pool", node.getThreadInfo().getThreadPoolName());
			ThreadInfo thread = MonitorBus.get("threads", ThreadInfoSet.class).getResults().get(0);
			assertEquals("t1", thread.getId());
			assertTrue(thread.timeTook() > 0);

			// The cache entry is added only after the first end, so it is the second onEnd, with
			// the same id t1, that must set its end time.
			CacheMonitor cache = new CacheMonitor();
			cache.setId("t1");
			node.addCacheMonitor(cache);
			monitor.onEnd("t1", info, this, method, null, 5, true);
			assertNotNull(cache.getEnd());
		} finally {
			MonitorBus.clear();
			StackTraceManager.clear();
		}
	}
}
