package com.baidu.bjf.remoting.mcpack.server;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: an mcpack-RPC service export.
 */
public interface IRpcExporter {

	Class<?> getServiceInterface() throws ClassNotFoundException;

	Object getServiceBean();

	String getServiceInterfaceName();
}
