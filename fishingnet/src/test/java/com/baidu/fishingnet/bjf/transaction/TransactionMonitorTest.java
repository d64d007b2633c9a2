/*
 * Drives the transaction monitoring pieces without a database. TransactionMonitorEvent callbacks
 * mark the current trace node and open transactions, and SqlEventMonitor then files statements
 * under them. The static TransactionMonitorManager keeps the running transactions, the slowest
 * finished ones and the recent failures. That manager is process-wide state, so each test switches
 * it off again in finally, and the bus and trace are cleared for the same reason.
 */
package com.baidu.fishingnet.bjf.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.fishingnet.bjf.orm.SqlEventMonitor;
import com.baidu.fishingnet.component.sql.SqlInfo;
import com.baidu.fishingnet.component.sql.SqlInfoSet;
import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfoSet;
import com.baidu.fishingnet.core.MonitorBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

public class TransactionMonitorTest {

	/**
	 * Builds a finished transaction whose begin and end are timeTook milliseconds apart; for
	 * example, 30 gives 1000 to 1030. It gets an exception only when error is not null.
	 */
	private static TransactionInfo finished(String id, long timeTook, String error) {
		TransactionInfo transaction = new TransactionInfo();
		transaction.setId(id);
		transaction.setBegin(new Date(1000));
		transaction.setEnd(new Date(1000 + timeTook));
		if (error != null) {
			transaction.setException(new IllegalStateException(error));
		}
		return transaction;
	}

	private static List<String> ids(List<TransactionInfo> transactions) {
		List<String> ids = new ArrayList<String>();
		for (TransactionInfo transaction : transactions) {
			ids.add(transaction.getId());
		}
		return ids;
	}

	@Test
	public void eventMarksTheMethodAndSqlGoesToTheCurrentTransaction() {
		TransactionMonitorEvent event = new TransactionMonitorEvent();
		SqlEventMonitor sql = new SqlEventMonitor();
		DefaultTransactionAttribute readOnly = new DefaultTransactionAttribute();
		readOnly.setReadOnly(true);
		StackTraceManager.begin();
		try {
			TraceMethodInfo node = StackTraceManager.enter(new MethodInfo("S", "save"));
			// The read-only attribute at begin tags the SQL under s1 as run on the slave. s2
			// begins with the default attribute, so its SQL is tagged master, even though its
			// completion passes readOnly.
			event.beginTransactionComplete(null, readOnly, "s1", true);
			sql.onExecuteSql("select 1", new Date(), 3, 1, null);
			event.commitTransactionAfterReturning(null, readOnly, "s1", true);
			event.beginTransactionComplete(null, new DefaultTransactionAttribute(), "s2", true);
			sql.onExecuteSql("update t", new Date(), 2, 0, new SQLException("locked"));
			event.completeTransactionAfterThrowing(null, readOnly, new IllegalStateException("boom"), "s2", true);
			// This statement runs after s2 has completed, so it belongs to no transaction: it is
			// still in the global sql set but carries no memo.
			sql.onExecuteSql("select 2", new Date(), 1, 1, null);

			assertEquals("tx::S.save()::tx(0)", node.getMethod().toString(true));
			assertEquals("s2", node.getTransactionInfo().getId());
			List<TransactionInfo> transactions = MonitorBus.get("transaction", TransactionInfoSet.class).getResults();
			assertEquals(Arrays.asList("s1", "s2"), ids(transactions));
			// Each transaction keeps its own set under the key SQL, holding only the statements
			// run while it was current.
			SqlInfo slave = (SqlInfo) transactions.get(0).getMonitorInfoSets().get("SQL").getResults().get(0);
			assertEquals("select 1", slave.getSql());
			assertEquals(SqlInfo.DS_SLAVER, slave.getMemo());
			SqlInfo master = (SqlInfo) transactions.get(1).getMonitorInfoSets().get("SQL").getResults().get(0);
			assertEquals(SqlInfo.DS_MASTER, master.getMemo());
			assertEquals("locked", master.getErrorMsg());
			assertEquals("boom", transactions.get(1).getErrorMsg());
			List<SqlInfo> all = MonitorBus.get("sql", SqlInfoSet.class).getResults();
			assertEquals(3, all.size());
			assertNull(all.get(2).getMemo());
		} finally {
			MonitorBus.clear();
			StackTraceManager.clear();
		}
	}

