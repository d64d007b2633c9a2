/*
 * Records each SQL execution reported through the SqlEvent callback as a SqlInfo and appends it to
 * the "sql" SqlInfoSet on MonitorBus. When a current transaction exists, it also tags the record
 * master or slave and attaches it to that transaction.
 */
package com.baidu.fishingnet.bjf.orm;

import com.baidu.bjf.orm.SqlEvent;
import com.baidu.fishingnet.component.sql.SqlInfo;
import com.baidu.fishingnet.component.sql.SqlInfoSet;
import com.baidu.fishingnet.component.transaction.TransactionInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfoSet;
import com.baidu.fishingnet.core.MonitorBus;

import java.util.Date;

/**
 * sql monitor
 *
 */
public class SqlEventMonitor implements SqlEvent {
    private static final String MONITOR_NAME = "SQL";
    private static final String MONITOR_DESC = "ORM sql interceptor";

    @Override
    public void onExecuteSql(String sql, Date begin, long timetook, int queryRows, Throwable throwable) {
        SqlInfo sqlInfo = new SqlInfo();
        sqlInfo.setQueryRows(queryRows);
        sqlInfo.setSql(sql);
        sqlInfo.setDesc(MONITOR_DESC);
        sqlInfo.setBegin(begin);
        sqlInfo.setTimetook(timetook);
        // A non-null throwable marks the record failed with its message, while timing and row
        // count are kept either way.
        if (throwable != null) {
            sqlInfo.failed(throwable.getMessage());
        }

        // The set is created on first use and put back on every call, so a set created here is
        // visible to later calls.
        SqlInfoSet sqlInfoSet = MonitorBus.get("sql", SqlInfoSet.class);
        if (sqlInfoSet == null) {
            sqlInfoSet = new SqlInfoSet(MONITOR_NAME);
        }
        sqlInfoSet.addResult(sqlInfo);
        MonitorBus.put("sql", sqlInfoSet);

        TransactionInfoSet transaction = MonitorBus.get("transaction", TransactionInfoSet.class);
        if (transaction != null) {
            TransactionInfo currentTransaction = transaction.getCurrentTransaction();
            if (currentTransaction != null) {
                // Read-only transactions are taken to run on the slave, and all others are marked
                // master.
                if (currentTransaction.isReadOnly()) {
                    sqlInfo.markSlave();
                } else {
                    sqlInfo.markMaster(); // readonly=false, corresponding actual sql may be read/write.
                }
                currentTransaction.addSqlInfo(sqlInfo);
            }
        }
    }

}
