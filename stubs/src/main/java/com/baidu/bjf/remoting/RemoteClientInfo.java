/*
 * Holds one remote service client's fixed service URL, along with its interface class, a target
 * name and two operation-timeout settings.
 */
package com.baidu.bjf.remoting;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: a remote service client.
 */
public class RemoteClientInfo {

	private final String serviceUrl;

	private Class<?> interfaceClass;

	private String target;

	private int opTimeOut;

	private int maxOpTimeOutThreads;

	public RemoteClientInfo(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}

	public void setInterfaceClass(Class<?> interfaceClass) {
		this.interfaceClass = interfaceClass;
	}

	public String getTarget() {
		return target;
	}

	public int getOpTimeOut() {
		return opTimeOut;
	}

	public void setOpTimeOut(int opTimeOut) {
		this.opTimeOut = opTimeOut;
	}

	public int getMaxOpTimeOutThreads() {
		return maxOpTimeOutThreads;
	}

	public void setMaxOpTimeOutThreads(int maxOpTimeOutThreads) {
		this.maxOpTimeOutThreads = maxOpTimeOutThreads;
	}
}
