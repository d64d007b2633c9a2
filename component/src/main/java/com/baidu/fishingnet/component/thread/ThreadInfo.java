package com.baidu.fishingnet.component.thread;

import com.baidu.fishingnet.core.MonitorInfo;

/**
 * An async method run, with the thread pool it ran on.
 */
public class ThreadInfo extends MonitorInfo {

	private static final long serialVersionUID = -1875014253339862016L;

	private String threadPoolName;

	public String getThreadPoolName() {
		return threadPoolName;
	}

	public void setThreadPoolName(String threadPoolName) {
		this.threadPoolName = threadPoolName;
	}
}
