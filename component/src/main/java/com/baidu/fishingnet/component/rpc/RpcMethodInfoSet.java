/*
 * Named MonitorInfoSet specialised to remote call records; the name goes straight to the base
 * constructor.
 */
package com.baidu.fishingnet.component.rpc;

import com.baidu.fishingnet.core.MonitorInfoSet;

public class RpcMethodInfoSet extends MonitorInfoSet<RpcMethodInfo> {
    private static final long serialVersionUID = 7719814200368604668L;

    public RpcMethodInfoSet(String name){
        super(name);
    }
}
