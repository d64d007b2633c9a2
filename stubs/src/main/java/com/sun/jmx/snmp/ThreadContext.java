package com.sun.jmx.snmp;

/**
 * Stand-in for the JDK 8 class of this name, gone since JDK 9: a per-thread stack of name/value pairs.
 */
public class ThreadContext {

	private static final ThreadLocal<ThreadContext> CURRENT = new ThreadLocal<ThreadContext>();

	private final ThreadContext previous;

	private final String name;

	private final Object value;

	private ThreadContext(ThreadContext previous, String name, Object value) {
		this.previous = previous;
		this.name = name;
		this.value = value;
	}

	/**
	 * The newest value pushed under the name on this thread, or null.
	 */
	public static Object get(String name) {
		for (ThreadContext c = CURRENT.get(); c != null; c = c.previous) {
			if (c.name.equals(name)) {
				return c.value;
			}
		}
		return null;
	}

	/**
	 * Pushes the pair and returns the context to hand to restore() to drop it again.
	 */
	public static ThreadContext push(String name, Object value) {
		if (name == null) {
			throw new IllegalArgumentException("null name");
		}
		ThreadContext old = CURRENT.get();
		CURRENT.set(new ThreadContext(old, name, value));
		return old;
	}

	public static void restore(ThreadContext oldContext) {
		CURRENT.set(oldContext);
	}
}
