package com.baidu.fishingnet.example;

import com.baidu.fishingnet.bjf.profiler.MonitorCallback;
import com.baidu.fishingnet.bjf.profiler.StopWatch;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The example's own profiler callback: logs each stop watch of a placed order, outermost first.
 */
public class LoggingMonitorCallback implements MonitorCallback {

	private static final Logger LOGGER = Logger.getLogger(LoggingMonitorCallback.class);

	public void monitored(List<StopWatch> stackTrace) {
		for (StopWatch watch : stackTrace) {
			LOGGER.info(watch.prettyPrint() + "result: " + watch.getResult());
		}
	}

	public String monitorName() {
		return "OrderServiceImpl.placeOrder";
	}
}
