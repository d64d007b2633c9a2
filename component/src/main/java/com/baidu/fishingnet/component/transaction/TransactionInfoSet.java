/*
 * Keeps every started transaction as a result, plus a map of the ones still open keyed by status;
 * the most recently started open one is the current transaction. A transaction leaves the open map
 * only when finishTransaction is called with the same status that startTransaction used.
 */
package com.baidu.fishingnet.component.transaction;

import com.baidu.fishingnet.core.MonitorInfoSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transactions of a request, with the open ones by their status.
 */
public class TransactionInfoSet extends MonitorInfoSet<TransactionInfo> {

	private static final long serialVersionUID = -8230517236440337265L;

	private final Map<String, TransactionInfo> openTransactions = new LinkedHashMap<String, TransactionInfo>();

	public TransactionInfoSet(String name) {
		super(name);
	}

	public void startTransaction(String status, TransactionInfo transaction) {
		addResult(transaction);
		// Removing first moves a reused status to the end of the map. A plain put on an existing
		// LinkedHashMap key keeps its old position, and getCurrentTransaction would then return an
		// older entry.
		openTransactions.remove(status);
		openTransactions.put(status, transaction);
	}

	public void finishTransaction(String status, TransactionInfo transaction) {
		// A status that is not open leaves the map unchanged.
		openTransactions.remove(status);
	}

	/**
	 * The latest started transaction that is still open, or null.
	 */
	public TransactionInfo getCurrentTransaction() {
		TransactionInfo current = null;
		// Iterating to the last value yields the newest open entry. With none open the loop never
		// runs and null is returned.
		for (TransactionInfo transaction : openTransactions.values()) {
			current = transaction;
		}
		return current;
	}

	public TransactionInfo getCurrentTransaction(String status) {
		return openTransactions.get(status);
	}
}
