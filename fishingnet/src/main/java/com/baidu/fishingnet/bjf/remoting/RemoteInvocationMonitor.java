/*
 * Calling-side interceptor that records each outgoing remote call as an RpcMethodInfo node in the
 * thread's StackTraceManager trace and, when a transaction is current, in that transaction too.
 * onCreateRemoteInvocation flags the request so that the serving side returns its own trace inside
 * a TraceWrappedResult. invokeAfterReturning unwraps it, grafts the remote trace into the local
 * one and hands the caller the plain result. The node that beginInvoke enters is later left by
 * invokeAfterReturning or invokeAfterThrowing.
 */
package com.baidu.fishingnet.bjf.remoting;

import com.baidu.bjf.remoting.support.RemoteInvocationInterceptor;
import com.baidu.fishingnet.component.rpc.RpcMethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfoSet;
import com.baidu.fishingnet.core.MonitorBus;
import com.baidu.fishingnet.util.SerializableUtils;

import java.io.Serializable;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * A remote invocation interceptor to collect trace.
 *
 */
public class RemoteInvocationMonitor implements RemoteInvocationInterceptor {

    /**
     * Off by default; when turned on, each returned Serializable result is measured and stored as
     * the node's return size.
     */
    private boolean monitorResultSize = false;

    @Override
    public void beginInvoke(MethodInvocation invocation, String serviceUrl) {
        RpcMethodInfo info = getRpcMethodInfo(invocation, serviceUrl);
        info.setMarkPrefix(RemoteConstant.RPC_DESC); // mark request side
        StackTraceManager.enter(info);
    }

    /**
     * Builds the rpc method info of the invocation, tagged with the service url.
     */
    protected RpcMethodInfo getRpcMethodInfo(MethodInvocation invocation, String serviceUrl) {
        String clazzName = invocation.getMethod().getDeclaringClass().getName();
        RpcMethodInfo info = new RpcMethodInfo(clazzName,
                invocation.getMethod().getName(),
                invocation.getArguments());
        // A serviceUrl of "svc/user" is stored as "URL:svc/user".
        info.setServiceUrl("URL:" + serviceUrl);
        return info;
    }

    @Override
    public Object invokeAfterReturning(MethodInvocation invocation, long timetook, Object result, String serviceUrl) {
        TraceMethodInfo remoteTrace = null;
        // A wrapped result is unwrapped even when its trace is null, so the caller never sees the
        // wrapper.
        if (result != null && result instanceof TraceWrappedResult) {
            TraceWrappedResult traceWrappedResult = (TraceWrappedResult) result;
            if (traceWrappedResult.getTrace() != null) {
                remoteTrace = traceWrappedResult.getTrace();
            }
            result = traceWrappedResult.getResult();
        }
        // The current node is expected to be the one beginInvoke entered, and timing is only set
        // when it is an RpcMethodInfo.
        TraceMethodInfo current = StackTraceManager.getStackTrace().current();
        RpcMethodInfo rpcMethodInfo = null;
        if (current != null && current.getMethod() instanceof RpcMethodInfo) {
            rpcMethodInfo = (RpcMethodInfo) current.getMethod();
            rpcMethodInfo.setTimetook(timetook);
        }

        if (isMonitorResultSize() && result instanceof Serializable && rpcMethodInfo != null) {
            int size = SerializableUtils.getObjectSize((Serializable) result);
            rpcMethodInfo.setReturnSize(size);
        }

        // The remote trace is appended before leave(), while this call's node is still current.
        if (remoteTrace != null) {
            // set remote invoke detail
            StackTraceManager.getStackTrace().append(remoteTrace);
        }
        StackTraceManager.leave();

        // The transaction gets a fresh RpcMethodInfo built from the same invocation rather than
        // the trace node, so it carries timing but no return size.
        addToTransactionIfNeed(invocation, timetook, serviceUrl);
        return result;
    }

    protected void addToTransactionIfNeed(MethodInvocation invocation, long timetook, String serviceUrl) {
        RpcMethodInfo info = getRpcMethodInfo(invocation, serviceUrl);
        info.setTimetook(timetook);
        TransactionInfoSet transaction = MonitorBus.get("transaction", TransactionInfoSet.class);
        if (transaction != null) {
            TransactionInfo currentTransaction = transaction.getCurrentTransaction();
            if (currentTransaction != null) {
                currentTransaction.addRpcInfo(info);
            }
        }
    }

    @Override
    public void invokeAfterThrowing(MethodInvocation invocation, long timetook, Throwable ex, String serviceUrl) {
        // Failures still reach the transaction, with the time spent before the exception.
        StackTraceManager.leave(ex);
        addToTransactionIfNeed(invocation, timetook, serviceUrl);
    }

    /**
     * Add a attribute into <code>RemoteInvocation</code> to mark start including
     * the trace of remote invocation.
     */
    @Override
    public RemoteInvocation onCreateRemoteInvocation(RemoteInvocation ri, String serviceUrl) {
        // An existing flag is kept, so the attribute is added only once per invocation.
        if (ri.getAttribute(RemoteConstant.INCLUDE_TRACE) == null) {
            // set remote trace flag, the executor side will check.
            ri.addAttribute(RemoteConstant.INCLUDE_TRACE, "true");
        }
        return ri;
    }

    public boolean isMonitorResultSize() {
        return monitorResultSize;
    }

    public void setMonitorResultSize(boolean monitorResultSize) {
        this.monitorResultSize = monitorResultSize;
    }

}
