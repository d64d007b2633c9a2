/*
 * Builds an HTML management page that summarizes the application's remote services: RMI and mcpack
 * RPC servers and clients. init gathers them once, from the Spring context held by ServiceLocator
 * and from static lists kept by the annotation resolvers and load-balancing parsers. It stores
 * four lists and a map from interface name to class. doAction then reads that state. With no "c"
 * parameter it prints four tables whose interface cells link back to this page with c set to the
 * interface name; with a known c it lists that interface's public methods. init must run before
 * doAction or destroy, because all of them share these fields.
 */
package com.baidu.fishingnet.bjf.management.web.rpc;

import com.baidu.bjf.beans.ServiceLocator;
import com.baidu.bjf.lb.remoting.annotation.RmiProxyLBAnnotationParser;
import com.baidu.bjf.lb.remoting.annotation.RpcProxyLBAnnotationParser;
import com.baidu.bjf.management.web.WebManagerModule;
import com.baidu.bjf.remoting.RemoteClientInfo;
import com.baidu.bjf.remoting.mcpack.McpackRpcProxyFactoryBean;
import com.baidu.bjf.remoting.mcpack.OperationTimeoutMcpackRpcProxyFactoryBean;
import com.baidu.bjf.remoting.mcpack.annotation.McpackRpcServiceAnnotationResolver;
import com.baidu.bjf.remoting.mcpack.server.IRpcExporter;
import com.baidu.bjf.remoting.mcpack.server.RpcExporter;
import com.baidu.bjf.remoting.rmi.OperationTimeoutRmiProxyFactoryBean;
import com.baidu.bjf.remoting.rmi.annotation.RemoteServiceAnnotationResolver;
import com.baidu.bjf.remoting.support.RemoteServerInfo;
import com.baidu.bjf.util.NetworkInterfaceUtils;
import com.baidu.bjf.util.StringUtilsForFE;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.util.ReflectionUtils;

public class RPCWebManagerModule implements WebManagerModule {

	private static final Logger LOGGER = Logger
			.getLogger(RPCWebManagerModule.class);
	/**
	 * Filled only by init. Server lists use RemoteServerInfo and client lists use
	 * RemoteClientInfo; row order in each table follows the order in which init appended the
	 * entries.
	 */
	private List<RemoteServerInfo> rpcServers;
	private List<RemoteClientInfo> rpcClients;
	private List<RemoteServerInfo> rmiServers;
	private List<RemoteClientInfo> rmiClients;
	private static final String COLON = ":";
	/**
	 * Keyed by fully qualified interface name; it is both the lookup for the c parameter and the
	 * whitelist of names doAction answers, so an unknown c returns an empty string.
	 */
	private Map<String, Class<?>> remoteInterfaces;

