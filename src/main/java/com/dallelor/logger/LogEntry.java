package com.dallelor.logger;

/**
 * One line waiting to be appended to a log file, with the time it was logged.
 */
public class LogEntry {
	private final String filename;
	private final long timestamp;
	private final String text;

	public LogEntry(String filename, long timestamp, String text) {
		this.filename = filename;
		this.timestamp = timestamp;
		this.text = text;
	}

	public String getFilename() {
		return filename;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getText() {
		return text;
	}
}
