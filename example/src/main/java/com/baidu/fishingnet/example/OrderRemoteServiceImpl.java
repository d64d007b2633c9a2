package com.baidu.fishingnet.example;

public class OrderRemoteServiceImpl implements OrderRemoteService {

	public String stock(String item) {
		return "stock of " + item + ": " + (item.length() * 7 % 10);
	}
}
