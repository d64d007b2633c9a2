package com.baidu.bjf.remoting.mcpack;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: an mcpack-RPC client with an operation timeout (not rebuilt, see McpackRpcProxyFactoryBean).
 */
public class OperationTimeoutMcpackRpcProxyFactoryBean extends McpackRpcProxyFactoryBean {

	private int opTimeOut;

	private int maxOpTimeOutRunSize;

	public int getOpTimeOut() {
		return opTimeOut;
	}

	public void setOpTimeOut(int opTimeOut) {
		this.opTimeOut = opTimeOut;
	}

	public int getMaxOpTimeOutRunSize() {
		return maxOpTimeOutRunSize;
	}

	public void setMaxOpTimeOutRunSize(int maxOpTimeOutRunSize) {
		this.maxOpTimeOutRunSize = maxOpTimeOutRunSize;
	}
}
