/*
 * Describes one method invocation by class name, method name and stringified arguments, with
 * optional mark texts, an exception and a return size. The signature text doubles as the monitor
 * id, and begin and end stamp the current time through the inherited setters. StackTrace calls
 * begin on entry and end on leave.
 */
package com.baidu.fishingnet.component.stacktrace;

import com.baidu.fishingnet.core.MonitorInfo;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class MethodInfo extends MonitorInfo {

	private static final long serialVersionUID = -6978264987458696541L;
	private String className;
	private String methodName;
	/**
	 * Non-null once constructed: setArgs stores an empty array for null or empty input, and the
	 * constructor always calls it.
	 */
	private String[] args;
	private Throwable exception;
	private String markPrefix;
	private String markSuffix;

	private int returnSize = 0;

	private static final String MARK_SPLIT = "::";

	public MethodInfo(String className, String methodName, Object[] args) {
		this.className = className;
		this.methodName = methodName;
		this.setArgs(args);
	}

	public MethodInfo(String className, String methodName) {
		this(className, methodName, null);
	}

	public int getReturnSize() {
		return returnSize;
	}

	public void setReturnSize(int returnSize) {
		this.returnSize = returnSize;
	}

	public void setMarkPrefix(String markPrefix) {
		this.markPrefix = markPrefix;
	}

	public String getMarkPrefix() {
		return markPrefix;
	}

	public String getMarkSuffix() {
		return markSuffix;
	}

	public void setMarkSuffix(String markSuffix) {
		this.markSuffix = markSuffix;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		if (args == null || args.length == 0) {
			this.args = new String[0];
		} else {
			int len = args.length;
			this.args = new String[len];
			for (int i = 0; i < len; i++) {
				// String.valueOf turns a null element into the text null and fixes the text now,
				// so later changes to the argument objects do not alter it.
				this.args[i] = String.valueOf(args[i]);
			}
		}
	}

	public void begin() {
		setBegin(new Date());
	}

	public void end() {
		setEnd(new Date());
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	/**
	 * Derived on each call, so changing the class, method or args changes the id too.
	 */
	public String getId() {
		return toSignature();
	}

	public String toSignature() {
		String ret = "";
		// defaultString turns a null name into empty text, so a null class with method m gives
		// .m().
		ret += StringUtils.defaultString(className) + "."
				+ StringUtils.defaultString(methodName) + "(";

		if (args != null && args.length > 0) {
			// Arrays.toString adds brackets: args abc and 12 give C.a([abc, 12]), while no args
			// give C.a().
			ret += Arrays.toString(args);
		}

		ret += ")";
		return ret;
	}

	public String toString(boolean markTransaction) {
		String ret = "";
		// A mark is used only when the flag is set and the mark is not blank; prefix P, suffix S
		// and duration 5 give P::C.m()::S(5).
		if (StringUtils.isNotBlank(markPrefix) && markTransaction) {
			ret = markPrefix + MARK_SPLIT;
		}
		ret += StringUtils.defaultString(className) + "."
				+ StringUtils.defaultString(methodName) + "(";

		if (args != null && args.length > 0) {
			ret += Arrays.toString(args);
		}

		ret += ")";

		if (StringUtils.isNotBlank(markSuffix) && markTransaction) {
			ret += MARK_SPLIT + markSuffix;
		}
		// The duration comes from timeTook, which subclasses may override.
		ret += "(" + timeTook() + ")";

		return ret;
	}

}
