/*
 * Checks that CompositeLogOutput, given monitor data holding an exception but no trace, still
 * writes a request info map into the ThreadContext. That map holds an empty method list as
 * stackTrace and the exception text, which names its class. The pushed log id is restored in
 * finally.
 */
package com.baidu.fishingnet.iceberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jmx.snmp.ThreadContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CompositeLogOutputTest {

	@Test
	@SuppressWarnings("unchecked")
	public void requestWithoutTraceStillGivesItsInfo() {
		ThreadContext old = ThreadContext.push(RequestMonitorWrapHelper.ELE_LOG_ID, "log-1");
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("exception", new IllegalStateException("boom"));
			new CompositeLogOutput().requestMonitorData(data);
			Map<String, String> info = (Map<String, String>) ThreadContext.get(RequestMonitorWrapHelper.REQUEST_INFO);
			assertEquals("{\"methods\":[]}", info.get("stackTrace"));
			assertTrue(info.get("exception").contains("java.lang.IllegalStateException"));
		} finally {
			ThreadContext.restore(old);
		}
	}
}
