package com.baidu.bjf.scheduling.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: marks a method that BJF runs on a thread pool.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ThreadedInfo {

	String poolName() default "";

	int corePoolSize() default 1;

	int maximumPoolSize() default 1;
}
