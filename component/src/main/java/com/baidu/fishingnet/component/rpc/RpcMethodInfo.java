/*
 * Records one remote call as a MethodInfo plus the service address and a caller-supplied duration,
 * and renders them as a single line for trace output.
 */
package com.baidu.fishingnet.component.rpc;

import com.baidu.fishingnet.component.stacktrace.MethodInfo;

import org.apache.commons.lang.StringUtils;

public class RpcMethodInfo extends MethodInfo {
    private static final long serialVersionUID = 4513904893443683604L;

    private String            serviceUrl;

    /**
     * Duration set by the caller; timeTook and getTimetook both return it, and it stays 0 until
     * set.
     */
    private long              timetook;

    public RpcMethodInfo(String className, String methodName){
        super(className, methodName);
    }

    public RpcMethodInfo(String className, String methodName, Object[] args){
        super(className, methodName, args);
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public long timeTook() {
        return this.timetook;
    }

    public Long getTimetook() {
        return timetook;
    }

    public void setTimetook(long timetook) {
        this.timetook = timetook;
    }

    @Override
    public String toString() {
        // For class C, method m with no args, duration 12, return size 300 and URL U this gives
        // C.m()(12)(byte=300)[U]; the byte part is dropped when the size is 0 and the URL part
        // when the URL is blank.
        String ret = toSignature() + "(" + timeTook() + ")";
        if (getReturnSize() > 0) {
            ret += "(byte=" + getReturnSize() + ")";
        }
        if (StringUtils.isNotBlank(getServiceUrl())) {
            ret += "[" + getServiceUrl() + "]";
        }

        return ret;
    }

    @Override
    public String toString(boolean markTransaction) {
        return toString();
    }

}
