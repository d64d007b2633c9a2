package com.baidu.bjf.beans;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: holds the web application's Spring context, which BJF's InitSystemListener sets at start.
 */
public final class ServiceLocator {

	private static final ServiceLocator INSTANCE = new ServiceLocator();

	private ApplicationContext factory;

	private ServiceLocator() {
	}

	public static ServiceLocator getInstance() {
		return INSTANCE;
	}

	public ApplicationContext getFactory() {
		return factory;
	}

	public void setFactory(ApplicationContext factory) {
		this.factory = factory;
	}
}
