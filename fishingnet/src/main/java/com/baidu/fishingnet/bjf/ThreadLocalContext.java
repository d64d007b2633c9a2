/*
 * Reads and writes monitoring attributes (a role set, page, module, and data and business info
 * each paired with a type id) through MonitorBus under fixed string keys. The page and module
 * setters check per-thread flags. After disableSetPageName or disableSetModuleName, later set
 * calls on that thread are ignored until clear() empties the bus and resets both flags.
 */
package com.baidu.fishingnet.bjf;

import com.baidu.fishingnet.core.MonitorBus;

import java.util.Map;
import java.util.Set;

public class ThreadLocalContext {

	public static final String ROLE = "role";
	public static final String TYPEID = "typeId";
	public static final String DATA = "dataInfo";
	public static final String DATA_TYPE_ID = "dataInfoTypeId";
	public static final String BUSINESS = "businessInfo";
	public static final String BUSINESS_TYPE_ID = "businessInfoTypeId";

	public static void setRoleInfo(Set<String> roleInfo) {
		MonitorBus.put(ROLE, roleInfo);
	}

	public static Set<String> getRoleInfo() {
		// Set.class is a raw type, so this cast does not check that the elements are Strings.
		return MonitorBus.get(ROLE, Set.class);
	}

	/**
	 * Both flags are per thread and start as true, so disabling affects only the calling thread.
	 */
	private static final ThreadLocal<Boolean> allowChangePageName = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return true;
		}
	};
	private static final ThreadLocal<Boolean> allowChangeModuleName = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return true;
		}
	};

	public static void setPageName(String name) {
		// Once disabled, the call returns silently: setPageName("a"), disableSetPageName(),
		// setPageName("b") leaves the second name unstored.
		if (!allowChangePageName.get()) {
			return;
		}
		MonitorBus.put("page", name);
	}

	public static String getPageName() {
		return MonitorBus.get("page", String.class);
	}

	public static void setModuleName(String name) {
		if (!allowChangeModuleName.get()) {
			return;
		}
		MonitorBus.put("module", name);
	}

	public static String getModuleName() {
		return MonitorBus.get("module", String.class);
	}

	public static void setDataInfo(String typeId, Map<String, String> info) {
		// The type id and the map are stored under separate keys, so each getter reads only one of
		// them.
		MonitorBus.put(DATA_TYPE_ID, typeId);
		MonitorBus.put(DATA, info);
	}

	public static Map<String, String> getDataInfo() {
		return MonitorBus.get(DATA, Map.class);
	}

	public static String getDataInfoTypeId() {
		return MonitorBus.get(DATA_TYPE_ID, String.class);
	}

	public static void setBusinessInfo(String typeId, Map<String, String> info) {
		MonitorBus.put(BUSINESS_TYPE_ID, typeId);
		MonitorBus.put(BUSINESS, info);
	}

	public static Map<String, String> getBusinessInfo() {
		return MonitorBus.get(BUSINESS, Map.class);
	}

	public static String getBusinessInfoTypeId() {
		return MonitorBus.get(BUSINESS_TYPE_ID, String.class);
	}

	public static void clear() {
		MonitorBus.clear();
		// remove() drops this thread's value, so the next get() runs initialValue() again and
		// re-enables both setters.
		allowChangePageName.remove();
		allowChangeModuleName.remove();
	}

	public static void disableSetPageName() {
		allowChangePageName.set(false);
	}

	public static void disableSetModuleName() {
		allowChangeModuleName.set(false);
	}
}
