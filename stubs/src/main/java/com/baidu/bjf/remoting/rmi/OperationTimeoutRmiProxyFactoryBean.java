package com.baidu.bjf.remoting.rmi;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: BJF's RMI client with an operation timeout setting.
 */
public class OperationTimeoutRmiProxyFactoryBean extends RmiProxyFactoryBean {

	private int opTimeout;

	private int maxOpTimeOutRunSize;

	public int getOpTimeout() {
		return opTimeout;
	}

	public void setOpTimeout(int opTimeout) {
		this.opTimeout = opTimeout;
	}

	public int getMaxOpTimeOutRunSize() {
		return maxOpTimeOutRunSize;
	}

	public void setMaxOpTimeOutRunSize(int maxOpTimeOutRunSize) {
		this.maxOpTimeOutRunSize = maxOpTimeOutRunSize;
	}
}
