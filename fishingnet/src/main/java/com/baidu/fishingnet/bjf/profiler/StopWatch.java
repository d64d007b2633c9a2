package com.baidu.fishingnet.bjf.profiler;

/**
 * Spring's stop watch, which also keeps the result of the call it timed.
 */
public class StopWatch extends org.springframework.util.StopWatch {

    private Object result;

    public StopWatch(String id) {
        super(id);
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