	/**
	 * Returns an HTML fragment rather than writing to the response; which fragment depends only on
	 * the c parameter and on the state built by init.
	 */
	@Override
	public String doAction(String requestUrl, HttpServletRequest request,
			HttpServletResponse response) {
		StringBuilder builder = new StringBuilder();
		// The URI goes into single-quoted href attributes, so it is escaped, ' included.
		String url = StringEscapeUtils.escapeHtml(request.getRequestURI()).replace("'", "&#39;");
		// Three outcomes: c absent gives the four summary tables, c equal to a known interface
		// name gives its method table, and any other value falls through both branches and returns
		// "".
		String c = request.getParameter("c");
		if (c == null) {
			builder.append("<h1>RMI Service Summary</h1>");
			String head = "Here lists all RMI servers (" + rmiServers.size()
					+ ")";
			printTable(builder, head, rmiServers, url, null);

			head = "Here lists all RMI clients (" + rmiClients.size() + ")";
			printClientTable(builder, head, rmiClients, url);
			builder.append("<h1>RPC Service Summary</h1>");
			head = "Here lists all RPC servers (" + rpcServers.size() + ")";
			// Only RPC server URLs get this prefix, because init stores them as the bare simple
			// interface name; for example context "/app", servlet "/rpc" and URL "OrderService"
			// give "/app/rpc/OrderService". RMI server URLs are already host:port/name, so they
			// are passed with a null prefix.
			String serviceUrlPrefix = request.getContextPath()
					+ request.getServletPath() + '/';
			printTable(builder, head, rpcServers, url, serviceUrlPrefix);
			head = "Here lists all RPC clients (" + rpcClients.size() + ")";
			printClientTable(builder, head, rpcClients, url);
		} else if (remoteInterfaces.containsKey(c)) {
			builder.append("<h1>Exported Service Interface Summary</h1>");
			builder.append("This list all functions in <a href=\""
					+ request.getContextPath() + request.getServletPath()
					+ "\"/>exported service </a>" + c);
			Class<?> cls = remoteInterfaces.get(c);
			try {
				builder.append("<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
				builder.append("<tr bgcolor=#cccccc><th>Method</th><th>Signature</th></tr>");
				// For method find in interface com.x.Foo, "public abstract java.util.List
				// com.x.Foo.find(java.lang.String)" becomes "List find(String)" once the prefix is
				// cut and the three replacements are applied.
				for (Method m : cls.getMethods()) {
					// drop the leading "public abstract " and common package prefixes
					String methodDesc = m.toGenericString().substring(16)
							.replaceAll("java\\.lang\\.", "")
							.replaceAll("java\\.util\\.", "")
							.replace(c + ".", "");
					// Generic signatures contain angle brackets, such as List<String>, so the
					// description goes through StringUtilsForFE.escapeInH before it is placed in a
					// cell.
					methodDesc = StringUtilsForFE.escapeInH(methodDesc);
					builder.append("<tr><td>").append(m.getName())
							.append("</td>").append("<td>").append(methodDesc)
							.append("</td></tr>");
				}
				builder.append("</table>");
			} catch (Exception e) {
				LOGGER.info(e.getMessage(), e);
			}
		}
		return builder.toString();
	}

	@Override
	public String getName() {
		return "Remote Procedure Call(RPC)";
	}

	/**
	 * Writes a highlighted heading and a three-column table of URL, interface link and target; a
	 * null serviceUrlPrefix leaves each stored URL as it is.
	 */
	private void printTable(StringBuilder builder, String head,
			List<RemoteServerInfo> statusList, String url,
			String serviceUrlPrefix) {
		builder.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
		builder.append(head);
		builder.append("</FONT>");
		builder.append(getTableHead("URL", "Interface", "Target"));
		String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>";
		for (RemoteServerInfo status : statusList) {
			String serviceUrl = status.getServiceUrl();
			if (serviceUrlPrefix != null) {
				serviceUrl = serviceUrlPrefix + serviceUrl;
			}
			String name = status.getInterfaceClass().getName();
			String ref = "<a href='" + url + "?c=" + name + "'>" + name
					+ "</a>";

			// A null target becomes an empty string, so entries without a known implementation
			// class show an empty cell rather than "null".
			String target = StringUtils.defaultString(status.getTarget());
			builder.append(String.format(contentTemplate, serviceUrl, ref,
					target));
		}
		builder.append(getTableTail());
	}

	private void printClientTable(StringBuilder builder, String head,
			List<RemoteClientInfo> statusList, String url) {
		builder.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
		builder.append(head);
		builder.append("</FONT>");
		builder.append(getTableHead("URL", "Interface", "OpTimeOut(s)",
				"Target"));
		String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>";
		for (RemoteClientInfo status : statusList) {
			String serviceUrl = status.getServiceUrl();
			String name = status.getInterfaceClass().getName();
			String ref = "<a href='" + url + "?c=" + name + "'>" + name
					+ "</a>";

			String target = StringUtils.defaultString(status.getTarget());
			// A timeout of zero or less is shown as the bare number; a positive one also shows the
			// thread limit, so 5 with a limit of 20 prints "5(max=20)".
			int opTimeout = status.getOpTimeOut();
			String opTimeoutStr = String.valueOf(opTimeout);
			if (opTimeout > 0) {
				opTimeoutStr = opTimeoutStr + "(max="
						+ status.getMaxOpTimeOutThreads() + ")";
			}
			builder.append(String.format(contentTemplate, serviceUrl, ref,
					opTimeoutStr, target));
		}
		builder.append(getTableTail());
	}

	private String getTableTail() {
		return "</TABLE><br>";
	}

	/**
	 * Opens the table and writes one header cell per name; callers close it with getTableTail
	 * after appending their rows.
	 */
	private String getTableHead(String... names) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
		buffer.append("<THEAD>");
		buffer.append("   <TR bgcolor=#cccccc>");
		for (String name : names) {
			buffer.append("     <TH>").append(name).append("</TH>");
		}
		buffer.append("   </TR>");
		buffer.append(" </THEAD> ");
		return buffer.toString();
	}

