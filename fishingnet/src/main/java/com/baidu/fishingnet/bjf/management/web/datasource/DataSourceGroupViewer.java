/*
 * Builds a read-only snapshot of one DynamicDataSource's routing targets for display. The
 * constructor reads the targetDataSources map by reflection. It turns the entry under "write" into
 * the master viewer and every other entry into a slave viewer. It records the map keys it covered
 * in groupKeys. Entries may be raw c3p0 pools or ComboPooledDataSourceDelegate wrappers, whose
 * inner pool is unwrapped first. The bean name does not come from the data source, so the caller
 * sets it afterwards.
 */
package com.baidu.fishingnet.bjf.management.web.datasource;

import com.baidu.bjf.datasource.DynamicDataSource;
import com.baidu.bjf.datasource.c3p0.ComboPooledDataSourceDelegate;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * 数据库连接组
 * 
 */
@SuppressWarnings("unchecked")
public class DataSourceGroupViewer implements Serializable {
	/**
	 * LOGGER
	 */
	private static final Logger LOGGER = Logger.getLogger(DataSourceGroupViewer.class);

	/**
	 * 数据源集合字段名
	 */
	private static final String TARGET_DATA_SOURCES = "targetDataSources";

	/**
	 * 主库字段名
	 */
	private static final String MASTER_KEY = "write";

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -2354828800852718570L;

	/**
	 * 一个库至多1个写主库
	 */
	private DataSourceViewer master;

	/**
	 * 一个库可以有多个从库
	 */
	private Set<DataSourceViewer> slavers;

	/**
	 * 包含的所有的数据库别名（主库从库）
	 */
	private Set<String> groupKeys;

	/**
	 * Bean的名称
	 */
	private String beanName;

	/**
	 * A null argument fails with IllegalArgumentException, and a missing targetDataSources field
	 * fails with NullPointerException. If the field value is null or not a Map, master, slavers
	 * and groupKeys all stay null. Example: {write: pool, r1: delegate, r2: null} yields a master,
	 * one slave and groupKeys {write, r1, r2}.
	 */
	public DataSourceGroupViewer(DynamicDataSource dynamicDataSource) {

		// 1. 校验参数合法性
		Assert.notNull(dynamicDataSource, "dynamicDataSource is null.");

		// 2. 获取元字段集合
		Field field = ReflectionUtils.findField(DynamicDataSource.class, TARGET_DATA_SOURCES);
		if (field == null) {
			throw new NullPointerException("no '" + TARGET_DATA_SOURCES + "' field found of class "
					+ DynamicDataSource.class.getName());
		}

		// 3. 读取数据源
		field.setAccessible(true);
		// findField also searches superclasses, and setAccessible above lets a non-public
		// declaration be read here.
		Object value = ReflectionUtils.getField(field, dynamicDataSource);
		if (value != null && value instanceof Map) {
			Map map = (Map) value;
			// 4.1 主数据源准备
			this.groupKeys = new HashSet<String>(map.size());
			Object masterObject = map.get(MASTER_KEY);
			// The master key joins groupKeys only when its value is one of the two pool types; any
			// other type leaves master null and the key unrecorded.
			if (masterObject != null) {
				if (masterObject instanceof ComboPooledDataSource) {
					this.master = DataSourceViewer.visit((ComboPooledDataSource) masterObject);
					this.groupKeys.add(MASTER_KEY);
				} else if (masterObject instanceof ComboPooledDataSourceDelegate) {
					ComboPooledDataSourceDelegate dsd = (ComboPooledDataSourceDelegate) masterObject;
					this.master = DataSourceViewer.visit(dsd.getDataSource());
					this.groupKeys.add(MASTER_KEY);
				}
			} else {
				LOGGER.error("no " + MASTER_KEY + " datasource found in " + DynamicDataSource.class.getSimpleName());
			}

			// 4.2 从数据源准备
			Set keys = map.keySet();
			this.slavers = new HashSet<DataSourceViewer>(keys.size());

			for (Object key : keys) {
				if (MASTER_KEY.equals(key)) {
					continue; // 已经遍历
				}
				Object slaver = map.get(key);
				if (slaver != null) {
					if (slaver instanceof ComboPooledDataSource) {
						this.slavers.add(DataSourceViewer.visit((ComboPooledDataSource) slaver));
					} else if (slaver instanceof ComboPooledDataSourceDelegate) {
						ComboPooledDataSourceDelegate dsd = (ComboPooledDataSourceDelegate) slaver;
						this.slavers.add(DataSourceViewer.visit(dsd.getDataSource()));
					}
				}
				// Unlike the master, every other key is recorded even when its value is null or of
				// an unknown type, so init in the web module treats it as grouped.
				this.groupKeys.add((String) key);
			}
		}
	}

	public DataSourceViewer getMaster() {
		return this.master;
	}

	public Set<DataSourceViewer> getSlavers() {
		return this.slavers;
	}

	public Set<String> getGroupKeys() {
		return groupKeys;
	}

	public String getBeanName() {
		return this.beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
}
