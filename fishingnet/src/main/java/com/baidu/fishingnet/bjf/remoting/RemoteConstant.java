/*
 * Shared names for remote-call monitoring: type labels, the trace-node prefixes, and the
 * invocation attribute key that both the calling and serving interceptors check before exchanging
 * a trace.
 */
package com.baidu.fishingnet.bjf.remoting;

import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;

/**
 * Remote invocation monitor constants,
 * include types, desc, and attribute keys.
 *
 */
public class RemoteConstant {

    private static final long serialVersionUID = -5950845750029526358L;

    public static final String TYPE_RMI = "RMI";

    public static final String TYPE_MCPACK = "MCPACK-RPC";

    public static final String TYPE_WS = "WEB-SERVICE";

    public static final String RPC_DESC = "RPC";

    public static final String REMOTE = "remote";

    public static final String INCLUDE_TRACE = "RMI-INCLUDE-TRACE";

    /**
     * Holds one TraceMethodInfo per thread.
     */
    public static final ThreadLocal<TraceMethodInfo> REMOTE_TRACE = new ThreadLocal<TraceMethodInfo>();
    
}
