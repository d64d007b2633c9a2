/*
 * Records each intercepted method call in the per-thread stack trace. It builds a MethodInfo from
 * the declaring class name, the method name, the arguments and any MonitorInvokeSetting memo. It
 * then calls StackTraceManager.enter before the call and leave after it. When maxSize is positive
 * and the current trace already holds more than maxSize entries, the call proceeds without being
 * recorded.
 */
package com.baidu.fishingnet.common;

import com.baidu.fishingnet.bjf.annotation.MonitorInvokeSetting;
import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTrace;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * 跟踪方法调用信息调用次数超过maxSize，将失去作用.
 *
 */
public class StackTraceProfiler implements MethodInterceptor {

	private static final Logger LOGGER = Logger.getLogger(StackTraceProfiler.class);
	/**
	 * A value of zero or below, including the default -1, turns the size check off.
	 */
	private int maxSize = -1;

	/**
	 * 为了避免无限制调用栈堆里面塞调用堆栈信息，将最大可记录方法调用信息数量，写成可配置参数
	 * @param maxSize
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// 在监控开始的时候判断，如果超过预警值，则只保留原先数据，不再记录后续数据
		if (maxSize > 0) {
			StackTrace stackTrace = StackTraceManager.getStackTrace();
			// A null trace still goes on to be recorded. The test is strict, so with maxSize 100 a
			// trace of 100 entries is still recorded and one of 101 is not.
			if (stackTrace != null && stackTrace.getSize()>maxSize) {
				LOGGER.warn("Stack trace current size is "+stackTrace.getSize()+" exceed max size["+maxSize+"]. " +
						"current trace will be ignored.");
				return invocation.proceed();
			}
		}

		Method method = invocation.getMethod();
		MethodInfo info = new MethodInfo(method.getDeclaringClass().getName(), method.getName(), invocation.getArguments());
		MonitorInvokeSetting setting = method.getAnnotation(MonitorInvokeSetting.class);
		if (setting != null) {
			info.setMemo(setting.memo());
		}
		StackTraceManager.enter(info);

		try {
			return invocation.proceed();
		} finally {
			// leave runs in finally so every enter is matched by a leave, even when the call
			// throws.
			StackTraceManager.leave();
		}
	}
}
