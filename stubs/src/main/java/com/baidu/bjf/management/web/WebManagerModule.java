package com.baidu.bjf.management.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: a page of BJF's web console. doAction gives the page's HTML.
 */
public interface WebManagerModule {

	String doAction(String requestUrl, HttpServletRequest request, HttpServletResponse response);

	String getName();

	void init();

	void destroy();
}