	/**
	 * Throws a RuntimeException when ServiceLocator has no factory; otherwise it copies every bean
	 * assignable to c, subclasses included, from the Spring context into a new list.
	 */
	private <T> List<T> getBeansFromContainer(Class<T> c) {
		if (ServiceLocator.getInstance().getFactory() == null) {
			throw new RuntimeException(
					"ServiceLocator.factory is null maybe not config InitSystemListener correctly in web.xml");
		}
		ApplicationContext ac = ServiceLocator.getInstance().getFactory();
		if (ac == null) {
			return Collections.emptyList();
		}
		Map beans = ac.getBeansOfType(c);
		if (beans == null) {
			return Collections.emptyList();
		}
		List<T> ret = new ArrayList<T>(beans.size());
		Collection values = beans.values();
		for (Object t : values) {
			ret.add((T) t);
		}
		return ret;
	}

	// 查找所有RmiProxyFactoryBean类型
	private List<RemoteClientInfo> getRmiClientsFromContainer() {
		List<RmiProxyFactoryBean> rmiProxies = this
				.getBeansFromContainer(RmiProxyFactoryBean.class);
		List<RemoteClientInfo> clientInfos = new ArrayList<RemoteClientInfo>(
				rmiProxies.size());
		for (RmiProxyFactoryBean rmiProxyFactoryBean : rmiProxies) {
			RemoteClientInfo clientInfo = new RemoteClientInfo(
					rmiProxyFactoryBean.getServiceUrl());
			clientInfo.setInterfaceClass(rmiProxyFactoryBean
					.getServiceInterface());
			// Only the timeout subclass carries an operation timeout and thread limit; plain
			// RmiProxyFactoryBean clients keep whatever values RemoteClientInfo starts with.
			if (rmiProxyFactoryBean instanceof OperationTimeoutRmiProxyFactoryBean) {
				OperationTimeoutRmiProxyFactoryBean proxy = (OperationTimeoutRmiProxyFactoryBean) rmiProxyFactoryBean;
				clientInfo.setOpTimeOut(proxy.getOpTimeout());
				clientInfo.setMaxOpTimeOutThreads(proxy.getMaxOpTimeOutRunSize());
			}
			clientInfos.add(clientInfo);
		}
		return clientInfos;
	}

	/**
	 * Reads a field by name through reflection, searching superclasses too, and returns null when
	 * no field of that name exists.
	 */
	private Object getField(String name, Object instance) {
		Field field = ReflectionUtils.findField(instance.getClass(), name);
		if (field == null) {
			return null;
		}
		field.setAccessible(true);
		return ReflectionUtils.getField(field, instance);
	}

	private String getServiceUrl(RmiServiceExporter exporter) {
		Integer port = (Integer) getField("registryPort", exporter);
		String host = (String) getField("registryHost", exporter);
		String name = (String) getField("serviceName", exporter);
		// The standard RMI registry port (1099) is used when the exporter has no registry port set.
		// For example, a null host with service name "orderService" gives "<local
		// ip>:1099/orderService".
		if (port == null) {
			port = Registry.REGISTRY_PORT;
		}
		if (isLocalIp(host)) {
			host = NetworkInterfaceUtils.getLocalIpAddress();
		}
		return host + COLON + port + "/" + name;
	}

