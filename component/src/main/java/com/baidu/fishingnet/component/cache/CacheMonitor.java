/*
 * Cache monitoring record that adds nothing to MonitorInfo but its own serial version.
 */
package com.baidu.fishingnet.component.cache;

import com.baidu.fishingnet.core.MonitorInfo;

public class CacheMonitor extends MonitorInfo {

	private static final long serialVersionUID = 8825291553989850531L;

}
