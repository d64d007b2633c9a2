/*
 * Renders a console page summarising the c3p0 pools in the Spring context. init must run before
 * doAction. It wraps each DynamicDataSource bean in a DataSourceGroupViewer and gathers the
 * routing keys those groups report into groupedKeys. It then wraps the remaining DataSource beans
 * that are plain ComboPooledDataSource instances as ungrouped viewers. doAction only reads those
 * two sets and emits HTML: a table per group with master and slave rows, then a table per
 * ungrouped pool, with each pool shown as a nested table. destroy empties both sets.
 */
package com.baidu.fishingnet.bjf.management.web.datasource;

import com.baidu.bjf.beans.ServiceLocator;
import com.baidu.bjf.datasource.DynamicDataSource;
import com.baidu.bjf.management.web.WebManagerModule;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * 数据库应用配置信息模块，纳入web管控台
 * 
 */
public class DataSourceWebManagerModule implements WebManagerModule {
	/**
	 * LOGGER
	 */
	private static final Logger LOGGER = Logger.getLogger(DataSourceWebManagerModule.class);

	/**
	 * 数据库配置集合
	 */
	private Set<DataSourceGroupViewer> dataSourceViewers;
	
	/**
	 * 未分组的DataSourceViewer对象集合
	 */
	private Set<DataSourceViewer> ungroupedDataSourceViewers;
	
	/**
	 * 已被分组的DataSource的BeanId集合
	 */
	private List<String> groupedKeys;

	/**
	 * @see com.baidu.bjf.management.web.WebManagerModule#doAction(java.lang.String,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public String doAction(String requestUrl, HttpServletRequest request, HttpServletResponse response) {
		StringBuilder builder = new StringBuilder();
		builder.append("<h1>DataSource Configuration Summary</h1>");
				
		// Request data is unused; the page comes entirely from the sets built by init, which must
		// not be null here.
		String head = "Here lists all DataSource configurations (" + this.dataSourceViewers.size() + ")";
		printTable(builder, head, this.dataSourceViewers);
		
		head = "Here lists all Ungrouped DataSource configurations (" + this.ungroupedDataSourceViewers.size() + ")";
		printUngroupedTable(builder, head, this.ungroupedDataSourceViewers);

		return builder.toString();
	}

	/**
	 * Skips null entries, so a group without a master still yields a header-only table. Usage is
	 * busy over total connections, so 3 busy of 10 opened prints "3/10". The whole result is one
	 * complete table that callers embed in a cell.
	 */
	private String printDataSourceViewer(DataSourceViewer... viewers) {
		StringBuilder builder = new StringBuilder();
		String cTemplate = "<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%d</TD><TD>%d</TD><TD>%d</TD></TR>";
		builder.append(getTableHead("URL", "user", "usage", "maxPoolSize", "minPoolSize", "initialPoolSize"));
		for (DataSourceViewer viewer : viewers) {
			if (viewer != null) {
				String usage = viewer.getDetailViewer().getNumBusyConnectionsAllUsers() + "/"  + viewer.getDetailViewer().getNumConnectionsAllUsers();
				builder.append(String.format(cTemplate, viewer.getJdbcUrl(), viewer.getUsername(), usage,
						viewer.getDetailViewer().getMaxPoolSize(), viewer.getDetailViewer().getMinPoolSize(), viewer.getDetailViewer().getInitialPoolSize()));
			}
		}
		builder.append(getTableTail());
		return builder.toString();
	}

	/**
	 * Each pool gets its own two-row table labelled with ComboPooledDataSource's simple name, and
	 * a null bean name prints as an empty cell. When the set is empty, nothing follows the header.
	 */
	private void printUngroupedTable(StringBuilder builder, String head, Set<DataSourceViewer> viewers) {
		
		builder.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
		builder.append(head);
		builder.append("</FONT>");
		
		String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD></TR>";
		
		for (DataSourceViewer dataSourceViewer : viewers) {
			builder.append(getTableHead("INFO", "Description"));
			builder.append(String.format(contentTemplate, ComboPooledDataSource.class.getSimpleName(), StringUtils.defaultString(dataSourceViewer.getBeanName(), "")));
			String masterDesc = printDataSourceViewer(dataSourceViewer);
			builder.append(String.format(contentTemplate, "DataSource", StringUtils.defaultString(masterDesc, "")));

			builder.append(getTableTail());
			builder.append("<br>");
		}
	}

