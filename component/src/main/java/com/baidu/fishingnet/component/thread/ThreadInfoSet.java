package com.baidu.fishingnet.component.thread;

import com.baidu.fishingnet.core.MonitorInfoSet;

/**
 * Named collection typed to async method runs.
 */
public class ThreadInfoSet extends MonitorInfoSet<ThreadInfo> {

	private static final long serialVersionUID = 6070236741581127404L;

	public ThreadInfoSet(String name) {
		super(name);
	}
}
