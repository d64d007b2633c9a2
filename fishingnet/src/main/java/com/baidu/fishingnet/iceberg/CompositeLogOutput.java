/*
 * Turns one request's monitor data into a map of strings and pushes it onto ThreadContext under
 * REQUEST_INFO. It does nothing unless a log id is already present in ThreadContext. It reads the
 * transaction set, exception, stack trace and principal from the data map by key, dropping any
 * value of the wrong type, and passes the first three to RequestMonitorWrapHelper.wrap. It then
 * adds the principal, plus the page, module, business, data and role information read from
 * ThreadLocalContext. The last three of these are encoded as JSON strings.
 */
package com.baidu.fishingnet.iceberg;

import com.baidu.fishingnet.bjf.ThreadLocalContext;
import com.baidu.fishingnet.component.stacktrace.TraceMethodInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfoSet;
import com.baidu.fishingnet.output.FormatOut;
import com.baidu.gson.JsonArray;
import com.baidu.gson.JsonObject;
import com.baidu.gson.JsonPrimitive;
import com.sun.jmx.snmp.ThreadContext;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 集装箱里面挂箱子，当作输出流
 *
 */
public class CompositeLogOutput implements FormatOut{


	public static final String VALUE = "value";

	/* (non-Javadoc)
	 * @see com.baidu.fishingnet.output.FormatOut#requestMonitorData(java.util.Map)
	 */
	@Override
	public void requestMonitorData(Map<String, Object> data) {

		if(data==null)return ;

		// The log id is only checked for presence. The variable value is then reused for each
		// lookup that follows.
		Object value = ThreadContext.get(RequestMonitorWrapHelper.ELE_LOG_ID);
		if (value == null) {
			return;
		}
		value = data.get("transaction");
		TransactionInfoSet transactions = null;
		if (value != null && value instanceof TransactionInfoSet) {
			transactions=(TransactionInfoSet)value;
		}

		value = data.get("exception");
		Throwable t = null;
		if(value!=null && value instanceof Throwable) {
			t=(Throwable)value;
		}

		value = data.get("stack_trace");
		TraceMethodInfo methods= null;
		if(value!=null && value instanceof TraceMethodInfo) {
			methods=(TraceMethodInfo)value;
		}

		String principal=null;
		value = data.get("principal");
		if(value!=null && value instanceof String) {
			principal=value.toString();
		}

		Map<String, String> requestInfo = RequestMonitorWrapHelper.wrap(methods,t,transactions);
		if (requestInfo == null) {
			return;
		}
		// The ucid key is always put, even when no principal was found, in which case its value is
		// null.
		requestInfo.put(RequestMonitorWrapHelper.ELE_UCID, principal);

	    value = ThreadLocalContext.getPageName() ;
	    if(value!=null){
	    	requestInfo.put("page",value.toString());
	    }

	    value = ThreadLocalContext.getModuleName() ;
	    if(value!=null){
	    	requestInfo.put("module",value.toString());
	    }

	    Object typeId = ThreadLocalContext.getBusinessInfoTypeId() ;
	    value = ThreadLocalContext.getBusinessInfo();
	    if(value!=null && value instanceof Map){
	    	// Business info is stored together with its type id: typeId 7 and map {a=b} give
	    	// {"typeId":"7","value":{"a":"b"}}.
	    	requestInfo.put("businessInfo", toJson(typeId,(Map)value));
	    }

	    typeId = ThreadLocalContext.getDataInfoTypeId() ;
	    value = ThreadLocalContext.getDataInfo();
	    if(value!=null && value instanceof Map){
	    	requestInfo.put("dataInfo", toJson(typeId,(Map)value));
	    }

	    value = ThreadLocalContext.getRoleInfo();
	    if(value!=null && value instanceof Collection){
	    	requestInfo.put("roleInfo", toJson((Collection)value));
	    }

		ThreadContext.push(RequestMonitorWrapHelper.REQUEST_INFO, requestInfo);
	}

	/**
	 * Returns an object whose typeId is the id's string form, or an empty string when the id is
	 * null. Its value field holds every map entry as a string property.
	 */
	private String toJson(Object typeId,Map<String,String> map){
		JsonObject ret = new JsonObject();
		String id = "";
		if(typeId!=null) id = typeId.toString();
		ret.addProperty("typeId", id);

		JsonObject json =new JsonObject();
		Set<Map.Entry<String, String>> entrySet = map.entrySet();
		for(Map.Entry<String, String> entry:entrySet){
			json.addProperty(entry.getKey(), entry.getValue());
		}
		ret.add(VALUE, json);
		return ret.toString() ;
	}

	/**
	 * Returns a JSON array of the strings, in the collection's iteration order.
	 */
	private String toJson(Collection<String> c){
		JsonArray json = new JsonArray();
		for(String ele:c){
			JsonPrimitive str = new JsonPrimitive(ele);
			json.add(str);
		}
		return json.toString();
	}

}