	private void printTable(StringBuilder builder, String head, Set<DataSourceGroupViewer> viewers) {
		
		builder.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
		builder.append(head);
		builder.append("</FONT>");
		
		String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD></TR>";
		
		for (DataSourceGroupViewer viewer : viewers) {
			builder.append(getTableHead("INFO", "Description"));
			builder.append(
					String.format(contentTemplate, DynamicDataSource.class.getSimpleName(), StringUtils.defaultString(viewer.getBeanName(), "")));
			DataSourceViewer master = viewer.getMaster();
			String masterDesc = printDataSourceViewer(master);
			builder.append(String.format(contentTemplate, "Master", StringUtils.defaultString(masterDesc, "")));
	
			Set<DataSourceViewer> slavers = viewer.getSlavers();
			// The slave set is turned into an array to feed the varargs renderer, so all slaves
			// share one nested table.
			String slaversDesc = printDataSourceViewer(slavers.toArray(new DataSourceViewer[slavers.size()]));
			builder.append(String.format(contentTemplate, "Slavers", StringUtils.defaultString(slaversDesc, "")));
	
			builder.append(getTableTail());
			builder.append("<br>");
		}

	}

	private String getTableTail() {
		return "</TABLE><br>";
	}

	/**
	 * Opens the TABLE and its THEAD with one TH per name but leaves the TABLE open; getTableTail
	 * must be appended to close it.
	 */
	private String getTableHead(String... names) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(//
				"<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
		buffer.append("<THEAD>");
		buffer.append("   <TR bgcolor=#cccccc>");
		for (String name : names) {
			buffer.append("     <TH>").append(name).append("</TH>");
		}
		buffer.append("   </TR>");
		buffer.append(" </THEAD> ");

		return buffer.toString();
	}

	@Override
	public String getName() {
		return "Data Source Manager";
	}

	@Override
	public void init() {
		ApplicationContext factory = null;
		// Recreated on every init, so keys from an earlier call do not carry over.
		this.groupedKeys = new LinkedList<String>();
		// Empty until filled, so a failure below still leaves a page to show.
		this.dataSourceViewers = Collections.emptySet();
		this.ungroupedDataSourceViewers = Collections.emptySet();
		try {
			// 1. 加载所有的数据库管理组
			factory = ServiceLocator.getInstance().getFactory();
			Map beans = factory.getBeansOfType(DynamicDataSource.class);
			if (beans != null && !beans.isEmpty()) {
				Set keys = beans.keySet();
				this.dataSourceViewers = new HashSet<DataSourceGroupViewer>(keys.size());

				for (Object key : keys) {
					DynamicDataSource dds = (DynamicDataSource) beans.get(key);
					DataSourceGroupViewer viewer = new DataSourceGroupViewer(dds);
					viewer.setBeanName((String) key);
					this.dataSourceViewers.add(viewer);
					
					// Each group's keys are collected here so step 2 can exclude them.
					this.groupedKeys.addAll(viewer.getGroupKeys());
				}

			} else {
				this.dataSourceViewers = Collections.emptySet();
			}
			
			
			// 2. 查找未纳入分组的数据源
			beans = factory.getBeansOfType(DataSource.class);
			if (beans != null) {
				// Removal matches bean names against the routing-map keys collected above, so only
				// a DataSource bean whose name equals such a key counts as grouped. Beans of other
				// pool types are then dropped by the instanceof check.
				for (String key : this.groupedKeys) {
					beans.remove(key);
				}
				Set keys = beans.keySet();
				this.ungroupedDataSourceViewers = new HashSet<DataSourceViewer>(keys.size());
				for (Object key : keys) {
					Object bean = beans.get(key);
					if (bean instanceof ComboPooledDataSource) {
						DataSourceViewer dsv = DataSourceViewer.visit((ComboPooledDataSource) bean);
						dsv.setBeanName((String) key);
						this.ungroupedDataSourceViewers.add(dsv);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only logged. Whatever sets were assigned before it stay in place, so
			// the group set may be partly filled while the ungrouped set is still empty.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * @see com.baidu.bjf.management.web.WebManagerModule#destroy()
	 */
	@Override
	public void destroy() {
		if (this.dataSourceViewers != null) {
			this.dataSourceViewers.clear();
		}
		
		if (this.ungroupedDataSourceViewers != null) {
			this.ungroupedDataSourceViewers.clear();
		}
	}
}
