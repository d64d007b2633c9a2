/*
 * Brackets each intercepted call with transaction events: begin before proceeding, commit after a
 * normal return, and the throwing completion when the call fails. All three use the same status
 * string for that call.
 */
package com.baidu.fishingnet.example;

import com.baidu.bjf.transaction.AbstractTransactionEvent;

import java.util.concurrent.atomic.AtomicLong;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * Plays BJF's transaction interceptor: each call opens a new transaction and reports it to the event.
 */
public class TransactionEventInterceptor implements MethodInterceptor {

	/**
	 * Static and atomic, so statuses "tx-1", "tx-2" and so on are unique across instances and
	 * threads. The console uses them as transaction ids.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * The default attribute gives PROPAGATION_REQUIRED and ISOLATION_DEFAULT, which is what the
	 * transaction log and the request info show.
	 */
	private final TransactionAttribute transactionAttribute = new DefaultTransactionAttribute();

	private AbstractTransactionEvent transactionEvent;

	public Object invoke(MethodInvocation mi) throws Throwable {
		String status = "tx-" + SEQUENCE.incrementAndGet();
		transactionEvent.beginTransactionComplete(mi, transactionAttribute, status, true);
		try {
			Object result = mi.proceed();
			transactionEvent.commitTransactionAfterReturning(mi, transactionAttribute, status, true);
			return result;
		} catch (Throwable ex) {
			// The exception is reported and rethrown unchanged, and no commit is reported for this
			// call.
			transactionEvent.completeTransactionAfterThrowing(mi, transactionAttribute, ex, status, true);
			throw ex;
		}
	}

	public void setTransactionEvent(AbstractTransactionEvent transactionEvent) {
		this.transactionEvent = transactionEvent;
	}
}
