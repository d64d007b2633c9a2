/*
 * Serializable pair of a remote call's return value and the trace captured on the serving side.
 * The executor monitor builds it, and the calling monitor unwraps it before the result reaches the
 * caller.
 */
package com.baidu.fishingnet.bjf.remoting;

import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;

import java.io.Serializable;

/**
 * Wraps a result and the remote trace.
 *
 */
@SuppressWarnings({ "rawtypes" })
public class TraceWrappedResult implements Serializable {
    private static final long serialVersionUID = 6444723007182999207L;
    private Object result;
    private TraceMethodInfo trace;

    public TraceWrappedResult() {}

    public TraceWrappedResult(Object result, TraceMethodInfo trace) {
        this.result = result;
        this.trace = trace;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public TraceMethodInfo getTrace() {
        return trace;
    }

    public void setTrace(TraceMethodInfo trace) {
        this.trace = trace;
    }
}
