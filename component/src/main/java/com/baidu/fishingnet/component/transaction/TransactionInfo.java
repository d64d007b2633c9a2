/*
 * Records one transaction's settings and outcome, and groups the SQL and RPC items run inside it
 * into sets kept by name. The add methods create each set on first use, so getMonitorInfoSets
 * holds only the kinds that actually occurred, in the order they first occurred. detail builds a
 * one-line summary from those sets and the inherited begin, end and error state. compareTo ranks
 * transactions by duration.
 */
package com.baidu.fishingnet.component.transaction;

import com.baidu.fishingnet.component.rpc.RpcMethodInfo;
import com.baidu.fishingnet.component.rpc.RpcMethodInfoSet;
import com.baidu.fishingnet.component.sql.SqlInfo;
import com.baidu.fishingnet.component.sql.SqlInfoSet;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.core.MonitorInfo;
import com.baidu.fishingnet.core.MonitorInfoSet;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One transaction: its attributes, the traced method that opened it, and the SQL and RPC run in it.
 */
public class TransactionInfo extends MonitorInfo implements Comparable<TransactionInfo> {

	private static final long serialVersionUID = 3356019853361474958L;

	private static final String SQL = "SQL";

	private static final String RPC = "RPC";

	private boolean readOnly;

	private int isolationLevel;

	private int propagationBehavior;

	private int timeout;

	private String transactionDesc;

	private TraceMethodInfo methodInfo;

	private Principal principal;

	/**
	 * Raw MonitorInfoSet values let the SQL and RPC sets share one map, and the add methods cast
	 * back to the element type. The LinkedHashMap's insertion order is the order in which detail
	 * prints the counts.
	 */
	private final Map<String, MonitorInfoSet> monitorInfoSets = new LinkedHashMap<String, MonitorInfoSet>();

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public int getPropagationBehavior() {
		return propagationBehavior;
	}

	public void setPropagationBehavior(int propagationBehavior) {
		this.propagationBehavior = propagationBehavior;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getTransactionDesc() {
		return transactionDesc;
	}

	public void setTransactionDesc(String transactionDesc) {
		this.transactionDesc = transactionDesc;
	}

	public TraceMethodInfo getMethodInfo() {
		return methodInfo;
	}

	public void setMethodInfo(TraceMethodInfo methodInfo) {
		this.methodInfo = methodInfo;
	}

	public Principal getPrincipal() {
		return principal;
	}

	/**
	 * Marks the transaction failed with the exception's message.
	 */
	public void setException(Throwable ex) {
		// A null exception still marks the transaction failed, with a null message, so detail then
		// prints "failed:null".
		failed(ex == null ? null : ex.getMessage());
	}

	public boolean isFinished() {
		// Only the end time decides this, so a transaction that already failed but has no end yet
		// still counts as active.
		return getEnd() != null;
	}

	public boolean isActive() {
		return !isFinished();
	}

	/**
	 * The sets by name, in the order they were first added to.
	 */
	public Map<String, MonitorInfoSet> getMonitorInfoSets() {
		return monitorInfoSets;
	}

	@SuppressWarnings("unchecked")
	public void addSqlInfo(SqlInfo sqlInfo) {
		// Created lazily: a transaction that ran no SQL has no "SQL" entry, and detail prints no
		// SQL count for it.
		MonitorInfoSet<SqlInfo> set = monitorInfoSets.get(SQL);
		if (set == null) {
			set = new SqlInfoSet(SQL);
			monitorInfoSets.put(SQL, set);
		}
		set.addResult(sqlInfo);
	}

	@SuppressWarnings("unchecked")
	public void addRpcInfo(RpcMethodInfo rpcInfo) {
		MonitorInfoSet<RpcMethodInfo> set = monitorInfoSets.get(RPC);
		if (set == null) {
			set = new RpcMethodInfoSet(RPC);
			monitorInfoSets.put(RPC, set);
		}
		set.addResult(rpcInfo);
	}

	/**
	 * One line, e.g. "transaction 1[PROPAGATION_REQUIRED] begin:Thu Dec 17 ... time:5 ms ok SQL:2 RPC:1".
	 */
	public String detail() {
		StringBuilder builder = new StringBuilder();
		builder.append("transaction ").append(getId()).append('[').append(transactionDesc).append(']');
		builder.append(" begin:").append(getBegin()).append(" time:").append(timeTook()).append(" ms ");
		// Failure wins over running: a failed transaction prints "failed:<message>" whether or not
		// it has ended. A successful one prints "running" until end is set, and its time is 0
		// until then.
		builder.append(isSuccess() ? (isFinished() ? "ok" : "running") : "failed:" + getErrorMsg());
		for (Map.Entry<String, MonitorInfoSet> entry : monitorInfoSets.entrySet()) {
			builder.append(' ').append(entry.getKey()).append(':').append(entry.getValue().getResults().size());
		}
		return builder.toString();
	}

	/**
	 * By time took, then by begin, then by id, so that two transactions with the same time stay apart.
	 */
	public int compareTo(TransactionInfo other) {
		// Comparisons are used instead of subtraction, so long differences cannot overflow an int.
		// Example: times 5 and 5 with equal begins and ids "tx-10" and "tx-9" fall through to the
		// ids, and as strings "tx-10" sorts before "tx-9".
		if (timeTook() != other.timeTook()) {
			return timeTook() < other.timeTook() ? -1 : 1;
		}
		// A missing begin counts as 0, so it sorts before any begin that is set.
		long begin = getBegin() == null ? 0 : getBegin().getTime();
		long otherBegin = other.getBegin() == null ? 0 : other.getBegin().getTime();
		if (begin != otherBegin) {
			return begin < otherBegin ? -1 : 1;
		}
		// String.valueOf turns a null id into "null", so null ids compare without throwing.
		return String.valueOf(getId()).compareTo(String.valueOf(other.getId()));
	}
}
