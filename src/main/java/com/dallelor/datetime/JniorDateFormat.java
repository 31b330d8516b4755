package com.dallelor.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date stamp that starts each log line: a fixed-width local date and time followed by ", ",
 * e.g. "10/24/17 11:39:51.042, ".
 */
public class JniorDateFormat {

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");

	public static final int DATE_STAMP_LENGTH_WITH_COMMA = 23;

	public static synchronized byte[] getDateStampBytes(long time) {
		return (FORMAT.format(new Date(time)) + ", ").getBytes();
	}
}
