/*
 * Struts action methods. order reads an item, places it through the order service bean, records
 * business, data and role info for the request's monitoring, and writes the answer itself. fail
 * always throws, so its request ends in an error.
 */
package com.baidu.fishingnet.example;

import com.baidu.bjf.beans.ServiceLocator;
import com.baidu.fishingnet.bjf.ThreadLocalContext;
import com.baidu.fishingnet.bjf.annotation.MonitorRequestSetting;
import com.opensymphony.xwork2.Action;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.ServletActionContext;

/**
 * The example's Struts actions: order answers a short text, fail throws.
 */
public class OrderAction {

	@MonitorRequestSetting(pageName = "orderPage", moduleName = "orderModule")
	public String order() throws IOException {
		// A missing or empty item parameter becomes "book".
		String item = StringUtils.defaultIfEmpty(ServletActionContext.getRequest().getParameter("item"), "book");
		// ServiceLocator's factory is set in ExampleServer.start. Fetching the bean from it gives
		// the proxied service, so its interception applies to placeOrder.
		OrderService service = (OrderService) ServiceLocator.getInstance().getFactory().getBean("orderService");
		String answer = service.placeOrder(item);

		// These are recorded only after placeOrder returns, so a failed order records none of
		// them.
		ThreadLocalContext.setBusinessInfo("order", Collections.singletonMap("item", item));
		ThreadLocalContext.setDataInfo("answer", Collections.singletonMap("text", answer));
		ThreadLocalContext.setRoleInfo(Collections.singleton("buyer"));

		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(answer);
		// NONE makes Struts render no result, because the body was already written directly.
		return Action.NONE;
	}

	public String fail() {
		throw new IllegalStateException("the order failed");
	}
}
