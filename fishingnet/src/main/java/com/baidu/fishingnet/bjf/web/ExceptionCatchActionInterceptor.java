/*
 * Runs the stack-trace interceptor chain and, when it throws, publishes the exception on
 * MonitorBus under "exception" before rethrowing it; a normal return publishes nothing.
 */
package com.baidu.fishingnet.bjf.web;

import com.baidu.fishingnet.core.MonitorBus;
import com.opensymphony.xwork2.ActionInvocation;

public class ExceptionCatchActionInterceptor extends StackTraceActionInterceptor {

    private static final long serialVersionUID = -7458775988887844746L;

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        Exception error = null;
        try {
            return super.intercept(invocation);
        } catch (Exception e) {
            error = e;
            throw e;
        } finally {
            if (error != null) {
                MonitorBus.put("exception", error);
            }
        }
    }

}
