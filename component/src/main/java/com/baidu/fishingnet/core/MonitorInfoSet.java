package com.baidu.fishingnet.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of monitored items of one kind.
 */
public class MonitorInfoSet<T extends MonitorInfo> implements Serializable {

	private static final long serialVersionUID = -4391627352014577035L;

	private final String name;

	private final List<T> results = new ArrayList<T>();

	public MonitorInfoSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addResult(T result) {
		results.add(result);
	}

	public List<T> getResults() {
		return results;
	}

	/**
	 * The sum of its items' times.
	 */
	public long timeTook() {
		long sum = 0;
		for (T result : results) {
			sum += result.timeTook();
		}
		return sum;
	}
}
