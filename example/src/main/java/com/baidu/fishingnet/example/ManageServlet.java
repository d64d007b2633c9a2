/*
 * Maps the first path segment after /manage to a console module and returns that module's page. A
 * missing or unknown segment gets an HTML index linking to each module.
 */
package com.baidu.fishingnet.example;

import com.baidu.bjf.management.web.WebManagerModule;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Plays BJF's web console: /manage lists the pages, /manage/key shows one.
 */
public class ManageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Map<String, WebManagerModule> modules;

	public ManageServlet(Map<String, WebManagerModule> modules) {
		this.modules = modules;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		// For /manage the path info is null, which gives the key ""; for /manage/cache the key is
		// "cache".
		String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		WebManagerModule module = modules.get(key);
		// Unknown keys fall back to the index instead of a 404.
		if (module == null) {
			StringBuilder list = new StringBuilder("<h1>Web console</h1>");
			for (Map.Entry<String, WebManagerModule> entry : modules.entrySet()) {
				list.append("<a href='/manage/").append(entry.getKey()).append("'>")
						.append(StringEscapeUtils.escapeHtml(entry.getValue().getName())).append("</a><br>");
			}
			response.getWriter().write(list.toString());
			return;
		}
		String page = module.doAction(request.getRequestURI(), request, response);
		// A module may redirect or write the response itself. Once the response is committed, the
		// returned page is not written.
		if (!response.isCommitted()) {
			response.getWriter().write(page);
		}
	}
}
