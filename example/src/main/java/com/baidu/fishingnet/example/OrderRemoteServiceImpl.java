/*
 * Computes a stand-alone stock figure from the item's length and throws when it is zero.
 */
package com.baidu.fishingnet.example;

public class OrderRemoteServiceImpl implements OrderRemoteService {

	public String stock(String item) {
		// Length times 7, modulo 10: "cap" gives 21 % 10 = 1. Any length that is a multiple of 10,
		// such as "basketball", gives 0.
		int stock = item.length() * 7 % 10;
		if (stock == 0) {
			throw new IllegalStateException("out of stock: " + item);
		}
		return "stock of " + item + ": " + stock;
	}
}