	private boolean isLocalIp(String ip) {
		if (ip == null) {
			return true;
		}
		if ("127.0.0.1".equals(ip) || "localhost".equals(ip)) {
			return true;
		}
		return false;
	}

	// 查找所有RmiServiceExporter类型
	private List<RemoteServerInfo> getRmiServersFromContainer() {
		List<RmiServiceExporter> rmiExporters = this
				.getBeansFromContainer(RmiServiceExporter.class);
		List<RemoteServerInfo> serverInfos = new ArrayList<RemoteServerInfo>(
				rmiExporters.size());
		for (RmiServiceExporter rmiExporter : rmiExporters) {
			RemoteServerInfo serverInfo = new RemoteServerInfo(
					getServiceUrl(rmiExporter),
					rmiExporter.getServiceInterface());
			// The target is left unset when the exporter holds no service object, and printTable
			// then shows an empty cell.
			if (rmiExporter.getService() != null) {
				String target = rmiExporter.getService().getClass().getName();
				serverInfo.setTarget(target);
			}
			serverInfos.add(serverInfo);
		}
		return serverInfos;
	}

	/**
	 * Mirrors the RMI client scan for mcpack proxy beans; the timeout settings again come only
	 * from the operation-timeout subclass.
	 */
	private List<RemoteClientInfo> getRPCClientsFromContainer() {
		List<McpackRpcProxyFactoryBean> rpcProxies = this
				.getBeansFromContainer(McpackRpcProxyFactoryBean.class);
		List<RemoteClientInfo> clientInfos = new ArrayList<RemoteClientInfo>(
				rpcProxies.size());
		for (McpackRpcProxyFactoryBean rpcProxyFactoryBean : rpcProxies) {
			RemoteClientInfo clientInfo = new RemoteClientInfo(
					rpcProxyFactoryBean.getServiceUrl());
			clientInfo.setInterfaceClass(rpcProxyFactoryBean
					.getServiceInterface());
			if (rpcProxyFactoryBean instanceof OperationTimeoutMcpackRpcProxyFactoryBean) {
				OperationTimeoutMcpackRpcProxyFactoryBean proxy = (OperationTimeoutMcpackRpcProxyFactoryBean) rpcProxyFactoryBean;
				clientInfo.setOpTimeOut(proxy.getOpTimeOut());
				clientInfo.setMaxOpTimeOutThreads(proxy.getMaxOpTimeOutRunSize());
			}
			clientInfos.add(clientInfo);
		}
		return clientInfos;
	}

