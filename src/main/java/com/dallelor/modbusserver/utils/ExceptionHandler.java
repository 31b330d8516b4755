package com.dallelor.modbusserver.utils;

import com.dallelor.system.JANOS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Runs a worker in a thread group that logs any uncaught exceptions.
 *
 */
public final class ExceptionHandler extends ThreadGroup {

	public ExceptionHandler() {
		super("Exception Handler");
	}

	public static void attachUncaughtHandler(Runnable runnable) {
		// Running the worker in this thread group routes its uncaught throwables to
		// uncaughtException below.
		Thread thd = new Thread(new ExceptionHandler(), runnable, "Uncaught Exception Handler");
		thd.start();
	}

	/**
	 *
	 * uncaughtException
	 *
	 * Handle any uncaught exceptions that propagate up the stack and are caught by the
	 * "Uncaught Exception Handler". The entry is written to the syslog via logException.
	 *
	 * @param t Thread
	 * @param e Throwable
	 */
	public void uncaughtException(Thread t, final Throwable e) {
		// Code -1 selects the "Uncaught Exception:" prefix in logException.
		logException(-1, e);
	}

	// Shared buffers for building the log text
	private static final StringBuffer
		sbException   = new StringBuffer();

	/**
	 * Receives the raw stack trace.
	 */
	private static final StringWriter sw = new StringWriter(1024);
	/**
	 * These buffers are static and shared, so every method using them is synchronized on the
	 * class.
	 */
	private static final PrintWriter out = new PrintWriter(sw, false);
	private static final StringBuffer sbStackTrace = new StringBuffer();

	/**
	 *
	 * getRelevantStackTrace
	 *
	 * Reduces the message and the stack trace lines to a single line.
	 *
	 * @param tracer Throwable
	 * @return the message and stack trace on a single line
	 */
	public static synchronized String getRelevantStackTrace(final Throwable tracer) {
		// Reset buffers
		sw.getBuffer().setLength(0);
		// Both buffers are cleared first because they still hold the previous call's text.
		sbStackTrace.setLength(0);

		// Fetch the raw stack trace to the StringWriter
		tracer.printStackTrace(out);

		// Prepend the message
		String m = tracer.getMessage();
		if(null != m) sbStackTrace.append(m);

		// Extract the lines from the StringWriter buffer
		final BufferedReader in = new BufferedReader(new StringReader(sw.toString()));

		String line;
		try {
			while (null != (line = in.readLine())) {
				// Append the lines to the buffer.
				if(0 != sbStackTrace.length()) {
					sbStackTrace.append(' ');
				}
				// Trimming drops the leading tab, so "\tat A.b(A.java:10)" joins as "at
				// A.b(A.java:10)".
				sbStackTrace.append(line.trim());
			}
		} catch(IOException ex)  {
			// The reader is over an in-memory string, so any IOException is rethrown unchecked.
			throw new RuntimeException(ex.toString());
		}

		return sbStackTrace.toString();
	}

	/**
	 *
	 * logException
	 *
	 * Log the code and supporting information to the system log.
	 *
	 * @param code      int
	 * @param exception Throwable
	 */
	public static synchronized void logException(final int code,
			final Throwable exception) {

		// A null description omits the bracketed section.
		logException(code, null, exception);
	}

	/**
 	 *
	 * logException
	 *
	 * Log the code, description and stack trace to the system log. Negative codes
	 * are logged as uncaught exceptions.
	 *
	 * @param code      int
	 * @param desc  	String additional text description to be prepended to the logged output
	 * @param t 			Throwable
	 */
	public static synchronized void logException(final int code, final String desc,
			final Throwable t) {

		sbException.setLength(0);

		// Example: code 5 with desc "read" gives "Exception: (5) [read] <trace> in Thread:
		// <name>".
		if(code < 0) {
			sbException.append("Uncaught Exception: ");
		} else {
			sbException.append("Exception: (").append(code).append(") ");
		}

		if(null != desc) {
			sbException.append("["); // prepend message with a '['
			sbException.append(desc);
			sbException.append("] "); // close message with a ']'
		}

		sbException.append(getRelevantStackTrace(t));
		// From uncaughtException this is the thread that failed, because that call runs on the
		// failing thread.
		sbException.append(" in Thread: "+Thread.currentThread().getName());

		final String str = sbException.toString();

		// Output to the syslog and to the console.
		JANOS.syslog(str);
		System.out.println(str);
	}
}
