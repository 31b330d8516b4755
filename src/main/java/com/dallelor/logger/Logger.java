package com.dallelor.logger;

import com.dallelor.datetime.JniorDateFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Logger to asynchronously append log entries to log files.
 *
 * Usage:
 * 		Logger.log(String filename, String logEntry).
 * or:
 * 		Logger.log(String logEntry) using a defined filename.
 *
 */
public class Logger implements Runnable {
	private static String APP_FILENAME;

	private static Logger _logger = null;

	/**
	 * Shared queue and lock: log() appends under this lock and only the single logger thread
	 * removes, always from index 0, so entries are written in call order.
	 */
	private static Vector _entries = new Vector();

	/**
	 * Set while the logger thread writes the entry it has taken from the queue.
	 */
	private static boolean _writing = false;

	/**
	 * Set the static APP_FILENAME allowing you to call Logger.log() and
	 * automatically append to the pre-defined file:
	 * 		Logger.setAppFilename(String filename)
	 * 		Logger.log(String logEntry)
	 *
	 * @param appFilename
	 */
	public static void setAppFilename(String appFilename) {
		Logger.APP_FILENAME = appFilename;
	}

	/**
	 * Log data using the static APP_FILENAME:
	 *
	 * Logger.setAppFilename(String filename);
	 * Logger.log(String logEntry)
	 *
	 * @param logEntry
	 */
	public static void log(String logEntry) {
		// log(String) throws until setAppFilename has been called with a non-null name.
		if(APP_FILENAME == null) {
			throw new RuntimeException("Default application filename has not been set");
		}
		Logger.log(APP_FILENAME, logEntry);
	}

	/**
	 * Log data explicitly specifying the log filename:
	 *
	 * Logger.log(String filename, String logEntry);
	 *
	 * @param filename
	 * @param text
	 */
	public static void log(String filename, String text) {
		// The timestamp is taken here at call time, not when the entry is written.
		LogEntry le = new LogEntry(filename, System.currentTimeMillis(), text);

		// start() runs under the queue lock, so concurrent first calls create only one logger
		// thread.
		synchronized(_entries) {
			_entries.addElement(le);
			_entries.notifyAll();
			if(_logger == null) {
				start();
			}
		}
	}

	/**
	 * Whether entries are still queued or being written.
	 */
	public static boolean isBusy() {
		synchronized(_entries) {
			return _writing || !_entries.isEmpty();
		}
	}

	/**
	 * Start the Logger
	 */
	private static void start() {
		if(_logger == null) {
			System.out.println("create new logger");
			_logger = new Logger();
			Thread thd = new Thread(_logger);
			thd.start();
		}
	}

	/**
	 * Loop forever looking for entries and writing these to the log files.
	 *
	 */
	public void run() {
		System.out.println("logger running");
		LogEntry le = null;

		while (true) {
			synchronized (_entries) {
				// The timed wait wakes every 5 seconds but loops back while the queue stays empty.
				while (_entries.isEmpty()) {
					try {
						_entries.wait(5*1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}

				if(!_entries.isEmpty()) {
					le = (LogEntry) _entries.elementAt(0);
					_entries.removeElementAt(0);
					_writing = true;
				}
			}

			if(le != null) {
				FileOutputStream out = null;
				try {
					// The file is opened in append mode and closed after each entry, so nothing
					// stays open between writes.
					out = new FileOutputStream(le.getFilename(), true);
					out.write(JniorDateFormat.getDateStampBytes(le.getTimestamp()), 0, JniorDateFormat.DATE_STAMP_LENGTH_WITH_COMMA);
					out.write((le.getText() + "\r\n").getBytes());
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException ex1) {
						ex1.printStackTrace();
					}
					synchronized (_entries) {
						_writing = false;
					}
				}
				try {
					// The 100 ms pause after each entry caps writing at about ten entries per
					// second.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
