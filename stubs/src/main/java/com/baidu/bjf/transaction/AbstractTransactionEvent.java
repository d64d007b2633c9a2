package com.baidu.bjf.transaction;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: what BJF's transaction interceptor calls around each transactional call.
 */
public abstract class AbstractTransactionEvent {

	public abstract void beforeTransactionBegin(MethodInvocation mi, TransactionAttribute txAttr);

	public abstract void beginTransactionComplete(MethodInvocation mi, TransactionAttribute txAttr,
			String transactionStatus, boolean newTransaction);

	public abstract void commitTransactionAfterReturning(MethodInvocation mi, TransactionAttribute txAttr,
			String transactionStatus, boolean newTransaction);

	public abstract void beforeRollbackTransactionAfterThrowing(MethodInvocation mi, TransactionAttribute txAttr,
			Throwable ex, String transactionStatus, boolean newTransaction);

	public abstract void completeTransactionAfterThrowing(MethodInvocation mi, TransactionAttribute txAttr,
			Throwable ex, String transactionStatus, boolean newTransaction);
}
