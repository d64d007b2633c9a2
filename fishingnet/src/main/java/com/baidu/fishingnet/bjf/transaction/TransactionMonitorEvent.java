/*
 * Records transactions reported by the transaction callbacks for monitoring.
 * beginTransactionComplete builds a TransactionInfo from the transaction attributes and stores it
 * in the shared "transaction" TransactionInfoSet on MonitorBus, keyed by the transactionStatus
 * string. It also ties the record to the current stack-trace method and passes it to
 * TransactionMonitorManager. The commit and after-throwing callbacks later look the record up by
 * that same string, end it, move it to the finished side of the set, attach the current trace
 * method and pass it to the manager again. Only callbacks with newTransaction set do any work.
 */
package com.baidu.fishingnet.bjf.transaction;

import com.baidu.bjf.transaction.AbstractTransactionEvent;
import com.baidu.fishingnet.component.stacktrace.StackTraceManager;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfoSet;
import com.baidu.fishingnet.core.MonitorBus;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * Monitor事务事件
 *
 */
public class TransactionMonitorEvent extends AbstractTransactionEvent {

    public static final String TX_PREFIX = "tx";
    public static final String TX_SUFFIX = "tx";

    @Override
    public void beforeTransactionBegin(MethodInvocation mi, TransactionAttribute txAttr) {
        // do nothing.
    }

    /**
     * Fetches the set shared through MonitorBus, creating and publishing an empty one on first use
     * so later calls find that same instance.
     */
    protected TransactionInfoSet getTransactionInfoSet() {
        TransactionInfoSet transactionInfoSet = MonitorBus.<TransactionInfoSet> get("transaction",
                TransactionInfoSet.class);
        if (transactionInfoSet == null) {
            transactionInfoSet = new TransactionInfoSet("transaction");
            MonitorBus.put("transaction", transactionInfoSet);
        }
        return transactionInfoSet;
    }

    @Override
    public void beginTransactionComplete(MethodInvocation mi, TransactionAttribute txAttr, String transactionStatus,
            boolean newTransaction) {
        // Calls that join an existing transaction are skipped, so there is one record per new
        // transaction; the commit and rollback paths below check the same flag and so find it.
        if (newTransaction) {
            TransactionInfo transaction = new TransactionInfo();
            transaction.begin();
            
            // The status string is the key that links this record to the matching commit or
            // rollback callback.
            transaction.setId(transactionStatus);
            transaction.setReadOnly(txAttr.isReadOnly());
            transaction.setIsolationLevel(txAttr.getIsolationLevel());
            transaction.setPropagationBehavior(txAttr.getPropagationBehavior());
            transaction.setTimeout(txAttr.getTimeout());
            transaction.setTransactionDesc(txAttr.toString());

            getTransactionInfoSet().startTransaction(transactionStatus, transaction);
            TraceMethodInfo current = StackTraceManager.current();
            if (current != null) {
                current.addTransactionInfo(transaction);
                current.setTransactionInfo(transaction);
                // The method gets the tx marks so it is flagged in the trace as the point where a
                // transaction began.
                current.getMethod().setMarkPrefix(TX_PREFIX);
                current.getMethod().setMarkSuffix(TX_SUFFIX);
            }
            TransactionMonitorManager.addTransactionMonitorStatus(transactionStatus, transaction);
        }
    }

    public void commitTransactionAfterReturning(MethodInvocation mi, TransactionAttribute txAttr,
            String transactionStatus, boolean newTransaction) {
        if (newTransaction) {
            TransactionInfo transaction = getTransactionInfoSet().getCurrentTransaction(transactionStatus);
            // No record under this key means the begin callback never stored one, so there is
            // nothing to end.
            if (transaction == null) {
                return;
            }
            transaction.end();
            registerToMonitorBus(transactionStatus, transaction);
            TraceMethodInfo current = StackTraceManager.current();
            if (current != null) {
                transaction.setMethodInfo(current);
            }
            TransactionMonitorManager.addTransactionMonitorStatus(transactionStatus, transaction);
        }
    }

    private void registerToMonitorBus(String transactionStatus, TransactionInfo transaction) {
        TransactionInfoSet transactionInfoSet = getTransactionInfoSet();
        transactionInfoSet.finishTransaction(transactionStatus, transaction);
    }

    public void beforeRollbackTransactionAfterThrowing(MethodInvocation mi, TransactionAttribute txAttr, Throwable ex,
            String transactionStatus, boolean newTransaction) {
    }

    public void completeTransactionAfterThrowing(MethodInvocation mi, TransactionAttribute txAttr, Throwable ex,
            String transactionStatus, boolean newTransaction) {
        if (newTransaction) {
            TransactionInfo transaction = getTransactionInfoSet().getCurrentTransaction(transactionStatus);
            if (transaction == null) {
                return;
            }
            transaction.end();
            // The exception is set before the record is finished in the set and handed to the
            // manager, so both receive the failed record.
            transaction.setException(ex);
            registerToMonitorBus(transactionStatus, transaction);
            TraceMethodInfo current = StackTraceManager.current();
            if (current != null) {
                transaction.setMethodInfo(current);
            }
            TransactionMonitorManager.addTransactionMonitorStatus(transactionStatus, transaction);
        }
    }
}
