/*
 * Keeps one StackTrace per thread, active only after begin on that thread. Until then, and after
 * clear, the static calls return null and getStackTrace hands out a fresh tree that is not stored.
 */
package com.baidu.fishingnet.component.stacktrace;

public final class StackTraceManager {

	private static final ThreadLocal<StackTrace> STACK_TRACE = new ThreadLocal<StackTrace>();
	private static final ThreadLocal<Boolean> ENABLED_MARK = new ThreadLocal<Boolean>();

	private StackTraceManager() {

	}

	public static void begin() {
		ENABLED_MARK.set(true);
	}

	private static boolean enabled() {
		// A thread that never called begin has null here and counts as disabled.
		return ENABLED_MARK.get() != null && ENABLED_MARK.get();
	}

	public static TraceMethodInfo enter(MethodInfo method) {
		if (!enabled()) {
			return null;
		}
		return getStackTrace().enter(method);
	}

	public static TraceMethodInfo leave() {
		if (!enabled()) {
			return null;
		}
		return getStackTrace().leave();
	}

	public static TraceMethodInfo leave(Throwable exception) {
		if (!enabled()) {
			return null;
		}
		return getStackTrace().leave(exception);
	}

	public static TraceMethodInfo current() {
		if (!enabled()) {
			return null;
		}
		return getStackTrace().current();
	}

	public static StackTrace getStackTrace() {
		if (!enabled()) {
			return new StackTrace();
		}
		if (STACK_TRACE.get() == null) {
			STACK_TRACE.set(new StackTrace());
		}
		return STACK_TRACE.get();
	}

	public static void clear() {
		// Removing both values disables tracing for this thread, and the next begin starts from a
		// new empty tree.
		STACK_TRACE.remove();
		ENABLED_MARK.remove();
	}

}
