package com.baidu.bjf.orm;

import java.util.Date;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: what BJF's ORM calls after each statement.
 */
public interface SqlEvent {

	void onExecuteSql(String sql, Date begin, long timetook, int queryRows, Throwable throwable);
}
