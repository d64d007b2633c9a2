/*
 * Keeps process-wide, in-memory lists of the transactions passed in by the transaction event
 * callbacks. Unfinished ones sit in a map keyed by the transaction status string, failed ones in a
 * bounded queue and successful ones in a bounded sorted bag. All state is static, and the instance
 * setters only forward to the static ones so the manager can be configured as a bean. Nothing is
 * recorded until enabled is set true, and both limits start at 0.
 */
package com.baidu.fishingnet.bjf.transaction;

import com.baidu.fishingnet.component.transaction.TransactionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.bag.TreeBag;
import org.apache.log4j.Logger;

/**
 * 事务管理器<br>
 * 收集局部范围内的事务状态<br>
 * 维持最近的事务状态<br>
 * 保持失败事务集合<br>
 * 保持耗时较长的事务集合<br>
 *
 */
public class TransactionMonitorManager {

    private static final Logger LOGGER = Logger.getLogger(TransactionMonitorManager.class);
    /**
     * With the default 0, each added error is polled off at once, so the queue stays empty until a
     * positive limit is set; a limit of 3 keeps the three newest.
     */
    private static int maxErrorCount = 0;
    private static int maxTopTimeCostCount = 0;
    private static boolean consolePrint = false;
    private static boolean enabled = false;
    /**
     * In-progress transactions in insertion order; a second put with the same status replaces the
     * earlier record.
     */
    private final static Map<String, TransactionInfo> statusHolder = Collections
            .synchronizedMap(new LinkedHashMap<String, TransactionInfo>());
    private final static ConcurrentLinkedQueue<TransactionInfo> errorTransactions = new ConcurrentLinkedQueue<TransactionInfo>();
    /**
     * Sorted by TransactionInfo's natural ordering, so its elements must be Comparable; the
     * smallest is dropped when the bag outgrows maxTopTimeCostCount, so with a limit of 2, adding
     * a third keeps the two greatest.
     */
    private final static TreeBag topTimeCostTransactions = new TreeBag();

    public static synchronized void addTransactionMonitorStatus(String transactionStatus, TransactionInfo transaction) {
        if (!enabled) {
            return;
        }
        if (transaction == null) {
            return;
        }
        if (transaction.isFinished()) {
            if (consolePrint) {
                LOGGER.warn(transaction.detail());
            }
            addFinishedTransaction(transactionStatus, transaction);
        } else {
            statusHolder.put(transactionStatus, transaction);
        }
    }

    /**
     * Not synchronized itself; both callers already hold the class lock.
     */
    private static void addFinishedTransaction(String transactionStatus, TransactionInfo transaction) {
        if (!enabled) {
            return;
        }
        // Unfinished records are neither filed nor removed from the in-progress map.
        if (transaction.isFinished()) {
            if (transaction.isSuccess()) {
                addCommittedStatus(transaction);
            } else {
                addErrorStatus(transaction);
            }
            statusHolder.remove(transactionStatus);
        }
    }

    public static synchronized void addCommittedStatus(TransactionInfo transaction) {
        if (!enabled) {
            return;
        }
        topTimeCostTransactions.add(transaction);
        if (topTimeCostTransactions.size() > maxTopTimeCostCount) {
            topTimeCostTransactions.remove(topTimeCostTransactions.first(), 1);
        }
    }

    private static synchronized void addErrorStatus(TransactionInfo transaction) {
        if (!enabled) {
            return;
        }
        errorTransactions.add(transaction);
        if (errorTransactions.size() > maxErrorCount) {
            errorTransactions.poll();
        }
    }

    /**
     * Not synchronized; the concurrent queue can be copied while another thread adds or polls.
     */
    public static List<TransactionInfo> getErrorsTransactions() {
        return new ArrayList<TransactionInfo>(errorTransactions);
    }

    public static synchronized List<TransactionInfo> getTopTimeCostTransactions() {
        return new ArrayList<TransactionInfo>(topTimeCostTransactions);
    }

    public static synchronized List<TransactionInfo> getTransactions() {
        Iterator<Map.Entry<String, TransactionInfo>> iterator = statusHolder.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TransactionInfo> next = iterator.next();
            // Records put while unfinished and ended later are moved to the error or top lists
            // here, so the returned snapshot holds only unfinished ones.
            if (next.getValue().isFinished()) {
                // remove through the iterator first so the map is not modified behind it
                iterator.remove();
                // The entry is already gone, so the remove inside addFinishedTransaction finds
                // nothing.
                addFinishedTransaction(next.getKey(), next.getValue());
            }
        }
        return new ArrayList<TransactionInfo>(statusHolder.values());
    }

    public void setMaxErrorCount(int maxErrorCount) {
        setMaxErrorCountStatic(maxErrorCount);
    }

    public static void setMaxErrorCountStatic(int maxErrorCount) {
        TransactionMonitorManager.maxErrorCount = maxErrorCount;
    }

    public void setMaxTopTimeCostCount(int maxTopTimeCostCount) {
        setMaxTopTimeCostCountStatic(maxTopTimeCostCount);
    }

    public static void setMaxTopTimeCostCountStatic(int maxTopTimeCostCount) {
        TransactionMonitorManager.maxTopTimeCostCount = maxTopTimeCostCount;
    }

    public void setConsolePrint(boolean consolePrint) {
        setConsolePrintStatic(consolePrint);
    }

    public static void setConsolePrintStatic(boolean consolePrint) {
        TransactionMonitorManager.consolePrint = consolePrint;
    }

    public void setEnabled(boolean enabled) {
        setEnabledStatic(enabled);
    }

    public static void setEnabledStatic(boolean enabled) {
        TransactionMonitorManager.enabled = enabled;
    }

}
