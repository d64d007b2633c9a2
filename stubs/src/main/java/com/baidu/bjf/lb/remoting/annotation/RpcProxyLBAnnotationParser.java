package com.baidu.bjf.lb.remoting.annotation;

import com.baidu.bjf.remoting.RemoteClientInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: the load-balanced RPC clients BJF makes from annotations.
 */
public class RpcProxyLBAnnotationParser {

	private static final List<RemoteClientInfo> PROXY_CLIENT_INFOS = new CopyOnWriteArrayList<RemoteClientInfo>();

	public static List<RemoteClientInfo> getProxyclientinfos() {
		return PROXY_CLIENT_INFOS;
	}
}
