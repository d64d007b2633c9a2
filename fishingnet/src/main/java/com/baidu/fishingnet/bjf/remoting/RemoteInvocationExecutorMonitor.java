/*
 * Serving-side interceptor that, only for invocations carrying the INCLUDE_TRACE attribute, opens
 * a trace around the target call and sends it back with the result. beginInvoke starts the trace
 * and enters a node for the call. invokeAfterReturning or invokeAfterThrowing then leaves that
 * node and clears the trace, so one of them has to follow each traced begin.
 */
package com.baidu.fishingnet.bjf.remoting;

import com.baidu.bjf.remoting.support.RemoteInvocationExecutorInterceptor;
import com.baidu.fishingnet.component.rpc.RpcMethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;

import org.springframework.remoting.support.RemoteInvocation;

/**
 * A remote invocation interceptor implement handling 'RMI-INCLUDE-TRACE'.
 *
 */
public class RemoteInvocationExecutorMonitor implements RemoteInvocationExecutorInterceptor {

    @Override
    public void beginInvoke(RemoteInvocation ri, Object target) {
        if (ri.getAttribute(RemoteConstant.INCLUDE_TRACE) != null) {
            String clazzName = target.getClass().getName();
            
            RpcMethodInfo info = new RpcMethodInfo(clazzName, ri.getMethodName(), ri.getArguments());
            info.setMarkPrefix(RemoteConstant.REMOTE); // mark providerSide
            
            // The serving thread passes through no MonitorFilter, so tracing is turned on here;
            // clear() ends it.
            StackTraceManager.begin();
            StackTraceManager.enter(info);
        }
    }

    @Override
    public Object invokeAfterReturning(RemoteInvocation ri, Object target, long timetook, Object result) {
        if (ri.getAttribute(RemoteConstant.INCLUDE_TRACE) != null) {
            StackTraceManager.leave();

            // The result is replaced by a TraceWrappedResult holding the root trace, which the
            // calling side's monitor unwraps. The trace is read before clear() discards it.
            TraceWrappedResult twr = new TraceWrappedResult();
            twr.setResult(result);
            twr.setTrace(StackTraceManager.getStackTrace().getTrace());
            StackTraceManager.clear();
            return twr;
        } else {
            return result;
        }
    }

    @Override
    public void invokeAfterThrowing(RemoteInvocation ri, Object target, long timetook, Throwable ex) {
        if (ri.getAttribute(RemoteConstant.INCLUDE_TRACE) != null) {
            // On failure the exception is recorded on the node and the trace is dropped, so no
            // trace goes back to the caller.
            StackTraceManager.leave(ex);
            StackTraceManager.clear();
        }
    }
}
