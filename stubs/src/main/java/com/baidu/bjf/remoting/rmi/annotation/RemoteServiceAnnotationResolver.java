package com.baidu.bjf.remoting.rmi.annotation;

import com.baidu.bjf.remoting.RemoteClientInfo;
import com.baidu.bjf.remoting.support.RemoteServerInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: the RMI clients and servers BJF makes from annotations.
 */
public class RemoteServiceAnnotationResolver {

	private static final List<RemoteClientInfo> PROXY_BEANS = new CopyOnWriteArrayList<RemoteClientInfo>();

	private static final List<RemoteServerInfo> PROXY_SERVER_BEANS = new CopyOnWriteArrayList<RemoteServerInfo>();

	public static List<RemoteClientInfo> getProxybeans() {
		return PROXY_BEANS;
	}

	public static List<RemoteServerInfo> getProxyserverbeans() {
		return PROXY_SERVER_BEANS;
	}
}
