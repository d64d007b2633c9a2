package com.baidu.bjf.remoting.support;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: an exported remote service.
 */
public class RemoteServerInfo {

	private final String serviceUrl;

	private final Class<?> interfaceClass;

	private String target;

	public RemoteServerInfo(String serviceUrl, Class<?> interfaceClass) {
		this.serviceUrl = serviceUrl;
		this.interfaceClass = interfaceClass;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
