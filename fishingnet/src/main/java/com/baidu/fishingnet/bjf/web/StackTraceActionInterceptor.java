/*
 * Traces each XWork action call: it registers a MethodInfo for the action class and method with
 * StackTraceManager, then runs the rest of the invocation. Whether that returns or throws, it
 * leaves the trace, stores the thread's module name as the entry's memo and publishes the whole
 * trace on MonitorBus under "stack_trace". Before that, a MonitorRequestSetting annotation on the
 * action method can supply the module and page names for the thread.
 */
package com.baidu.fishingnet.bjf.web;

import com.baidu.fishingnet.bjf.ThreadLocalContext;
import com.baidu.fishingnet.bjf.annotation.MonitorRequestSetting;
import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.core.MonitorBus;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.StaticParametersInterceptor;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class StackTraceActionInterceptor extends StaticParametersInterceptor {

    private static final long serialVersionUID = -1590630513508470080L;
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        String action = invocation.getProxy().getMethod();
        MethodInfo methodInfo = new MethodInfo(invocation.getAction().getClass().getName(), action,
                new Object[] {});
        try {
            // Only a public no-argument method matches; if none does, the exception is swallowed
            // and the request runs without annotation settings.
            Method method = invocation.getAction().getClass().getMethod(action, EMPTY_CLASS_ARRAY);
            MonitorRequestSetting requestSetting = method.getAnnotation(MonitorRequestSetting.class);
            if (requestSetting != null) {
                String moduleName = requestSetting.moduleName();
                if (StringUtils.isNotBlank(moduleName)) {
                    ThreadLocalContext.setModuleName(moduleName);
                    ThreadLocalContext.disableSetModuleName();
                }
                String pageName = requestSetting.pageName();
                if (StringUtils.isNotBlank(pageName)) {
                    ThreadLocalContext.setPageName(pageName);
                    ThreadLocalContext.disableSetPageName();
                }
            }
        } catch (Exception e) {
            // the annotation lookup is optional; ignore failures
        }
        // Entered before the try so the leave in finally always pairs with it.
        StackTraceManager.enter(methodInfo);
        try {
            return super.intercept(invocation);
        } catch (Exception ex) {
            throw ex;
        } finally {
            StackTraceManager.leave();
            // Read after the action ran, so it reflects the module name the thread holds at the
            // end of the call.
            String module = ThreadLocalContext.getModuleName();
            methodInfo.setMemo(module);
            MonitorBus.put("stack_trace", StackTraceManager.getStackTrace().getTrace());
        }
    }

}