	@Test
	public void managerKeepsFailuresApartAndOnlyTheLongest() {
		// This is added before the manager is enabled, so a never reaches the lists, as the last
		// assertion checks.
		TransactionMonitorManager.addTransactionMonitorStatus("a", finished("a", 50, null));
		TransactionMonitorManager.setEnabledStatic(true);
		TransactionMonitorManager.setMaxErrorCountStatic(1);
		TransactionMonitorManager.setMaxTopTimeCostCountStatic(2);
		try {
			TransactionMonitorManager.addTransactionMonitorStatus("b", finished("b", 10, null));
			TransactionMonitorManager.addTransactionMonitorStatus("c", finished("c", 30, null));
			// c and d tie at 30 ms. With a limit of two, both outrank b at 10 ms, which drops out.
			TransactionMonitorManager.addTransactionMonitorStatus("d", finished("d", 30, null));
			TransactionMonitorManager.addTransactionMonitorStatus("e", finished("e", 90, "first"));
			// With one failure allowed, the later failure f replaces e, although e took longer.
			// Neither failure enters the top list, where e at 90 ms would otherwise lead.
			TransactionMonitorManager.addTransactionMonitorStatus("f", finished("f", 5, "second"));
			TransactionInfo running = new TransactionInfo();
			running.begin();
			// A transaction with no end is listed as running. Once it is ended, the same list is
			// empty with no further call to the manager.
			TransactionMonitorManager.addTransactionMonitorStatus("g", running);

			assertEquals(Arrays.asList("c", "d"), ids(TransactionMonitorManager.getTopTimeCostTransactions()));
			assertEquals(Arrays.asList("f"), ids(TransactionMonitorManager.getErrorsTransactions()));
			assertSame(running, TransactionMonitorManager.getTransactions().get(0));
			running.end();
			assertTrue(TransactionMonitorManager.getTransactions().isEmpty());
			assertFalse(ids(TransactionMonitorManager.getTopTimeCostTransactions()).contains("a"));
		} finally {
			TransactionMonitorManager.setEnabledStatic(false);
		}
	}

	/**
	 * The page reads the lists while requests begin and finish transactions. The one kept entry
	 * takes 0 ms, so it goes first from a later top list.
	 */
	@Test
	public void managerListsCanBeReadWhileTransactionsFinish() throws Exception {
		// The requests thread adds each transaction as running and then as finished under the same
		// id, while this thread reads both lists 100000 times. The test fails only if a read here
		// throws.
		TransactionMonitorManager.setEnabledStatic(true);
		TransactionMonitorManager.setMaxTopTimeCostCountStatic(1);
		final AtomicBoolean done = new AtomicBoolean();
		Thread requests = new Thread() {
			public void run() {
				for (int i = 0; !done.get(); i++) {
					TransactionInfo running = new TransactionInfo();
					running.begin();
					TransactionMonitorManager.addTransactionMonitorStatus("r" + i, running);
					TransactionMonitorManager.addTransactionMonitorStatus("r" + i, finished("r" + i, 0, null));
				}
			}
		};
		requests.start();
		try {
			for (int i = 0; i < 100000; i++) {
				TransactionMonitorManager.getTransactions();
				TransactionMonitorManager.getTopTimeCostTransactions();
			}
		} finally {
			// done is set in finally so the requests thread stops and is joined even when a read
			// throws; the manager is then switched off for other tests.
			done.set(true);
			requests.join();
			TransactionMonitorManager.setEnabledStatic(false);
		}
	}
}
