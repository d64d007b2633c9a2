package com.baidu.fishingnet.bjf.profiler;

import java.util.List;

/**
 * Monitor callback. After method named matched monitorName invoked, this callback will executed.
 *
 */
public interface MonitorCallback {

    /***
     * When the profiler invoked method named matched monitorName,this callback will executed.
     */
    void monitored(List<StopWatch> stackTrace);

    /**
     * Obtains a monitor name. The class simple name is like adapter.BjfAdapter,monitorName=BjfAdapter.
     * If a method name is given,a full method like adapter.BjfAdapter.getResult will be returned
     */
    String monitorName();
}
