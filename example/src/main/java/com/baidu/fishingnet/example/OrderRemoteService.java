package com.baidu.fishingnet.example;

/**
 * The example's remote service, exported over RMI.
 */
public interface OrderRemoteService {

	String stock(String item);
}
