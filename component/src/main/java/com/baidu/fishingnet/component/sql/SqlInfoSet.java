/*
 * Named MonitorInfoSet specialised to SQL records; the name goes to the base constructor.
 */
package com.baidu.fishingnet.component.sql;

import com.baidu.fishingnet.core.MonitorInfoSet;

public class SqlInfoSet extends MonitorInfoSet<SqlInfo> {
    private static final long serialVersionUID = 2480632703339531756L;

    public SqlInfoSet(String name){
        super(name);
    }

}
