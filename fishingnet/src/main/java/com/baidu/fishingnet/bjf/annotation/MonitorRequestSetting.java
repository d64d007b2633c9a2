/*
 * Runtime-visible method annotation whose pageName and moduleName have no defaults, so every use
 * must supply both.
 */
package com.baidu.fishingnet.bjf.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface MonitorRequestSetting {
	String pageName();
	String moduleName();
}
