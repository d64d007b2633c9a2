package com.baidu.fishingnet.core;

import com.baidu.fishingnet.output.FormatOut;

import java.util.HashMap;
import java.util.Map;

/**
 * This thread's monitoring values by key, collected during one request and handed to an output at its end.
 */
public final class MonitorBus {

	private static final ThreadLocal<Map<String, Object>> DATA = new ThreadLocal<Map<String, Object>>();

	private MonitorBus() {
	}

	private static Map<String, Object> data() {
		Map<String, Object> map = DATA.get();
		if (map == null) {
			map = new HashMap<String, Object>();
			DATA.set(map);
		}
		return map;
	}

	/**
	 * Starts the request's collection; what was already put on this thread stays.
	 */
	public static void begin() {
		data();
	}

	public static void put(String key, Object value) {
		data().put(key, value);
	}

	/**
	 * The value under the key when it is of the given type, else null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(String key, Class<T> type) {
		Map<String, Object> map = DATA.get();
		Object value = map == null ? null : map.get(key);
		return type.isInstance(value) ? (T) value : null;
	}

	public static void output(FormatOut out) {
		out.requestMonitorData(new HashMap<String, Object>(data()));
	}

	public static void clear() {
		DATA.remove();
	}
}
