package com.baidu.bjf.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: escaping for text written into pages.
 */
public final class StringUtilsForFE {

	private StringUtilsForFE() {
	}

	public static String escapeInH(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}
}
