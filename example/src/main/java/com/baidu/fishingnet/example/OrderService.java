package com.baidu.fishingnet.example;

import com.baidu.fishingnet.bjf.annotation.MonitorInvokeSetting;

/**
 * The example's service, called through a Spring AOP proxy.
 */
public interface OrderService {

	@MonitorInvokeSetting(memo = "place an order")
	String placeOrder(String item);
}
