/*
 * Builds a call tree from nested enter and leave calls. A stack of open calls tracks the current
 * node, each new entry becomes a child of the stack top, and the first entry at level zero becomes
 * the root returned by getTrace. Calls must be paired, with the innermost leave first.
 */
package com.baidu.fishingnet.component.stacktrace;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

public class StackTrace implements Serializable {

	private static final long serialVersionUID = 5220633656491857946L;

	/**
	 * Holds the calls entered but not yet left; its depth matches currentLevel.
	 */
	private Stack<TraceMethodInfo> currentMethodInfo = new Stack<TraceMethodInfo>();

	private int currentLevel = 0;

	/**
	 * Root of the tree; a new entry at level zero after every call has been left replaces it.
	 */
	private TraceMethodInfo stackTrace;

	/**
	 * Counts every entry and is never decremented, so neither leave nor append changes it.
	 */
	private int size = 0;

	public TraceMethodInfo enter(MethodInfo method) {
		TraceMethodInfo methodInfo = new TraceMethodInfo(method, currentLevel);
		return entry(methodInfo);
	}

	public TraceMethodInfo entry(TraceMethodInfo methodInfo) {
		size++;
		methodInfo.getMethod().begin();

		if (currentLevel == 0) {
			stackTrace = methodInfo;
		}

		if (currentLevel > 0) {
			currentMethodInfo.peek().addChild(methodInfo);
			methodInfo.setParent(currentMethodInfo.peek());
		}

		currentMethodInfo.push(methodInfo);
		currentLevel++;
		return methodInfo;
	}

	public TraceMethodInfo leave() {
		return leave(null);
	}

	/**
	 * Leaving with no open call throws and leaves the level at zero.
	 */
	public TraceMethodInfo leave(Throwable exception) {
		// Decrementing before the check lets a leave with nothing open show up as a negative
		// level.
		currentLevel--;
		if (currentLevel < 0) {
			currentLevel = 0;
			throw new RuntimeException("invalid level: current level is zero");
		}

		TraceMethodInfo methodInfo = currentMethodInfo.pop();
		methodInfo.getMethod().end();
		// A null exception leaves any exception already set on the method unchanged.
		if (exception != null) {
			methodInfo.getMethod().setException(exception);
		}

		return methodInfo;
	}

	public TraceMethodInfo getTrace() {
		return stackTrace;
	}

	public TraceMethodInfo current() {
		if (currentMethodInfo.size() == 0) {
			return null;
		}
		return currentMethodInfo.peek();
	}

	public void append(TraceMethodInfo trace) {
		append(current(), trace);
	}

	/**
	 * Grafts an existing subtree under toMerged and renumbers its levels from toMerged's level
	 * plus one; a null on either side does nothing.
	 */
	public void append(TraceMethodInfo toMerged, TraceMethodInfo trace) {
		if (toMerged == null || trace == null) {
			return;
		}
		trace.setParent(toMerged);
		toMerged.addChild(trace);

		trace.resetLevel(toMerged.getLevel() + 1);
	}

	public int getSize() {
		return this.size;
	}

	/**
	 * Builds root a with children b and e, where b calls d, so asList on the root prints a, b, d
	 * and e in that order.
	 */
	public static void main(String args[]) {
		String cls = "com.baidu.rigel.test.ClassA";
		StackTrace st = new StackTrace();
		MethodInfo info = new MethodInfo(cls, "a", new Object[] { "abc", 12 });

		st.enter(info);

		info = new MethodInfo(cls, "b");
		st.enter(info);

		info = new MethodInfo(cls, "d");
		st.enter(info);
		st.leave();

		st.leave();

		info = new MethodInfo(cls, "e");
		TraceMethodInfo dtraceInfo = st.enter(info);
		st.leave();

		st.leave();

		TraceMethodInfo trace = st.getTrace();
		System.out.println(trace.toString());
		System.out.println(trace.toString(dtraceInfo));

		List<TraceMethodInfo> methods = trace.asList();
		for (TraceMethodInfo traceMethodInfo : methods) {
			System.out.println(traceMethodInfo.getMethod().toString());
		}
	}
}
