package com.baidu.fishingnet.output;

import java.util.Map;

/**
 * Where a request's monitoring data goes at its end.
 */
public interface FormatOut {

	void requestMonitorData(Map<String, Object> data);
}
