package com.baidu.fishingnet.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One monitored item: what it is (id, desc, memo), when it ran (begin, end) and whether it failed.
 */
public class MonitorInfo implements Serializable {

	private static final long serialVersionUID = 2794862470331906519L;

	private String id;

	private String desc;

	private String memo;

	private Date begin;

	private Date end;

	private boolean success = true;

	private String errorMsg;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public void begin() {
		setBegin(new Date());
	}

	public void end() {
		setEnd(new Date());
	}

	/**
	 * Milliseconds from begin to end, 0 while either is unset.
	 */
	public long timeTook() {
		if (begin == null || end == null) {
			return 0;
		}
		return end.getTime() - begin.getTime();
	}

	public Long getTimetook() {
		return timeTook();
	}

	public void failed(String errorMsg) {
		this.success = false;
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Gives e.g. "select 1(5 ms)".
	 */
	@Override
	public String toString() {
		return getId() + "(" + timeTook() + " ms)";
	}
}
