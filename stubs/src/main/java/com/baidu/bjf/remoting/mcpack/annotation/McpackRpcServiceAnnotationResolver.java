package com.baidu.bjf.remoting.mcpack.annotation;

import com.baidu.bjf.remoting.RemoteClientInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: the mcpack-RPC clients BJF makes from annotations.
 */
public class McpackRpcServiceAnnotationResolver {

	private static final List<RemoteClientInfo> PROXY_BEANS = new CopyOnWriteArrayList<RemoteClientInfo>();

	public static List<RemoteClientInfo> getProxybeans() {
		return PROXY_BEANS;
	}
}