	/**
	 * Rebuilds every list and the interface map. Client rows come from container beans first, then
	 * from annotation-resolved proxies, then from load-balanced proxies; server rows come from
	 * container exporters first, then from annotation exporters.
	 */
	@Override
	public void init() {
		// These container scans run outside the try below, so a missing factory makes init throw
		// here before any field is assigned.
		List<RemoteClientInfo> clients = this.getRmiClientsFromContainer();
		List<RemoteClientInfo> lbClients = RmiProxyLBAnnotationParser
				.getProxyclientinfos();
		List<RemoteClientInfo> proxyBeans = RemoteServiceAnnotationResolver
				.getProxybeans();
		rmiClients = new ArrayList<RemoteClientInfo>(clients.size()
				+ lbClients.size() + proxyBeans.size());
		rmiClients.addAll(clients);
		rmiClients.addAll(proxyBeans);
		rmiClients.addAll(lbClients);
		List<RemoteServerInfo> servers = this.getRmiServersFromContainer();
		List<RemoteServerInfo> exporters = RemoteServiceAnnotationResolver
				.getProxyserverbeans();
		rmiServers = new ArrayList<RemoteServerInfo>(servers.size()
				+ exporters.size());
		rmiServers.addAll(servers);
		rmiServers.addAll(exporters);
		ApplicationContext factory = null;
		// Stays empty when the container fails below, so the page and destroy still work.
		rpcServers = new ArrayList<RemoteServerInfo>();

		try {
			factory = ServiceLocator.getInstance().getFactory();
			// The try catches only BeansException, so this RuntimeException propagates out of init
			// instead of being logged.
			if (factory == null) {
				throw new RuntimeException(
						"ServiceLocator.factory is null maybe not config InitSystemListener correctly in web.xml");
			}
			// Exporters are looked up by name for RpcExporter and then used through IRpcExporter,
			// one getBean call per name.
			String[] beanNames = factory
					.getBeanNamesForType(RpcExporter.class);
			if (beanNames != null && beanNames.length != 0) {
				rpcServers = new ArrayList<RemoteServerInfo>(
						beanNames.length);
				for (String beanName : beanNames) {
					IRpcExporter exporter = (IRpcExporter) factory
							.getBean(beanName);
					String context = "";
					try {
						Class<?> interf = exporter.getServiceInterface();
						context = interf.getSimpleName();

						// Only exporters whose service bean implements the declared interface are
						// listed, with the simple interface name as their URL, for example
						// "OrderService" for com.x.OrderService.
						if (interf.isAssignableFrom(exporter.getServiceBean()
								.getClass())) {
							RemoteServerInfo serverInfo = new RemoteServerInfo(
									context, interf);
							String target = exporter.getServiceBean()
									.getClass().getName();
							serverInfo.setTarget(target);
							this.rpcServers.add(serverInfo);
							LOGGER.info("export "
									+ context
									+ " as mcpack rpc service,url is http://${server}:${port}/${context}/"
									+ context);
						} else {
							LOGGER.warn("the interface " + interf.getName()
									+ " is not compatible with the bean "
									+ beanName);
						}
					} catch (ClassNotFoundException e) {
						LOGGER.warn("the interface "
								+ exporter.getServiceInterfaceName()
								+ " not found.");
					}
				}
			} else {
				LOGGER.warn("There is no Mcpack4jRpcExporter configured.");
				this.rpcServers = new ArrayList<RemoteServerInfo>();
			}

		} catch (BeansException e1) {
			LOGGER.warn(e1.toString());
		}
		// RPC clients are collected after the try, so they are still listed when the server scan
		// ended in a BeansException and rpcServers holds only what was added before it.
		List<RemoteClientInfo> rpcMonitorClients = getRPCClientsFromContainer();
		List<RemoteClientInfo> rpcproxyBeans = McpackRpcServiceAnnotationResolver
				.getProxybeans();
		List<RemoteClientInfo> lbrpcClients = RpcProxyLBAnnotationParser
				.getProxyclientinfos();
		rpcClients = new ArrayList<RemoteClientInfo>(
				rpcMonitorClients.size() + rpcproxyBeans.size()
						+ lbrpcClients.size());
		rpcClients.addAll(rpcMonitorClients);
		rpcClients.addAll(rpcproxyBeans);
		rpcClients.addAll(lbrpcClients);

		// put replaces the value under an existing key, so an interface used by both a server and
		// a client appears once in the map.
		remoteInterfaces = new HashMap<String, Class<?>>(
				rmiServers.size()
						+ rmiClients.size()
						+ rpcClients.size()
						+ rpcServers.size());
		for(RemoteServerInfo info : rmiServers){
			remoteInterfaces.put(info.getInterfaceClass().getName(), info.getInterfaceClass());
		}
		for(RemoteServerInfo info : rpcServers){
			remoteInterfaces.put(info.getInterfaceClass().getName(), info.getInterfaceClass());
		}
		for(RemoteClientInfo info : rmiClients){
			remoteInterfaces.put(info.getInterfaceClass().getName(), info.getInterfaceClass());
		}
		for(RemoteClientInfo info : rpcClients){
			remoteInterfaces.put(info.getInterfaceClass().getName(), info.getInterfaceClass());
		}
	}

	/**
	 * Empties the lists and the map in place, relying on init having created them; a doAction call
	 * made afterwards prints tables with zero counts.
	 */
	@Override
	public void destroy() {
		rmiServers.clear();
		rmiClients.clear();
		rpcServers.clear();
		rpcClients.clear();
		this.remoteInterfaces.clear();
	}

}
