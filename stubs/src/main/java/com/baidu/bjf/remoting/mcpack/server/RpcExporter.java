package com.baidu.bjf.remoting.mcpack.server;

import org.springframework.util.ClassUtils;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: an mcpack-RPC service export (the protocol is not rebuilt): the interface, by name, and the bean.
 */
public class RpcExporter implements IRpcExporter {

	private String serviceInterfaceName;

	private Object serviceBean;

	public Class<?> getServiceInterface() throws ClassNotFoundException {
		return ClassUtils.forName(serviceInterfaceName, ClassUtils.getDefaultClassLoader());
	}

	public Object getServiceBean() {
		return serviceBean;
	}

	public void setServiceBean(Object serviceBean) {
		this.serviceBean = serviceBean;
	}

	public String getServiceInterfaceName() {
		return serviceInterfaceName;
	}

	public void setServiceInterfaceName(String serviceInterfaceName) {
		this.serviceInterfaceName = serviceInterfaceName;
	}
}
