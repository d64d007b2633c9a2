/*
 * Static helpers that render a request's trace, exception and transaction data as JSON strings,
 * keyed by element name. wrap always stores the stack trace JSON. It adds the exception JSON only
 * for a non-null error, and the extra JSON only when a transaction set is given. Each generator
 * builds gson objects and returns their toString form.
 */
package com.baidu.fishingnet.iceberg;

import com.baidu.fishingnet.component.stacktrace.MethodInfo;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfoSet;
import com.baidu.fishingnet.core.MonitorInfo;
import com.baidu.fishingnet.core.MonitorInfoSet;
import com.baidu.gson.JsonArray;
import com.baidu.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 构造关键参数的监控信息
 * 
 */
public final class RequestMonitorWrapHelper {

	private static final String ELE_METHODS = "methods";

	private static final String ELE_TRANSACTION = "transaction";

	private static final String CONST_LOCAL ="LOCAL" ;
	
	private static final String ELE_TYPE="type";

	private static final String ELE_TIME = "time";

	private static final String ELE_LEVEL = "level";

	private static final String ELE_TRACE = "trace";

	private static final String ELE_NAME = "name";

	private static final String ELE_INFO = "info";

	private static final String ELE_MEMO = "memo";

	private static final String ELE_RETURN_SIZE = "returnsize";

	private static final String ELE_EXTRA = "extra";

	private static final String ELE_EXCEPTION = "exception";

	private static final String ELE_STACK_TRACE = "stackTrace";

	/**
	 * The public keys are shared with callers that add to, or look up, the same request info.
	 */
	public static final String ELE_UCID = "ucid";

	public static final String ELE_LOG_ID = "logId";

	public static final String REQUEST_INFO = "requestInfo";
	
	public static final String ELE_CACHE = "cache";

	private RequestMonitorWrapHelper() {
	}

	/**
	 * 将调用堆栈、异常和事务信息包装为请求监控信息
	 * @return 以元素名为key的JSON字符串集合
	 */
	public static Map<String, String> wrap(TraceMethodInfo methodInfo, Throwable error, TransactionInfoSet transactionInfos) {
		// Initial capacity 3 covers the three entries wrap can add; callers such as
		// CompositeLogOutput put more afterwards.
		Map<String, String> requestInfo = new HashMap<String, String>(3);
		String stackTraceJson = generateStackTraceJson(methodInfo);
		// With no trace this entry is still put, with the value {"methods":[]}.
		requestInfo.put(ELE_STACK_TRACE, stackTraceJson);
		if (error != null) {
			String exceptionJson = generateExceptionJson(error);
			requestInfo.put(ELE_EXCEPTION, exceptionJson);
		}
		String extraJson = generateExtraInfoJson(transactionInfos);
		if (extraJson != null) {
			requestInfo.put(ELE_EXTRA, extraJson);
		}
		return requestInfo;
	}

	/**
	 * Flattens the transaction set into one array, with one object per MonitorInfo across every
	 * monitor name of every transaction. One transaction with a "db" set of two results gives two
	 * entries of type "db". A null set returns null, so wrap leaves the key out. An empty result
	 * list returns "[]".
	 */
	private static String generateExtraInfoJson(TransactionInfoSet transactions) {
		if (transactions == null)  // NOPMD
			return null;

		JsonArray extra = new JsonArray();
		List<TransactionInfo> results = transactions.getResults();
		for (TransactionInfo transactionInfo : results) {
			Map<String, MonitorInfoSet> monitorInfoSets = transactionInfo.getMonitorInfoSets();
			Set<String> monitorNames = monitorInfoSets.keySet();
			for (String name : monitorNames) { //NOPMD
				// Each key is looked up again, so the map must hold a non-null set for every name
				// in its key set.
				List<MonitorInfo> infos = monitorInfoSets.get(name).getResults();
				for (MonitorInfo result : infos) {
					JsonObject extraMsg = new JsonObject();
					extraMsg.addProperty(ELE_INFO, result.getId());
					extraMsg.addProperty(ELE_TIME, result.timeTook());
					extraMsg.addProperty(ELE_MEMO, result.getMemo());
					extraMsg.addProperty(ELE_TYPE, name);
					extra.add(extraMsg);
				}
			}
		}
		return extra.toString();
	}

	/**
	 * Writes the exception's class name and, for each stack frame, an object named with the
	 * frame's string form. The message and the cause are not written.
	 */
	private static String generateExceptionJson(Throwable error) {
		JsonObject exception = new JsonObject();
		exception.addProperty(ELE_NAME, error.getClass().getName());
		StackTraceElement[] elements = error.getStackTrace();
		if (elements != null) {
			JsonArray traceArray = new JsonArray();
			for (StackTraceElement element : elements) {
				JsonObject trace = new JsonObject();
				trace.addProperty(ELE_NAME, element.toString());
				traceArray.add(trace);
			}
			exception.add(ELE_TRACE, traceArray);
		}
		return exception.toString();
	}

	/**
	 * Returns {"methods":[...]}, where each object carries the signature, level, time taken, memo,
	 * return size and type of one trace entry.
	 */
	private static String generateStackTraceJson(TraceMethodInfo methodInfo) {
		JsonObject stackTrace = new JsonObject();
		JsonArray methods = new JsonArray();
		// Writes one entry per element of asList(), with the level taken from each element; no
		// trace gives no entries.
		List<TraceMethodInfo> methodInfoList = methodInfo == null ? Collections.<TraceMethodInfo> emptyList()
				: methodInfo.asList();
		for (TraceMethodInfo traceMethodInfo : methodInfoList) {
			MethodInfo info = traceMethodInfo.getMethod();
			JsonObject method = new JsonObject();
			method.addProperty(ELE_NAME, info.toSignature());
			method.addProperty(ELE_LEVEL, traceMethodInfo.getLevel());
			method.addProperty(ELE_TIME, info.getTimetook());
			method.addProperty(ELE_MEMO, info.getMemo());
			method.addProperty(ELE_RETURN_SIZE, info.getReturnSize());
			// Entries with a null or empty mark prefix get the type LOCAL.
			method.addProperty(ELE_TYPE, StringUtils.defaultIfEmpty(info.getMarkPrefix(), CONST_LOCAL));
			// The transaction and cache fields are read from each entry itself.
			if (traceMethodInfo.getTransactionInfo() != null) {   //NOPMD
				method.addProperty(ELE_TRANSACTION, traceMethodInfo.getTransactionInfo().getTransactionDesc());
			}
			// The value written is true when the entry had cache hits.
			boolean cached =CollectionUtils.isNotEmpty(traceMethodInfo.getCaches());
			method.addProperty(ELE_CACHE, cached);
			methods.add(method);
		}
		stackTrace.add(ELE_METHODS, methods);
		return stackTrace.toString();
	}
}
