package com.baidu.fishingnet.bjf.scheduling;

import com.baidu.bjf.scheduling.ThreadEvent;
import com.baidu.bjf.scheduling.annotation.ThreadedInfo;
import com.baidu.fishingnet.component.cache.CacheMonitor;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.thread.ThreadInfo;
import com.baidu.fishingnet.component.thread.ThreadInfoSet;
import com.baidu.fishingnet.core.MonitorBus;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ThreadEventMonitor implements ThreadEvent {

    @Override
    public void onStart(String traceId, ThreadedInfo annotation, Object instance, Method method, Object[] args) {
        TraceMethodInfo stackTrace = StackTraceManager.current();
        ThreadInfo threadInfo = new ThreadInfo();
        threadInfo.setId(traceId);

        // Begin and end share one Date instance, so a new entry starts with a zero-length span
        // until onEnd stamps its end.
        Date curDate = new Date();
        threadInfo.setBegin(curDate);
        threadInfo.setEnd(curDate);
        threadInfo.setThreadPoolName(annotation.poolName());
        // The entry is added to the shared set even when no stack trace is active on this thread.
        getThreadInfoSet().addResult(threadInfo);
        if (stackTrace != null) {
            stackTrace.setThreadInfo(threadInfo);
        }
    }

    /**
     * Creates and publishes the "threads" set on first use; later calls get the one stored in
     * MonitorBus.
     */
    protected ThreadInfoSet getThreadInfoSet() {
        ThreadInfoSet threadInfoSet = MonitorBus.<ThreadInfoSet> get("threads", ThreadInfoSet.class);
        if (threadInfoSet == null) {
            threadInfoSet = new ThreadInfoSet("threads");
            MonitorBus.put("threads", threadInfoSet);
        }
        return threadInfoSet;
    }

    @Override
    public void onEnd(String traceId, ThreadedInfo annotation, Object instance, Method method, Object[] args,
            long costTime, boolean success) {
        // The run's record from onStart gets its end time.
        for (ThreadInfo threadInfo : getThreadInfoSet().getResults()) {
            if (StringUtils.equals(traceId, threadInfo.getId())) {
                threadInfo.setEnd(new Date());
            }
        }
        TraceMethodInfo stacktrace = StackTraceManager.current();
        if (stacktrace != null) {
            List<CacheMonitor> caches = stacktrace.getCaches();
            // Nothing to stamp while the call has no cache hits (null or empty). Once caches exist,
            // traceId is compared below, so it must be non-null.
            if (CollectionUtils.isEmpty(caches)) {
                return;
            }
            for (CacheMonitor cm : caches) {
                if (traceId.equals(cm.getId())) {
                    cm.setEnd(new Date());
                    break;
                }
            }
        }
    }

}
