/*
 * Times intercepted method calls with StopWatches and, when the configured callback's name matches
 * the called class and method, hands that call's collected watches to the callback. invoke binds a
 * ProfileInfo to the thread before proceeding and restores the previous one in finally, so nested
 * calls form a chain through oldInfo. Watches are only gathered while the thread has a list in
 * stackTrace, which exists from entry to exit of a matching call. The enabled flag and the
 * callback are static and shared by all threads.
 */
package com.baidu.fishingnet.bjf.profiler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.springframework.aop.framework.ReflectiveMethodInvocation;

/**
 * Interceptor class for a profiling method invocation.
 *
 * Its complexity is to support concurrency.
 *
 */
public class SimpleProfiler implements MethodInterceptor {

    private static final ThreadLocal<ProfileInfo> currentProfiler = new ThreadLocal<ProfileInfo>();

    /**
     * Per-thread list of finished watches, present only while a call matching the callback's name
     * is running on this thread.
     */
    private static final ThreadLocal<List<StopWatch>> stackTrace = new ThreadLocal<List<StopWatch>>();

    public static final AtomicBoolean enabled = new AtomicBoolean(false);

    public static final AtomicReference<MonitorCallback> callback = new AtomicReference<MonitorCallback>();

    /**
     * Interceptor implementation for a profiling method invocation.
     */
    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {
        // Even when profiling is disabled, calls are still timed if this thread is inside a
        // matching call, so that call's trace stays complete.
        if (!enabled.get() && stackTrace.get() == null) {
            return mi.proceed();
        }

        MonitorCallback cb = callback.get();
        // Matching is a suffix test on "Class.method": with monitorName "BjfAdapter.getResult", a
        // call named "adapter.BjfAdapter.getResult" matches.
        if (cb != null && getClassMethodName(mi).endsWith(cb.monitorName())) {
            List<StopWatch> list = new LinkedList<StopWatch>();
            stackTrace.set(list);
        }

        ProfileInfo info = prepareProfileInfo(mi);
        Object result = null;
        try {
            result = mi.proceed();
            return result;
        } finally {
            // The watch is stopped and recorded before the callback runs, so the list the callback
            // receives includes the matched call's own watch; the list is removed afterwards.
            cleanupProfileInfo(info, result);
            if (cb != null && getClassMethodName(mi).endsWith(cb.monitorName())) {
                cb.monitored(stackTrace.get());
                stackTrace.remove();
            }
        }

    }

    private String getClassName(MethodInvocation mi) {
        Object target = ((ReflectiveMethodInvocation) mi).getThis();
        if (target == null) {
            return "";
        }
        String name = target.toString();
        // Strips the identity hash that Object.toString appends, so "a.Foo@1b6d3586" becomes
        // "a.Foo"; a toString without "@" is used whole.
        int i = name.lastIndexOf("@");
        if (i > 0) {
            name = StringUtils.substring(name, 0, i);
        }
        return name;
    }

    private String getClassMethodName(MethodInvocation mi) {
        String name = getClassName(mi);
        name += "." + mi.getMethod().getName();
        return name;
    }

    private String getMethodDesc(MethodInvocation mi) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClassMethodName(mi));
        buffer.append("(").append(Arrays.toString(mi.getArguments())).append(") ");
        return buffer.toString();
    }

    private ProfileInfo prepareProfileInfo(MethodInvocation mi) {
        StopWatch stopWatch = new StopWatch(mi.getMethod().getName());

        stopWatch.start(getMethodDesc(mi));
        ProfileInfo info = new ProfileInfo(stopWatch);
        info.bindToThread();
        return info;
    }

    protected void cleanupProfileInfo(ProfileInfo info, Object result) {
        if (info != null) {
            info.getStopWatch().stop();
            info.getStopWatch().setResult(result);
            addStackTrace(info.getStopWatch());
            info.restoreThreadLocalStatus();
        }
    }

    private void addStackTrace(StopWatch watch) {
        if (stackTrace.get() != null) {
            // Watches finish innermost first, so inserting at the front puts the outer call ahead:
            // an outer call that invokes a and then b yields [outer, b, a].
            stackTrace.get().add(0, watch);
        }
    }

    /**
     * Value class that holds profile information for a method invocation.
     */
    protected class ProfileInfo {

        private final StopWatch watch;

        private ProfileInfo oldInfo;

        public ProfileInfo(StopWatch watch) {
            this.watch = watch;
        }

        public StopWatch getStopWatch() {
            return this.watch;
        }

        public boolean hasProfiled() {
            return currentProfiler.get() != null;
        }

        private void bindToThread() {
            this.oldInfo = currentProfiler.get();
            currentProfiler.set(this);
        }

        private void restoreThreadLocalStatus() {
            currentProfiler.set(this.oldInfo);
        }

        @Override
        public String toString() {
            if (currentProfiler.get() != null) {
                return currentProfiler.get().getStopWatch().prettyPrint();
            }
            return "";
        }
    }
}
