/*
 * Records one SQL statement, storing the statement text as the monitor id and the data source mark
 * as the memo, alongside a row count and a caller-supplied duration.
 */
package com.baidu.fishingnet.component.sql;

import com.baidu.fishingnet.core.MonitorInfo;

public class SqlInfo extends MonitorInfo {

	private static final long serialVersionUID = -3181221224895898194L;

	public static final String DS_MASTER = "master";

	public static final String DS_SLAVER = "slaver";

	private int queryRows;

	private long timetook;
	
	private String dsmark;
	

	public void setSql(String sql) {
		setId(sql);
	}

	public String getSql() {
		return getId();
	}

	public String getDsmark() {
		return dsmark;
	}

	public void markSlave() {
		setDsmark(DS_SLAVER);
	}

	public void markMaster() {
		setDsmark(DS_MASTER);
	}

	/**
	 * Copies the mark into the memo as well; markMaster and markSlave both go through here.
	 */
	public void setDsmark(String dsmark) {
		this.dsmark = dsmark;
		setMemo(dsmark);
	}

	@Override
	public String toString() {
		// With SQL S, 5 ms and 3 rows this gives S(time took:5 ms)(QueryRows:3).
		return getId() + "(time took:" + this.timeTook() + " ms)"
				+ "(QueryRows:" + queryRows + ")";
	}

	public int getQueryRows() {
		return queryRows;
	}

	public void setQueryRows(int queryRows) {
		this.queryRows = queryRows;
	}

	public void setTimetook(long timetook) {
		this.timetook = timetook;
	}

	@Override
	public long timeTook() {
		return timetook;
	}
}
