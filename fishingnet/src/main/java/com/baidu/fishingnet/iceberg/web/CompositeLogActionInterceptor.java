/*
 * Struts2 action interceptor that opens a MonitorBus collection around each action, then sends
 * what was collected to a FormatOut built from a configured class name. The output object is
 * created once in init, by reflection. If the class cannot be loaded or instantiated, or does not
 * implement FormatOut, out stays null and nothing is output. MonitorBus is cleared after every
 * action.
 */
package com.baidu.fishingnet.iceberg.web;

import com.baidu.fishingnet.bjf.web.ExceptionCatchActionInterceptor;
import com.baidu.fishingnet.core.MonitorBus;
import com.baidu.fishingnet.output.FormatOut;
import com.opensymphony.xwork2.ActionInvocation;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;

/**
 * web端分析调用堆栈拦截器
 */
public class CompositeLogActionInterceptor extends ExceptionCatchActionInterceptor {

	private static final Logger LOGGER = Logger.getLogger(CompositeLogActionInterceptor.class);

	private static final long serialVersionUID = -7458775988887844746L;

	private String outputClass;
	
	private FormatOut out=null;//输出管道

	@SuppressWarnings("unused")
	protected String getOutputClass() {
		return outputClass;
	}

	public void setOutputClass(String outputClass) {
		this.outputClass = outputClass;
	}

	@Override
	public void init() {
		super.init();
		initOutputClass(outputClass);
	}
	
	private void initOutputClass(String cls) {
		try {
			@SuppressWarnings("rawtypes")
			Class c=ClassUtils.getClass(cls);
			if (FormatOut.class.isAssignableFrom(c)) {
				// newInstance needs an accessible no-argument constructor; if it fails, the catch
				// below logs the failure and out stays null.
				out=(FormatOut)c.newInstance();
			}
		} catch (Exception e) {
			LOGGER.error("output class " + cls + " not usable, no request info is output", e);
		}
	}
		
	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		MonitorBus.begin();
		try {
			return super.intercept(invocation);
		} finally {
            if (null != out) {
                try {
                    // Output exceptions are caught and logged only at debug level, so they do not
                    // replace the action's result or its own exception.
                    MonitorBus.output(out);
                } catch (Exception e) {    //NOPMD
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage(), e);
                    }
                }
             }
            // clear runs after output, so the collected data is still there while it is being
            // written.
            MonitorBus.clear();
		}
	}

}
